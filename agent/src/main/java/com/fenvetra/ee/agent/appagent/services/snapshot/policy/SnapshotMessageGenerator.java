package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

/**
 * Text shown with a snapshot to state why it was collected.
 */
public class SnapshotMessageGenerator {

    /**
     *
     * @return On Demand Snapshot collection.
     */
    public static String getMessageForOnDemand() {
        return "On-Demand Snapshot collection.";
    }

    /**
     *
     * @return This snapshot was collected as On-Demand Snapshot collection was enabled for this node locally.
     */
    public static String getMessageForOnDemandLocal() {
        return "This snapshot was collected as On-Demand Snapshot collection was enabled for this node locally.";
    }

    /**
     *
     * @return Application Startup Snapshot - Duration of first x seconds
     */
    public static String getMessageForApplicationStartup(int secondsDurationStartupSnapshots) {
        return "Application Startup Snapshot - Duration of first " + secondsDurationStartupSnapshots + " seconds.";
    }

        /**
         * Same text as first-occurrence sampling.
         */
        public static String getMessageForOccurrenceSampling(int rate) {
            return getMessageForFirstOccurrenceSampling(rate);
        }

    public static String getMessageForFirstOccurrenceSampling(int rate) {
        return "Scheduled Snapshots: one every " + rate + " requests";
    }

    /**
     * The timestamp parameter is unused, and the rate is presented as minutes.
     */
    public static String getMessageForTimeSampling(int rate, long nextTimeStamp) {
        return "Scheduled Snapshots: one every " + rate + " minutes";
    }

    /**
     * Generates message for snapshots triggered by a cross-app BT snapshot recommendation
     */
    public static String getMessageForCrossAppSnapshot() {
        return "Snapshot triggered due to cross-app BT snapshot recommendation";
    }
}
