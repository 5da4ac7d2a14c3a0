package com.wellato.web.util;

import com.konylabs.middleware.common.MiddlewareValidationListener;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Checks at startup that the middleware home and its config files exist and logs the result, then
 * starts device detection.
 */
public class TCValidationListener implements ServletContextListener{
    /**
     * This property can be overridden by starting the server with -D parameter.
     * If the server startup scripts are maintained properly, then the usage of
     * this property becomes transparent. If this property is undefined, then
     * this server might not startup properly.
     */
    public static final String MIDDLEWARE_HOME_PROPERTY = "middleware.home";
    /**
     * These static paths are set while the context starts and are read by other classes such as
     * WAPConfigUtility.
     */
    public static String MIDDLEWARE_HOME;

    public static final String MIDDLEWARE_HOME_CONFIG = "/middleware/middleware-bootconfig/";
    public static String MIDDLEWARE_PROPERTIES;

    public static final String DEVICE_DB_DATASOURCE = "konycentral.datasource";  
    public static String THINCLIENT_CONFIG;
    public static String TC_DEVICE_DETECTION_FILE;
    
    
    public void contextInitialized(ServletContextEvent contextEvent) {    
        Calendar c = Calendar.getInstance();      
        Date d = c.getTime();
        logMessage(d.toString());
        
        // Read the middleware.home location
        String mwHome = MiddlewareValidationListener.getMIDDLEWARE_HOME();
        logMessage("STARTING the validation of middleware environment");
        
        //make sure we have the middleware.home property; only an error is logged if it is missing
        if (mwHome == null) {
           // Startup continues after this error, and the paths below are then built from a null
           // MIDDLEWARE_HOME, giving values that begin with "null/middleware/...".
           logMessage("TCValidationListener -  FATAL ERROR : Could not read the middleware.home system property. Please verify if the -Dmiddleware.home property is properly setup before the server is started.");
        } else {
            logMessage("TCValidationListener -  SUCCESSFULLY read the middleware.home property. Value : "+mwHome);
            // With mwHome "/opt/mw" this gives
            // "/opt/mw/middleware/middleware-bootconfig/tc/deviceDetectionLogic.xml".
            THINCLIENT_CONFIG     =  mwHome+ MIDDLEWARE_HOME_CONFIG+"tc/";
            TC_DEVICE_DETECTION_FILE =  THINCLIENT_CONFIG+"deviceDetectionLogic.xml";
            MIDDLEWARE_HOME =  mwHome;
            File mwHomeFolder = new File(mwHome);
            //Check to see if the mw home folder is present and is readable
            if (!mwHomeFolder.exists() || !mwHomeFolder.canRead()) {
                //fatal
                logMessage("FATAL ERROR : Unable to locate the directory "+MIDDLEWARE_HOME+" . Please make sure its available and readable");
            }
        }

        //test for the presence of the configurable middleware.properties file
        MIDDLEWARE_PROPERTIES = MIDDLEWARE_HOME+MIDDLEWARE_HOME_CONFIG+"middleware.properties";
        // Rebuilds the same paths from MIDDLEWARE_HOME; when mwHome was null this overwrites them
        // with the "null" prefix.
        THINCLIENT_CONFIG     =  MIDDLEWARE_HOME+ MIDDLEWARE_HOME_CONFIG+"tc/";
        TC_DEVICE_DETECTION_FILE =  THINCLIENT_CONFIG+"deviceDetectionLogic.xml";
        
        logMessage("Looking up for middleware.properties at "+MIDDLEWARE_PROPERTIES);
        
        /**
         *Checking the middleware.properties file. if the file is not found, a fatal error
         *message is logged.
         */
        try {
            File mwProps = new File(MIDDLEWARE_PROPERTIES);
            if (!mwProps.exists() || !mwProps.canRead()) {
                logMessage("TCValidationListener -  FATAL ERROR : Unable to locate the file "+MIDDLEWARE_PROPERTIES+" . Please make sure its available and readable");
            } else
                logMessage("TCValidationListener -  SUCCESSFULLY validated the availability the middleware.properties at "+MIDDLEWARE_PROPERTIES);
            
        } catch (Exception e) {
            logMessage("TCValidationListener -  FATAL ERROR : Unable to locate the file "+MIDDLEWARE_PROPERTIES+" . Please make sure its available and readable");
            e.printStackTrace();
        }
        
        logMessage(" Looking for thin client devicedetection file "+TC_DEVICE_DETECTION_FILE);
       /**
        * test for tcdevice detection file. If not found give out a fatal error message
        */
        try {
            File tcProps = new File(TC_DEVICE_DETECTION_FILE);
            if (!tcProps.exists() || !tcProps.canRead()) {
                logMessage("TCValidationListener -  FATAL ERROR : Unable to locate the file "+TC_DEVICE_DETECTION_FILE+" . Please make sure its available and readable");
            } else
                logMessage("TCValidationListener -  SUCCESSFULLY validated the availability the thin client device detection file at "+TC_DEVICE_DETECTION_FILE);
            
        } catch (Exception e) {
            logMessage("TCValidationListener -  FATAL ERROR : Unable to locate the file "+TC_DEVICE_DETECTION_FILE+" . Please make sure its available and readable");
            e.printStackTrace();
        }
       
        // initialize the device detection
        WAPDeviceDetectionUtility.getDeviceDetection();
        
        
    }

    public void contextDestroyed(ServletContextEvent contextEvent) {
        // noop
    }

    private static void logMessage(String message) {
        System.out.println(message);
    }
}
