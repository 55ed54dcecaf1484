/*
 * Pairs a method execution environment with a data object in two private fields, with no
 * accessors.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class POJOUserData
{
    private MethodExecutionEnvironment env;
    private Object data;
}
