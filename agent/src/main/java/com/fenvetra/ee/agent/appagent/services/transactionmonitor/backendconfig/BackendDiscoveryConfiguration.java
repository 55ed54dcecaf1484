/*
 * Groups backend discovery configurations by exit type and subtype, then hands each group to the
 * matching exit point delegate. setBackendConfiguration first builds a map in which every key seen
 * gets an entry, but only configurations with discovery enabled go into its list.
 * processBackendMap then walks each key. It orders the list highest priority first and resolves a
 * delegate, from the generic map by subtype or from the strongly typed array by enum ordinal. It
 * then configures and enables the delegate and clears the exit call registry's local caches. A
 * null input collection changes nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitTypeConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This takes backend naming configuration and converts it into a list of transaction matches
 */
@Singleton
public class BackendDiscoveryConfiguration {


    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.BackendDiscoveryConfiguration");
    /**
     * Shared registry whose local caches are cleared once per processed key, so cached exit call
     * state does not outlive a reconfiguration.
     */
    private final ExitCallRegistry exitCallRegistry;

    @Inject
    public BackendDiscoveryConfiguration(ExitCallRegistry exitCallRegistry) {
        this.exitCallRegistry = exitCallRegistry;
    }

    /**
     * Entry point for a new set of backend configs; a null collection returns before any delegate
     * or cache is touched, while an empty one reaches processBackendMap and returns there.
     */
    public void setBackendConfiguration(Collection<BackendDiscoveryConfig> backendConfigs,
                                                    IExitPointDelegate[] exitPointDelegates,
                                                    ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates) {
        if (backendConfigs == null) {
            return;
        }

        Map<BackendDiscoveryConfigKey, ArrayList<AgentBackendDiscoveryConfig>> map = getBackendConfigurationsMap(backendConfigs);
        processBackendMap(map, exitPointDelegates, genericExitPointDelegates);
    }

    private void processBackendMap(Map<BackendDiscoveryConfigKey, ArrayList<AgentBackendDiscoveryConfig>> typeVsAgentBackendDiscoveryConfig,
                                   IExitPointDelegate[] stronglyTypedExitPointDelegates,
                                   ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates) {
        // An empty map means no keys, so no delegate is configured and the registry caches are not
        // cleared.
        if (typeVsAgentBackendDiscoveryConfig.isEmpty()) {
            return;
        }
        for (BackendDiscoveryConfigKey key : typeVsAgentBackendDiscoveryConfig.keySet()) {
            ArrayList<AgentBackendDiscoveryConfig> list = typeVsAgentBackendDiscoveryConfig.get(key);
            // Sorting ascending with TMSComparator and then reversing gives highest priority
            // first, e.g. priorities 1, 5, 3 become 5, 3, 1; lists of zero or one entry need no
            // ordering.
            if (list.size() > 1) {
                CollectionHelper.sort(list, new TMSComparator());
                CollectionHelper.reverse(list);
            }
            IExitPointDelegate delegate;

            String exitSubtype = key.getExitSubtype();
            try {
                // Any IllegalArgumentException raised in this block is logged as an undefined exit
                // type; this key's delegate is skipped but the cache clearing below still runs.
                TransactionExitPointType exitType = EnumHelper.getEnum(TransactionExitPointType.class, key.getExitType());
                // Generic exit types are looked up by subtype string, so an unregistered subtype
                // yields a null delegate and only an info log; other types index the array by
                // ordinal, which must have a slot for every ordinal.
                if (ExitTypeConfiguration.isGenericExitType(exitType, exitSubtype)) {
                    delegate = genericExitPointDelegates.get(exitSubtype);
                } else {
                    delegate = stronglyTypedExitPointDelegates[EnumHelper.getOrdinal(exitType)];
                }

                // Discovery is initialized when any configuration for this key has discovery enabled.
                boolean initialize = false;
                // Because the map builder only adds discovery-enabled entries, this finds one
                // exactly when the list is non-empty.
                for (AgentBackendDiscoveryConfig config : list) {
                    if (config.isDiscoveryEnabled()) {
                        initialize = true;
                        logger.info("Exit point delegate initialized for " + key);
                        break;
                    }
                }

                if (!initialize) {
                    logger.info("No Exit point delegate initialized for " + key);
                }

                if (delegate != null) {
                    // The wrapper keeps this same list, already sorted highest priority first,
                    // rather than a copy.
                    delegate.configure(new TMSExitPointConfiguration(list), initialize);
                    // A key whose configs all had discovery disabled arrives here with an empty
                    // list, so its delegate is disabled rather than left in its previous state.
                    delegate.setEnabled(list.size() != 0);
                    logger.info("Exit point delegate configured for " + key + " with number of configurations " + list.size());
                } else {
                    logger.info("No exit point delegate found for " + key);
                }
            } catch (IllegalArgumentException e) {
                logger.warn("Unable to define backend type - " + key + ".  Undefined exit point type");
                if (logger.isDebugEnabled()) {
                    logger.debug(e.toString(), e);
                }
            }
            // Runs for every key, including ones that failed to resolve, so caches never keep
            // results from the previous configuration.
            exitCallRegistry.clearLocalCaches();
        }
    }

