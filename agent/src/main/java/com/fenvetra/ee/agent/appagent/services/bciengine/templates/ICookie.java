/*
 * Declares only getName; IHttpServletRequest.getCookiesAsICookies returns arrays of this type.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

public interface ICookie {
	public String getName();
}
