package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Map;

/**
 * Essentially a copy of javax.servlet.http.HttpServletRequest
 *
 */
public interface IHttpServletRequest {

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getMethod()}
	 */
	public String getMethod();

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getRequestURI()}
	 */
	public String getRequestURI();

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getRequestURL()}
	 */
	public StringBuffer getRequestURL();

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getRequestedSessionId()}
	 */
	public String getRequestedSessionId();

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getUserPrincipal()}
	 */
	public Principal getUserPrincipal();

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getRemoteHost()}
	 */
	public String getRemoteHost();

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getServerPort()}
	 */
	public int getServerPort();

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getContentLength()}
	 */
	public int getContentLength();

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getParameterValues(java.lang.String)}
	 */
	public String[] getParameterValues(java.lang.String parameterValuesField);

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getParameterMap()}
	 */
	public Map<String, String[]> getParameterMap();

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getRemoteUser()}
	 */
	public String getRemoteUser();

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getLocalAddr()}
	 */
	public String getLocalAddr();

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getLocalPort()}
	 */
	public int getLocalPort();

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getRemoteAddr()}
	 */
	public String getRemoteAddr();

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getRemotePort()}
	 */
	public int getRemotePort();

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getPathInfo()}
	 */
	public String getPathInfo();

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getContextPath()}
	 */
	public String getContextPath();

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getQueryString()}
	 */
	public String getQueryString();

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getServletPath()}
	 */
	public String getServletPath();

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getHeader(java.lang.String)}
	 */
	public String getHeader(String name);

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getHeaders(java.lang.String)}
	 */
	public Enumeration<String> getHeaders(String headersField);

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getHeaderNames()}
	 */
	public Enumeration<String> getHeaderNames();

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getParameterNames()}
	 */
	public Enumeration<String> getParameterNames();

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#setAttribute(java.lang.String, java.lang.Object)}
	 */
	public void setAttribute(String name, Object object);

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getAttribute(java.lang.String)}
	 */
	public Object getAttribute(String attribute);

	/**
	 * please see {@link javax.servlet.http.HttpServletRequest#getScheme()}
	 */
	public String getScheme();

	/**
	 * Returns the request cookies as an array of ICookie objects instead of
	 * javax.servlet.http.Cookie objects.
	 *
	 * please see {@link javax.servlet.http.HttpServletRequest#getCookies()}
	 */
	public ICookie[] getCookiesAsICookies() throws java.lang.RuntimeException;
}
