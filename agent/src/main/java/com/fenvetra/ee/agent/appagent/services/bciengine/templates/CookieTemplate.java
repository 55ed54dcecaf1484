package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

/**
 * Implements no interface; the package-private constructor limits creation to this package.
 */
public class CookieTemplate {
	// not meant to be instantiated directly
	CookieTemplate() {}
}
