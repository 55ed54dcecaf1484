/*
 * Holds the settings an agent needs to reach its controller: host, port, IDs, credentials, key
 * store names and passwords, and flags for SSL, encrypted credentials and client authentication.
 * The three constructors fill only a few fields. The rest arrive through setters or through
 * mergeNewAgentIdentity, which copies from another instance only the fields still unset here.
 * isComplete applies the same emptiness tests to decide whether every required field is present.
 * Every field is volatile, and toString prints the settings with password values replaced by a
 * fixed mask.
 */
package com.fenvetra.ee.agent.configuration.identity;

import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.httpclient.TrustManagerShouldDoDefaultValidation;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * The Agent Identity class encapsulates the properties necessary for contacting the Controller. It is a simple
 * POJO with a getter and setter for each property.
 *
 */
public class AgentIdentity {
    /**
     * Each field is volatile, so a value written by one thread is seen by later reads on other
     * threads; no method here locks the object.
     */
    private volatile String controllerHost;

    private volatile String machineInstanceID;
    private volatile String agentID;
    private volatile String nodeID;
    private volatile String componentID;
    private volatile int controllerPort;
    private volatile String authToken;
    private volatile String userName;
    private volatile ADBoolean controllerSSLEnabled;
    private volatile String keystoreFileName;
    private volatile String keystorePassword;
    private volatile String credentialStoreFileName;
    private volatile String credentialStorePassword;
    private volatile ADBoolean useEncryptedCredentials;
    private volatile String asymmetricKeysStoreFilename;
    private volatile String asymmetricKeysStorePassword;
    private volatile String asymmetricKeyPassword;
    private volatile String asymmetricKeyAlias;
    private volatile ADBoolean useSslClientAuth;
    /**
     * Stored as the int that EnumHelper.getOrdinal returns rather than as the enum, and
     * getValidation turns it back by indexing EnumHelper.getValues, so both helpers must use the
     * same order. Because of this initializer, an object built without a validation argument
     * reports UNSPECIFIED, which mergeNewAgentIdentity treats as unset.
     */
    private volatile int validation = EnumHelper.getOrdinal(TrustManagerShouldDoDefaultValidation.UNSPECIFIED);

    /**
     * The pass argument is stored as the keystore password. validation goes through setValidation
     * so it is kept as an ordinal, like the default; other fields stay null or unset until a
     * setter or merge fills them.
     */
    public AgentIdentity(String controllerHost, String machineInstanceID, int controllerPort, String userName, String pass, ADBoolean controllerSSLEnabled, TrustManagerShouldDoDefaultValidation validation) {
        this.controllerHost = controllerHost;
        this.machineInstanceID = machineInstanceID;
        this.controllerPort = controllerPort;
        this.userName = userName;
        this.keystorePassword = pass;
        this.controllerSSLEnabled = controllerSSLEnabled;
        setValidation(validation);

    }

    /**
     * Leaves the agent, node and component IDs, all credentials and all flags null, and validation
     * at UNSPECIFIED, so isComplete stays false until they are set or merged in.
     */
    public AgentIdentity(String controllerHost, String machineInstanceID, int controllerPort) {
        this.controllerHost = controllerHost;
        this.machineInstanceID = machineInstanceID;
        this.controllerPort = controllerPort;
    }


    /**
     * Like the three-argument constructor but without a machine instance ID; a port of 0 or less
     * counts as unset and is replaced by mergeNewAgentIdentity.
     */
    public AgentIdentity(String controllerHost, int controllerPort) {
        this.controllerHost = controllerHost;
        this.controllerPort = controllerPort;
    }

    public String getControllerHost() {
        return controllerHost;
    }

    public void setControllerHost(String controllerHostName) {
        this.controllerHost = controllerHostName;
    }

    public String getMachineInstanceID() {
        return machineInstanceID;
    }

    public void setMachineInstanceID(String machineInstanceID) {
        this.machineInstanceID = machineInstanceID;
    }

    public String getAgentID() {
        return agentID;
    }

