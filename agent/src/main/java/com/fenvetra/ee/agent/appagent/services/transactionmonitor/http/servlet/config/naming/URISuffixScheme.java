/*
 * Request attributes from which a transaction-name suffix can be taken.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

public enum URISuffixScheme
{
    URI_SEGMENT_NUMBER,
    PARAM_VALUE,
    HEADER_VALUE,
    COOKIE_VALUE,
    METHOD,
    REMOTE_USER,
    LAST_N_SEGMENTS,
    FIRST_N_SEGMENTS,
    REMOTE_HOST,
    REMOTE_ADDR,
    ATTRIBUTE,
    SESSION_KEY,
    CUSTOM_EXPRESSION
}
