/*
 * Declares response-side operations, each taking the response object untyped: adding and deleting
 * cookies, getNumberOfEumCookies, and adding headers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

public interface IHttpResponseReflector {

    void deleteCookie(Object invokedObject, RequestCookie cookie);

    void addCookie(Object invokedObject, RequestCookie cookie);

    int getNumberOfEumCookies(Object invokedObject);

    void addHeader(Object invokedObject, String headerName, String value);

}
