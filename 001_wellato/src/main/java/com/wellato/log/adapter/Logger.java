package com.wellato.log.adapter;

/**
 * The project's logger: passes each message on to a Log4j 2 logger at the same level.
 */
public class Logger {

	private final org.apache.logging.log4j.Logger logger;

	/**
	 * Package-private, so loggers come only from LogFactory or this package; every method forwards
	 * its message unchanged to this Log4j logger.
	 */
	Logger(org.apache.logging.log4j.Logger logger) {
		this.logger = logger;
	}

	public void debug(String message) {
		logger.debug(message);
	}

	public void info(String message, Throwable t) {
		logger.info(message, t);
	}

	public void warn(String message) {
		logger.warn(message);
	}

	public void error(String message) {
		logger.error(message);
	}

	public void error(String message, Throwable t) {
		logger.error(message, t);
	}

	public void fatal(String message) {
		logger.fatal(message);
	}
}
