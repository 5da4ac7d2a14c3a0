/*
 * Reads config.properties from the working directory once, during class initialization, and
 * exposes its app.version value as APP_VERSION. A holder class creates the single instance the
 * first time getInstance is called.
 */
package com.wellato.securejs.util;

import java.io.File;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KonyConfigUtils {
	
	private static final Logger LOG = LoggerFactory.getLogger(KonyConfigUtils.class);
	
	/**
	 * Computed when the class is initialized. It is null when the file cannot be loaded or has no
	 * app.version key.
	 */
	public static final String APP_VERSION = getAppVersion();

	private KonyConfigUtils() {};
	
	private static String getAppVersion() {
		
		try {
			
			KonyConfigUtils.getInstance();
			Configuration configProps = KonyConfigUtils.getPropertiesConfiguration(new File("config.properties"));
			return configProps != null ? configProps.getString("app.version") : null;
		} catch(ConfigurationException cex) {
			
			LOG.error("Could not load config.properties file", cex);
		}
		
		return null;
	}
	
	Configuration config;
	
	private static class SingletonHelper {
		
		private static final KonyConfigUtils INSTANCE = new KonyConfigUtils();
	}
	
	public static KonyConfigUtils getInstance() {
		
		return SingletonHelper.INSTANCE;
	}
	
	public Configuration getConfigProps() {
		return this.config;
	}
	
	/**
	 * A failure while building is logged and turns into a null return instead of an exception, so
	 * callers must check for null.
	 */
	public static Configuration getPropertiesConfiguration(File propertiesFile) throws ConfigurationException  {
		
		Parameters params = new Parameters();
		Configuration config = null;
		
		FileBasedConfigurationBuilder<FileBasedConfiguration> builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class)
				.configure(params.fileBased()
						.setFile(propertiesFile));
		
		try {
		config = builder.getConfiguration();
		} catch (ConfigurationException cex) {
		    
			LOG.error("Couldn't build configuration object for config.properties file", cex);
		}
		
		return config;
	}

}
