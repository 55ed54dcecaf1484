/*
 * Holds the service endpoint rules in three groups: exclude definitions, custom definitions and
 * match configs. Each setter ignores null, recomputes that group's enabled flag from its entries
 * and swaps in a whole new list. Both definition groups are wrapped in adapters and sorted by
 * descending priority first. isEnabled reports whether any group has at least one enabled entry,
 * and the getters hand out the live lists.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Simple representation of a service endpoint configuration
 *
 */
public class ServiceEndPointConfiguration {
    /**
     * Volatile so that a thread reading isEnabled sees a setter's update without locking; each
     * setter writes its flag after its list.
     */
    private volatile boolean sepDefsEnabled = false;
    private volatile boolean sepExcludedDefEnabled = false;
    private volatile boolean sepMatchConfigsEnabled = false;

    /**
     * The setters replace these lists as a whole rather than editing them, so a reader holds
     * either the old list or the new one.
     */
    private List<CustomMatchPointDefinition> serviceEndpointExcludedDefinitions = new ArrayList<CustomMatchPointDefinition>();
    private List<CustomMatchPointDefinition> customServiceEndpointDefinitionsSortedByPriority = new ArrayList<CustomMatchPointDefinition>();
    private List<ServiceEndpointMatchConfig> serviceEndpointMatchConfigs = new ArrayList<ServiceEndpointMatchConfig>();

    public List<CustomMatchPointDefinition> getServiceEndpointExcludedDefinitions() {
        return this.serviceEndpointExcludedDefinitions;
    }

    public List<CustomMatchPointDefinition> getCustomMatchPointDefinitions() {
        return this.customServiceEndpointDefinitionsSortedByPriority;
    }

    public List<ServiceEndpointMatchConfig> getServiceEndpointMatchConfigs() {
        return this.serviceEndpointMatchConfigs;
    }

    /**
     * A null argument is ignored and keeps the previous rules, while an empty list clears them and
     * sets the flag to false.
     */
    public void setServiceEndpointExcludeDefinitions(List<ServiceEndpointDefinition> excludedServiceEndpointDefinitions) {
        if (excludedServiceEndpointDefinitions == null) {
            return;
        }
        
        boolean enabled = false;
        List<CustomMatchPointDefinition> tmpSEPExcludeDefs = new ArrayList<CustomMatchPointDefinition>();

        for (ServiceEndpointDefinition definition : excludedServiceEndpointDefinitions) {
            tmpSEPExcludeDefs.add(new ServiceEndpointDefinitionAdapter(definition));

            // Let's check enabled flag
            if (definition.getMatchPointRule().isEnabled())   {
                // One enabled rule is enough to turn on the whole group, even if the rest are
                // disabled.
                enabled = true;
            }
        }

        // Sorted before it is published, so readers never see the unsorted order; the return value
        // is ignored because the sort works in place.
        this.sortByPriority(tmpSEPExcludeDefs);

        this.serviceEndpointExcludedDefinitions = tmpSEPExcludeDefs;

        // Assign the enabled flag
        this.sepExcludedDefEnabled = enabled;
    }

    public void setServiceEndpointDefinitions(List<ServiceEndpointDefinition> newServiceEndpointDefinitions) {
        if (newServiceEndpointDefinitions == null) {
            return;
        }

        boolean enabled = false;
        List<CustomMatchPointDefinition> tmpSEPCustomDefinition = new ArrayList<CustomMatchPointDefinition>();

        for (ServiceEndpointDefinition definition : newServiceEndpointDefinitions) {
            tmpSEPCustomDefinition.add(new ServiceEndpointDefinitionAdapter(definition));

            //Let's check enabled flag
            if (definition.getMatchPointRule().isEnabled())   {
                enabled = true;
            }
        }

        this.sortByPriority(tmpSEPCustomDefinition);

        this.customServiceEndpointDefinitionsSortedByPriority = tmpSEPCustomDefinition;

        //Assign the enabled flag
        this.sepDefsEnabled = enabled;
    }

    public void setServiceEndpointMatchConfigs(List<ServiceEndpointMatchConfig> newServiceEndpointMatchConfigs) {
        if (newServiceEndpointMatchConfigs == null) {
            return;
        }

        boolean enabled = false;
        for (ServiceEndpointMatchConfig sepMatchConfig : newServiceEndpointMatchConfigs) {
            //Let's check enabled flag
            if (sepMatchConfig.isEnabled())   {
                enabled = true;
            }
        }

        // Keeps the caller's own list object, with no copy and no sorting, so later changes the
        // caller makes show through here.
        this.serviceEndpointMatchConfigs = newServiceEndpointMatchConfigs;

        //Assign the enabled flag
        this.sepMatchConfigsEnabled = enabled;
    }

    public boolean isEnabled() {
        // True when any group has an enabled entry; for example, all definitions disabled but one
        // enabled match config still gives true.
        return sepMatchConfigsEnabled || sepDefsEnabled || sepExcludedDefEnabled;
    }

    @Override
    public String toString() {
        // Leaves out the exclude definitions.
        return "ServiceEndPointConfiguration { isEnabled=" + this.isEnabled() + ", customServiceEndpointDefinitions=" + this.customServiceEndpointDefinitionsSortedByPriority +
                ", serviceEndpointMatchConfigs=" + this.serviceEndpointMatchConfigs + " }";
    }

    static class CustomMatchPointDefinitionComparator implements Comparator<CustomMatchPointDefinition> {
        /**
         * Subtracts def1's priority from def2's, so higher priorities come first: priorities 1, 5,
         * 3 sort to 5, 3, 1.
         */
        public int compare(CustomMatchPointDefinition def1, CustomMatchPointDefinition def2) {
            //Sort in descending order
            return def2.getMatchPointRule().getPriority() - def1.getMatchPointRule().getPriority();
        }
    } 

    /**
     * Sorts the given list in place and returns it; only a null list yields a fresh empty list.
     */
    private List<CustomMatchPointDefinition> sortByPriority(List<CustomMatchPointDefinition> customTransactions) {
        if (customTransactions == null)  {
            return new ArrayList<CustomMatchPointDefinition>();
        }

        CollectionHelper.sort(customTransactions, new CustomMatchPointDefinitionComparator());

        return customTransactions;
    }
}
