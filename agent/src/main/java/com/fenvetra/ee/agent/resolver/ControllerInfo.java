/*
 * Models the controller endpoint an agent connects to: host, port, SSL flag, trust store,
 * encrypted credential store, client-key store and trust-manager validation mode, all held in
 * final fields. ControllerInfo checks host and port when it is built and offers derived checks
 * such as hasTrustStoreInfo and getResolvedKeystoreFileName. ControllerInfoMemento takes raw
 * strings from one configuration source and records, per field, whether a usable value was given.
 * It puts placeholders where values are missing so a ControllerInfo can still be built, and
 * answers resolution questions from those per-field flags. The static merge methods combine
 * sources field by field with the primary taking precedence, and always build a fresh memento so
 * the flags are worked out again.
 */
package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.httpclient.TrustManagerShouldDoDefaultValidation;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.object.ObjectComparisonUtils;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Holds all known data about the controller this agent will communicate with.
 *
 */
public class ControllerInfo {

    /**
     * isSaaS matches this as a substring of the host name, not as an exact host.
     */
    public static final String SAAS_CONTROLLER_NAME = "saas.appdynamics.com";
    /**
     * Reported by getResolvedKeystoreFileName and shown in toString whenever keystoreFileName is
     * null or empty.
     */
    public static final String DEFAULT_KEYSTORE_FILE_NAME = "cacerts.jks";
    private final String controllerHostName;
    private final int controllerPort;
    /**
     * Kept as an ADBoolean and may be null; isSslEnabled reads null as false, while toString
     * prints "unknown".
     */
    private final ADBoolean sslEnabled;
    private final boolean useEncryptedCredentials;
    /**
     * May be null. hasSslClientAuthInfo then returns false at once, and isSslClientAuthEnabled
     * reads null as false.
     */
    private final ADBoolean useSslClientAuth;
    private final String keystoreFileName;
    private final String keystorePassword;
    private final String credentialStoreFilename;
    private final String credentialStorePassword;
    private final String asymmetricKeysStoreFilename;
    private final String asymmetricKeysStorePassword;
    private final String asymmetricKeyPassword;
    private final String asymmetricKeyAlias;
    /**
     * Kept and printed by toString, but equals and hashCode leave it out, so two instances that
     * differ only here compare equal.
     */
    private final TrustManagerShouldDoDefaultValidation validation;

    /**
     * Wraps the primitive flag so every constructor ends up in the full constructor below.
     */
    public ControllerInfo(String controllerHostName, int controllerPort, boolean sslEnabled) {
        this(controllerHostName, controllerPort, new ADBoolean(sslEnabled));
    }

    /**
     * Leaves every store, credential and client-auth field null, sets encrypted credentials to
     * false and validation to UNSPECIFIED.
     */
    public ControllerInfo(String controllerHostName, int controllerPort, ADBoolean sslEnabled) {
        this(controllerHostName, controllerPort, sslEnabled, null, null, false, null, null, null, null, null, null, null, TrustManagerShouldDoDefaultValidation.UNSPECIFIED);
    }

    public ControllerInfo(String controllerHostName,
                          int controllerPort,
                          ADBoolean sslEnabled,
                          String keystoreFileName,
                          String keystorePassword,
                          boolean useEncryptCredentials,
                          String credentialStoreFilename,
                          String credentialStorePassword,
                          ADBoolean useSslClientAuth,
                          String asymmetricKeysStoreFilename,
                          String asymmetricKeysStorePassword,
                          String asymmetricKeyPassword,
                          String asymmetricKeyAlias,
                          TrustManagerShouldDoDefaultValidation validation) {
        // Host and port are the only values checked; every other argument is stored as given,
        // nulls included.
        if (controllerHostName == null) throw new NullPointerException("controller host name is null");
        // Both bounds are inclusive. Port 0 or 70000 throws, and 1 through 65535 is accepted; the
        // memento relies on 1 passing.
        if (controllerPort < 1 || controllerPort > 65535)
            throw new IllegalArgumentException("controller port is out of valid range: " + controllerPort);
        this.controllerHostName = controllerHostName;
        this.controllerPort = controllerPort;
        this.sslEnabled = sslEnabled;
        this.keystoreFileName = keystoreFileName;
        this.keystorePassword = keystorePassword;
        this.useEncryptedCredentials = useEncryptCredentials;
        this.credentialStoreFilename = credentialStoreFilename;
        this.credentialStorePassword = credentialStorePassword;
        this.useSslClientAuth = useSslClientAuth;
        this.asymmetricKeysStoreFilename = asymmetricKeysStoreFilename;
        this.asymmetricKeysStorePassword = asymmetricKeysStorePassword;
        this.asymmetricKeyPassword = asymmetricKeyPassword;
        this.asymmetricKeyAlias = asymmetricKeyAlias;
        this.validation = validation;
    }

