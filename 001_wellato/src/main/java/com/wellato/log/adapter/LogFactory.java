package com.wellato.log.adapter;

import org.apache.logging.log4j.LogManager;

/**
 * Hands out the project's loggers, each written through the Log4j 2 logger of its class.
 */
public class LogFactory {

	/**
	 * Each call wraps the class's Log4j logger in a new project logger.
	 */
	public static Logger getLogger(Class<?> clazz) {
		return new Logger(LogManager.getLogger(clazz));
	}
}
