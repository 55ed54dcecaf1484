package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.transactionmonitor.EntryExitPointTypeUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElementCache;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ContentionInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCallCache;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResourceDelay;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Implements consumption of call stack samples and production of call graph.
 *
 */
public class CallGraphBuilder {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.CallGraphGeneratorTask");

	private final RootNode rootNode;

	private final Snapshot.CpuTimeCapture cpuTimeCapture;
	private final ICallGraphTraceWriter traceWriter;

	private ICallGraphGenerator generator;
	private final boolean debug;

	private CallGraph callGraph;

	private CallStackSample firstSample;
	private CallStackSample previousSample = null;
	
	private int rootIndex;
	private int callStackDivergencePoint;
	private int callGraphNonDivergenceDepth;
	private boolean previousSampleWasFirstSample = true;
	private boolean firstSampleProcessingRequired = true;
	private boolean samplesDroppedDuetoError = false;
	private CallElement lastBlockingNode;
	
	private static final String MESSAGE_FOR_SAMPLES_DROPPED_DUE_TO_ERROR = "Some samples has been dropped";
	
	/**
	 * Constructor expected to be initialized with first sample and after that
	 * {@link CallGraphBuilder#processSample(CallStackSample)} should be called
	 * for rest of call stack samples.
	 * 
	 * @param rootNode
	 * @param cpuTimeCapture
	 * @param firstSample
	 * @param traceWriter
	 * @param generator
	 */
	public CallGraphBuilder(RootNode rootNode,
							Snapshot.CpuTimeCapture cpuTimeCapture,
							CallStackSample firstSample,
							ICallGraphTraceWriter traceWriter,
							ICallGraphGenerator generator) {
		super();
		this.rootNode = rootNode;
		this.cpuTimeCapture = cpuTimeCapture;
		this.firstSample = firstSample;
		this.traceWriter = traceWriter;
		this.generator = generator;
		this.debug = logger.isDebugEnabled();
	}

	/**
	 * Sets up the basic call graph structure in reference to the 1st
	 * CallStackSample. To be called after this builder is created
	 * before processing subsequent samples.
	 */
	public void processFirstSample() {
		if (logger.isTraceEnabled()) {
			logger.trace(String.format("processFirstSample() called for %s", toString()));
		}
		traceWriter.printCallStackSample("First sample", firstSample);

		callGraph = new CallGraph();
		callGraph.setCpuTimeEnabled(cpuTimeCapture != Snapshot.CpuTimeCapture.NONE);
		callGraph.setExtendedCpuTimeEnabled(
						cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU 
							|| cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT);
		createRootElement(firstSample);

		callGraphNonDivergenceDepth = 1;
		callStackDivergencePoint = rootIndex + 1;
		
		openCallElements(firstSample);

		traceWriter.printCallGraph(callGraph, cpuTimeCapture);

		// processing first sample is complete
		// point previousSample to firstSample
		previousSample = firstSample;
		firstSampleProcessingRequired = false;
		if (samplesDroppedDuetoError) {
			callGraph.setDataTruncated(true);
			callGraph.setDataTruncationMessage(MESSAGE_FOR_SAMPLES_DROPPED_DUE_TO_ERROR);
		}
		
		if (debug) {
			logger.debug(String.format("\n%s\nCallGraphGeneratorTask.processFirstSample() has processed first sample", toString()));
		}
	}

