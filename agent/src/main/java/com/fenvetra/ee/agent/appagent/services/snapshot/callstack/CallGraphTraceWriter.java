/*
 * Writes a readable debug trace of how a snapshot's call graph is built, into a PrintWriter handed
 * in by the caller. The constructor prints a banner that names the transaction and snapshot. Each
 * interface method then appends one or a few lines for a single event, such as a stack sample, a
 * divergence point or a node being added. printCallGraph dumps the whole tree depth first, one
 * line per node, indented by depth. flush pushes buffered text out, and cleanup flushes and then
 * closes the writer.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.exceptionop.ExceptionOperations;

import java.io.PrintWriter;

class CallGraphTraceWriter implements ICallGraphTraceWriter
{
	/**
	 * Owned by this writer once constructed: cleanup closes it, so the caller should not keep
	 * writing to the same PrintWriter afterwards.
	 */
	private PrintWriter traceWriter;

	/* package */ CallGraphTraceWriter(PrintWriter traceWriter, String btName,
			String snapshotGUID)
	{
		// The banner is written at construction, so every trace begins with the transaction name
		// and snapshot GUID before any event lines.
		this.traceWriter = traceWriter;
		traceWriter
				.println("########################################################################");
		traceWriter
				.println("########################################################################");
		traceWriter.println("Call Graph Trace For Transaction "
				+ "[" + btName
				+ "] snapshot[" + snapshotGUID + "]");
		traceWriter
				.println("########################################################################");
		traceWriter
				.println("########################################################################");
	}

	@Override
	public void printCallStackSample (String message, CallStackSample stackSample)
	{
		traceWriter.println (message + " [" + stackSample.getTimestampInMilliSecs () + "] :");
		// The sample prints its block and wait times, then one line per frame tagged with its
		// index from the top and from the bottom of the stack.
		stackSample.trace (traceWriter);
	}

	@Override
	public void flush ()
	{
		traceWriter.flush ();
	}

	/**
	 * Closing a PrintWriter does not throw on later use; further prints are silently lost and only
	 * show up through checkError.
	 */
	@Override
	public void cleanup ()
	{
		traceWriter.flush ();
		traceWriter.close ();
	}

	@Override
	public void printMessage (String message)
	{
		traceWriter.println (message);
	}

	@Override
	public void printStackTrace (Throwable throwable)
	{
		ExceptionOperations.printStackTrace (throwable, traceWriter);
	}

	@Override
	public void printRootElement (StackTraceElement rootElement, int rootIndex)
	{
		traceWriter.println ("Root element is" + " " + rootElement);

		traceWriter.println ("Root index is" + " " + rootIndex);
	}

	@Override
	public void printDivergencePoint (int divergencePoint, int callGraphDivergenceDepth)
	{
		traceWriter.println ("callStackDivergencePoint" + " = " + divergencePoint
				+ ", callGraphDivergenceDepth" + " = " + callGraphDivergenceDepth);
	}

	@Override
	public void printValue (String valueName, Object value)
	{
		traceWriter.println (valueName + " " + value);
	}

	@Override
	public void printStatus (String statusName, boolean status)
	{
		traceWriter.println (statusName + " " + status);
	}

	@Override
	public void printCallElementChildAdded (CallElement parent, CallElement child)
	{
		traceWriter.println ("Created entry for new node" + " " + child
				+ " " + "under parent node" + " " + parent);
	}

	@Override
	public void printCallElementExitCallAdded (CallElement callElement, SnapshotExitCall exitCall)
	{
		traceWriter.println ("Added exit call to node" + " " + callElement + " : " + exitCall);
	}

	@Override
	public void printCallGraph (CallGraph callGraph, Snapshot.CpuTimeCapture cpuTimeCaptureLevel)
	{
		traceWriter.println ("Current" + " " + "CallGraph:");
		// Starts at depth 0, so the root line has no indent and is tagged [0].
		printCallElement (callGraph.getRoot (), 0, cpuTimeCaptureLevel);
	}

	/* package */ void printCallElement (CallElement callElement, int callDepth,
			Snapshot.CpuTimeCapture cpuTimeCaptureLevel)
	{
		// For example, a closed node at depth 2 that took 15 ms, under BLOCK_WAIT, prints as two
		// tabs, then "[2]Cls:m:15 ms block [3] wait [4]"; an unclosed node shows OPEN, and cpu is
		// appended only for BLOCK_WAIT_CPU.
		traceWriter.println (getIndent (callDepth)
				+ "[" + callDepth + "]"
				+ callElement.getClassName () + ":"
				+ callElement.getMethodName () + ":"
				+ (callElement.isClosed () ? (callElement.getTimeSpentInMilliSec () + " ms") : "OPEN")
				+ ((cpuTimeCaptureLevel == Snapshot.CpuTimeCapture.BLOCK_WAIT ||
					cpuTimeCaptureLevel == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU) ?
				" block [" + callElement.getBlockTime () + "]" + " wait" + " [" + callElement.getWaitTime () + "]"
				: "")
				+ ((cpuTimeCaptureLevel == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU) ? " cpu [" + callElement.getCpuTime () + "]" : ""));
		// Exit calls are printed at the node's own indent plus two spaces, before its children, so
		// they read as belonging to that node.
		if (callElement.getExitCalls () != null)
		{
			for (int ii = 0; ii < callElement.getExitCalls ().length; ii++)
			{
				traceWriter.println (getIndent (callDepth) + "  Exit" + " Call: " + callElement.getExitCalls ()[ii].toString ());
			}
		}

		// Pre-order recursion: each child subtree is printed in full before its next sibling, one
		// depth level deeper.
		for (CallElement childElement : callElement.getChildrenListForDebug ())
		{
			printCallElement (childElement, callDepth + 1, cpuTimeCaptureLevel);
		}
	}

	/* package */ String getIndent (int n)
	{
		// Builds the indent as n tab characters; any n of zero or less yields the empty string.
		String indentStr = "";
		for (int ii = 0; ii < n; ii++)
		{
			indentStr += "\t";
		}
		return indentStr;
	}
}
