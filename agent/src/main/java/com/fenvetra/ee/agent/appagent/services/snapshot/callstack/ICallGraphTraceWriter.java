package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/** Implements low level access to printing trace and status information about the call graph generation algorithm.
 */
public interface ICallGraphTraceWriter
{
    /** Simple message to be traced.
     * @param info Text to be traced.
     */
    void printMessage(final String info);
    /** Single name/value pair to be traced.
     * @param name Name of the name/value pair.
     * @param value Value of the name/value pair.
     */
    void printValue(final String name, final Object value);
    /** Status flag to be traced.
     * @param name Name of the status flag.
     * @param value Value of the status flag.
     */
    void printStatus(final String name, final boolean value);
    /** A call stack sample to be traced.
     * @param header Block header to be associated with the sample.
     * @param sample The sample to be traced.
     */
    void printCallStackSample(final String header, final CallStackSample sample);
    /** The generated call graph to be traced.
     * @param callGraph The call graph to be traced.
     * @param cpuTimeCapture The CPU time capture mode of the call graph.
     */
    void printCallGraph(final CallGraph callGraph, Snapshot.CpuTimeCapture cpuTimeCapture);
    /** A stack trace to be traced.
     * @param stackTrace The stack trace to be traced.
     */
    void printStackTrace(final Throwable stackTrace);


    /**
     * Traces the stack element chosen as the graph root and its index in the stack.
     */
    void printRootElement(final StackTraceElement rootElement, final int calculatedRootIndex);

    /**
     * Traces where a sample's stack departs from the graph built so far, relative to the root
     * index.
     */
    void printDivergencePoint(final int calculatedRootIndex, final int newDivergencePoint);

    /**
     * Traces a child element attached under a call element.
     */
    void printCallElementChildAdded(final CallElement callElement,  final CallElement child);

    /**
     * Traces an exit call recorded against a call element.
     */
    void printCallElementExitCallAdded(final CallElement callElement,  final SnapshotExitCall exitCall);

    /** Flush this trace to its underlying stream. */
    void flush();
    /** Clean up this trace and close underlying streams, etc. */
    void cleanup();
    
}