    /**
     * agentID is not copied by mergeNewAgentIdentity, not checked by isComplete and not printed by
     * toString, so it changes only through this setter.
     */
    public void setAgentID(String agentId) {
        this.agentID = agentId;
    }

    public int getControllerPort() {
        return controllerPort;
    }

    public void setControllerPort(int controllerPort) {
        this.controllerPort = controllerPort;
    }

    public String getNodeID() {
        return nodeID;
    }

    public void setNodeID(String nodeID) {
        this.nodeID = nodeID;
    }

    public String getComponentID() {
        return componentID;
    }

    public void setComponentID(String componentID) {
        this.componentID = componentID;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Returns the same field as getControllerSSLEnabled; null means the flag was never set, which
     * mergeNewAgentIdentity treats as unset.
     */
    public ADBoolean isControllerSSLEnabled() {
        return controllerSSLEnabled;
    }

    public void setControllerSSLEnabled(ADBoolean controllerSSLEnabled) {
        this.controllerSSLEnabled = controllerSSLEnabled;
    }

    public ADBoolean getControllerSSLEnabled() {
        return controllerSSLEnabled;
    }

    /**
     * Maps a null flag to false, so an unset flag and an explicit false look the same here;
     * callers that must tell them apart use getUseEncryptedCredentials, which returns the
     * ADBoolean or null.
     */
    public boolean getUseEncryptedCredentialsPrimitive() {
        return useEncryptedCredentials != null ? useEncryptedCredentials.get() : false;
    }

    /**
     * Stores a new ADBoolean instead of changing the held one, so an instance received from
     * another identity through a merge is not altered by this call.
     */
    public void setUseEncryptedCredentials(boolean useEncryptedCredentials) {
        this.useEncryptedCredentials = new ADBoolean(useEncryptedCredentials);
    }

    public ADBoolean getUseEncryptedCredentials() {
        return useEncryptedCredentials;
    }

    /**
     * Same null-to-false mapping as getUseEncryptedCredentialsPrimitive; getUseSslClientAuth keeps
     * the null.
     */
    public boolean getUseSslClientAuthPrimitive() {
        return useSslClientAuth != null ? useSslClientAuth.get() : false;
    }

    public void setUseSslClientAuth(boolean flag) {
        this.useSslClientAuth = new ADBoolean(flag);
    }

    public ADBoolean getUseSslClientAuth() {
        return useSslClientAuth;
    }

    /**
     * Password fields pass through mask, so a set password prints as **** and an unset one as
     * null. The auth token, user name, agent ID and component ID are not printed. Fields appended
     * unconditionally show null when unset, for example "keyStoreFile: null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Controller Host: ").append(controllerHost);
        sb.append(";").append(" Controller Port: ").append(controllerPort).append("; ssl-enabled: ").append(controllerSSLEnabled).append("; keyStoreFile: ").append(keystoreFileName).append("; use-encrypted-credentials: ").append(useEncryptedCredentials).append("; secureCredentialStoreFileName: ").append(credentialStoreFileName).append("; secureCredentialStorePassword: ").append(mask(credentialStorePassword)).append("; use-ssl-client-auth: ").append(useSslClientAuth).append("; asymmetric-keystore-filename: ").append(asymmetricKeysStoreFilename).append("; asymmetric-keystore-password: ").append(mask(asymmetricKeysStorePassword)).append("; asymmetric-key-password: ").append(mask(asymmetricKeyPassword)).append("; asymmetric-key-alias: ").append(asymmetricKeyAlias);
        // These three entries appear only when set, so an identity from the two-argument
        // constructor prints without them rather than showing null.
        if (keystorePassword != null) {
            sb.append("; keyStorePassword: ").append(mask(keystorePassword));
        }
        if (machineInstanceID != null) {
            sb.append(";").append(" Machine Instance ID: ").append(machineInstanceID);
        }
        if (nodeID != null) {
            sb.append(";").append(" Node ID: ").append(nodeID);
        }
        return sb.toString();
    }

    /**
     * Returns the same four asterisks for any non-null value, so neither the content nor the
     * length shows in the output, and keeps null so an unset password stays distinguishable.
     */
    private static String mask(String secret) {
        return secret == null ? null : "****";
    }

    public String getKeystoreFileName() {
        return keystoreFileName;
    }

    public void setKeystoreFileName(String keyStoreFile) {
        this.keystoreFileName = keyStoreFile;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(String keyStorePassword) {
        this.keystorePassword = keyStorePassword;
    }

    public String getCredentialStoreFileName() {
        return credentialStoreFileName;
    }

    public void setCredentialStoreFileName(String secureCredentialStoreFileName) {
        this.credentialStoreFileName = secureCredentialStoreFileName;
    }

    public String getCredentialStorePassword() {
        return credentialStorePassword;
    }

    public void setCredentialStorePassword(String secureCredentialStorePassword) {
        this.credentialStorePassword = secureCredentialStorePassword;
    }

    public String getAsymmetricKeysStoreFilename() {
        return asymmetricKeysStoreFilename;
    }

    public void setAsymmetricKeysStoreFilename(String asymmetricKeysStoreFilename) {
        this.asymmetricKeysStoreFilename = asymmetricKeysStoreFilename;
    }

    public String getAsymmetricKeysStorePassword() {
        return asymmetricKeysStorePassword;
    }

    public void setAsymmetricKeysStorePassword(String asymmetricKeysStorePassword) {
        this.asymmetricKeysStorePassword = asymmetricKeysStorePassword;
    }

    public String getAsymmetricKeyPassword() {
        return asymmetricKeyPassword;
    }

    public void setAsymmetricKeyPassword(String asymmetricKeyPassword) {
        this.asymmetricKeyPassword = asymmetricKeyPassword;
    }

    public String getAsymmetricKeyAlias() {
        return asymmetricKeyAlias;
    }

    public void setAsymmetricKeyAlias(String asymmetricKeyAlias) {
        this.asymmetricKeyAlias = asymmetricKeyAlias;
    }

    /**
     * Converts the enum to its stored ordinal; the seven-argument constructor calls this method so
     * both paths store the same form.
     */
    public void setValidation(TrustManagerShouldDoDefaultValidation validation) {
        this.validation = EnumHelper.getOrdinal(validation);
    }

    /**
     * Looks up the constant at position validation in the array from EnumHelper.getValues; with
     * the default, that is the position EnumHelper.getOrdinal gave for UNSPECIFIED.
     */
    public TrustManagerShouldDoDefaultValidation getValidation() {
        return EnumHelper.getValues(TrustManagerShouldDoDefaultValidation.class)[this.validation];
    }

    /**
     * This method merges a newly obtained agent identity into this one. Every field except the agent ID is
     * completed using the input parameter newAgentIdentity's value, if and only if the field is uninitialized
     * (empty string, null flag, non-positive port or unspecified validation).
     *
     * @param newAgentIdentity
     *          The identity to merge with values this object does not already represent.
     */
    public void mergeNewAgentIdentity(AgentIdentity newAgentIdentity) {
        // Each field is tested on its own, so the result mixes sources: with controllerHost empty
        // and nodeID set, the host comes from newAgentIdentity while nodeID stays. A null
        // newAgentIdentity throws NullPointerException as soon as any field here is unset.
        if (StringOperations.isEmpty(controllerHost)) {
            this.controllerHost = newAgentIdentity.controllerHost;
        }

        if (StringOperations.isEmpty(machineInstanceID)) {
            this.machineInstanceID = newAgentIdentity.machineInstanceID;
        }

        if (StringOperations.isEmpty(nodeID)) {
            this.nodeID = newAgentIdentity.nodeID;
        }

        if (StringOperations.isEmpty(componentID)) {
            this.componentID = newAgentIdentity.componentID;
        }

        // Zero and negative ports count as unset: a port of 0 becomes newAgentIdentity's port,
        // which may itself be 0.
        if (controllerPort <= 0) {
            this.controllerPort = newAgentIdentity.controllerPort;
        }

        // The other value is copied even when it is empty too, so a field empty on both sides
        // stays empty.
        if (StringOperations.isEmpty(keystorePassword)) {
            this.keystorePassword = newAgentIdentity.keystorePassword;
        }

        if (StringOperations.isEmpty(authToken)) {
            this.authToken = newAgentIdentity.authToken;
        }

        if (StringOperations.isEmpty(userName)) {
            this.userName = newAgentIdentity.userName;
        }

        // Flags are copied by reference, so both identities then hold the same ADBoolean object;
        // the setters here replace that reference rather than modify the object.
        if (controllerSSLEnabled == null) {
            this.controllerSSLEnabled = newAgentIdentity.controllerSSLEnabled;
        }

        if (useEncryptedCredentials == null) {
            this.useEncryptedCredentials = newAgentIdentity.useEncryptedCredentials;
        }

        if (useSslClientAuth == null) {
            this.useSslClientAuth = newAgentIdentity.useSslClientAuth;
        }

        if (StringOperations.isEmpty(keystoreFileName)) {
            this.keystoreFileName = newAgentIdentity.keystoreFileName;
        }

        if (StringOperations.isEmpty(credentialStorePassword)) {
            this.credentialStorePassword = newAgentIdentity.credentialStorePassword;
        }
        if (StringOperations.isEmpty(credentialStoreFileName)) {
            this.credentialStoreFileName = newAgentIdentity.credentialStoreFileName;
        }

        if (StringOperations.isEmpty(asymmetricKeysStorePassword)) {
            this.asymmetricKeysStorePassword = newAgentIdentity.asymmetricKeysStorePassword;
        }

        if (StringOperations.isEmpty(asymmetricKeyPassword)) {
            this.asymmetricKeyPassword = newAgentIdentity.asymmetricKeyPassword;
        }

        if (StringOperations.isEmpty(asymmetricKeyAlias)) {
            this.asymmetricKeyAlias = newAgentIdentity.asymmetricKeyAlias;
        }

        if (StringOperations.isEmpty(asymmetricKeysStoreFilename)) {
            this.asymmetricKeysStoreFilename = newAgentIdentity.asymmetricKeysStoreFilename;
        }

        // The stored ordinals are compared and copied directly, with no enum lookup; an
        // UNSPECIFIED value takes newAgentIdentity's value, which may also be UNSPECIFIED.
        if (this.validation == EnumHelper.getOrdinal(TrustManagerShouldDoDefaultValidation.UNSPECIFIED)) {
            this.validation = newAgentIdentity.validation;
        }
    }

    /**
     * Checks every field that mergeNewAgentIdentity fills except validation, using the same tests,
     * so merging from an identity for which this returns true makes this one return true as well.
     * agentID and validation are not checked; a port of 0 alone makes the result false.
     */
    public boolean isComplete() {
        return !StringOperations.isEmpty(this.controllerHost) &&
                !StringOperations.isEmpty(this.machineInstanceID) &&
                !StringOperations.isEmpty(this.nodeID) &&
                !StringOperations.isEmpty(this.componentID) &&
                this.controllerPort > 0 &&
                !StringOperations.isEmpty(this.keystorePassword) &&
                !StringOperations.isEmpty(this.authToken) &&
                !StringOperations.isEmpty(this.userName) &&
                this.controllerSSLEnabled != null &&
                this.useEncryptedCredentials != null &&
                this.useSslClientAuth != null &&
                !StringOperations.isEmpty(this.keystoreFileName) &&
                !StringOperations.isEmpty(this.credentialStorePassword) &&
                !StringOperations.isEmpty(this.credentialStoreFileName) &&
                !StringOperations.isEmpty(this.asymmetricKeysStorePassword) &&
                !StringOperations.isEmpty(this.asymmetricKeyPassword) &&
                !StringOperations.isEmpty(this.asymmetricKeyAlias) &&
                !StringOperations.isEmpty(this.asymmetricKeysStoreFilename);
    }
}
