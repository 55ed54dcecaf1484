/*
 * Reports whether a servlet response is already committed by calling its isCommitted getter
 * through reflection, so no servlet type is needed at compile time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class ServletResponseSetHeaderHelper
{
    public static boolean isResponseCommitted(Object servletResponse) throws ReflectionException {
        return (Boolean) ReflectionUtility.invokeSimpleGetter(servletResponse, "isCommitted");
    }
}
