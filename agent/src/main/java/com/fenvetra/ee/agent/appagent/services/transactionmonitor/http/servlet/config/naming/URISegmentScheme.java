/*
 * Lists the URI segment selection modes a naming configuration can choose.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

public enum URISegmentScheme
{
    FULL,
    LAST_N_SEGMENTS,
    FIRST_N_SEGMENTS,
    SEGMENT_NUMBERS
}