    /**
     * A trust store counts only when both its file name and its password are non-empty. The
     * default file name from getResolvedKeystoreFileName plays no part here.
     */
    public boolean hasTrustStoreInfo() {
        return StringOperations.isNotEmpty(keystoreFileName) && StringOperations.isNotEmpty(keystorePassword);
    }

    /**
     * With a null flag the result is false whatever the strings hold. With a non-null flag, true
     * or false, the result depends only on the store file name, store password and key password
     * being non-empty; the alias is not checked.
     */
    public boolean hasSslClientAuthInfo() {
        return (useSslClientAuth == null) ? false : StringOperations.isNotEmpty(asymmetricKeysStoreFilename) &&
                StringOperations.isNotEmpty(asymmetricKeysStorePassword) &&
                StringOperations.isNotEmpty(asymmetricKeyPassword);
    }

    /**
     * Parses <code>sslEnabled</code> flag as a boolean value.
     */
    public ControllerInfo(String controllerHostName, String controllerPort, String sslEnabled) {
        // The port string is parsed first, then the full constructor range-checks it. So "80a"
        // fails in parseControllerPort and "0" fails in the range check, both with
        // IllegalArgumentException.
        this(controllerHostName, parseControllerPort(controllerPort), ADBoolean.parse(sslEnabled));
    }

    /**
     * Rethrows NumberFormatException as IllegalArgumentException so callers see one exception type
     * for a bad port. Integer.parseInt also throws NumberFormatException for null, so a null port
     * ends up here as well.
     */
    private static int parseControllerPort(String controllerPort) {
        try {
            return Integer.parseInt(controllerPort);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("controller port is not an integer value: " + controllerPort);
        }
    }

    public String getControllerHostName() {
        return controllerHostName;
    }

    public int getControllerPort() {
        return controllerPort;
    }

    public ADBoolean getSslEnabled() {
        return sslEnabled;
    }

    /**
     * A null flag counts as disabled, so callers never need to test for null themselves.
     */
    public boolean isSslEnabled() {
        return sslEnabled != null && sslEnabled.get();
    }

    public boolean getUseEncryptedCredentials() {
        return useEncryptedCredentials;
    }

    public ADBoolean getUseSslClientAuth() {
        return useSslClientAuth;
    }

    /**
     * Same null-as-false rule as isSslEnabled, applied to the client-auth flag.
     */
    public boolean isSslClientAuthEnabled() {
        return useSslClientAuth != null && useSslClientAuth.get();
    }

    /**
     * Non-empty credential-store and asymmetric passwords print as "****" and empty ones as blank.
     * The keystore password is never printed, and an empty keystore file name prints as "DEFAULT:"
     * followed by DEFAULT_KEYSTORE_FILE_NAME.
     */
    public String toString() {
        return "ControllerInfo:: host:[" + controllerHostName + "] port:[" + controllerPort + "] sslEnabled:[" + (sslEnabled != null ? sslEnabled.toString() : "unknown") +
                "] keystoreFile:[" + (StringOperations.isNotEmpty(keystoreFileName) ? keystoreFileName : ("DEFAULT:" + DEFAULT_KEYSTORE_FILE_NAME)) +
                "] use-encrypted-credentials:[" + useEncryptedCredentials +
                "] secureCredentialStoreFileName:[" + credentialStoreFilename +
                "] secureCredentialStorePassword:[" + (StringOperations.isNotEmpty(credentialStorePassword) ? "****" : "") +
                "] use-ssl-client-auth:[" + (useSslClientAuth != null ? useSslClientAuth.toString() : "unknown") +
                "] asymmetricKeysStoreFilename:[" + asymmetricKeysStoreFilename +
                "] asymmetricKeysStorePassword:[" + (StringOperations.isNotEmpty(asymmetricKeysStorePassword) ? "****" : "") +
                "] asymmetricKeyPassword:[" + (StringOperations.isNotEmpty(asymmetricKeyPassword) ? "****" : "") +
                "] asymmetricKeyAlias:[" + asymmetricKeyAlias +
                "] validation:[" + validation +
                "]";
    }

