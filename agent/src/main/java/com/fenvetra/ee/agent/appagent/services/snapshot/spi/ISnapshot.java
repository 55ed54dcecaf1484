package com.fenvetra.ee.agent.appagent.services.snapshot.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;

/**
 * Facilitates client custom exit APIs to find current snapshot and append client specified time range property. 
 */
public interface ISnapshot
{
	/**
	 * Adds time range property to existing snapshot, if any.
	 * 
	 * @param name the key to be added.
	 * @param value the value for the key to be added.
	 */
	public void addToProperty(String name, String value);

	/** The call graph collected for this snapshot, or null. */
	public CallGraph getCallGraph();

	public Long getTransactionId();

	public String getSnapshotGUID();

	public long getSnapshotStartTime();

	public int getTimeTaken();

	public boolean isOriginatingComponent();

	public String getSnapshotSequenceCounter();

	public boolean isErrorOccurred();

	public void setErrorOccurred(boolean errorOccurred);

	public String getErrorString();

	public void setErrorString(String errorString);

	/** Name of the policy that took this snapshot. */
	public String getPolicy();

	/** Ends the snapshot with the transaction's total time. */
	public void finishSnapshot(int timeTaken);
}