	/**
	 * Create the root element in reference to CallStackSample
	 * @param callStackSample
	 */
	private void createRootElement(CallStackSample callStackSample) {
		traceWriter.printMessage("Finding root element from first sample");

		// find the first occurrence of the rootNode 
		// if not found, this CallStackSample does not contain the rootNode method
		boolean agentEntryFound = false;
		int agentEntryIndex = 0;
		// A ROOT type uses index 0 without any search.
		if (getRootNodeType() != RootNodeType.ROOT) {
			for (int i = 0; i < callStackSample.getReverseStackTrace()._size(); i++) {
				StackTraceElement element = callStackSample.getReverseStackTrace()._get(i);
				if (isAgentEntryCall(element)) {
					agentEntryFound = true;
					agentEntryIndex = i;
					break;
				}
			}
		}
		else {
			agentEntryFound = true;
		}
		if (agentEntryFound) {
			// we are adding root element even if it was filtered into the call graph
			rootIndex = getRootIndex(agentEntryIndex);
			StackTraceElement rootElement = callStackSample.getReverseStackTrace()._get(rootIndex);
			callGraph.setRoot(createCallElement(rootElement, generator.resolveCall(rootElement)));
			//Always set start timestamp of root to that of CallStacksample 
			//as going with 1st sample can be misleading.
			callGraph.getRoot().setStartTimeInMilliSecs(callStackSample.getTimestampInMilliSecs());
			callGraph.getRoot().setBlockTime(callStackSample.getBlockTimestamp());
			callGraph.getRoot().setWaitTime(callStackSample.getWaitTimestamp());
			callGraph.getRoot().setCpuTime(callStackSample.getCpuTimestamp());
			traceWriter.printRootElement(rootElement, rootIndex);
		}
		else {
			throw new IllegalStateException(rootNode + " not found in first call stack sample " + callStackSample.getReverseStackTrace());
		}
	}

	/**
	 * For an INTERCEPTOR root the root is the frame just before the entry frame, so this can
	 * return -1 when the entry frame is the first element of the reverse stack trace.
	 */
	private int getRootIndex(int agentEntryIndex) {
		if (getRootNodeType() == RootNodeType.INTERCEPTOR) {
			// for interceptor entry, we need to add a root previous to the entry actually
			return agentEntryIndex - 1;
		} else {
			return agentEntryIndex;
		}
	}

	/**
	 * Adds the next call stack sample to the call graph, aggregating its timing information.
	 * An out of order sample resets the builder and causes samples to be marked as dropped.
	 * @param currentSample
	 * @return true if the sample was invalid and the builder was reset
	 */
	public boolean processSample(CallStackSample currentSample) {

		// An out-of-order timestamp drops everything accumulated so far. The caller must then call
		// processFirstSample again, as isFirstSampleProcessingRequired shows. The truncation flag
		// survives the reset and is applied to the new graph.
		if (!isCurrentSampleValid(currentSample)) {
			samplesDroppedDuetoError = true;
			reset();
			return true;
		}
		
		traceWriter.printCallStackSample("Processing next sample", currentSample);

		// trigger a contention delay
		if (previousSample.getLockName() != null && this.lastBlockingNode != null) {
			closeBlockingInfo(this.lastBlockingNode, 
							  currentSample.getTimestampInMilliSecs());
			this.lastBlockingNode = null;
		}

		// compute point of divergence from previous call stack
		findPointOfDivergence(previousSample, currentSample);

		// close off call elements left in current call graph that don't appear in this call stack sample
		if (!previousSampleWasFirstSample)
			closeCallElements(previousSample, currentSample);
			
		traceWriter.printCallGraph(callGraph, cpuTimeCapture);

		// create new call graph elements based on the current call stack sample
		openCallElements(currentSample);
		traceWriter.printCallGraph(callGraph, cpuTimeCapture);

		previousSample = currentSample;
		if (previousSampleWasFirstSample)
			previousSampleWasFirstSample = false;
		return false;

	}

	private boolean isCurrentSampleValid(CallStackSample currentSample) {
		// for now, check for out of order sequence and start from beginning
		if (previousSample != null  && previousSample.getTimestampInMilliSecs() > currentSample.getTimestampInMilliSecs()) {
			if (debug) {
				logger.debug("Current sample timestamp less than previous sample, " + 
							"\nprevious sample: " + previousSample + ", trace:" + previousSample.getReverseStackTrace() + 
							" ,\ncurrent sample: " + currentSample + ", trace:" + currentSample.getReverseStackTrace());
			}
			return false;
		}
		return true;
	}
	
	private void reset() {
		if (debug) {
			logger.debug(String.format("\n%s\nCallGraphGeneratorTask.reset() is called", toString()));
		}
		if (callGraph != null && callGraph.getRoot() != null) {
			releaseCallElements();
		}
		callGraph = null;
		rootIndex = 0;
		callStackDivergencePoint = 0;
		callGraphNonDivergenceDepth = 0;
		previousSample = null;
		previousSampleWasFirstSample = true;
		lastBlockingNode = null;
		firstSampleProcessingRequired = true;
		traceWriter.printMessage("Restarting call graph generation because of out of order sample.");
	}

