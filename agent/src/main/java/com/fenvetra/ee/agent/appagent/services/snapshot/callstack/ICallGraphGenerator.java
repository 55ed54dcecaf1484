package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;

/** Encapsulates an object that is responsible for generating call graphs from stack traces.
 */
public interface ICallGraphGenerator
{
    /** Called to convert a stack trace element into a "resolved call" object, containing the data necessary
     * to identify and characterize the call.
     * @param stackTraceElement The stack trace element to convert.
     * @return Returns the "resolved call" value to which the given stack trace element should be mapped.
     */
    ResolvedCall resolveCall(StackTraceElement stackTraceElement);

    /** Provides a method that can, given a resolved call object, restrict what we capture for non-filtered calls.
     */
    boolean isNonFiltered(ResolvedCall thisCall, StackTraceElement stackTraceElement, ReverseArray<StackTraceElement> reversedCallStack, int candidateRootIndex, CallStackSample sampleToUpdate);

	/**
	 * Hands a finished call graph on for reporting.
	 */
	void reportSnapshot(CallGraph rootCall);
}
