/*
 * Holds an agent's controller endpoint, host identity, directory paths, version, registration
 * details, IP addresses and proxy credential. Every field is final and set once by the
 * constructor. The getters return the stored values as they are.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.resolver.AgentRegistrationInfo;
import com.fenvetra.ee.util.httpclient.HttpProxyCredential;

public class AgentInfo {
    private final String controllerHost;
    private final int controllerPort;
    private final String resolvedHostIdentifier;
    private final String installDir;
    private final String agentRuntimeDir;
    private final String confDir;
    private final String logsDir;
    private final String version;
    private final AgentRegistrationInfo agentRegistrationInfo;
    /**
     * The array reference is stored and returned as is, so the caller that passed it and everyone
     * calling getIPAddresses share one array.
     */
    private final String[] ipAddresses;
    private final HttpProxyCredential httpProxyCredential;

    /**
     * Values are stored without validation; null is accepted for every object argument.
     */
    public AgentInfo(String controllerHost,
                     int controllerPort,
                     String resolvedHostIdentifier,
                     String installDir,
                     String agentRuntimeDir,
                     String confDir,
                     String logsDir,
                     String version,
                     AgentRegistrationInfo agentRegistrationInfo,
                     String[] ipAddresses,
                     HttpProxyCredential httpProxyCredential) {
        this.controllerHost = controllerHost;
        this.controllerPort = controllerPort;
        this.resolvedHostIdentifier = resolvedHostIdentifier;
        this.installDir = installDir;
        this.agentRuntimeDir = agentRuntimeDir;
        this.confDir = confDir;
        this.logsDir = logsDir;
        this.version = version;
        this.agentRegistrationInfo = agentRegistrationInfo;
        this.ipAddresses = ipAddresses;
        this.httpProxyCredential = httpProxyCredential;
    }

    public String getControllerHost() {
        return controllerHost;
    }

    public int getControllerPort() {
        return controllerPort;
    }

    public String getResolvedHostIdentifier() {
        return resolvedHostIdentifier;
    }

    public String getInstallDir() {
        return installDir;
    }

    public String getAgentRuntimeDir() {
        return agentRuntimeDir;
    }

    public String getConfDir() {
        return confDir;
    }

    public String getLogsDir () {
        return logsDir;
    }

    public String getVersion() {
        return version;
    }

    public AgentRegistrationInfo getAgentRegistrationInfo() {
        return agentRegistrationInfo;
    }

    public String[] getIPAddresses() {
        return ipAddresses;
    }

    public HttpProxyCredential getHttpProxyCredential () {
        return httpProxyCredential;
    }

    /**
     * Delegates to the registration info, so this requires a non-null agentRegistrationInfo.
     */
    public boolean isEphemeral() {
        return agentRegistrationInfo.isEphemeralNode();
    }
}
