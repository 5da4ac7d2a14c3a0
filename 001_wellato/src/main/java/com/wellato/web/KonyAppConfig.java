/*
 * Serializable holder of one web app's settings: ports, servlet name, app id, session type, modes
 * and flags, plus a free-form VMHolder map. Ports are kept as strings, and both port helpers pick
 * the https or http value by the same request-scheme test, so isDefaultPort and getPort always
 * look at the same port.
 */
package com.wellato.web;

import java.io.Serializable;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public final class KonyAppConfig implements Serializable{


    /**
     * Compared by exact string equality, so "080" or " 80" does not count as the default.
     */
    private static final String DEFAULT_HTTP_PORT = "80";
    private static final String DEFAULT_HTTPS_PORT = "443";
	
	/**
	 * An empty port matches neither default, so isDefaultHttpPort and isDefaultHttpsPort return
	 * false until a value is set.
	 */
	private String httpPort = "";	
	private String httpsPort = "";
	private String servletName = "";
	private String appID = "";
	private String sessionType = "";
	/**
	 * Unlike the other string fields, previewMode, mode and spa start as null, so their getters
	 * can return null.
	 */
	private String previewMode = null;
	/**
	 * Held as the string "false", not as a boolean.
	 */
	private String deviceDBLookup = "false";
	private boolean oldProject = true;
	private boolean dwSupported = false;
	
	private String mode = null;
	private String spa = null;
	private String jspBase = "";
	private boolean smSecure = false;
	/**
	 * Raw map. The getter returns this same map, so changes made by callers show up here, and its
	 * contents must themselves be serializable for the config to serialize.
	 */
	private HashMap VMHolder=new HashMap();
	
	public HashMap getVMHolder() {
		return VMHolder;
	}

	public void setVMHolder(HashMap vMHolder) {
		VMHolder = vMHolder;
	}

	public String getDeviceDBLookup() {
		return deviceDBLookup;
	}

	public void setDeviceDBLookup(String deviceDBLookup) {
		this.deviceDBLookup = deviceDBLookup;
	}
	
	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(String httpPort) {
		this.httpPort = httpPort;
	}

	public String getHttpsPort() {
		return httpsPort;
	}

	public void setHttpsPort(String httpsPort) {
		this.httpsPort = httpsPort;
	}

	public String getPreviewMode() {
		return previewMode;
	}

	public void setPreviewMode(String previewMode) {
		this.previewMode = previewMode;
	}

	public String getServletName() {
		return servletName;
	}

	public void setServletName(String servletName) {
		this.servletName = servletName;
	}

	public String getSessionType() {
		return sessionType;
	}

	public void setSessionType(String sessionType) {
		this.sessionType = sessionType;
	}
	
	public String getJspBase() {
		return jspBase;
	}

	public void setJspBase(String jspBase) {
		this.jspBase = jspBase;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}	
	
	public boolean isSMSecure() {
		return smSecure;
	}

	public void setSMSecure(boolean smSecure) {
		this.smSecure = smSecure;
	}

	public void setSpa(String spa){
		this.spa = spa;
	}

	public String getSpa(){
		return spa;
	}

    //this is used to indentify old projects vs new projects
	public boolean isOldProject() {
		return oldProject;
	}

	public void setOldProject(boolean oldProject) {
		this.oldProject = oldProject;
	}

    //figure out if this project's is uses the default http port
    public boolean isDefaultHttpPort() {
        return DEFAULT_HTTP_PORT.equals(this.httpPort);
    }

    //figure out if this project's is uses the default https port
    public boolean isDefaultHttpsPort() {
        return DEFAULT_HTTPS_PORT.equals(this.httpsPort);
    }

    public boolean isDefaultPort(HttpServletRequest request) {

        // The scheme check is case-sensitive, and any value other than "https" takes the http
        // branch. Example: scheme "http" with httpPort "8080" gives false.
        if ("https".equals(request.getScheme())) {
            return isDefaultHttpsPort();
        } else {
            return isDefaultHttpPort();
        }
    }

    public String getPort(HttpServletRequest request) {

        // Returns the stored string as is, which is "" if the port was never set.
        if ("https".equals(request.getScheme())) {
            return httpsPort;
        } else {
            return httpPort;
        }
    }
    
    public void setDwSupported(boolean deskTopWebSupported){
    	this.dwSupported = deskTopWebSupported;
    }
    
    public boolean isDwSupported(){
    	return this.dwSupported;
    }

	@Override
	public String toString() {

		// Only these three fields appear in the text.
		return "appID: " + this.appID + ", sessionType: " + this.sessionType +
				", deviceDBLookup: " + this.deviceDBLookup;
	}
}
