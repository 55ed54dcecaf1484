package com.fenvetra.ee.agent.resolver;

/**
 * Decides the application, tier and node names the agent registers under. The configured names
 * are set first; {@link #resolveNames()} then fills what is missing, and where the node name can
 * only be found once the application is running, registration is deferred until
 * {@link #isDeferredResolutionComplete()}.
 */
public interface ISelfServiceNameProvider
{
    void setApplicationName(String appName);

    void setApplicationComponentName(String appComponentName);

    void setApplicationComponentNodeName(String nodeName);

    String getApplicationName();

    String getApplicationComponentName();

    String getApplicationComponentNodeName();

    /**
     * Call this after the three setters. The getters then return the names to register under,
     * which may differ from the names set.
     */
    void resolveNames();

    /**
     * True when the tier name was not configured and a default was used.
     */
    boolean isComponentNameWasGenerated();

    /**
     * Read after resolveNames(). When this is true the node name may still be empty while
     * registration waits.
     */
    boolean shouldRegistrationBeDeferred();

    /**
     * Polled while registration is deferred; true once the node name has been found.
     */
    boolean isDeferredResolutionComplete();

    /**
     * Receives the info built from the names this provider returned.
     */
    void setAgentRegistrationInfo(AgentRegistrationInfo agentRegistrationInfo);

    /**
     * Called once every agent service has started.
     */
    void allServicesStarted();
}
