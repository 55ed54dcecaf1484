package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A match rule of an entry point type this agent does not instrument itself (other agent
 * languages, binary remoting): named string conditions as the configuration gives them, kept so
 * the definition can be carried and compared.
 */
public class GenericMatchRule extends AMatchPointRule {

    private static final long serialVersionUID = 1L;

    private String ruleType;

    /**
     * Insertion order is kept. Adding a condition under a name that is already present replaces
     * its match but keeps the name's first position.
     */
    private LinkedHashMap<String, StringMatch> conditions = new LinkedHashMap<String, StringMatch>();

    public GenericMatchRule() {
    }

    public GenericMatchRule(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    /** Conditions by name, in configuration order. */
    public Map<String, StringMatch> getConditions() {
        // Returns the live map; changes the caller makes to it change this rule.
        return conditions;
    }

    public void addCondition(String name, StringMatch match) {
        conditions.put(name, match);
    }

    public StringMatch getCondition(String name) {
        return conditions.get(name);
    }

    /**
     * True when every condition whose name has a value in values matches it; conditions without a
     * value are not checked. A disabled rule matches nothing.
     */
    public boolean matches(Map<String, String> values) {
        if (!isEnabled()) {
            return false;
        }
        for (Map.Entry<String, StringMatch> condition : conditions.entrySet()) {
            // A condition whose name is missing from values is skipped, so an empty values map
            // matches every enabled rule. With conditions host and port and values holding only
            // host, only host is checked. A null values map throws NullPointerException.
            String value = values.get(condition.getKey());
            // A condition stored with a null match never rejects.
            if (value != null && condition.getValue() != null && !condition.getValue().matchString(value)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        GenericMatchRule that = (GenericMatchRule) o;
        // Map equality ignores order, so rules with the same conditions added in a different order
        // are equal.
        return isEnabled() == that.isEnabled() && getPriority() == that.getPriority()
                && Objects.equals(ruleType, that.ruleType) && Objects.equals(conditions, that.conditions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ruleType, conditions, getPriority());
    }

    @Override
    public String toString() {
        return "GenericMatchRule{type=" + ruleType + ", " + super.toString() + ", conditions=" + conditions + "}";
    }
}
