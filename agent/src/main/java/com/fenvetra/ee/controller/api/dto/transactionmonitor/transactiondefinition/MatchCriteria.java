/*
 * Records why a business transaction exists, holding the matched custom definition and the
 * discovery naming config, either of which may be null, with value equality over both.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * What identifies a registered business transaction: the custom rule that matched, or the discovery naming that produced its name.
 */
public class MatchCriteria implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private CustomMatchPointDefinition matchRule;
    private DiscoveryNamingConfig namingConfig;

    public MatchCriteria() {
    }

    public CustomMatchPointDefinition getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(CustomMatchPointDefinition matchRule) {
        this.matchRule = matchRule;
    }

    public DiscoveryNamingConfig getNamingConfig() {
        return namingConfig;
    }

    public void setNamingConfig(DiscoveryNamingConfig namingConfig) {
        this.namingConfig = namingConfig;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        MatchCriteria that = (MatchCriteria) o;
        // matchRule is compared through CustomMatchPointDefinition.equals, which includes its id.
        // Criteria pointing at definitions with the same content but different ids are therefore
        // not equal.
        return java.util.Objects.equals(matchRule, that.matchRule)
                && java.util.Objects.equals(namingConfig, that.namingConfig);
    }

    @Override
    public int hashCode() {
        // Hashes both fields in the order equals compares them, so equal criteria hash alike.
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(matchRule);
        result = 31 * result + java.util.Objects.hashCode(namingConfig);
        return result;
    }

    @Override
    public String toString() {
        return "MatchCriteria{" + "matchRule=" + matchRule + ", namingConfig=" + namingConfig + "}";
    }
}