	/**
	 * The elements are released back to the pool through an explicit stack rather than recursion,
	 * so deep graphs cannot overflow the thread stack. The children are read before each element
	 * is released.
	 */
	private void releaseCallElements() {
		Stack<CallElement> stack = new Stack<CallElement>();
		stack.push(callGraph.getRoot());

		while (!stack.isEmpty()) {
			CallElement callElement = stack.pop();
			callElement.flatten();
			CallElement[] children = callElement.getChildren();
			for (int i = 0; i < children.length; i++) {
				stack.push(children[i]);
			}
			CallElementCache.release(callElement);
		}
	}

	/**
	 * Finds the point of divergence based on two subsequent samples.  Stores the reference
	 * locations in callStackDivergencePoint and callGraphNonDivergenceDepth.
	 */
	private void findPointOfDivergence(CallStackSample previousSample, CallStackSample currentSample) {
		traceWriter.printMessage("Finding point of divergence from previous sample");
		
		callStackDivergencePoint = 0;
		callGraphNonDivergenceDepth = 1;

		ReverseArray<StackTraceElement> previousStackElements = previousSample.getReverseStackTrace();
		ReverseArray<StackTraceElement> currentStackElements = currentSample.getReverseStackTrace();

		// Comparison starts just below the root, so the root frame and everything before it are
		// never compared. callGraphNonDivergenceDepth counts only frames that produce call graph
		// nodes (non-filtered or loop-tracked), while callStackDivergencePoint counts every stack
		// frame. The two indexes differ whenever a frame is filtered out.
		callStackDivergencePoint = rootIndex + 1;
		while (callStackDivergencePoint < previousStackElements._size() && callStackDivergencePoint < currentStackElements._size()) {
			StackTraceElement oldStackEntry = previousStackElements._get(callStackDivergencePoint);
			StackTraceElement newStackEntry = currentStackElements._get(callStackDivergencePoint);
			if (compareStackElement(oldStackEntry, newStackEntry)) {
				final ResolvedCall resolvedCall = generator.resolveCall(oldStackEntry);
				if (generator.isNonFiltered(resolvedCall, oldStackEntry, previousStackElements, 
								callStackDivergencePoint, previousSample) 
								|| previousSample.hasLoopTracker(oldStackEntry.getClassName(), oldStackEntry.getMethodName()))
					callGraphNonDivergenceDepth++;
				ResolvedCallCache.release(resolvedCall);
				
				// A loop tracker that is still open on a shared frame moves its count to the
				// current sample, so it carries forward while the method stays on the stack.
				if (previousSample.hasLoopTracker(oldStackEntry.getClassName(), oldStackEntry.getMethodName())) {
					
					int loopCount = previousSample.closeLoopTracker(oldStackEntry.getClassName(), oldStackEntry.getMethodName());
					if (loopCount > 0) {
						currentSample.updateLoopTracker(oldStackEntry.getClassName(), oldStackEntry.getMethodName(), loopCount);
					}
					
				}
				callStackDivergencePoint++;
			}
			else {
				traceWriter.printValue("Stacks found to be divergent at new stack entry", newStackEntry);
				break;  // found point of divergence
			}
		}
		traceWriter.printDivergencePoint(callStackDivergencePoint, callGraphNonDivergenceDepth);

	}

