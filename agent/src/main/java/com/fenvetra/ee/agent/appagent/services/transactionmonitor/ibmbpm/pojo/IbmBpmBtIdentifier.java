package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.pojo;

/**
 * Fixed set of identifiers which can be used in "ibmbpm-systemtask-bt-naming" Node Property e.g.
 * ibmbpm-systemtask-bt-naming', value = "project,task,bpd,implementation"
 */
public enum  IbmBpmBtIdentifier {
    /**
     * Order of the constants is the order getEnumValue tests them; each value must stay distinct,
     * or a later constant could never be returned.
     */
    IMPLEMENTATION_NAME_IDENTIFIER ("implementation"),
    TASK_NAME_IDENTIFIER ("task"),
    BPD_NAME_IDENTIFIER ("bpd"),
    PROJECT_NAME_IDENTIFIER("project");

    private final String value;

    IbmBpmBtIdentifier(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * The lowercase value is what gets joined into the stored scheme string.
     */
    @Override
    public String toString() {
        return getValue();
    }

    /**
     * @param value identifier text, matched case-insensitively
     * @return <code>IbmBpmBtIdentifier</code> enum object whose value matches with the provided value. In case of no match, method returns null.
     */
    public static IbmBpmBtIdentifier getEnumValue(String value) {
        // Throws NullPointerException on a null value; callers pass a trimmed token, never null.
        // Match ignores case, so "Task" and "TASK" both give TASK_NAME_IDENTIFIER.
        if (value.equalsIgnoreCase(IMPLEMENTATION_NAME_IDENTIFIER.getValue())) {
            return IMPLEMENTATION_NAME_IDENTIFIER;
        } else if (value.equalsIgnoreCase(TASK_NAME_IDENTIFIER.getValue())) {
            return TASK_NAME_IDENTIFIER;
        } else if (value.equalsIgnoreCase(BPD_NAME_IDENTIFIER.getValue())) {
            return BPD_NAME_IDENTIFIER;
        } else if (value.equalsIgnoreCase(PROJECT_NAME_IDENTIFIER.getValue())) {
            return PROJECT_NAME_IDENTIFIER;
        } else {
            return null;
        }
    }
}
