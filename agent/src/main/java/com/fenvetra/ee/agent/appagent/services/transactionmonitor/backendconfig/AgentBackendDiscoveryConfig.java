/*
 * Wraps a controller BackendDiscoveryConfig for agent use. The constructor copies scalar settings
 * and arrays from it. init then builds three arrays, where index i in each corresponds to entry i
 * of a list of default identity options. For every default option whose name the controller config
 * also lists, init records a naming option and an id property. It also records the first discovery
 * condition whose identity name matches. init must run before the getters for those three arrays
 * return anything other than null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.Map;

public class AgentBackendDiscoveryConfig {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.AgentBackendDiscovery");

    private final boolean discoveryEnabled;
    private final boolean correlationEnabled;
    private final boolean supportsCorrelation;
    private int priority;
    private final String exitPointType;
    private final String name;
    private final BackendDiscoveryCondition[] discoveryConditions;
    private String[] idProperties;
    private StringMatch[] matchConditions;
    private final BackendIdentityOption[] backendIdentityOptions;
    /**
     * Becomes true once any default option at any index gets a match condition. It never goes back
     * to false, even across repeated init calls.
     */
    private boolean matchCondition = false;

    private BackendIdentityHelper.AgentBackendIdentityOption[] namingOptions;
    private final BackendDiscoveryConfig delegate;

    public AgentBackendDiscoveryConfig(BackendDiscoveryConfig backendConfig) {
        this.delegate = backendConfig;
        this.name = backendConfig.getName();
        this.discoveryEnabled = backendConfig.isDiscoveryEnabled();
        this.correlationEnabled = backendConfig.isCorrelationEnabled();
        this.supportsCorrelation = backendConfig.isSupportsCorrelation();
        this.priority = backendConfig.getPriority();
        this.exitPointType = backendConfig.getExitPointType();
        this.discoveryConditions = backendConfig.getDiscoveryConditions();
        this.backendIdentityOptions = backendConfig.getIdentityOptions();
    }

    /**
     * Uses the controller's own identity options as the defaults and passes a null map. Every
     * matched slot therefore takes the option's own name as its id property.
     */
    public void init() {
        init(delegate.getIdentityOptions(), null);
    }

    /**
     * A null defaultBios throws a NullPointerException at the first line. Slots stay null when the
     * default entry is null, when the controller has no option of that name, or when no id
     * property can be found.
     */
    public void init(BackendIdentityOption[] defaultBios, Map<String, String> defaultNameVsIdProperty){
        namingOptions = new BackendIdentityHelper.AgentBackendIdentityOption[defaultBios.length];
        idProperties = new String[defaultBios.length];
        matchConditions = new StringMatch[defaultBios.length];
        for(int i=0;i < defaultBios.length; i++){
             BackendIdentityOption currentDefaultBio = defaultBios[i];
                // Skipping a null entry leaves all three arrays null at this index.
                if(currentDefaultBio == null){
                   logger.warn("One of the agent backend identity namingOptions is null");
                   continue;
                }
                // check whether controller supports this option
                boolean controllerSupportsOption = false;
                BackendIdentityOption[] bios = delegate.getIdentityOptions();
                if(bios != null && bios.length > 0){
                    for (BackendIdentityOption bio : bios) {
                        if (currentDefaultBio.getName().equals(bio.getName())) {
                            controllerSupportsOption = true;
                            BackendIdentityHelper.AgentBackendIdentityOption agentOption = BackendIdentityHelper.createAgentBackendIdentityOption(bio);
                            namingOptions[i] = agentOption;

                            String idProperty;
                            // Example: with a null or empty map, option "HOST" gets idProperty
                            // "HOST". With the map {"HOST" to "host"}, it gets "host". With a map
                            // that lacks "HOST", get returns null and the slot is left null.
                            if (defaultNameVsIdProperty == null || defaultNameVsIdProperty.isEmpty()) {
                                idProperty = bio.getName();
                            } else {
                                idProperty = defaultNameVsIdProperty.get(bio.getName());
                            }
                            if(idProperty != null){
                                idProperties[i] = idProperty;
                            }
                            // If the controller lists the same name more than once, only the first
                            // match is used.
                            break;
                        }
                    }
                    // Nothing is logged when the controller config has no identity options at all.
                    if(!controllerSupportsOption){
                        String msg = "Backend identity option [%s] is not supported by controller version.";
                        logger.info(String.format(msg, currentDefaultBio.getName()));
                    }
                }

                // check if has conditions
                if(delegate.getDiscoveryConditions() != null){
                    for (BackendDiscoveryCondition condition : delegate.getDiscoveryConditions()) {
                        if (currentDefaultBio.getName().equals(condition.getIdentityName())){
                            StringMatch stringMatch = condition.getMatch();
                            if (currentDefaultBio.getName().equals(condition.getIdentityName())) {
                                matchConditions[i] = stringMatch;
                                matchCondition = true;
                                break;
                            }
                        }
                    }
                }
        }
    }

    /**
     * Example: a priority of 0 or below means the config is not custom, and a priority of 1 means
     * it is. The result follows any later setPriority call.
     */
    public boolean isCustom(){
        return priority > 0;
    }

    @Override
    public String toString(){
        // Lists the raw identity options and conditions captured in the constructor, not the
        // resolved naming options. Each entry is followed by " : ".
        StringBuffer config = new StringBuffer();
        config.append("Config Name " + getName() + " priority " + getPriority() + " identity namingOptions ");
        if (getBackendIdentityOptions() != null) {
            for (BackendIdentityOption bio : getBackendIdentityOptions()) {
                config.append(bio.toString()+ " : ");
            }
        }
        config.append(" and discovery conditions");
        if (getDiscoveryConditions() != null) {
            for (BackendDiscoveryCondition bdc : getDiscoveryConditions()) {
                config.append(bdc.toString()+ " : ");
            }
        }
        return config.toString();
    }
 
    public boolean hasConditions(){
        return matchCondition;
    }

    ///////////////////////////////////////  Getters ////////////////////////////////////////////////////////////////

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * This is the only field that can change after construction apart from init's outputs, so it
     * also changes what isCustom reports.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isDiscoveryEnabled() {
        return discoveryEnabled;
    }

    public BackendDiscoveryCondition[] getDiscoveryConditions() {
        return discoveryConditions;
    }

    public boolean isCorrelationEnabled() {
        return correlationEnabled;
    }

    public BackendIdentityOption[] getBackendIdentityOptions() {
        return backendIdentityOptions;
    }

    public String[] getIdProperties() {
        return idProperties;
    }

    public StringMatch[] getMatchConditions() {
        return matchConditions;
    }

    public BackendIdentityHelper.AgentBackendIdentityOption[] getNamingOptions() {
        return namingOptions;
    }

    public BackendDiscoveryConfig getBackendDiscoveryConfig() {
        return delegate;
    }
}