	/**
	 * closes the call elements in the call graph starting with the point of divergence
	 */
	private void closeCallElements(CallStackSample previousSample, CallStackSample currentSample) {
		traceWriter.printMessage("Closing entries in call graph from the previous call stack");
		ReverseArray<StackTraceElement> previousStackElements = previousSample.getReverseStackTrace();

		traceWriter.printStatus("Checking for callStackDivergencePoint < previousStackElements.size()",
				callStackDivergencePoint < previousStackElements._size());
		if (callStackDivergencePoint < previousStackElements._size()) {
			// The node at the non-divergence depth is the first graph node that is no longer on
			// the stack. The loop below then closes it and each last child beneath it. It advances
			// to the next node only on frames that produced nodes, so it stays aligned with
			// openCallElements.
			CallElement node = findMostCurrentNodeAtDepth(callGraphNonDivergenceDepth);
			for (int i = callStackDivergencePoint; i < previousStackElements._size() && node != null; i++) {
				StackTraceElement traceElement = previousStackElements._get(i);

				final ResolvedCall resolvedCall = generator.resolveCall(traceElement);
				if (generator.isNonFiltered(resolvedCall, traceElement, previousStackElements, i, previousSample) 
								|| previousSample.hasLoopTracker(traceElement.getClassName(), traceElement.getMethodName())) {  // skip any methods (should never be first element!)
					traceWriter.printValue("Closing node", node);
					closeNodeTimingInfo(currentSample, node);				

					// flatten out the delta time graph
					node.flatten();

					if (previousSample.hasLoopTracker(traceElement.getClassName(), traceElement.getMethodName())) {
						int loopCount = previousSample.closeLoopTracker(traceElement.getClassName(), traceElement.getMethodName());
						if (loopCount > 0) {
							node.setLoop(true);
							node.setLoopCount(loopCount);
						}
					}

					node.setClosed();
					node = node.getLastChild();

				}
				else {
					traceWriter.printValue("Filtering out element", traceElement);
				}
				ResolvedCallCache.release(resolvedCall);
			}
		}
	}