    private Map<BackendDiscoveryConfigKey, ArrayList<AgentBackendDiscoveryConfig>> getBackendConfigurationsMap(Collection<BackendDiscoveryConfig> backendConfigs) {
        // A plain HashMap, so the order in which keys are later processed is unspecified.
        Map<BackendDiscoveryConfigKey, ArrayList<AgentBackendDiscoveryConfig>> typeVsBackendDiscoveryConfigs = new HashMap<BackendDiscoveryConfigKey, ArrayList<AgentBackendDiscoveryConfig>>();
        for (BackendDiscoveryConfig config : backendConfigs) {
            BackendDiscoveryConfig backendConfig = config;
            String exitPointType = backendConfig.getExitPointType();
            String exitPointTypeString = backendConfig.getExitPointSubType();

            BackendDiscoveryConfigKey key = new BackendDiscoveryConfigKey(exitPointType, exitPointTypeString);
            // The key is registered before the discovery check so that keys whose configs are all
            // disabled still reach processBackendMap and get their delegate disabled.
            if (!typeVsBackendDiscoveryConfigs.containsKey(key)) {
                typeVsBackendDiscoveryConfigs.put(key, new ArrayList<AgentBackendDiscoveryConfig>());
            }

            // Disabled configs are dropped here, so downstream lists hold only discovery-enabled
            // entries.
            if (!backendConfig.isDiscoveryEnabled()) {
                continue;
            }

            AgentBackendDiscoveryConfig aBackendDiscoveryConfig = createAgentBackendConfig(backendConfig);
            ArrayList<AgentBackendDiscoveryConfig> list = typeVsBackendDiscoveryConfigs.get(key);
            list.add(aBackendDiscoveryConfig);
        }
        return typeVsBackendDiscoveryConfigs;
    }

    private AgentBackendDiscoveryConfig createAgentBackendConfig(BackendDiscoveryConfig backendConfig) {
        return new AgentBackendDiscoveryConfig(backendConfig);
    }

    // This is done as enum is of no help as exit type string is not enum constant always.
    private class BackendDiscoveryConfigKey {
        private final String exitType;
        //subtype is nullable.
        private final String exitSubtype;

        public BackendDiscoveryConfigKey(String exitType, String exitSubtype) {
            this.exitType = exitType;
            this.exitSubtype = exitSubtype;
        }

        public String getExitType() {
            return exitType;
        }

        public String getExitSubtype() {
            return exitSubtype;
        }

        /**
         * Compares both fields null-safely, so two keys with the same type and a null subtype are
         * equal and share one list.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            BackendDiscoveryConfigKey that = (BackendDiscoveryConfigKey) o;

            if (exitType != null ? !exitType.equals(that.exitType) : that.exitType != null) {
                return false;
            }
            if (exitSubtype != null ? !exitSubtype.equals(that.exitSubtype) : that.exitSubtype != null) {
                return false;
            }

            return true;
        }

        /**
         * Combines the same two fields as equals, with null hashing as 0, keeping the HashMap
         * grouping consistent.
         */
        @Override
        public int hashCode() {
            int result = exitType != null ? exitType.hashCode() : 0;
            result = 31 * result + (exitSubtype != null ? exitSubtype.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("BackendDiscoveryConfigKey{");
            sb.append("exitType='").append(exitType).append('\'');
            sb.append(", exitSubtype='").append(exitSubtype).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
