package com.appdynamics.apm.appagent.api;

/**
 * What a page filter asks the agent when it injects the end-user monitoring script into a
 * response: whether the header and footer parts are to be injected for the current request, and
 * their text. filterStart and filterEnd bracket the filter's work on the request.
 */
public interface IEndUserMonitoringDelegate {

    boolean doInjectHeader();

    boolean doInjectFooter();

    /**
     * filterStart and filterEnd are called in pairs around each request the filter handles.
     */
    void filterStart();

    void filterEnd();

    /**
     * Whether the current thread runs a transaction that end-user monitoring applies to.
     */
    boolean isValidTransaction();

    /**
     * The header and footer are injected only when the matching doInject method returns true.
     */
    String getHeader();

    String getFooter();
}