	/**
	 * opens call elements in the call graph starting with the point of divergence
	 */
	private void openCallElements(CallStackSample currentSample) {
		traceWriter.printMessage("Creating new entries in call graph from the new call stack");
		ReverseArray<StackTraceElement> currentStackElements = currentSample.getReverseStackTrace();

		traceWriter.printStatus("Checking for callStackDivergencePoint < currentStackElements.size()", 
								callStackDivergencePoint < currentStackElements._size());
		// The new elements hang under the deepest node still shared with the previous sample,
		// which sits one level above the first divergent node. When the graph is not that deep,
		// node is null and nothing is added, including blocking info, exit calls and resource
		// delays.
		CallElement node = findMostCurrentNodeAtDepth(callGraphNonDivergenceDepth - 1);  // last non-divergent element become parent for these new elements
		if (node != null && callStackDivergencePoint < currentStackElements._size()) {
			for (int i = callStackDivergencePoint; i < currentStackElements._size(); i++) {
				StackTraceElement traceElement = currentStackElements._get(i);

				final ResolvedCall resolvedCall = generator.resolveCall(traceElement);
				if (!generator.isNonFiltered(resolvedCall, traceElement, currentStackElements, i, currentSample)
					&& !currentSample.hasLoopTracker(traceElement.getClassName(), traceElement.getMethodName())) {
					ResolvedCallCache.release(resolvedCall);
					traceWriter.printValue("Filtering out element", traceElement);
					continue;   // skip any methods (should never be first element!)
				}

				CallElement newNode = createCallElement(traceElement, resolvedCall);
				newNode.setStartTimeInMilliSecs(currentSample.getTimestampInMilliSecs());
				newNode.setBlockTime(currentSample.getBlockTimestamp());
				newNode.setWaitTime(currentSample.getWaitTimestamp());
				newNode.setCpuTime(currentSample.getCpuTimestamp());
				node.addChild(newNode);
				traceWriter.printCallElementChildAdded(node, newNode);
				node = newNode;   // descend into next level in call graph
			}
		}

		// The diagnostic dump is written at warn level but is gated on debug being enabled, so it
		// is silent by default.
		if (node == null && logger.isDebugEnabled()) {
			logger.warn("=============================Current Sample=============================");
			for (int i = 0; currentSample != null && i < currentSample.getReverseStackTrace()._size(); i++) {
				StackTraceElement reversedStackTrace = currentSample.getReverseStackTrace()._get(i);
				if (reversedStackTrace != null)
				logger.warn(reversedStackTrace.toString());	
			}
			
			logger.warn("=============================Previous Sample=============================");
			for (int i = 0; previousSample != null && i < previousSample.getReverseStackTrace()._size(); i++) {
				StackTraceElement reversedStackTrace = previousSample.getReverseStackTrace()._get(i);
				if (reversedStackTrace != null)
				logger.warn(reversedStackTrace.toString());	
			}
			
			logger.warn("=============================Current nodes=============================");
			CallElement current = this.callGraph != null ? this.callGraph.getRoot() : null;
			while ( current != null) {
				logger.warn(current.toString()); 
				current = current.getLastChild(); 
			}
			logger.warn("========================" + "Non-Divergence: " + callGraphNonDivergenceDepth + " Divergence: " + callStackDivergencePoint + "======================");
			return;
		}
		else if (node == null) {
			return;
		}
		
		// The deepest newly opened or shared node is the one that records blocking. It is also
		// remembered so that the next sample can close the contention, since the previous sample's
		// lock name is not null at that point.
		if (currentSample.isBlocked()) {
			this.lastBlockingNode = node;
			int lastStacktraceIdx = currentSample.getReverseStackTrace()._size() - 1;
			if (lastStacktraceIdx >= 0) {
				addBlockingInfo(node, currentSample.getLockOwnerName(), currentSample.getLockName(), currentSample.getTimestampInMilliSecs(), currentSample.getReverseStackTrace()._get(lastStacktraceIdx).getClassName(), currentSample.getReverseStackTrace()._get(lastStacktraceIdx).getMethodName(), currentSample.getReverseStackTrace()._get(lastStacktraceIdx).getLineNumber());
			}
		}
		if (currentSample.getExitCall() != null) {
			SnapshotExitCall snapshotExitCall= currentSample.getExitCall();
		   if(EntryExitPointTypeUtils.isDatabaseType(snapshotExitCall.getType())
						&& LifeCycleManager.getInjector() != null) {
		      LifeCycleManager.getInjector().getBatchSqlQueryDetailStringUtil().buildAndSetQueryDetailPropertyForSnapshotExitCall(snapshotExitCall,true);
		   }
		   snapshotExitCall.setAddedToCG(true);
		   // calling method is in the format className.methodName:lineNumber
		   snapshotExitCall.setCallingMethod(node.getClassName() + "." + node.getMethodName() + ":" + node.getLineNumber());
			node.addExitCall(snapshotExitCall);
			traceWriter.printCallElementExitCallAdded(node, currentSample.getExitCall());
			if(snapshotExitCall.hasNestedAsyncCalls()) {
				for(int i=0;i<snapshotExitCall.getNestedAsyncCalls().size();i++) {
					SnapshotExitCall nestedAsyncCall = snapshotExitCall.getNestedAsyncCalls().get(i);
					node.addExitCall(nestedAsyncCall);
					traceWriter.printCallElementExitCallAdded(node, nestedAsyncCall);
				}
			}
		}
		if (currentSample.hasServiceEndPointId()) {
			node.addServiceEndPointId(currentSample.getServiceEndPointId());
		}

		//
		// at this point, if there are resource delays to process, process them
		//
		if (currentSample.hasResourceDelays()) {
			// drain the resource wait delay objects from the current call stack sample
			List<SnapshotResourceDelay> listOfResourceDelays = new ArrayList<SnapshotResourceDelay>();
			currentSample.drainResourceDelaysTo(listOfResourceDelays);

			/*
			 *  check for the delay at start < node start time
			 */
			long earliestStartTime =  node.getStartTimeInMilliSecs();	
			List<ResourceDelay> listOfCallElementResourceDelays = node.getListOfResourceDelays();

			if (listOfCallElementResourceDelays == null) {
				listOfCallElementResourceDelays = new ArrayList<ResourceDelay>(listOfResourceDelays.size());
			}

			long sumResourceWaitTime = 0;

			// A delay that started before this node started is clamped to the node's start time,
			// so that it falls inside the node. The delay length itself is kept unchanged.
			for (SnapshotResourceDelay nextDelay : listOfResourceDelays) {
				long delayStartTime = nextDelay.getTimeWaitStarted();
				if (delayStartTime < earliestStartTime) {
					nextDelay.setTimeWaitStarted(earliestStartTime);
				}

				ResourceDelay newResourceDelay= new ResourceDelay();
				newResourceDelay.setResourceName(nextDelay.getResourceWaitingFor().getName());
				newResourceDelay.setStartTime(nextDelay.getTimeWaitStarted());
				newResourceDelay.setDelay(nextDelay.getWaitTime());
				listOfCallElementResourceDelays.add(newResourceDelay);

				sumResourceWaitTime += nextDelay.getWaitTime();
			}
			// add list of delays at this call graph node
			node.setListOfResourceDelays(listOfCallElementResourceDelays);

			// update node with the total wait time for all its resource delays
			node.setResourceWaitTime(node.getResourceWaitTime() + sumResourceWaitTime);
		}

	}
		
