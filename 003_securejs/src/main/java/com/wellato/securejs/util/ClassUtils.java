package com.wellato.securejs.util;

import java.io.InputStream;

/**
 * Classpath helpers.
 */
public final class ClassUtils {

    private ClassUtils() {

    }

    /**
     * Opens a resource by its path from the classpath root, or returns null if there is none.
     */
    public static InputStream getResourceAsStream(String name) {
        // The class loader takes the name without a leading slash, unlike
        // Class.getResourceAsStream.
        return ClassUtils.class.getClassLoader().getResourceAsStream(name);
    }
}
