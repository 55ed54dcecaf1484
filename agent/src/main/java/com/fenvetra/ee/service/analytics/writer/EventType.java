/*
 * Lists the two event kinds that EventTypeConstants maps to files and paths.
 */
package com.fenvetra.ee.service.analytics.writer;

public enum EventType {
    BIZ_TXN_EVENT,
    AUTO_DATA_EVENT;
}