	private void addBlockingInfo(CallElement node, String lockOwnerName, String lockName,
								long timestampInMilliSecs, String className, String methodName, int lineNumber) {
		if (node == null) {
			return;
		}

		if (debug) {
			logger.debug("Contention: Blocked on lock: [" + lockName + "] held by [" + lockOwnerName + "]" +
						" timestamp: " + timestampInMilliSecs);
		}

		ContentionInfo contentionInfo = new ContentionInfo();
		contentionInfo.setLockName(lockName);
		contentionInfo.setThreadOwner(lockOwnerName);
		contentionInfo.setStartTime(timestampInMilliSecs);
		contentionInfo.setClassName(className);
		contentionInfo.setMethodName(methodName);
		contentionInfo.setLineNumber(lineNumber);
		node.addBlockingInfo(contentionInfo);
	}

	private void closeBlockingInfo(CallElement node, long timestampInMillis) {
		// trigger contention delays for any contentions which are still not closed
		if (node.hasContentionInfo()) {
			List<ContentionInfo> lockList = node.getLockList();
			if (lockList.size() > 0) {
				// Walks the lock list from newest to oldest and stops at the first entry that
				// already has an end time; only the trailing run of open entries is closed. An
				// open entry found after the newest one (n > 1) means an earlier close was missed
				// and is logged as a warning.
				for (int n=1; n<=lockList.size();n++) {
					ContentionInfo contentionInfo = lockList.get(lockList.size() - n);
					if (contentionInfo.getEndTime() >= 0)
						break;

					if (n > 1)
						logger.warn("Contention: ContentionInfo close missed: " + contentionInfo.getLockName() + 
								" blocked startTime: " + contentionInfo.getStartTime());

					if (debug) {
						logger.debug(String.format("Contention: Waited on lock: [%s] held by [%s] waited for %d ms",
								contentionInfo.getLockName(),
								contentionInfo.getThreadOwner(),
								timestampInMillis - contentionInfo.getStartTime()));
					}
					
					contentionInfo.setEndTime(timestampInMillis);					
				}
			}
		}
	}

	protected boolean isFirstSampleProcessingRequired() {
		return firstSampleProcessingRequired;
	}
	
	/**
	 * Closes the root element as part of finalizing the call graph after all samples are consumed.
	 * @param callStackSample
	 */
	private void closeRootElement(CallStackSample callStackSample) {
		traceWriter.printMessage("Closing root element");

		// The depth and point are reset so that closeCallElements closes every open node below the
		// root, using the last sample as both previous and end time.
		callGraphNonDivergenceDepth = 1;
		callStackDivergencePoint = rootIndex + 1;
		
		closeCallElements(callStackSample, callStackSample);
		CallElement node = callGraph.getRoot();
		closeNodeTimingInfo(callStackSample, node);

		// flatten out the delta time graph
		node.flatten();

		node.setClosed();
	}
	
	private void closeNodeTimingInfo(CallStackSample currSample, CallElement node) {
		// The total elapsed time is computed first because it caps the block, wait and CPU deltas
		// that follow.
		int time = calcTime(currSample.getTimestampInMilliSecs(), node.getStartTimeInMilliSecs(), Integer.MAX_VALUE);
		node.setTimeSpentInMilliSec(time);
		node.setBlockTime(calcTime(currSample.getBlockTimestamp(), node.getBlockTime(), time));
		node.setWaitTime(calcTime(currSample.getWaitTimestamp(), node.getWaitTime(), time));
		node.setCpuTime(calcTime(currSample.getCpuTimestamp(), node.getCpuTime(), time));
		
		closeBlockingInfo(node, currSample.getTimestampInMilliSecs());
	}

