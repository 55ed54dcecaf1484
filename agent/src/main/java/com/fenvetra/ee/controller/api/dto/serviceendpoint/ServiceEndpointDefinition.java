/*
 * Defines one custom service endpoint by its name, the entry point type it applies to, and the
 * rule that selects matching requests. Value equality over these three fields, with matchPointRule
 * compared through its own equals, lets definitions be compared or used as hash keys. Both equals
 * and hashCode ignore inherited APersistentObject state.
 */
package com.fenvetra.ee.controller.api.dto.serviceendpoint;

import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AMatchPointRule;

/**
 * A custom service endpoint: requests of its entry point type matching its rule are reported as that endpoint (or, for an excluded rule, never as an endpoint).
 */
public class ServiceEndpointDefinition extends APersistentObject implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String definitionName;
    /**
     * The entry point type is kept as free text, and nothing here checks it against a known type
     * name.
     */
    private String entryPointTypeString;
    /**
     * Declared as the abstract rule type, so any AMatchPointRule subclass can be stored. Equality
     * then depends on that subclass's equals.
     */
    private AMatchPointRule matchPointRule;

    public ServiceEndpointDefinition() {
    }

    public String getDefinitionName() {
        return definitionName;
    }

    public void setDefinitionName(String definitionName) {
        this.definitionName = definitionName;
    }

    public String getEntryPointTypeString() {
        return entryPointTypeString;
    }

    public void setEntryPointTypeString(String entryPointTypeString) {
        this.entryPointTypeString = entryPointTypeString;
    }

    public AMatchPointRule getMatchPointRule() {
        return matchPointRule;
    }

    public void setMatchPointRule(AMatchPointRule matchPointRule) {
        this.matchPointRule = matchPointRule;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ServiceEndpointDefinition that = (ServiceEndpointDefinition) o;
        // Any field that differs makes the definitions unequal, including a difference in case in
        // the name or type text, because String.equals is case-sensitive.
        return java.util.Objects.equals(definitionName, that.definitionName)
                && java.util.Objects.equals(entryPointTypeString, that.entryPointTypeString)
                && java.util.Objects.equals(matchPointRule, that.matchPointRule);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(definitionName);
        result = 31 * result + java.util.Objects.hashCode(entryPointTypeString);
        result = 31 * result + java.util.Objects.hashCode(matchPointRule);
        return result;
    }

    @Override
    public String toString() {
        return "ServiceEndpointDefinition{" + "definitionName=" + definitionName + ", entryPointTypeString=" + entryPointTypeString + ", matchPointRule=" + matchPointRule + "}";
    }
}
