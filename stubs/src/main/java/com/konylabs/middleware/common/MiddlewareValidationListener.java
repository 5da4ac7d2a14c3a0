package com.konylabs.middleware.common;

/**
 * Stand-in for the class of the middleware server that hosts the web runtime. That server is not
 * part of this product; this class gives TCValidationListener only what it calls.
 */
public class MiddlewareValidationListener {

    /**
     * The middleware home, as the middleware.home system property gives it, or null.
     */
    public static String getMIDDLEWARE_HOME() {
        return System.getProperty("middleware.home");
    }
}
