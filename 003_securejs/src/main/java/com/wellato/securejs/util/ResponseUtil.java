package com.wellato.securejs.util;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * Helpers for the protection service's HTTP responses.
 */
public final class ResponseUtil {

    private ResponseUtil() {

    }

    /**
     * Closes the response, which hands its connection back to the client.
     */
    public static void closeResponse(CloseableHttpResponse response) throws IOException {
        // Fails with NullPointerException on null; an IOException from close goes to the caller.
        response.close();
    }
}