    /**
     * Any non-ControllerInfo argument, null included, falls to the else branch and returns false.
     */
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof ControllerInfo) {
            ControllerInfo other = (ControllerInfo) obj;
            // Compares every field except validation, using compareEquals for the object fields
            // and == for the port and encrypted-credentials flag.
            return ObjectComparisonUtils.compareEquals(controllerHostName, other.controllerHostName) &&
                    controllerPort == other.controllerPort &&
                    ObjectComparisonUtils.compareEquals(sslEnabled, other.sslEnabled) &&
                    ObjectComparisonUtils.compareEquals(keystoreFileName, other.keystoreFileName) &&
                    ObjectComparisonUtils.compareEquals(keystorePassword, other.keystorePassword) &&
                    useEncryptedCredentials == other.useEncryptedCredentials &&
                    ObjectComparisonUtils.compareEquals(credentialStoreFilename, other.credentialStoreFilename) &&
                    ObjectComparisonUtils.compareEquals(credentialStorePassword, other.credentialStorePassword) &&
                    ObjectComparisonUtils.compareEquals(useSslClientAuth, other.useSslClientAuth) &&
                    ObjectComparisonUtils.compareEquals(asymmetricKeysStoreFilename, other.asymmetricKeysStoreFilename) &&
                    ObjectComparisonUtils.compareEquals(asymmetricKeysStorePassword, other.asymmetricKeysStorePassword) &&
                    ObjectComparisonUtils.compareEquals(asymmetricKeyPassword, other.asymmetricKeyPassword) &&
                    ObjectComparisonUtils.compareEquals(asymmetricKeyAlias, other.asymmetricKeyAlias);
        } else {
            return false;
        }
    }

    /**
     * Combines the same thirteen fields as equals (validation left out) with the 17/37
     * multiply-and-add pattern, using 0 for null and 1/0 for the boolean. This keeps hashCode
     * consistent with equals.
     */
    public int hashCode() {
        int result = 17;
        result = 37 * result + (controllerHostName != null ? controllerHostName.hashCode() : 0);
        result = 37 * result + controllerPort;
        result = 37 * result + (sslEnabled != null ? sslEnabled.hashCode() : 0);
        result = 37 * result + (keystoreFileName != null ? keystoreFileName.hashCode() : 0);
        result = 37 * result + (keystorePassword != null ? keystorePassword.hashCode() : 0);
        result = 37 * result + (useEncryptedCredentials ? 1 : 0);
        result = 37 * result + (credentialStoreFilename != null ? credentialStoreFilename.hashCode() : 0);
        result = 37 * result + (credentialStorePassword != null ? credentialStorePassword.hashCode() : 0);
        result = 37 * result + (useSslClientAuth != null ? useSslClientAuth.hashCode() : 0);
        result = 37 * result + (asymmetricKeysStoreFilename != null ? asymmetricKeysStoreFilename.hashCode() : 0);
        result = 37 * result + (asymmetricKeysStorePassword != null ? asymmetricKeysStorePassword.hashCode() : 0);
        result = 37 * result + (asymmetricKeyPassword != null ? asymmetricKeyPassword.hashCode() : 0);
        result = 37 * result + (asymmetricKeyAlias != null ? asymmetricKeyAlias.hashCode() : 0);
        return result;
    }

    /**
     * Returns the raw keystore file name, without defaulting.
     */
    private String getKeystoreFileName() {
        // The memento merge methods call this raw getter rather than getResolvedKeystoreFileName.
        // An unset name then stays empty and is not turned into the default file name.
        return keystoreFileName;
    }

    public String getResolvedKeystoreFileName() {
        // Make sure invalid value is set to a legit default value.
        if (StringOperations.isEmpty(keystoreFileName)) {
            // Null and empty both resolve to the default. For example, a null keystoreFileName
            // yields DEFAULT_KEYSTORE_FILE_NAME, while "my.jks" is returned unchanged.
            return DEFAULT_KEYSTORE_FILE_NAME;
        }
        return keystoreFileName;
    }

    public String getCredentialStoreFilename() {
        return credentialStoreFilename;
    }

    public String getCredentialStorePassword() {
        return credentialStorePassword;
    }

    public String getAsymmetricKeysStoreFilename() {
        return asymmetricKeysStoreFilename;
    }

    public String getAsymmetricKeysStorePassword() {
        return asymmetricKeysStorePassword;
    }

    public String getAsymmetricKeyPassword() {
        return asymmetricKeyPassword;
    }

    public String getAsymmetricKeyAlias() {
        return asymmetricKeyAlias;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    /**
     * A null check is kept even though the constructors reject a null host; any host containing
     * SAAS_CONTROLLER_NAME, a longer host name included, returns true.
     */
    public boolean isSaaS() {
        return controllerHostName != null && controllerHostName.contains(SAAS_CONTROLLER_NAME);
    }

    public TrustManagerShouldDoDefaultValidation getValidation() {
        return validation;
    }


    /**
     * A memento for the controllerInfo. This enables setting the pieces of the controllerInfo slowly, and allows
     * for multiple providers.
     */
    public static class ControllerInfoMemento {
        /**
         * Built once by the constructor and holding placeholder values for unset fields. Read it
         * only alongside the valid-field flags, since placeholders are indistinguishable from real
         * values here.
         */
        ControllerInfo controllerInfo = null;

        /**
         * Each constant is one slot in controllerInfoValidFields, addressed by its ordinal.
         */
        private static enum ValidField {
            CONTROLLER_HOST,
            CONTROLLER_PORT,
            SSL_ENABLED,
            KEYSTORE_FILENAME,
            KEYSTORE_PASSWORD,
            USE_ENCRYPTED_CREDENTIALS,
            SECURE_CREDENTIAL_STORE_NAME,
            SECURE_CREDENTIAL_PASSWORD,
            USE_SSL_CLIENT_AUTH,
            ASYMMETRIC_KEYS_STORE_NAME,
            ASYMMETRIC_KEYS_STORE_PASSWORD,
            ASYMMETRIC_KEY_PASSWORD,
            ASYMMETRIC_KEY_ALIAS,
            TRUST_MANAGER_VALIDATION
        }

        // A way to keep track of which fields have been set.
        private int[] controllerInfoValidFields = new int[EnumHelper.getValuesCount(ValidField.class)];

        /**
         * Short form for a source that supplies only host, port and SSL flag; every other field
         * starts as unset.
         */
        public ControllerInfoMemento(String controllerHostName, String controllerPort, String sslEnabled) {
            this(controllerHostName, controllerPort, sslEnabled, null, null, null, null, null, null, null, null, null, null, TrustManagerShouldDoDefaultValidation.UNSPECIFIED);
        }

        /**
         * Constructor accepts String types so that the validity of each field can be tracked separately
         * from the ControllerInfo itself.
         */
        public ControllerInfoMemento(String controllerHostName, String controllerPort, String sslEnabled, String keystoreFileName, String keystorePassword,
                                     String useEncryptedCredentials, String credentialStoreFilename, String credentialStorePassword, String useSslClientAuth,
                                     String asymmetricKeysStoreFilename, String asymmetricKeysStorePassword, String asymmetricKeyPassword, String asymmetricKeyAlias,
                                     TrustManagerShouldDoDefaultValidation validation) {
            // Set them all valid at first.
            for (ValidField vf : EnumHelper.getValues(ValidField.class)) {
                // A slot is valid when it holds its own ordinal and unset when it holds -1;
                // isValid and isFullyResolved both test exactly this.
                controllerInfoValidFields[EnumHelper.getOrdinal(vf)] = EnumHelper.getOrdinal(vf);
            }

            // Unset some if they need default values.
            if (StringOperations.isEmpty(controllerHostName)) {
                // Marked unset and replaced by an empty string, because the ControllerInfo
                // constructor throws on a null host.
                controllerInfoValidFields[EnumHelper.getOrdinal(ValidField.CONTROLLER_HOST)] = -1;
                controllerHostName = "";
            }
            // The string "-1" is treated the same as a missing port, so a source can signal "no
            // port" explicitly.
            if (StringOperations.isEmpty(controllerPort) || controllerPort.equals("-1")) {
                controllerInfoValidFields[EnumHelper.getOrdinal(ValidField.CONTROLLER_PORT)] = -1;
                controllerPort = "1"; // This will 'parse' to 1, because ControllerInfo would blow up.
            }
            if (StringOperations.isEmpty(keystoreFileName)) {
                controllerInfoValidFields[EnumHelper.getOrdinal(ValidField.KEYSTORE_FILENAME)] = -1;
                keystoreFileName = "";
            }
            // An empty keystore password is marked unset, so hasTrustStoreInfo on the merged
            // result depends on the password some source actually gave.
            if (keystorePassword == null || keystorePassword.equals("")) {
                controllerInfoValidFields[EnumHelper.getOrdinal(ValidField.KEYSTORE_PASSWORD)] = -1;
                keystorePassword = "";
            }
            if (StringOperations.isEmpty(useEncryptedCredentials)) {
                controllerInfoValidFields[EnumHelper.getOrdinal(ValidField.USE_ENCRYPTED_CREDENTIALS)] = -1;
                useEncryptedCredentials = "";
            }
            if (StringOperations.isEmpty(credentialStoreFilename)) {
                controllerInfoValidFields[EnumHelper.getOrdinal(ValidField.SECURE_CREDENTIAL_STORE_NAME)] = -1;
                credentialStoreFilename = "";
            }
            if (StringOperations.isEmpty(credentialStorePassword)) {
                controllerInfoValidFields[EnumHelper.getOrdinal(ValidField.SECURE_CREDENTIAL_PASSWORD)] = -1;
                credentialStorePassword = "";
            }
            // Unset when the text does not parse to a value, for example null; the placeholder
            // string is then parsed again when the ControllerInfo is built below.
            if (ADBoolean.parse(useSslClientAuth) == null) {
                controllerInfoValidFields[EnumHelper.getOrdinal(ValidField.USE_SSL_CLIENT_AUTH)] = -1;
                useSslClientAuth = "";
            }
            if (StringOperations.isEmpty(asymmetricKeysStoreFilename)) {
                controllerInfoValidFields[EnumHelper.getOrdinal(ValidField.ASYMMETRIC_KEYS_STORE_NAME)] = -1;
                asymmetricKeysStoreFilename = "";
            }
            if (StringOperations.isEmpty(asymmetricKeysStorePassword)) {
                controllerInfoValidFields[EnumHelper.getOrdinal(ValidField.ASYMMETRIC_KEYS_STORE_PASSWORD)] = -1;
                asymmetricKeysStorePassword = "";
            }
            if (StringOperations.isEmpty(asymmetricKeyPassword)) {
                controllerInfoValidFields[EnumHelper.getOrdinal(ValidField.ASYMMETRIC_KEY_PASSWORD)] = -1;
                asymmetricKeyPassword = "";
            }
            if (StringOperations.isEmpty(asymmetricKeyAlias)) {
                controllerInfoValidFields[EnumHelper.getOrdinal(ValidField.ASYMMETRIC_KEY_ALIAS)] = -1;
                asymmetricKeyAlias = "";
            }
            // The same parse test as the client-auth flag, applied to sslEnabled.
            if (ADBoolean.parse(sslEnabled) == null) {
                controllerInfoValidFields[EnumHelper.getOrdinal(ValidField.SSL_ENABLED)] = -1;
                sslEnabled = "";
            }
            // UNSPECIFIED counts as unset just like null, so in merge a concrete mode from the
            // secondary source replaces it.
            if (validation == null || validation == TrustManagerShouldDoDefaultValidation.UNSPECIFIED) {
                controllerInfoValidFields[EnumHelper.getOrdinal(ValidField.TRUST_MANAGER_VALIDATION)] = -1;
                validation = TrustManagerShouldDoDefaultValidation.UNSPECIFIED;
            }

            // Store a temporary controllerInfo to reuse defaulting rules; relies on the validation in the ControllerInfo constructor.
            controllerInfo = new ControllerInfo(controllerHostName, parseControllerPort(controllerPort), ADBoolean.parse(sslEnabled),
                    keystoreFileName, keystorePassword, StringOperations.safeParseBoolean(useEncryptedCredentials, false),
                    credentialStoreFilename, credentialStorePassword, ADBoolean.parse(useSslClientAuth),
                    asymmetricKeysStoreFilename, asymmetricKeysStorePassword, asymmetricKeyPassword,
                    asymmetricKeyAlias, validation);
        }

        /**
         * Returns the controllerInfo once host and port are resolved, otherwise null. The other fields
         * may still be unresolved.
         */
        public ControllerInfo getControllerInfo() {
            // Host and port are the only requirements. A memento with a valid host and port but
            // nothing else still returns its ControllerInfo, with placeholder values in the other
            // fields.
            if (isPrimitiveInfoResolved()) {
                return controllerInfo;
            } else {
                return null;
            }
        }

        /**
         * True only when all fourteen slots hold their own ordinals; a memento given only host and
         * port returns false.
         */
        public boolean isFullyResolved() {
            for (ValidField vf : EnumHelper.getValues(ValidField.class)) {
                if (controllerInfoValidFields[EnumHelper.getOrdinal(vf)] != EnumHelper.getOrdinal(vf)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Used by getControllerInfo to decide between the built instance and null.
         */
        public boolean isPrimitiveInfoResolved() {
            return isValid(ValidField.CONTROLLER_HOST) && isValid(ValidField.CONTROLLER_PORT);
        }

        /**
         * Example: encrypted credentials given as "true" with a store name but an empty password
         * gives false; the same values with the flag unset or "false" give true.
         */
        public boolean isSecureCredentialInfoResolved() {
            // Logic proceeds like:
            //  If usingCredentialStore flag not set (or set to false)... -> Secure credentials resolved!
            //                         else ...                          -> Secure credentials resolution depending on isValid flag
            //                          usingCredentialStore set to true,
            return !isValid(ValidField.USE_ENCRYPTED_CREDENTIALS) || !controllerInfo.getUseEncryptedCredentials() || (isValid(ValidField.SECURE_CREDENTIAL_STORE_NAME) && isValid(ValidField.SECURE_CREDENTIAL_PASSWORD));
        }

        /**
         * True when the client-auth flag is unset or false. Otherwise SSL must be enabled and the
         * key-store name, key-store password and key password must all be valid, while the alias
         * may stay unset. Example: client auth "true" with SSL "false" gives false.
         */
        public boolean isSslClientAuthInfoResolved() {
            return !isValid(ValidField.USE_SSL_CLIENT_AUTH) || !controllerInfo.isSslClientAuthEnabled() ||
                    (controllerInfo.isSslEnabled() &&
                            isValid(ValidField.ASYMMETRIC_KEYS_STORE_NAME) &&
                            isValid(ValidField.ASYMMETRIC_KEYS_STORE_PASSWORD) &&
                            isValid(ValidField.ASYMMETRIC_KEY_PASSWORD));
        }


        /**
         * Compares the slot with the field's ordinal, so -1 (unset) never matches.
         */
        private boolean isValid(ValidField field) {
            return controllerInfoValidFields[EnumHelper.getOrdinal(field)] == EnumHelper.getOrdinal(field);
        }

        /**
         * Merges two mementos, filling the fields not set in the primary with those of the secondary.
         *
         * @param primary
         * @param secondary
         * @return the merged memento
         */
        public static ControllerInfoMemento merge(ControllerInfoMemento primary, ControllerInfoMemento secondary) {
            // If primary is null, then there is only a secondary.
            if (primary == null) {
                // No fields are copied in this case; the secondary is returned as it is, null
                // included.
                return secondary;
            }

            // Load the primary first, and default the valid fields.
            String hostname = primary.isValid(ValidField.CONTROLLER_HOST) ? primary.controllerInfo.getControllerHostName() : "";
            // An unset port becomes "", which the constructor at the end turns back into an unset
            // port with placeholder 1.
            String port = primary.isValid(ValidField.CONTROLLER_PORT) ? String.valueOf(primary.controllerInfo.getControllerPort()) : "";
            // An unset SSL flag is carried as null rather than "", leaving the rebuilt memento to
            // mark it unset again through its parse check.
            String sslenabled = primary.isValid(ValidField.SSL_ENABLED) ? ADBoolean.toString(primary.controllerInfo.getSslEnabled()) : null;
            // Uses the raw keystore name so an unset name is not replaced by
            // DEFAULT_KEYSTORE_FILE_NAME and then mistaken for a value the source gave.
            String keystoreFilename = primary.isValid(ValidField.KEYSTORE_FILENAME) ? primary.controllerInfo.getKeystoreFileName() : "";
            String keystorePassword = primary.isValid(ValidField.KEYSTORE_PASSWORD) ? primary.controllerInfo.getKeystorePassword() : "";
            // Booleans and the port are turned back into strings because the memento constructor
            // parses and checks each field again.
            String useEncryptedCredentials =  primary.isValid(ValidField.USE_ENCRYPTED_CREDENTIALS) ? String.valueOf(primary.controllerInfo.getUseEncryptedCredentials()) : "";
            String credentialStoreFilename =  primary.isValid(ValidField.SECURE_CREDENTIAL_STORE_NAME) ? primary.controllerInfo.getCredentialStoreFilename() : "";
            String credentialStorePassword =  primary.isValid(ValidField.SECURE_CREDENTIAL_PASSWORD) ? primary.controllerInfo.getCredentialStorePassword() : "";
            String useSslClientAuth = primary.isValid(ValidField.USE_SSL_CLIENT_AUTH) ? ADBoolean.toString(primary.controllerInfo.getUseSslClientAuth()) : null;
            String asymmetricKeysStoreFilename = primary.isValid(ValidField.ASYMMETRIC_KEYS_STORE_NAME) ? primary.controllerInfo.getAsymmetricKeysStoreFilename() : "";
            String asymmetricKeysStorePassword = primary.isValid(ValidField.ASYMMETRIC_KEYS_STORE_PASSWORD) ? primary.controllerInfo.getAsymmetricKeysStorePassword() : "";
            String asymmetricKeyPassword = primary.isValid(ValidField.ASYMMETRIC_KEY_PASSWORD) ? primary.controllerInfo.getAsymmetricKeyPassword() : "";
            String asymmetricKeyAlias = primary.isValid(ValidField.ASYMMETRIC_KEY_ALIAS) ? primary.controllerInfo.getAsymmetricKeyAlias() : "";
            // Only values whose primary slot is valid are taken; placeholders from the primary
            // ControllerInfo never get through.
            TrustManagerShouldDoDefaultValidation validation = primary.isValid(ValidField.TRUST_MANAGER_VALIDATION) ? primary.controllerInfo.getValidation() : TrustManagerShouldDoDefaultValidation.UNSPECIFIED;

            // Merge in unset primary fields from secondary.
            if (!primary.isValid(ValidField.CONTROLLER_HOST) && secondary.isValid(ValidField.CONTROLLER_HOST)) {
                // Each block below fills a field only when the primary lacks it and the secondary
                // has it. Example: primary host "a" with unset port, secondary port 8090, gives
                // host "a" and port 8090, both valid, so getControllerInfo on the result is
                // non-null.
                hostname = secondary.controllerInfo.getControllerHostName();
            }
            if (!primary.isValid(ValidField.CONTROLLER_PORT) && secondary.isValid(ValidField.CONTROLLER_PORT)) {
                port = String.valueOf(secondary.controllerInfo.getControllerPort());
            }
            if (!primary.isValid(ValidField.SSL_ENABLED) && secondary.isValid(ValidField.SSL_ENABLED)) {
                sslenabled = ADBoolean.toString(secondary.controllerInfo.getSslEnabled());
            }
            if (!primary.isValid(ValidField.KEYSTORE_FILENAME) && secondary.isValid(ValidField.KEYSTORE_FILENAME)) {
                keystoreFilename = secondary.controllerInfo.getKeystoreFileName();
            }
            if (!primary.isValid(ValidField.KEYSTORE_PASSWORD) && secondary.isValid(ValidField.KEYSTORE_PASSWORD)) {
                keystorePassword = secondary.controllerInfo.getKeystorePassword();
            }
            if (!primary.isValid(ValidField.USE_ENCRYPTED_CREDENTIALS) && secondary.isValid(ValidField.USE_ENCRYPTED_CREDENTIALS)) {
                useEncryptedCredentials = String.valueOf(secondary.controllerInfo.getUseEncryptedCredentials());
            }
            if (!primary.isValid(ValidField.SECURE_CREDENTIAL_STORE_NAME) && secondary.isValid(ValidField.SECURE_CREDENTIAL_STORE_NAME)) {
                credentialStoreFilename = secondary.controllerInfo.getCredentialStoreFilename();
            }
            if (!primary.isValid(ValidField.SECURE_CREDENTIAL_PASSWORD) && secondary.isValid(ValidField.SECURE_CREDENTIAL_PASSWORD)) {
                credentialStorePassword = secondary.controllerInfo.getCredentialStorePassword();
            }
            if (!primary.isValid(ValidField.USE_SSL_CLIENT_AUTH) && secondary.isValid(ValidField.USE_SSL_CLIENT_AUTH)) {
                useSslClientAuth = ADBoolean.toString(secondary.controllerInfo.getUseSslClientAuth());
            }
            if (!primary.isValid(ValidField.ASYMMETRIC_KEYS_STORE_NAME) && secondary.isValid(ValidField.ASYMMETRIC_KEYS_STORE_NAME)) {
                asymmetricKeysStoreFilename = secondary.controllerInfo.getAsymmetricKeysStoreFilename();
            }
            if (!primary.isValid(ValidField.ASYMMETRIC_KEYS_STORE_PASSWORD) && secondary.isValid(ValidField.ASYMMETRIC_KEYS_STORE_PASSWORD)) {
                asymmetricKeysStorePassword = secondary.controllerInfo.getAsymmetricKeysStorePassword();
            }
            if (!primary.isValid(ValidField.ASYMMETRIC_KEY_PASSWORD) && secondary.isValid(ValidField.ASYMMETRIC_KEY_PASSWORD)) {
                asymmetricKeyPassword = secondary.controllerInfo.getAsymmetricKeyPassword();
            }
            if (!primary.isValid(ValidField.ASYMMETRIC_KEY_ALIAS) && secondary.isValid(ValidField.ASYMMETRIC_KEY_ALIAS)) {
                asymmetricKeyAlias = secondary.controllerInfo.getAsymmetricKeyAlias();
            }
            if (!primary.isValid(ValidField.TRUST_MANAGER_VALIDATION) && secondary.isValid(ValidField.TRUST_MANAGER_VALIDATION)) {
                validation = secondary.controllerInfo.getValidation();
            }

            // Return the merged controllerInfo.
            return new ControllerInfoMemento(hostname, port, sslenabled, keystoreFilename, keystorePassword, useEncryptedCredentials,
                    credentialStoreFilename, credentialStorePassword, useSslClientAuth, asymmetricKeysStoreFilename,
                    asymmetricKeysStorePassword, asymmetricKeyPassword, asymmetricKeyAlias, validation);
        }

        /**
         * Merges a ControllerInfoMemento with a ControllerInfo instance
         * by filling in missing fields of the former with those of the latter and
         * returns a ControllerInfo instance.
         *
         * @param primary
         * @param secondary
         * @return the merged controllerInfo, or null if host and port are not resolved
         */
        public static ControllerInfo merge(ControllerInfoMemento primary, ControllerInfo secondary) {
            // The ControllerInfo is turned back into strings so its empty fields are marked unset
            // like any other source. An empty keystore name or a null ADBoolean flag therefore
            // does not override the primary.
            ControllerInfoMemento secondaryMemento = new ControllerInfoMemento(secondary.getControllerHostName(), String.valueOf(secondary.getControllerPort()),
                    ADBoolean.toString(secondary.getSslEnabled()), secondary.getKeystoreFileName(), secondary.getKeystorePassword(),
                    String.valueOf(secondary.getUseEncryptedCredentials()), secondary.getCredentialStoreFilename(),
                    secondary.getCredentialStorePassword(), ADBoolean.toString(secondary.getUseSslClientAuth()),
                    secondary.getAsymmetricKeysStoreFilename(), secondary.getAsymmetricKeysStorePassword(),
                    secondary.getAsymmetricKeyPassword(), secondary.getAsymmetricKeyAlias(), secondary.getValidation());

            // A null primary makes this the secondary's own memento, so the secondary's host and
            // port alone then decide the result.
            ControllerInfoMemento mergedControllerInfoMemento = ControllerInfoMemento.merge(primary, secondaryMemento);
            // Returns null unless the merged host and port are both valid, even when other fields
            // were filled in.
            return mergedControllerInfoMemento.getControllerInfo();
        }
    }
}
