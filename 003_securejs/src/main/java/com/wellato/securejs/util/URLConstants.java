/*
 * Holds the service base URL and, as public static fields, the endpoint URLs built from it.
 */
package com.wellato.securejs.util;

import org.apache.commons.lang3.StringUtils;

public class URLConstants {

    public static String baseURL = "https://api.developer.arxan.com/services";
    
    public static String TOKEN_FETCH_URL;
    public static String UPLOAD_ENDPOINT_URL;
    public static String STATUS_ENDPOINT_URL;
    public static String PROTECTION_ENDPOINT_URL;
    public static String DOWNLOAD_ENDPOINT_URL;
    public static String DELETE_ENDPOINT_URL;
    public static String PROTECTION_INFO_ENDPOINT_URL;
    
    
    /**
     * A blank argument throws before any field changes. Otherwise it replaces baseURL and rebuilds
     * every endpoint by plain concatenation, so a trailing slash on baseUrl produces "//". The
     * endpoint fields stay null until this runs, and the status, start, file, delete and info URLs
     * keep the literal %id marker.
     */
    public static void buildUrls(String baseUrl) {
    	
    	if(StringUtils.isBlank(baseUrl)) {
    		
    		throw new IllegalArgumentException("Base URL must not be blank");
    	}
    	
    	baseURL = baseUrl;
    	
    	TOKEN_FETCH_URL = (baseUrl + "/oauth2/token");
        UPLOAD_ENDPOINT_URL = (baseUrl + "/apaas/v1/protection/application");
        STATUS_ENDPOINT_URL = (baseUrl + "/apaas/v1/protection/%id/status");
        PROTECTION_ENDPOINT_URL = (baseUrl + "/apaas/v1/protection/%id/start");
        DOWNLOAD_ENDPOINT_URL = (baseUrl + "/apaas/v1/protection/%id/protectedfile");
        DELETE_ENDPOINT_URL = (baseUrl + "/apaas/v1/protection/%id");
        
        PROTECTION_INFO_ENDPOINT_URL = (baseUrl + "/apaas/v1/protection/%id/protectionInformation");
    }

    
}
