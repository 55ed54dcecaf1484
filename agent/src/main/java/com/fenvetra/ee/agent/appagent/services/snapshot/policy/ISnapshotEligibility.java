/*
 * Decides from a transaction's time taken and error flag whether it qualifies.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

public interface ISnapshotEligibility {
    boolean checkIfEligible(int timeTaken, boolean errorOccurred);
}
