/*
 * Formats a custom service config can take; XML is the only constant.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

public enum ServiceConfigDataTypes {
    XML;
}
