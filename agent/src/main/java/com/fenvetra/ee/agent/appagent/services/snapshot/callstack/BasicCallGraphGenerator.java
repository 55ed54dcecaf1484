package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.clock.ClockUtils;

/**
 * Generator for a basic callgraph built from the current thread's stack. It is the {@code ICallGraphGenerator}
 * handed to the generic {@code CallGraphBuilder}, using only the standard call resolution and package filtering.
 */
public class BasicCallGraphGenerator implements ICallGraphGenerator {

	private final CallResolver callResolver;
	/**
	 * Null and 0 are passed to the configuration here. Only the local exclude list is set
	 * afterwards.
	 */
	private final CallGraphFilteringConfig filterConfig = new CallGraphFilteringConfig(null, 0);

	public BasicCallGraphGenerator() {		
		// Do not include java class calls in the call graph
		filterConfig.resetLocalExcludeConfiguration("java.lang", false);

		callResolver = new CallResolver();
	}
	
	public boolean isNonFiltered(ResolvedCall resolvedCall, StackTraceElement stackTraceElement,
			ReverseArray<StackTraceElement> completeStack, int completeStackIndex,
			CallStackSample callStackSample) {
		// A frame is kept only when it is neither an agent class, judged in the context of the
		// full stack, nor in an excluded package.
		return (!filterConfig.isAgentClass(
				stackTraceElement.getClassName(), 
				completeStack, completeStackIndex) 
				&& !filterConfig.excludeClass(stackTraceElement.getClassName()));
	}
	
	/*
	 * Resolve the call using just the basic and standard resolution code for calls.
	 */
	public ResolvedCall resolveCall(StackTraceElement stackTraceElement) {
		return callResolver.resolveCall(
				stackTraceElement.getClassName(), 
				stackTraceElement.getMethodName(), 
				stackTraceElement.getFileName(), 
				false, false);
	}
	
	public void reportSnapshot(CallGraph builtCallGraph) {
		// There isn't anything that needs to be done here beyond returning the callgraph to the caller
		// So unlike the normal CallGraphBuilder there is no trace writing and any other side effects.
	}
	
	/**
	 * Builds a CallGraph from the current call stack of the thread running this method.
	 * Because no call stack history is maintained the call graph generated here contains only the methods
	 * on the stack at the moment of the call.
	 */
	public CallGraph getCallGraph(String exitPointName, TransactionExitPointType exitPointType) {
		// This stack includes the frames of getCallGraph and its callers, and filtering decides
		// which of them show up.
		StackTraceElement[] currentThreadStack = ThreadUtil.getStackTrace(Thread.currentThread());
		long currentTimestamp = ClockUtils.getCurrentTime();

		SnapshotExitCall snapshotExitCall = new SnapshotExitCall();
		snapshotExitCall.setType(exitPointType);
		snapshotExitCall.setExitPointName(exitPointName);
		// The exit call records the same timestamp as the sample, as a decimal string of
		// milliseconds.
		NameValuePair nvp = new NameValuePair("Start Time", Long.toString(currentTimestamp));
		snapshotExitCall.addProperties(nvp);
		
		CallStackSample callStackSample = new CallStackSample(
			currentTimestamp,
			currentThreadStack,
			snapshotExitCall
		);

		/*
		 * We build a normal snapshot for our sample to leverage the fact that it is a good callgraph builder 
		 */
        CallGraphBuilder cg = new CallGraphBuilder(
        		RootNode.ROOT_NODE, 
            Snapshot.CpuTimeCapture.NONE,
            callStackSample, 
            NullCallGraphTraceWriter.NULL_WRITER,
            this);    		

        // Go ahead and process the sample and callgraph with our generator
        cg.processFirstSample();
        
        // Only the first sample is processed, so the graph reflects a single moment and carries no
        // timing beyond it.
        CallGraph currentCallGraph = cg.finishCallGraph();
        
        // Return the final callgraph
        return currentCallGraph;  
	}
}
