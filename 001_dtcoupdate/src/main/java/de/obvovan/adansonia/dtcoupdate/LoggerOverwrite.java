package de.obvovan.adansonia.dtcoupdate;

import org.slf4j.Logger;

/**
 * Use this class if you want to overwrite the default logger of this tool.
 *
 */
public class LoggerOverwrite {
	/**
	 * Created eagerly, so every caller shares this one holder of the override.
	 */
	private static LoggerOverwrite instance = new LoggerOverwrite();
	private Logger logger; 
	
	private LoggerOverwrite() {
		
	}

	/**
	 * In the case that the {@link #setInstanceLogger(Logger)} was not called
	 * then the given logger is returned unchanged. If a logger is set, then this set
	 * logger is returned.
	 * 
	 * @param logger The default logger that is normally used 
	 * @return Maybe the overridden logger
	 */
	public Logger returnLoggerOverride(Logger logger) {
		// A null override means "use the caller's default", so passing null to setInstanceLogger
		// restores the default.
		if (this.logger != null) {
			return this.logger;
		} else {
			return logger;
		}
	}
	
	/**
	 * Call this method to set a own logger.
	 * @param logger Your own logger
	 */
	public static void setInstanceLogger(Logger logger) {
		// Only loggers fetched after this call pick up the override. Classes that already called
		// returnLoggerOverride keep the logger they got.
		instance.logger = logger;
	}

	/**
	 * Returns the instance of this class.
	 * @return Instance of this class.
	 */
	public static LoggerOverwrite getInstance() {
		return instance;
	}
}
