/*
 * Carries the analytics sink connection settings as final fields that the constructor copies from
 * a Builder. Builder.start() creates a Builder whose field initializers read the system properties
 * on each call, and the setters override the values that have one. end() then passes the Builder
 * to the constructor, which rejects a sendAttemptMax below 1, a negative connectionTimeoutMillis
 * or a null eventType with IllegalArgumentException before assigning any field. After that the
 * getters only return stored values, apart from isAuthenticationRequired, which derives its answer
 * from two of them, and getLicenseLimitPauseMillis, which returns a constant.
 */
package com.fenvetra.ee.service.analytics.writer;

import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.security.KeyStore;

/**
 * Immutable connection settings of the analytics sinks: the local analytics agent (HttpSink) or,
 * when an events service URL is set, the events service (EventsServiceSink). Built through
 * {@link Builder}, which starts from system properties or the defaults.
 */
public class SinkParameters {

    // Local analytics agent
    public static final String PROP_SERVER_URL_HTTP = "appdynamics.analytics.agent.url";
    /**
     * The account name and the access key both default to an empty string in the Builder, so
     * authentication stays off until both are given.
     */
    public static final String PROP_ACCOUNT_NAME = "appdynamics.analytics.agent.accountName";
    public static final String PROP_ACCESS_KEY = "appdynamics.analytics.agent.accessKey";

    // Sending
    public static final String PROP_CONNECTION_TIMEOUT_MILLIS = "appdynamics.analytics.connectionTimeoutMillis";
    /**
     * A configured value of 0 or below passes the Builder but makes the constructor throw.
     */
    public static final String PROP_SEND_ATTEMPT_MAX = "appdynamics.analytics.sendAttemptMax";
    public static final String PROP_SEND_ATTEMPT_PAUSE_MILLIS = "appdynamics.analytics.sendAttemptPauseMillis";
    /**
     * The batch limits have separate properties, with defaults of 64, 128 and 64 for the plain,
     * agentless and autodata limits.
     */
    public static final String PROP_SEND_BATCH_MAX = "appdynamics.analytics.sendBatchMax";
    public static final String PROP_AGENTLESS_SEND_BATCH_MAX = "appdynamics.analytics.agentless.sendBatchMax";
    public static final String PROP_AUTODATA_SEND_BATCH_MAX = "appdynamics.analytics.autodata.sendBatchMax";
    public static final String PROP_THROUGHPUT_COLLECTION_INTERVAL_MILLIS = "appdynamics.analytics.throughputCollectionIntervalMillis";

    // Events service
    public static final String PROP_ENABLE_RANDOM_REGISTRATION_DELAY = "appdynamics.analytics.agentless.enableRandomRegistrationDelay";
    public static final String PROP_FORCE_SSL_CERT_VALIDATION = "appdynamics.analytics.agentless.forceSSLCertValidation";

    // Defaults
    public static final String DEFAULT_SERVER_URL_HTTP = "http://localhost:9090/v1/sinks/bt";
    /**
     * 10,000 ms, that is 10 seconds.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT_MILLIS = 10000;
    public static final int DEFAULT_SEND_ATTEMPT_MAX = 3;
    /**
     * 2,000 ms between send attempts when the property is unset.
     */
    public static final long DEFAULT_SEND_ATTEMPT_PAUSE_MILLIS = 2000;
    /** 5 minutes: a license limit is not lifted by retrying soon. */
    public static final long LICENSE_LIMIT_PAUSE_MILLIS = 5 * 60 * 1000;
    public static final int DEFAULT_SEND_BATCH_MAX = 64;
    public static final int DEFAULT_AGENTLESS_SEND_BATCH_MAX = 128;
    public static final int DEFAULT_AUTODATA_SEND_BATCH_MAX = 64;
    /**
     * 60 * 1000 = 60,000 ms, one minute.
     */
    public static final int DEFAULT_THROUGHPUT_COLLECTION_INTERVAL_MILLIS = 60 * 1000;

