package com.fenvetra.ee.agent.debug.events;

/**
 * A business transaction was discovered, registered or refused: its name, entry point type,
 * whether it is excluded, and its id once registered (0 before).
 */
public class AgentDebugTransactionEvent extends AgentDebugEventBase {

    private static final long serialVersionUID = 1L;

    private final String transactionName;
    private final String entryPointType;
    private final boolean excluded;
    private final long transactionId;

    public AgentDebugTransactionEvent(String eventType, String transactionName, Object entryPointType, boolean excluded) {
        // Id 0 marks a transaction that has no id yet.
        this(eventType, transactionName, entryPointType, excluded, 0L);
    }

    public AgentDebugTransactionEvent(String eventType, String transactionName, Object entryPointType, boolean excluded,
                                      long transactionId) {
        // The transaction name doubles as the event object, so toString shows it.
        super(eventType, transactionName);
        this.transactionName = transactionName;
        // Kept as a string so any entry point type object fits the field. Null stays null and does
        // not become "null".
        this.entryPointType = entryPointType == null ? null : String.valueOf(entryPointType);
        this.excluded = excluded;
        this.transactionId = transactionId;
    }

    public String getTransactionName() {
        return transactionName;
    }

    public String getEntryPointType() {
        return entryPointType;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public long getTransactionId() {
        return transactionId;
    }
}
