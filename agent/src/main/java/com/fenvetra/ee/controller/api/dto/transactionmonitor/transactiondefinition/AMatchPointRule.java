package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * State every match rule has: enabled, priority, display name and the entry point type it belongs
 * to. Rules are enabled by default.
 */
public abstract class AMatchPointRule implements IMatchPointRule {

    private static final long serialVersionUID = 1L;

    private boolean enabled = true;

    private int priority;

    private String displayName;

    private String entryPointTypeString;

    private boolean excluded;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEntryPointTypeString() {
        return entryPointTypeString;
    }

    public void setEntryPointTypeString(String entryPointTypeString) {
        this.entryPointTypeString = entryPointTypeString;
    }

    /** An excluded rule marks requests that must not become service endpoints or transactions. */
    public boolean isExcluded() {
        return excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    /** Whether other has the same settings held here (used by the subclasses' equals). */
    protected boolean sameRuleSettings(AMatchPointRule other) {
        // other must not be null, because its fields are read directly.
        return enabled == other.enabled && priority == other.priority && excluded == other.excluded
                && java.util.Objects.equals(displayName, other.displayName)
                && java.util.Objects.equals(entryPointTypeString, other.entryPointTypeString);
    }

    /** Hash of the settings held here (the start of the subclasses' hashCode). */
    protected int ruleSettingsHash() {
        // Uses the same five fields as sameRuleSettings, so equal settings give equal hashes;
        // Objects.hash boxes each value.
        return java.util.Objects.hash(enabled, priority, excluded, displayName, entryPointTypeString);
    }

    @Override
    public String toString() {
        // Lists only enabled, priority and displayName; excluded and entryPointTypeString are left
        // out.
        return "enabled=" + enabled + ", priority=" + priority + ", displayName=" + displayName;
    }
}
