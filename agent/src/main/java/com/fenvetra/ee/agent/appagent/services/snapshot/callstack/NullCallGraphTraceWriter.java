/*
 * Implements every ICallGraphTraceWriter method as an empty body, so callers can trace
 * unconditionally and nothing is printed, flushed or closed.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/** Encapsulates a singular instance of {@link ICallGraphTraceWriter} that omits all behavior.
 */
public class NullCallGraphTraceWriter implements ICallGraphTraceWriter
{
    /**
     * One shared instance suffices because the writer holds no state, and it can be passed
     * wherever a writer is required.
     */
    public static final ICallGraphTraceWriter NULL_WRITER = new NullCallGraphTraceWriter();

    /**
     * Each method returns at once and ignores its arguments, including null ones.
     */
    public void printCallStackSample(final String header, final CallStackSample sample) {;}
    public void printCallGraph(final CallGraph callGraph, Snapshot.CpuTimeCapture cpuTimeCapture) {;}
    public void printStackTrace(final Throwable stackTrace) {;}
    public void printMessage(final String information) {;}
    public void flush() {;}
    public void cleanup() {;}
	public void printRootElement(StackTraceElement rootElement,
			int calculatedRootIndex) {;}
	public void printDivergencePoint(int calculatedRootIndex,
			int newDivergencePoint) {;}
	public void printValue(String name, Object value) {;}
	public void printStatus(String name, boolean value) {;}
	public void printCallElementChildAdded(
			CallElement callElement, CallElement child) {;}
	public void printCallElementExitCallAdded(
			CallElement callElement, SnapshotExitCall exitCall) {;}

}
