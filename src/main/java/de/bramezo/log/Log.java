/*
 * Wraps a java.util.logging Logger so that error, warn, info and debug map onto SEVERE, WARNING,
 * INFO and FINE, and the plain log methods onto INFO. Each getLogger or getRootLogger call builds
 * a new wrapper around the Logger of that name; a class gives its fully qualified name, and the
 * root is the empty name. Overloads that take only a Throwable use its string form as the message.
 */
package de.bramezo.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the program, over java.util.logging.
 */
public class Log
{
	private final Logger logger;

	private Log(Logger logger)
	{
		this.logger = logger;
	}

	public static Log getLogger(Class<?> clazz)
	{
		return getLogger(clazz.getName());
	}

	public static Log getLogger(String name)
	{
		return new Log(Logger.getLogger(name));
	}

	public static Log getRootLogger()
	{
		return new Log(Logger.getLogger(""));
	}

	public void error(String message, Throwable t)
	{
		logger.log(Level.SEVERE, message, t);
	}

	public void error(String message)
	{
		logger.log(Level.SEVERE, message);
	}

	public void error(Throwable t)
	{
		logger.log(Level.SEVERE, String.valueOf(t), t);
	}

	public void warn(String message)
	{
		logger.log(Level.WARNING, message);
	}

	public void warn(String message, Throwable t)
	{
		logger.log(Level.WARNING, message, t);
	}

	public void info(String message)
	{
		logger.log(Level.INFO, message);
	}

	public void info(String message, Throwable t)
	{
		logger.log(Level.INFO, message, t);
	}

	public void debug(String message)
	{
		logger.log(Level.FINE, message);
	}

	public void debug(String message, Throwable t)
	{
		logger.log(Level.FINE, message, t);
	}

	public void debug(Throwable t)
	{
		logger.log(Level.FINE, String.valueOf(t), t);
	}

	public void log(String message)
	{
		logger.log(Level.INFO, message);
	}

	public void log(Throwable t)
	{
		logger.log(Level.INFO, String.valueOf(t), t);
	}

	public void log(String message, Throwable t)
	{
		logger.log(Level.INFO, message, t);
	}

	/**
	 * Goes through the three-argument form, so the numeric level mapping applies here too.
	 */
	public void log(long level, Throwable t)
	{
		log(level, String.valueOf(t), t);
	}

	/**
	 * Level 1 is an error, 2 a warning, anything else information.
	 */
	public void log(long level, String message, Throwable t)
	{
		// Only 1 and 2 are special: 0, 3 or -1 are all logged at INFO.
		logger.log(level == 1L ? Level.SEVERE : level == 2L ? Level.WARNING : Level.INFO, message, t);
	}
}
