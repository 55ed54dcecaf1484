/*
 * Adapts the ILogger interface onto the java.util.logging Logger given at construction, sending
 * each call to a matching JUL level: debug to FINE, trace to FINER, info to INFO, warn to WARNING,
 * and both error and fatal to SEVERE. The isXxxEnabled checks test the same levels, so a caller
 * can skip building a message that the JUL logger would drop.
 */
package com.fenvetra.ee.util.JavaLogging;

import com.fenvetra.ee.util.logging.ILogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JavaLogger implements ILogger {

	private Logger baseLogger;
	
	public JavaLogger(Logger baseLogger) {
		this.baseLogger = baseLogger;
	}
	
	public void debug(String msg) {
		baseLogger.fine(msg);
	}

	public void debug(String msg, Throwable t) {
		baseLogger.log(Level.FINE, msg, t);
	}

	public void error(String msg) {
		baseLogger.severe(msg);
	}

	public void error(String msg, Throwable t) {
		baseLogger.log(Level.SEVERE, msg, t);
	}

	/**
	 * Shares SEVERE with error, so the output cannot tell a fatal entry from an error one.
	 */
	public void fatal(String msg) {
		baseLogger.severe(msg);
	}

	public void fatal(String msg, Throwable t) {
		baseLogger.log(Level.SEVERE, msg, t);
	}

	public void info(String msg) {
		baseLogger.info(msg);
	}

	public void info(String msg, Throwable t) {
		baseLogger.log(Level.INFO, msg, t);
	}

	public void trace(String msg) {
		baseLogger.finer(msg);
	}

	public void trace(String msg, Throwable t) {
		baseLogger.log(Level.FINER, msg, t);
	}

	public void warn(String msg) {
		baseLogger.warning(msg);
	}

	public void warn(String msg, Throwable t) {
		baseLogger.log(Level.WARNING, msg, t);
	}

	public boolean isDebugEnabled() {
		return baseLogger.isLoggable(Level.FINE);

	}

	public boolean isInfoEnabled() {
		return baseLogger.isLoggable(Level.INFO);
	}

	public boolean isTraceEnabled() {
		return baseLogger.isLoggable(Level.FINER);
	}

}
