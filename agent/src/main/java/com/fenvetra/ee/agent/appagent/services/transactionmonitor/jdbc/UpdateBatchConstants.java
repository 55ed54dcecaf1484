/*
 * Fixed strings used to label batch exit calls and as fallback detail text when no batch SQL was
 * captured.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

public class UpdateBatchConstants
{
    public static final String NEW_LINE = "\n";
    public static final String EXECUTE_BATCH_STATEMENT = "STATEMENT BATCH";
    public static final String EXECUTE_BATCH_PREPARED_STATEMENT = "PREPARED STATEMENT BATCH";
    public static final String EXECUTE_BATCH_UNKNOWN_STATEMENT = "UNKNOWN STATEMENT BATCH";
    /**
     * Used as the detail string when neither batch metadata nor cached SQL exists for the
     * statement.
     */
    public static final String NO_QUERIES_CAPTURED = "No queries captured for batch";
    public static final String NO_BIND_VARIABLES_CAPTURED = "No bind variables captured for batch";
    public static final String SQL_BATCH_UPDATE = "Batch Update";
}
