/*
 * Turns a sampled frame's class and method into a ResolvedCall, a display name plus call type, for
 * the call graph. It first asks the transaction snapshot service whether the class is known. If
 * the class is unknown, it tries one fallback chosen by the flags: ColdFusion script naming, JRuby
 * script naming, or a lookup of the class name before the first '$'. When nothing matches, it
 * returns "class:method", or "Constructor of class" for an <init> method, typed POCO or POJO by
 * platform. Every result comes from the ResolvedCallCache acquire methods.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.spi.CallIdentificationData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCallCache;
import com.fenvetra.ee.util.dtoconvert.CallTypeConverter;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;

public class CallResolver
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.CallResolver");
    private static final String FUNC = "$func";
    private static final int FUNC_LENGTH = FUNC.length();
    private static final String DOT = ".";
    private static final String ENCODED_DOT = "2e";
    private static final String TRAILING_DIGITS = "\\d+$";

    /**
     * A class counts as known only when the service returns data with a non-null call type. Its
     * identification name then replaces the class name in "name:method".
     */
    public ResolvedCall resolveCall(String className, String methodName, String traceSource, boolean coldFusionRequest, boolean jrubyRequest)
	{
		ITransactionSnapshotService snapshotService = TransactionMonitoringService.getTransactionMonitor().getSnapshotService();

        CallIdentificationData resolvedCallData = snapshotService.resolveCall(className);

        if(resolvedCallData == null || resolvedCallData.getCallType() == null)
        {

            // The three fallbacks form an else-if chain, so a ColdFusion or JRuby request whose
            // special naming fails never tries the '$' lookup.
            if (coldFusionRequest)
            {
                ResolvedCall coldFusionCall = resolveColdFusionRequest(className, methodName);
                if (coldFusionCall != null)
                    return coldFusionCall;
            }
            else if (jrubyRequest)
            {
                ResolvedCall jrubyCall = resolveJRubyRequest(className, traceSource);
                if (jrubyCall != null)
                    return jrubyCall;
            }
			else if (className.contains("$"))
			{
				// check if agent knows the actual (non-proxy) class name
				String possibleProxyClassName = className.substring(0, className.indexOf("$"));
				// The lookup key is the text before the first '$'. For example, Foo$$Proxy12 is
				// looked up as Foo, and a hit is labelled "Proxy For " plus that identification
				// name.
				resolvedCallData = snapshotService.resolveCall(possibleProxyClassName);

				if (resolvedCallData != null
                        && resolvedCallData.getCallType() != null)
                {
                    return ResolvedCallCache.acquireFourString("Proxy For ",
                                                               resolvedCallData.getIdentificationName(),
                                                               ":",
                                                               methodName,
                                                               CallTypeConverter.convert(resolvedCallData.getCallType()));
                }
			}
        }
        else
        {
            return ResolvedCallCache.acquireThreeString(resolvedCallData.getIdentificationName(),
                                                        ":",
                                                        methodName,
                                                        CallTypeConverter.convert(resolvedCallData.getCallType()));
        }

        // Only this default path guards against a null method name, by printing it as the text
        // "null".
        String safeMethodName = methodName == null ? "null" : methodName;

        // The constructor form is used only when no data came back at all. A lookup that returned
        // data without a call type, including the '$' lookup, falls through to "class:<init>".
        if(resolvedCallData == null &&
           safeMethodName.contains("<init>"))
        {
            return ResolvedCallCache.acquireTwoString("Constructor of ", className, getUnresolvedCallType());
        }

        return ResolvedCallCache.acquireThreeString(className, ":", safeMethodName, getUnresolvedCallType());
    }

    private CallType getUnresolvedCallType()
    {
        // Unresolved calls are typed POCO when the agent runs under .NET and POJO otherwise.
        return AgentProperties.getInstance().isDotNet() ? CallType.POCO : CallType.POJO;
    }

    private ResolvedCall resolveJRubyRequest(String className, String traceSource)
    {
        // Only classes with the ruby.jit. prefix qualify, and the trace source is required because
        // it becomes the prefix of "source.method".
        if(!className.startsWith("ruby.jit.") || traceSource == null) {
            return null;
        }
        String rubyMethodName = StringOperations.resolveJRubyScriptMethodName(className, logger);
        if(rubyMethodName != null) {
            return ResolvedCallCache.acquireThreeString(traceSource, DOT, rubyMethodName, CallType.JRUBY);
        } else {
            return null;
        }
    }

    private ResolvedCall resolveColdFusionRequest(String className, String methodName)
    {
        if (className.startsWith("cf"))
        {
            String scriptName;
            // Function naming applies only when the class holds "$func" and the method is
            // runFunction or <clinit>. Any other cf class is named as a whole script.
            if (className.contains(FUNC) &&
                    (methodName.equals("runFunction") || methodName.equals("<clinit>")))
            {
                int funcIndex = className.indexOf(FUNC);
                // Drops the two-letter cf prefix, replaces each "2e" with "." and keeps the first
                // piece of a split on trailing digits. For example, index2ecfm1234 becomes
                // index.cfm1234 before the digits are split off.
                scriptName = StringRegexOperations.split(className.substring(2, funcIndex)
                        .replace(ENCODED_DOT, DOT),
                        TRAILING_DIGITS)[0];
                // Everything after "$func" is taken as the function name.
                String functionName = className.substring(funcIndex + FUNC_LENGTH);
                if (logger.isTraceEnabled())
                {
                    logger.trace("Resolved ColdFusion ['" + className + "' : '" + methodName + "'] to script " + scriptName + " function " + functionName);
                }
                return ResolvedCallCache.acquireThreeString(scriptName, ":", functionName, CallType.COLD_FUSION_FUNCTION);
            }

            else {
                scriptName = StringRegexOperations.split(className.substring(2)
                        .replace(ENCODED_DOT, DOT),
                        TRAILING_DIGITS)[0];
                if (logger.isTraceEnabled())
                {
                    logger.trace("Resolved ColdFusion ['" + className + "' : '" + methodName + "'] to script " + scriptName);
                }
                return ResolvedCallCache.acquireOneString(scriptName, CallType.COLD_FUSION_SCRIPT);
            }
        }
        return null;
    }

}
