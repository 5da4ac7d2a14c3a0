package com.wellato.web;

/**
 * Nothing shown assigns plugin, so getDefault returns null unless something else sets it.
 */
public class Activator {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.wellato.webcommons";

	// The shared instance
	private static Activator plugin;
	
	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}
}