    final String serverUrlHttp;
    final String accountName;
    final String accessKey;
    final int connectionTimeoutMillis;
    final int sendAttemptMax;
    final long sendAttemptPauseMillis;
    final int sendBatchMax;
    final int agentlessSendBatchMax;
    final int autoDataSendBatchMax;
    final int throughputCollectionIntervalMillis;
    /**
     * The Builder sets AGENT_CLOCK and has no setter for it.
     */
    final ClockUtils.IClock throughputCollectionIntervalClock;
    final String eventServiceUrl;
    final EventType eventType;
    final boolean enableRandomRegistrationDelay;
    /**
     * The trust store and the four proxy fields have no initializer in the Builder, so they are
     * null, or 0 for the port, unless their setters are called.
     */
    final KeyStore agentTrustStore;
    final boolean forceSSLCertValidation;
    final String eventServiceProxyHost;
    final int eventServiceProxyPort;
    final String eventServiceProxyUser;
    final String eventServiceProxyPassword;

    /**
     * Checks run before any assignment, so an invalid Builder yields no object; for example, a
     * sendAttemptMax of 0 fails with "Invalid value [0] for sendAttemptMax, ...".
     */
    SinkParameters(Builder b) {
        if (b.sendAttemptMax < 1) {
            throw new IllegalArgumentException(String.format(
                    "Invalid value [%s] for sendAttemptMax, the value must be greater than or equal to 1", b.sendAttemptMax));
        }
        // Zero is accepted; only a negative timeout is rejected.
        if (b.connectionTimeoutMillis < 0) {
            throw new IllegalArgumentException(String.format(
                    "Invalid value [%s] for connectionTimeoutMillis, the value must be greater than or equal to 0", b.connectionTimeoutMillis));
        }
        // The Builder defaults to BIZ_TXN_EVENT, so only setEventType(null) reaches this check.
        if (b.eventType == null) {
            throw new IllegalArgumentException("An event type is required");
        }
        // Each value is copied, so changing the Builder after end() does not alter this object;
        // the KeyStore, however, is the same instance the Builder held.
        this.serverUrlHttp = b.serverUrlHttp;
        this.accountName = b.accountName;
        this.accessKey = b.accessKey;
        this.connectionTimeoutMillis = b.connectionTimeoutMillis;
        this.sendAttemptMax = b.sendAttemptMax;
        this.sendAttemptPauseMillis = b.sendAttemptPauseMillis;
        this.sendBatchMax = b.sendBatchMax;
        this.agentlessSendBatchMax = b.agentlessSendBatchMax;
        this.autoDataSendBatchMax = b.autoDataSendBatchMax;
        this.throughputCollectionIntervalMillis = b.throughputCollectionIntervalMillis;
        this.throughputCollectionIntervalClock = b.throughputCollectionIntervalClock;
        this.eventServiceUrl = b.eventServiceUrl;
        this.eventType = b.eventType;
        this.enableRandomRegistrationDelay = b.enableRandomRegistrationDelay;
        this.agentTrustStore = b.agentTrustStore;
        this.forceSSLCertValidation = b.forceSSLCertValidation;
        this.eventServiceProxyHost = b.eventServiceProxyHost;
        this.eventServiceProxyPort = b.eventServiceProxyPort;
        this.eventServiceProxyUser = b.eventServiceProxyUser;
        this.eventServiceProxyPassword = b.eventServiceProxyPassword;
    }

    public String getServerUrlHttp() {
        return serverUrlHttp;
    }

