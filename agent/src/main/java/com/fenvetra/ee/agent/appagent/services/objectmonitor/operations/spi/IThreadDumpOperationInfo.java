/*
 * Counts thread dump samples written, exposes that count and its maximum, and records whether the
 * target samples have just been written.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.spi;

/***
 * Tracks thread dump samples written to disk.
 */
public interface IThreadDumpOperationInfo {

	
	public void incrementNumThreadDumpSamplesWritten();
	public int getNumThreadDumpSamplesWritten();
	public int getMaxThreadDumpSamplesWritten();
	public void setTargetSamplesWrittenToDisk(boolean targetWrittenNow);
	
}
