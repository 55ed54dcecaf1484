package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.resolver.AgentRegistrationInfo;
import com.fenvetra.ee.agent.resolver.ISelfServiceNameProvider;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Observable;

/**
 * Abstract impl of ISelfServiceNameProvider
 */
public abstract class ASelfServiceNameProvider extends Observable implements ISelfServiceNameProvider {
    /**
     * Anything which extends this needs to provider an appropriate logger.
     */
    public abstract IADLogger getLogger();

    /**
     * The app name, as originally set
     */
    private String originalAppName;

    /**
     * The tier name, as originally set
     */
    private String originalTierName;

    /**
     * The node name, as originally set
     */
    private String originalNodeName;

    /**
     * The resolved app name
     */
    private volatile String modifiedAppName;

    /**
     * The resolved tier name
     */
    private volatile String modifiedTierName;

    /**
     * Whether or not we are done resolving name
     */
    private volatile boolean nameResolved;

    /**
     * Whether the appagent's services have started
     */
    private volatile boolean servicesStarted;

    /**
     * The resolved node name
     */
    private volatile String modifiedNodeName;

    /**
     * Whether or not as part of resolving the node name, we had to defer registration
     */
    private volatile boolean deferredRegistration;

    /**
     * If the tier name was generated.
     */
    private volatile boolean componentNameGenerated;

    /**
     * The agent registration info.
     */
    private volatile AgentRegistrationInfo agentRegistrationInfo;


    /**
     * Whether or not we are done resolving name
     *
     * @return true if the name has been fully resolved
     */
    public synchronized boolean isNameResolved() {
        // Becomes true only through setAgentRegistrationAndMarkResolved, and only when a node name
        // is present.
        return nameResolved;
    }

    /**
     * @return true if the appagent's services have started
     */
    public boolean isServicesStarted() {
        // Set only by allServicesStarted, and only while registration is deferred.
        return servicesStarted;
    }

    /**
     * Returns the fully resolved app name
     *
     * @return the fully resolved app name
     */
    @Override
    public synchronized String getApplicationName() {
        return modifiedAppName;
    }

    /**
     * Returns the fully resolved tier name
     *
     * @return the fully resolved tier name
     */
    @Override
    public synchronized String getApplicationComponentName() {
        return modifiedTierName;
    }

    /**
     * Returns the fully resolved node name
     *
     * @return the fully resolved node name
     */
    @Override
    public synchronized String getApplicationComponentNodeName() {
        return modifiedNodeName;
    }

    /**
     * Sets the unresolved app name; only the first value set is kept
     *
     * @param appName the unresolved app name
     */
    @Override
    public void setApplicationName(String appName) {
        // The first non-null value wins; later calls are ignored, so resolveNames always starts
        // from the first configured name.
        if (this.originalAppName == null) {
            this.originalAppName = appName;
        }
    }

    /**
     * Sets the unresolved tier name; only the first value set is kept
     *
     * @param appComponentName the unresolved tier name
     */
    @Override
    public void setApplicationComponentName(String appComponentName) {
        if (this.originalTierName == null) {
            this.originalTierName = appComponentName;
        }
    }

    /**
     * Sets the unresolved node name; only the first value set is kept
     *
     * @param nodeName the unresolved node name
     */
    @Override
    public void setApplicationComponentNodeName(String nodeName) {
        if (this.originalNodeName == null) {
            this.originalNodeName = nodeName;
        }
    }

    /**
     * Should only be used by derived classes to update the node name
     *
     * @param modifiedNodeName the new node name
     */
    public synchronized void setModifiedNodeName(String modifiedNodeName) {
        this.modifiedNodeName = modifiedNodeName;
    }

    /**
     * Copies the first configured names into the resolved fields, then replaces empty, "NULL" or
     * "unknown" values. Empty or placeholder app and tier names become "MyApp" and "MyTier". An
     * unusable node name is resolved through resolveNodeName, and registration is deferred when
     * that yields an empty name or throws.
     */
    @Override
    public void resolveNames() {
        modifiedAppName = originalAppName;
        modifiedTierName = originalTierName;
        modifiedNodeName = this.originalNodeName;

        // replace missing or placeholder values with generic values
        if (StringOperations.isEmpty(modifiedAppName) || "NULL".equals(modifiedAppName) || modifiedAppName.equals("unknown")) {
            // Unlike the tier, a generated app name is not recorded anywhere.
            modifiedAppName = "MyApp";
        }
        if(getLogger().isInfoEnabled()) {
            getLogger().info("Resolved app name is " + modifiedAppName);
        }

        if (StringOperations.isEmpty(modifiedTierName) || "NULL".equals(modifiedTierName) || modifiedTierName.equals("unknown")) {
            modifiedTierName = "MyTier";
            // This flag is reported through isComponentNameWasGenerated.
            componentNameGenerated = true;
        }
        if(getLogger().isInfoEnabled()) {
            getLogger().info("Resolved tier name is " + modifiedTierName);
        }

        if (StringOperations.isEmpty(modifiedNodeName) || "NULL".equals(modifiedNodeName) || modifiedNodeName.equals("unknown")) {
            try {
                // The default resolveNodeName returns the current modified node name, which at
                // this point is the unusable value itself, so registration is deferred unless a
                // subclass supplies a name.
                modifiedNodeName = resolveNodeName();
                deferredRegistration = StringOperations.isEmpty(modifiedNodeName);
            } catch (Exception e) {
                getLogger().error("An exception occurred while resolving the node synchronously",e);
                // An exception is logged and never propagated; registration is then deferred so a
                // later step can supply the node name.
                deferredRegistration = true;
            }
        }
        if(getLogger().isInfoEnabled()) {
            getLogger().info("Resolved node name is " + modifiedNodeName + ". Deferred registration is " + deferredRegistration);
        }
    }

    /**
     * Resolves the node name.
     *
     * @return the node name resolved
     */
    protected String resolveNodeName() {
        // Subclasses override this; the default just echoes the current resolved node name.
        return getApplicationComponentNodeName();
    }

    @Override
    public boolean isComponentNameWasGenerated() {
        return componentNameGenerated;
    }

    /**
     * Determines whether registration should be deferred to some future time.
     *
     * @return true if registration should occur at some future time; false otherwise
     */
    @Override
    public boolean shouldRegistrationBeDeferred() {
        return deferredRegistration;
    }

    @Override
    public void setAgentRegistrationInfo(AgentRegistrationInfo agentRegistrationInfo) {
        this.agentRegistrationInfo = agentRegistrationInfo;
    }

    public AgentRegistrationInfo getAgentRegistrationInfo() {
        return agentRegistrationInfo;
    }

    /**
     * Intended for use by derived classes after they have resolved the node name; marks the name as
     * resolved and passes the node name to the registration info.
     */
    protected synchronized void setAgentRegistrationAndMarkResolved() {
        // With no node name nothing happens, so nameResolved stays false.
        if (getApplicationComponentNodeName() != null) {
            if(getLogger().isInfoEnabled()) {
                getLogger().info("Generated node name is " + getApplicationComponentNodeName());
            }

            nameResolved = true;

			// The registration info may not be set yet; the node name is only copied when it is
			// present.
			if (getAgentRegistrationInfo()!=null) {
				getAgentRegistrationInfo().setApplicationComponentNodeName(getApplicationComponentNodeName());
			}
        }
    }


    @Override
    public void allServicesStarted() {
        // servicesStarted is never set when registration was not deferred.
        if (shouldRegistrationBeDeferred()) {
            servicesStarted = true;
        }
    }

}