    /**
     * The local analytics agent wants the account name in the path and the access key in a header
     * only when both are set.
     */
    public boolean isAuthenticationRequired() {
        // True only when both are non-empty; for example, an account name with the default empty
        // access key gives false.
        return StringOperations.isNotEmpty(accountName) && StringOperations.isNotEmpty(accessKey);
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public int getConnectionTimeoutMillis() {
        return connectionTimeoutMillis;
    }

    public int getSendAttemptMax() {
        return sendAttemptMax;
    }

    public long getSendAttemptPauseMillis() {
        return sendAttemptPauseMillis;
    }

    public long getLicenseLimitPauseMillis() {
        return LICENSE_LIMIT_PAUSE_MILLIS;
    }

    public int getSendBatchMax() {
        return sendBatchMax;
    }

    public int getAgentlessSendBatchMax() {
        return agentlessSendBatchMax;
    }

    public int getAutoDataSendBatchMax() {
        return autoDataSendBatchMax;
    }

    public int getThroughputCollectionIntervalMillis() {
        return throughputCollectionIntervalMillis;
    }

    public ClockUtils.IClock getThroughputCollectionIntervalClock() {
        return throughputCollectionIntervalClock;
    }

    public String getEventServiceUrl() {
        return eventServiceUrl;
    }

    public EventType getEventType() {
        return eventType;
    }

    public boolean isEnableRandomRegistrationDelay() {
        return enableRandomRegistrationDelay;
    }

    public KeyStore getAgentTrustStore() {
        // Returns the stored KeyStore reference itself, not a copy.
        return agentTrustStore;
    }

    public boolean isForceSSLCertValidation() {
        return forceSSLCertValidation;
    }

    public String getEventServiceProxyHost() {
        return eventServiceProxyHost;
    }

    public int getEventServiceProxyPort() {
        return eventServiceProxyPort;
    }

    public String getEventServiceProxyUser() {
        return eventServiceProxyUser;
    }

    public String getEventServiceProxyPassword() {
        return eventServiceProxyPassword;
    }

    /**
     * Logged at start; the access key and proxy password are left out.
     */
    @Override
    public String toString() {
        // The proxy appears as host:port only when the host is non-empty, and as "none" otherwise;
        // the proxy user and the trust store are also left out.
        return "serverUrlHttp=" + serverUrlHttp
                + ", accountName=" + accountName
                + ", authenticationRequired=" + isAuthenticationRequired()
                + ", eventServiceUrl=" + eventServiceUrl
                + ", eventType=" + eventType
                + ", connectionTimeoutMillis=" + connectionTimeoutMillis
                + ", sendAttemptMax=" + sendAttemptMax
                + ", sendAttemptPauseMillis=" + sendAttemptPauseMillis
                + ", sendBatchMax=" + sendBatchMax
                + ", agentlessSendBatchMax=" + agentlessSendBatchMax
                + ", autoDataSendBatchMax=" + autoDataSendBatchMax
                + ", throughputCollectionIntervalMillis=" + throughputCollectionIntervalMillis
                + ", enableRandomRegistrationDelay=" + enableRandomRegistrationDelay
                + ", forceSSLCertValidation=" + forceSSLCertValidation
                + ", eventServiceProxy=" + (StringOperations.isNotEmpty(eventServiceProxyHost) ? eventServiceProxyHost + ":" + eventServiceProxyPort : "none");
    }

    /**
     * Starts from the system properties, or the defaults where a property is unset; a malformed
     * number falls back to its default.
     */
    public static class Builder {

        /**
         * These initializers run each time start() creates a Builder, so a property set later is
         * picked up by the next start().
         */
        String serverUrlHttp = SystemUtils.getProperty(PROP_SERVER_URL_HTTP, DEFAULT_SERVER_URL_HTTP);
        String accountName = SystemUtils.getProperty(PROP_ACCOUNT_NAME, "");
        String accessKey = SystemUtils.getProperty(PROP_ACCESS_KEY, "");
        int connectionTimeoutMillis = readInt(PROP_CONNECTION_TIMEOUT_MILLIS, DEFAULT_CONNECTION_TIMEOUT_MILLIS);
        int sendAttemptMax = readInt(PROP_SEND_ATTEMPT_MAX, DEFAULT_SEND_ATTEMPT_MAX);
        long sendAttemptPauseMillis = readLong(PROP_SEND_ATTEMPT_PAUSE_MILLIS, DEFAULT_SEND_ATTEMPT_PAUSE_MILLIS);
        int sendBatchMax = readInt(PROP_SEND_BATCH_MAX, DEFAULT_SEND_BATCH_MAX);
        int agentlessSendBatchMax = readInt(PROP_AGENTLESS_SEND_BATCH_MAX, DEFAULT_AGENTLESS_SEND_BATCH_MAX);
        int autoDataSendBatchMax = readInt(PROP_AUTODATA_SEND_BATCH_MAX, DEFAULT_AUTODATA_SEND_BATCH_MAX);
        int throughputCollectionIntervalMillis = readInt(PROP_THROUGHPUT_COLLECTION_INTERVAL_MILLIS, DEFAULT_THROUGHPUT_COLLECTION_INTERVAL_MILLIS);
        ClockUtils.IClock throughputCollectionIntervalClock = ClockUtils.AGENT_CLOCK;
        /**
         * An empty URL is the default; setEventServiceUrl replaces it.
         */
        String eventServiceUrl = "";
        EventType eventType = EventType.BIZ_TXN_EVENT;
        /**
         * false is passed as the default for a property that is unset or does not parse.
         */
        boolean enableRandomRegistrationDelay = StringOperations.safeParseBoolean(SystemUtils.getProperty(PROP_ENABLE_RANDOM_REGISTRATION_DELAY), false);
        KeyStore agentTrustStore;
        boolean forceSSLCertValidation = StringOperations.safeParseBoolean(SystemUtils.getProperty(PROP_FORCE_SSL_CERT_VALIDATION), false);
        String eventServiceProxyHost;
        int eventServiceProxyPort;
        String eventServiceProxyUser;
        String eventServiceProxyPassword;

        /**
         * Private, so start() is the only way to get a Builder.
         */
        private Builder() {
        }

        /**
         * Returns a fresh Builder each time, so values set on one Builder never reach another.
         */
        public static Builder start() {
            return new Builder();
        }

        static int readInt(String property, int defaultValue) {
            return StringOperations.safeParseInteger(SystemUtils.getProperty(property), defaultValue);
        }

        static long readLong(String property, long defaultValue) {
            return StringOperations.safeParseLong(SystemUtils.getProperty(property), defaultValue);
        }

        /**
         * Each setter returns this, so calls can be chained before end().
         */
        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public Builder setAccessKey(String accessKey) {
            this.accessKey = accessKey;
            return this;
        }

        public Builder setEventServiceUrl(String eventServiceUrl) {
            this.eventServiceUrl = eventServiceUrl;
            return this;
        }

        public Builder setEventType(EventType eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder setAgentTrustStore(KeyStore agentTrustStore) {
            this.agentTrustStore = agentTrustStore;
            return this;
        }

        public Builder setEventServiceProxyHost(String eventServiceProxyHost) {
            this.eventServiceProxyHost = eventServiceProxyHost;
            return this;
        }

        public Builder setEventServiceProxyPort(int eventServiceProxyPort) {
            this.eventServiceProxyPort = eventServiceProxyPort;
            return this;
        }

        public Builder setEventServiceProxyUser(String eventServiceProxyUser) {
            this.eventServiceProxyUser = eventServiceProxyUser;
            return this;
        }

        public Builder setEventServiceProxyPassword(String eventServiceProxyPassword) {
            this.eventServiceProxyPassword = eventServiceProxyPassword;
            return this;
        }

        /**
         * Checks the values; an invalid one surfaces here as IllegalArgumentException.
         */
        public SinkParameters end() {
            // Each call builds a new SinkParameters from the current Builder values, so one
            // Builder can produce several objects.
            return new SinkParameters(this);
        }
    }
}
