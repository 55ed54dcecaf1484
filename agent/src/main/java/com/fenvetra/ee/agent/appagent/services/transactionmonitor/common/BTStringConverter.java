/*
 * Turns an agent business transaction into one string field, chosen by ConversionType, for callers
 * that need a name, id, type, component or match-criteria description as text. All the work
 * happens in a single static switch that keeps no state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointTypeHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;

public class BTStringConverter
{

    public enum ConversionType
    {
        NAME, ID, TYPE, TYPE_STRING, COMPONENT, MATCH_CRITERIA_TYPE, MATCH_CRITERIA_VALUE;
    }

    public static String convertBT(AgentBusinessTransaction input, ConversionType conversionType)
    {
        // A null transaction yields null for every conversion type, before the switch is reached.
        if (input == null)
        {
            return null;
        }
        switch (conversionType)
        {
            case NAME:
                return input.getInternalName();
            case ID:
                return String.valueOf(input.getId());
            case TYPE:
                // TYPE keeps the entry point type only if the helper counts it as legacy and
                // replaces any other type with the helper's default legacy type, whereas
                // TYPE_STRING returns the type unchanged.
                if (TransactionEntryPointTypeHelper.isLegacyType(input.getEntryPointType()))
                {
                    return input.getEntryPointType();
                }
                else
                {
                    return TransactionEntryPointTypeHelper.getDefaultLegacyType();
                }
            case TYPE_STRING:
                return input.getEntryPointType();
            case COMPONENT:
                return String.valueOf(input.getComponentId());
            case MATCH_CRITERIA_TYPE:
                MatchCriteria crit = input.getMatchCriteria();
                // A non-null match rule yields "custom" and a null one yields "auto"; a null
                // MatchCriteria throws NullPointerException at this call.
                if (crit.getMatchRule() != null)
                {
                    return "custom";
                }
                else
                {
                    return "auto";
                }
            case MATCH_CRITERIA_VALUE:
                MatchCriteria criteria = input.getMatchCriteria();
                if (criteria.getMatchRule() != null)
                {
                    return criteria.getMatchRule().getName();
                }
                else
                {
                    // Without a match rule the value falls back to the naming scheme type, and to
                    // an empty string when there is no naming config either.
                    DiscoveryNamingConfig namingConfig = criteria.getNamingConfig();
                    if (namingConfig != null)
                    {
                        return namingConfig.getNamingSchemeType();
                    }
                    else
                    {
                        return "";
                    }
                }
            // Every current ConversionType constant has its own case, so none of them reaches this
            // branch.
            default:
                return "";
        }
    }
}
