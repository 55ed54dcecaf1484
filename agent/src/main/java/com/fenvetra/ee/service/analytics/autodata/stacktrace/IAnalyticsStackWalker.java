/*
 * Abstracts capturing a stack trace as an array of StackTraceElement.
 */
package com.fenvetra.ee.service.analytics.autodata.stacktrace;

public interface IAnalyticsStackWalker {

    StackTraceElement[] getStackTrace();

}
