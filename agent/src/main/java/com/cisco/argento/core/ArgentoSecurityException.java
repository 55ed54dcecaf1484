package com.cisco.argento.core;

/// <summary>
/// Argento custom security exception thrown for risk mitigation / blocking 
/// </summary>
public class ArgentoSecurityException extends SecurityException {
	/**
	 * Extends SecurityException, so it is unchecked and passes through code that does not declare
	 * it.
	 */
	public ArgentoSecurityException(String message) {
		super(message);
	}
}
