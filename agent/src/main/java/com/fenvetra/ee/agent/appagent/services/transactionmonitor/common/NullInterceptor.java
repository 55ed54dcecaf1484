/*
 * Method interceptor that only prints a console line with the matched class and method name when
 * an intercepted method begins and when it ends; getName and getDescription return fixed strings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.io.Console;

public class NullInterceptor extends AMethodInterceptor
{
    private static String NAME = "com.fenvetra.NullInterceptor";

    public void onMethodBegin(MethodExecutionEnvironment env) {
        Console.out().println("In Begin matched on ENV " + env.getClassAndMethodName());
    }

    public void onMethodEnd(MethodExecutionEnvironment env) {
        Console.out().println("In end matched on ENV " + env.getClassAndMethodName());
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return "data.NullInterceptor";
    }
}
