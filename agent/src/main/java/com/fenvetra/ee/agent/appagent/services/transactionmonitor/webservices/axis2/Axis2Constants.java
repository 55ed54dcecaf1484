/*
 * Holds the method name used to read local properties reflectively from an Axis2 message context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2;

public class Axis2Constants {

    public static final String GET_LOCAL_PROPERTY_METHOD_NAME = "getLocalProperty";

}