	private void setEstimatedBlockAndWaitTime(CallElement node) {
		long blockTime = 0;
		ArrayList<ContentionInfo> lockList = node.getLockList();
		for (int i=0; lockList != null && i < lockList.size(); i++) {
			ContentionInfo contentionInfo = lockList.get(i);

			long timeElapsed = contentionInfo.getEndTime() - contentionInfo.getStartTime();
			blockTime += timeElapsed;
		}

		long waitTime = 0;
		if (CallGraphFilteringConfigHelper.isWaitMethodClass(node.getClassName(), node.getMethodName())) {
			// Note: timeInMethod isn't the best estimate of wait time because often
			// methods call either other known methods which take a while, or other user methods
			// which we don't know how much time they take.  Correcting this would require
			// attributing more detailed information during each call stack sample.
			int timeInMethod = node.getLastChild() == null ? node.getTimeSpentInMilliSec() : node.getTimeSpentInMilliSec() - node.getLastChild().getTimeSpentInMilliSec();
			// Wait time is estimated as the node's own time minus its last child's time, minus CPU
			// time and block time. It can be negative, in which case the check below treats it as
			// zero.
			waitTime = timeInMethod - node.getCpuTime() - blockTime;
		}
		long resourceWaitTime = node.getResourceWaitTime();	// already accounted for, subtract out

		// Resource wait is subtracted first from wait time and any remainder from block time,
		// clamped at 0. For example wait 50, resource 80 and block 40 gives wait 0 and block 10.
		if (waitTime > resourceWaitTime) {
			waitTime -= resourceWaitTime;
		} else {
			resourceWaitTime -= waitTime;	// only subtract the rest from blockTime
			waitTime = 0;

			if (blockTime > resourceWaitTime)
				blockTime -= resourceWaitTime;
			else blockTime = 0;
		}

		node.setBlockTime(blockTime);
		node.setWaitTime(waitTime);
	}

	/**
	 * Returns end - start only when it lies in [0, maxTime], otherwise 0. For example end 1500 and
	 * start 1200 with maxTime 1000 gives 300, while end 900 and start 1200 gives 0. Child timings
	 * use the node's total time as maxTime, so block, wait and CPU time never exceed the time
	 * spent.
	 */
	private int calcTime(long end, long start, int maxTime) {
		long elapsedTime = end - start;
		if (elapsedTime <= maxTime && elapsedTime >= 0)
			return (int) elapsedTime;
		return 0;
	}

	private RootNodeType getRootNodeType() {
		return rootNode.getType();
	}

	private CallElement createCallElement(StackTraceElement traceElement, final ResolvedCall resolvedCall) {
		// The count is used as the capacity hint for the breadth-first list in
		// fixChildrenWaitBlockTime.
		callGraph.setTotalElementCount(callGraph.getTotalElementCount() + 1);

		CallElement callElement = CallElementCache.acquire();
		callElement.setResolvedCall(resolvedCall);
		callElement.setClassName(traceElement.getClassName());
		callElement.setMethodName(traceElement.getMethodName());
		callElement.setLineNumber(traceElement.getLineNumber());
		return callElement;
	}

	/**
	 * Finds the call graph node which is at the nth level deep.  The root node is assumed to
	 * be sitting at level 0.
	 * 
	 * @param n depth of the node
	 * @return the most current node at that depth, or null if the graph is not that deep
	 */
	private CallElement findMostCurrentNodeAtDepth(int n) {
		CallElement node = callGraph.getRoot();
		for (int i=0; i<n; i++) {
			node = node.getLastChild();
			if (node == null) break;
		}
		return node;
	}

	public CallGraph finishCallGraph() {
		if (debug) {
			logger.debug(String.format("\n%s\nCallGraphGeneratorTask.finishCallGraph() is called.  " +
                        "generator = %s", toString(), generator));
		}

		traceWriter.printCallGraph(callGraph, cpuTimeCapture);

		// This assumes at least one sample has been processed since the last reset. Otherwise
		// previousSample is null.
		closeRootElement(previousSample);
		traceWriter.printCallGraph(callGraph, cpuTimeCapture);

		fixEstimatedBlockWaitTime();

		if (debug) {
			debugPrintCallGraph(callGraph);
		}

		traceWriter.cleanup();
	
		// release for GC
		generator = null;

		return callGraph;
	}

	private void fixEstimatedBlockWaitTime() {
		if (this.cpuTimeCapture == Snapshot.CpuTimeCapture.ESTIMATE_BLOCK_WAIT) {
			fixChildrenWaitBlockTime(this.callGraph.getRoot(), 
									 this.callGraph.getTotalElementCount());
		}
	}

