/*
 * Pairs a name with the IMatchPointRule that marks requests to leave out of discovery, and gives
 * value equality over both fields.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * An exclude of automatic discovery: requests matching the rule get no business transaction.
 */
public class ExcludeRule implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private IMatchPointRule matchPointRule;

    public ExcludeRule() {
    }

    public ExcludeRule(String name, IMatchPointRule matchPointRule) {
        this.name = name;
        this.matchPointRule = matchPointRule;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IMatchPointRule getMatchPointRule() {
        return matchPointRule;
    }

    public void setMatchPointRule(IMatchPointRule matchPointRule) {
        this.matchPointRule = matchPointRule;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Same-class check, so a subclass instance never equals a plain ExcludeRule.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ExcludeRule that = (ExcludeRule) o;
        // Whether the two rules match is decided by the rule type's own equals; a null rule equals
        // only a null rule.
        return java.util.Objects.equals(name, that.name)
                && java.util.Objects.equals(matchPointRule, that.matchPointRule);
    }

    @Override
    public int hashCode() {
        // Hashes name and rule in the order equals compares them, so equal excludes hash alike.
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(name);
        result = 31 * result + java.util.Objects.hashCode(matchPointRule);
        return result;
    }

    @Override
    public String toString() {
        return "ExcludeRule{" + "name=" + name + ", matchPointRule=" + matchPointRule + "}";
    }
}
