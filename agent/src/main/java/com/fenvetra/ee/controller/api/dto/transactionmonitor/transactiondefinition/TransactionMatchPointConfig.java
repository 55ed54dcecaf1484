package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Transaction detection settings of one entry point type: whether detection is on, how
 * transactions are discovered (naming and excludes), and the custom transaction definitions.
 */
public class TransactionMatchPointConfig implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private boolean enabled;

    private MatchPointDiscoveryConfig discoveryConfig;

    /**
     * Insertion order is kept, and a definition equal to one already present is not added again.
     */
    private Set<CustomMatchPointDefinition> customDefinitions = new LinkedHashSet<CustomMatchPointDefinition>();

    private String entryPointTypeString;

    public TransactionMatchPointConfig() {
    }

    /**
     * A null set of custom definitions stands for none.
     */
    public TransactionMatchPointConfig(boolean enabled, MatchPointDiscoveryConfig discoveryConfig,
            Set<CustomMatchPointDefinition> customDefinitions) {
        this.enabled = enabled;
        this.discoveryConfig = discoveryConfig;
        if (customDefinitions != null) {
            // Copies the elements into this config's own set, so later changes to the caller's set
            // do not show here.
            this.customDefinitions.addAll(customDefinitions);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public MatchPointDiscoveryConfig getDiscoveryConfig() {
        return discoveryConfig;
    }

    public void setDiscoveryConfig(MatchPointDiscoveryConfig discoveryConfig) {
        this.discoveryConfig = discoveryConfig;
    }

    public Set<CustomMatchPointDefinition> getCustomDefinitions() {
        // Returns the live set; adding to or removing from it changes this config.
        return customDefinitions;
    }

    public void setCustomDefinitions(Set<CustomMatchPointDefinition> customDefinitions) {
        // Copies the given set, and null gives an empty set, so the field is never null after
        // this.
        this.customDefinitions = customDefinitions == null
                ? new LinkedHashSet<CustomMatchPointDefinition>()
                : new LinkedHashSet<CustomMatchPointDefinition>(customDefinitions);
    }

    /** Adds a definition; an equal definition already present is kept once. */
    public void addCustomMatchPointDefinition(CustomMatchPointDefinition definition) {
        if (definition != null) {
            customDefinitions.add(definition);
        }
    }

    /** The custom definitions in the order they were added, as a new list. */
    public ArrayList<CustomMatchPointDefinition> getCustomMatchPointDefinitionsAsArrayList() {
        return new ArrayList<CustomMatchPointDefinition>(customDefinitions);
    }

    public String getEntryPointTypeString() {
        return entryPointTypeString;
    }

    public void setEntryPointTypeString(String entryPointTypeString) {
        this.entryPointTypeString = entryPointTypeString;
    }

    @Override
    public String toString() {
        return "TransactionMatchPointConfig{enabled=" + enabled + ", entryPointType=" + entryPointTypeString
                + ", discoveryConfig=" + discoveryConfig + ", customDefinitions=" + customDefinitions + "}";
    }

    /**
     * Orders custom definitions by the priority of their rules, highest first; definitions
     * without a rule come last. Equal priorities are ordered by name, then id, so the order does
     * not depend on how the definitions were collected.
     */
    public static class CustomMatchPointDefinitionComparator implements Comparator<CustomMatchPointDefinition>, java.io.Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public int compare(CustomMatchPointDefinition def1, CustomMatchPointDefinition def2) {
            // Neither definition may be null; a null argument throws NullPointerException here.
            IMatchPointRule rule1 = def1.getMatchPointRule();
            IMatchPointRule rule2 = def2.getMatchPointRule();
            // When both rules are null, neither branch returns, and the names decide.
            if (rule1 == null || rule2 == null) {
                if (rule1 != null) {
                    return -1;
                }
                if (rule2 != null) {
                    return 1;
                }
            } else if (rule1.getPriority() != rule2.getPriority()) {
                // Higher priority sorts first. With priorities 5 and 2 this returns -1, so the 5
                // comes first.
                return rule1.getPriority() > rule2.getPriority() ? -1 : 1;
            }
            String name1 = def1.getName();
            String name2 = def2.getName();
            if (name1 != null && name2 != null && !name1.equals(name2)) {
                // String.compareTo is case sensitive: "B" sorts before "a".
                return name1.compareTo(name2);
            }
            // A definition without a name sorts after one with a name.
            if (name1 == null && name2 != null) {
                return 1;
            }
            if (name1 != null && name2 == null) {
                return -1;
            }
            // Equal ids with equal or null names give 0, and a sorted set would keep only one of
            // the two.
            return Long.compare(def1.getId(), def2.getId());
        }
    }
}