	/**
	 * Walks the call graph tree from the root breadth first and estimates the block and wait time
	 * of each node, then walks back from the last node and adds the resource wait, block and wait
	 * time of each node to its parent.
	 * 
	 * @param root
	 * @param treeSize expected number of elements in the tree
	 */
	protected void fixChildrenWaitBlockTime(CallElement root, int treeSize) {
		/*
		 * arrayList is used instead of linkedList for iterating efficiency of sequential reads. 
		 * Inserts always at the end of list.
		 */
		ArrayList<CallElement> callElementsList = new ArrayList<CallElement>(treeSize);
		callElementsList.add(root);

		/* Loop all elements, adding children to the list, process block/wait time per node */
		for (int idxWhereChildrenProcessed=0; idxWhereChildrenProcessed<callElementsList.size(); idxWhereChildrenProcessed++) {
			CallElement e = callElementsList.get(idxWhereChildrenProcessed);
			setEstimatedBlockAndWaitTime(e);
			
			/*
			 * Add children to list. Deferred processing occurs when loop gets reach child. So order/precedence of all
			 * elements for a given depth in tree is honored, top of list has a node that is more upstream than the elements
			 * that are down near where we are adding to list.
			 */
			for (CallElement c : e.getChildren()) {
				callElementsList.add(c);
			}
		}

		/* iterate backwards, so we pass time to parents in reverse order */
		for (int i=callElementsList.size()-1; i>=0; i--) {
			CallElement e = callElementsList.get(i);

			/*
			 * now that everything has been fixed up in e, push to parent
			 * (root has no parent)
			 */
			CallElement parent = e.getParent();
			if (parent != null) {
				parent.setResourceWaitTime(parent.getResourceWaitTime() + e.getResourceWaitTime());
				parent.setBlockTime(parent.getBlockTime() + e.getBlockTime());
				parent.setWaitTime(parent.getWaitTime() + e.getWaitTime());
			}
		}
	}

	private void debugPrintCallGraph(CallGraph callGraph) {
		debugPrintCallElement(callGraph.getRoot(), 0);
	}
	
	private void debugPrintCallElement(CallElement element, int indent) {
		logger.debug(debugGetIndentStr(indent) 
					+ "[" + indent + "]" + element.getClassName() + ":" + element.getMethodName() + ":" 
					+ (element.isClosed() ? String.valueOf(element.getTimeSpentInMilliSec())+" ms" : "OPEN"));
		if (element.getExitCalls() != null) {
			for (int i=0; i < element.getExitCalls().length; i++)
			logger.debug(debugGetIndentStr(indent) 
						+ "[" + indent + "]" + "EXIT:" + element.getExitCalls()[i].toString());
		} else {
			logger.debug("Call element in call graph is not closed. Likely bug.");
		}
		for (CallElement child: element.getChildrenListForDebug()) {
			debugPrintCallElement(child, indent+1);
		}
		
	}
	
	private String debugGetIndentStr(int indent) {
		String indentStr = "";
		for (int i = 0; i < indent; i++) {
			indentStr += "\t";
		}
		return indentStr;
	}

	private boolean compareStackElement(StackTraceElement oldStackEntry, StackTraceElement traceElement) {
		String oldMethodName = oldStackEntry.getMethodName();
		String traceElementMethodName = traceElement.getMethodName();
		// handle null method names
		if (oldMethodName == null) {
			oldMethodName = "null";
		}
		if (traceElementMethodName == null) {
			traceElementMethodName = "null";
		}
		return oldStackEntry.getClassName().equals(traceElement.getClassName()) &&
				oldMethodName.equals(traceElementMethodName);
	}

	/**
	 * Entry call is the call at which we first entered our code. e.g. servlet filter entry
	 * @param traceElement
	 * @return true if this stack element triggered our entry into our own code
	 */
	private boolean isAgentEntryCall(StackTraceElement traceElement) {
		return traceElement.getClassName().equals(rootNode.getEntryClass()) &&
				traceElement.getMethodName().equals(rootNode.getEntryMethod());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("CallGraphGeneratorTask: ");
		sb.append(super.toString());
		return sb.toString();
	}

	protected CallGraph getCallGraph() {
		return this.callGraph;
	}
}
