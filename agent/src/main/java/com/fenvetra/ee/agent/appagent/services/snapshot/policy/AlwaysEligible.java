/*
 * Eligibility check that accepts every call, whatever the time taken or error flag, exposed as one
 * shared instance.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

public class AlwaysEligible implements ISnapshotEligibility {

    public static final AlwaysEligible ALWAYS_ELIGIBLE = new AlwaysEligible();

    public boolean checkIfEligible(int timeTaken, boolean errorOccurred) {
        return true;
    }
}
