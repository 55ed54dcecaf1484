/*
 * Carries one custom business transaction definition, pairing a name with the IMatchPointRule that
 * selects requests. Whether the definition is enabled is read from the rule on each call. The
 * business transaction name falls back to the definition name when unset. Equality mixes the
 * inherited id with the rule and the names, so a definition with the same content but another id
 * is a different definition.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.Objects;

/**
 * A custom business transaction definition: requests matching matchPointRule become the business
 * transaction businessTransactionName (the definition's name unless set apart). A definition the
 * agent made itself (an out-of-the-box rule) is local to the agent and never comes from the
 * controller.
 */
public class CustomMatchPointDefinition extends APersistentObject implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String businessTransactionName;

    private IMatchPointRule matchPointRule;

    private String entryPointTypeString;

    /**
     * Not part of equals, hashCode or toString, so two definitions that differ only in agent type
     * are equal and print alike.
     */
    private AgentType agentType;

    /**
     * Starts false; only setLocalToAgent changes it, and only to true, so nothing here turns it
     * back off.
     */
    private boolean localToAgent;

    public CustomMatchPointDefinition() {
    }

    public CustomMatchPointDefinition(String name) {
        this.name = name;
    }

    public CustomMatchPointDefinition(String name, IMatchPointRule matchPointRule) {
        this.name = name;
        this.matchPointRule = matchPointRule;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The business transaction name, or the definition name when none was set.
     */
    public String getBusinessTransactionName() {
        // With name "Checkout" and nothing set here, this returns "Checkout"; an empty string set
        // here is returned as is, since only null falls back.
        return businessTransactionName != null ? businessTransactionName : getName();
    }

    public void setBusinessTransactionName(String businessTransactionName) {
        this.businessTransactionName = businessTransactionName;
    }

    public IMatchPointRule getMatchPointRule() {
        return matchPointRule;
    }

    public void setMatchPointRule(IMatchPointRule matchPointRule) {
        this.matchPointRule = matchPointRule;
    }

    public String getEntryPointTypeString() {
        return entryPointTypeString;
    }

    public void setEntryPointTypeString(String entryPointTypeString) {
        this.entryPointTypeString = entryPointTypeString;
    }

    public AgentType getAgentType() {
        return agentType;
    }

    public void setAgentType(AgentType agentType) {
        this.agentType = agentType;
    }

    public boolean isLocalToAgent() {
        return localToAgent;
    }

    /** Marks this definition as made by the agent itself. */
    public void setLocalToAgent() {
        this.localToAgent = true;
    }

    /** A definition is enabled when its rule is. */
    public boolean isEnabled() {
        IMatchPointRule rule = getMatchPointRule();
        // A null rule reads as disabled instead of throwing.
        return rule != null && rule.isEnabled();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so a subclass instance never equals a plain definition.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        CustomMatchPointDefinition that = (CustomMatchPointDefinition) o;
        // Compares the raw businessTransactionName field, not the getter. A definition named "A"
        // with no business transaction name therefore differs from one named "A" with business
        // transaction name "A", even though both report "A".
        return getId() == that.getId()
                && localToAgent == that.localToAgent
                && Objects.equals(getName(), that.getName())
                && Objects.equals(businessTransactionName, that.businessTransactionName)
                && Objects.equals(getEntryPointTypeString(), that.getEntryPointTypeString())
                && Objects.equals(getMatchPointRule(), that.getMatchPointRule());
    }

    @Override
    public int hashCode() {
        // localToAgent is in equals but left out of the hash; that stays consistent, because equal
        // objects still hash alike.
        return Objects.hash(getId(), getName(), businessTransactionName, getEntryPointTypeString(), getMatchPointRule());
    }

    @Override
    public String toString() {
        return "CustomMatchPointDefinition{id=" + getId() + ", name=" + getName() + ", businessTransactionName="
                + businessTransactionName + ", entryPointType=" + getEntryPointTypeString() + ", localToAgent="
                + localToAgent + ", rule=" + getMatchPointRule() + "}";
    }
}
