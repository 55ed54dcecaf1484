/*
 * Builds the fixed table of default backend discovery settings when the class loads. First come
 * arrays of identity options for each kind of backend, then one discovery config per backend that
 * points at its array, then a list of the Java configs, which getJavaDefaultConfigs hands out as
 * copies. Every option comes from option(), and every config comes from config() or custom(),
 * which differ only in whether a subtype is passed to the BackendDiscoveryConfig constructor.
 * Static fields initialize in text order, so the option arrays must stay above the configs that
 * name them, and those configs must stay above JAVA_DEFAULT_CONFIGS.
 */
package com.fenvetra.ee.controller;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.GenericExitPointTypes;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;

import java.util.ArrayList;
import java.util.List;

/**
 * The backend discovery configs a controller starts every application with, and the identity
 * options (backend naming properties) each kind of backend has by default. An identity option
 * names the backend with the entire value of its property; the disabled ones are available but
 * not used until configured.
 *
 * Exit point type is the {@link TransactionExitPointType} name; exit point subtype is the same
 * for built in types and the generic exit point type name ({@link GenericExitPointTypes}) or the
 * custom exit name otherwise.
 */
public final class DefaultBackendDiscoveryConfigs {

    /**
     * Private, so the class cannot be instantiated from outside; it only holds constants and the
     * helpers below.
     */
    private DefaultBackendDiscoveryConfigs() {
    }

    /**
     * Five options are enabled here: host, port, database, vendor and version. URL is present but
     * disabled.
     */
    public static final BackendIdentityOption[] JAVA_JDBC_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.HOST, true),
            option(BackendIdentityOption.PORT, true),
            option(BackendIdentityOption.DATABASE, true),
            option(BackendIdentityOption.VENDOR, true),
            option(BackendIdentityOption.VERSION, true),
            option(BackendIdentityOption.URL, false)};

    /**
     * HTTP backends have host and port enabled, while URL and query string are disabled. The .NET
     * HTTP array below holds the same four options with the same flags.
     */
    public static final BackendIdentityOption[] JAVA_HTTP_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.HOST, true),
            option(BackendIdentityOption.PORT, true),
            option(BackendIdentityOption.URL, false),
            option(BackendIdentityOption.QUERY_STRING, false)};

    public static final BackendIdentityOption[] JAVA_RMI_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.HOST, true),
            option(BackendIdentityOption.PORT, true),
            option(BackendIdentityOption.URL, false)};

    /**
     * Of the five options only SERVICE is enabled. The .NET web service array matches this one
     * without the VENDOR entry.
     */
    public static final BackendIdentityOption[] JAVA_WEBSERVICE_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.SERVICE, true),
            option(BackendIdentityOption.URL, false),
            option(BackendIdentityOption.OPERATION, false),
            option(BackendIdentityOption.SOAP_ACTION, false),
            option(BackendIdentityOption.VENDOR, false)};

    /**
     * Destination, destination type and vendor are all enabled. The .NET JMS array adds an enabled
     * HOST, while the SQS array below drops VENDOR.
     */
    public static final BackendIdentityOption[] JAVA_JMS_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.DESTINATION, true),
            option(BackendIdentityOption.DESTINATION_TYPE, true),
            option(BackendIdentityOption.VENDOR, true)};

    public static final BackendIdentityOption[] JAVA_AMAZON_SQS_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.DESTINATION, true),
            option(BackendIdentityOption.DESTINATION_TYPE, true)};

    /**
     * All six options are enabled, so host, port and major version sit next to the destination
     * fields by default.
     */
    public static final BackendIdentityOption[] JAVA_MQ_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.DESTINATION, true),
            option(BackendIdentityOption.DESTINATION_TYPE, true),
            option(BackendIdentityOption.HOST, true),
            option(BackendIdentityOption.PORT, true),
            option(BackendIdentityOption.MAJOR_VERSION, true),
            option(BackendIdentityOption.VENDOR, true)};

    /**
     * Thrift backends have host, port and transport enabled, with no disabled extras.
     */
    public static final BackendIdentityOption[] JAVA_THRIFT_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.HOST, true),
            option(BackendIdentityOption.PORT, true),
            option(BackendIdentityOption.TRANSPORT, true)};

    /**
     * RabbitMQ backends have routing key and exchange enabled as well as host and port.
     */
    public static final BackendIdentityOption[] JAVA_RABBITMQ_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.HOST, true),
            option(BackendIdentityOption.PORT, true),
            option(BackendIdentityOption.ROUTING_KEY, true),
            option(BackendIdentityOption.EXCHANGE, true)};

    public static final BackendIdentityOption[] JAVA_WEBSOCKET_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.ENDPOINT, true)};

    /**
     * The enabled set is the same as Java JDBC without VERSION, and the one disabled option is
     * ConnectionString rather than URL.
     */
    public static final BackendIdentityOption[] DOTNET_ADO_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.HOST, true),
            option(BackendIdentityOption.PORT, true),
            option(BackendIdentityOption.DATABASE, true),
            option(BackendIdentityOption.VENDOR, true),
            option(BackendIdentityOption.ConnectionString, false)};

    public static final BackendIdentityOption[] DOTNET_HTTP_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.HOST, true),
            option(BackendIdentityOption.PORT, true),
            option(BackendIdentityOption.URL, false),
            option(BackendIdentityOption.QUERY_STRING, false)};

    public static final BackendIdentityOption[] DOTNET_WEBSERVICE_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.SERVICE, true),
            option(BackendIdentityOption.URL, false),
            option(BackendIdentityOption.OPERATION, false),
            option(BackendIdentityOption.SOAP_ACTION, false)};

    public static final BackendIdentityOption[] DOTNET_JMS_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.HOST, true),
            option(BackendIdentityOption.DESTINATION, true),
            option(BackendIdentityOption.DESTINATION_TYPE, true),
            option(BackendIdentityOption.VENDOR, true)};

    /**
     * Only REMOTE_ADDRESS is enabled. The six others, HOST and PORT among them, are off, unlike
     * the HTTP arrays where host and port are on.
     */
    public static final BackendIdentityOption[] WCF_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.REMOTE_ADDRESS, true),
            option(BackendIdentityOption.WCF_OPERATION_CONTRACT, false),
            option(BackendIdentityOption.WCF_SERVICE_CONTRACT, false),
            option(BackendIdentityOption.URL, false),
            option(BackendIdentityOption.HOST, false),
            option(BackendIdentityOption.PORT, false),
            option(BackendIdentityOption.SOAP_ACTION, false)};

    public static final BackendIdentityOption[] DOTNET_REMOTING_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.URL, true)};

    /**
     * URL is enabled, while the two WCF contract options are present but off.
     */
    public static final BackendIdentityOption[] DOTNET_SERVICE_FABRIC_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.URL, true),
            option(BackendIdentityOption.WCF_OPERATION_CONTRACT, false),
            option(BackendIdentityOption.WCF_SERVICE_CONTRACT, false)};

    /**
     * The bucket name is enabled and the object key is off, so only the first is used until
     * configured.
     */
    public static final BackendIdentityOption[] AMAZON_S3_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.BUCKET_NAME, true),
            option(BackendIdentityOption.OBJECT_KEY, false)};

    public static final BackendIdentityOption[] AMAZON_SNS_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.TOPIC_ARN, true)};

    /**
     * Host, port and database are enabled, the same leading three as JDBC but without vendor or
     * version.
     */
    public static final BackendIdentityOption[] MONGO_DB_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.HOST, true),
            option(BackendIdentityOption.PORT, true),
            option(BackendIdentityOption.DATABASE, true)};

    public static final BackendIdentityOption[] COUCHBASE_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.BUCKET_NAME, true),
            option(BackendIdentityOption.CLUSTER_NAME, true)};

    /**
     * The keyspace is enabled, while data center and rack are off.
     */
    public static final BackendIdentityOption[] CASSANDRA_CQL_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.KEYSPACE, true),
            option(BackendIdentityOption.DATA_CENTER, false),
            option(BackendIdentityOption.RACK, false)};

    public static final BackendIdentityOption[] KAFKA_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.TOPIC_NAME, true)};

    /**
     * SERVICE is enabled and ENDPOINT is off.
     */
    public static final BackendIdentityOption[] AWS_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.SERVICE, true),
            option(BackendIdentityOption.ENDPOINT, false)};

    public static final BackendIdentityOption[] AXON_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.DESTINATION, true)};

    public static final BackendIdentityOption[] JOLT_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.HOST, true),
            option(BackendIdentityOption.PORT, true)};

    public static final BackendIdentityOption[] VERTX_MESSAGE_BACKEND_IDENTITY_OPTIONS = {
            option(BackendIdentityOption.ADDRESS, true)};

    /**
     * The last argument is supportsCorrelation. It is false here and for mongoConfig,
     * couchbaseServiceConfig, cassandraCQLConfig and adoDotNetConfig, and true for every other
     * config in this class.
     */
    public static final BackendDiscoveryConfig dbConfig = config(BackendIdentityOption.DEFAULT_JDBC_CONFIGURATION,
            TransactionExitPointType.JDBC, JAVA_JDBC_BACKEND_IDENTITY_OPTIONS, false);
    public static final BackendDiscoveryConfig httpConfig = config(BackendIdentityOption.DEFAULT_HTTP_CONFIGURATION,
            TransactionExitPointType.HTTP, JAVA_HTTP_BACKEND_IDENTITY_OPTIONS, true);
    public static final BackendDiscoveryConfig rmiConfig = config(BackendIdentityOption.DEFAULT_RMI_CONFIGURATION,
            TransactionExitPointType.RMI, JAVA_RMI_BACKEND_IDENTITY_OPTIONS, true);
    public static final BackendDiscoveryConfig webServiceConfig = config(BackendIdentityOption.DEFAULT_WEBSERVICE_CONFIGURATION,
            TransactionExitPointType.WEB_SERVICE, JAVA_WEBSERVICE_BACKEND_IDENTITY_OPTIONS, true);
    public static final BackendDiscoveryConfig jmsServiceConfig = config(BackendIdentityOption.DEFAULT_JMS_CONFIGURATION,
            TransactionExitPointType.JMS, JAVA_JMS_BACKEND_IDENTITY_OPTIONS, true);
    public static final BackendDiscoveryConfig mqServiceConfig = config(BackendIdentityOption.DEFAULT_MQ_CONFIGURATION,
            TransactionExitPointType.MQ, JAVA_MQ_BACKEND_IDENTITY_OPTIONS, true);
    public static final BackendDiscoveryConfig thriftServiceConfig = config(BackendIdentityOption.DEFAULT_THRIFT_CONFIGURATION,
            TransactionExitPointType.THRIFT, JAVA_THRIFT_BACKEND_IDENTITY_OPTIONS, true);
    public static final BackendDiscoveryConfig rabbitMQConfig = config(BackendIdentityOption.DEFAULT_RABBITMQ_CONFIGURATION,
            TransactionExitPointType.RABBITMQ, JAVA_RABBITMQ_BACKEND_IDENTITY_OPTIONS, true);
    public static final BackendDiscoveryConfig webSocketConfig = config(BackendIdentityOption.DEFAULT_WEBSOCKET_CONFIGURATION,
            TransactionExitPointType.WEBSOCKET, JAVA_WEBSOCKET_BACKEND_IDENTITY_OPTIONS, true);
    /**
     * Configs made by custom() carry an explicit subtype. Here, and for S3, SNS, WCF, .NET
     * Remoting and Service Fabric, it is a literal string; for the rest it is a
     * GenericExitPointTypes constant. SQS, SNS, Kafka, Axon and Vert.x message configs use
     * CUSTOM_ASYNC as their type.
     */
    public static final BackendDiscoveryConfig amazonSQSConfig = custom(BackendIdentityOption.DEFAULT_AMAZON_SQS_CONFIGURATION,
            TransactionExitPointType.CUSTOM_ASYNC, "Amazon SQS", JAVA_AMAZON_SQS_BACKEND_IDENTITY_OPTIONS, true);
    public static final BackendDiscoveryConfig amazonS3Config = custom(BackendIdentityOption.DEFAULT_AMAZON_S3_CONFIGURATION,
            TransactionExitPointType.CUSTOM, "Amazon S3", AMAZON_S3_BACKEND_IDENTITY_OPTIONS, true);
    public static final BackendDiscoveryConfig amazonSNSConfig = custom(BackendIdentityOption.DEFAULT_AMAZON_SNS_CONFIGURATION,
            TransactionExitPointType.CUSTOM_ASYNC, "Amazon SNS", AMAZON_SNS_BACKEND_IDENTITY_OPTIONS, true);
    public static final BackendDiscoveryConfig mongoConfig = custom(BackendIdentityOption.DEFAULT_MONGO_DB_CONFIGURATION,
            TransactionExitPointType.CUSTOM, GenericExitPointTypes.MONGO_DB, MONGO_DB_BACKEND_IDENTITY_OPTIONS, false);
    public static final BackendDiscoveryConfig couchbaseServiceConfig = custom(BackendIdentityOption.DEFAULT_COUCHBASE_CONFIGURATION,
            TransactionExitPointType.CUSTOM, GenericExitPointTypes.COUCHBASE, COUCHBASE_BACKEND_IDENTITY_OPTIONS, false);
    public static final BackendDiscoveryConfig cassandraCQLConfig = custom(BackendIdentityOption.DEFAULT_CASSANDRA_CQL_CONFIGURATION,
            TransactionExitPointType.CUSTOM, GenericExitPointTypes.CASSANDRA_CQL, CASSANDRA_CQL_BACKEND_IDENTITY_OPTIONS, false);
    public static final BackendDiscoveryConfig kafkaConfig = custom(BackendIdentityOption.DEFAULT_KAFKA_CONFIGURATION,
            TransactionExitPointType.CUSTOM_ASYNC, GenericExitPointTypes.KAFKA, KAFKA_BACKEND_IDENTITY_OPTIONS, true);
    public static final BackendDiscoveryConfig awsConfig = custom(BackendIdentityOption.DEFAULT_AWS_CONFIGURATION,
            TransactionExitPointType.CUSTOM, GenericExitPointTypes.AMAZON_WEB_SERVICES, AWS_BACKEND_IDENTITY_OPTIONS, true);
    public static final BackendDiscoveryConfig axonConfig = custom(BackendIdentityOption.DEFAULT_AXON_CONFIGURATION,
            TransactionExitPointType.CUSTOM_ASYNC, GenericExitPointTypes.AXON, AXON_BACKEND_IDENTITY_OPTIONS, true);
    public static final BackendDiscoveryConfig joltConfig = custom(BackendIdentityOption.DEFAULT_JOLT_CONFIGURATION,
            TransactionExitPointType.CUSTOM, GenericExitPointTypes.JOLT, JOLT_BACKEND_IDENTITY_OPTIONS, true);
    public static final BackendDiscoveryConfig vertxMessageConfig = custom(BackendIdentityOption.DEFAULT_VERTX_MESSAGE_CONFIGURATION,
            TransactionExitPointType.CUSTOM_ASYNC, GenericExitPointTypes.VERTX_MESSAGE, VERTX_MESSAGE_BACKEND_IDENTITY_OPTIONS, true);

    /**
     * The .NET configs are built the same way but are not in JAVA_DEFAULT_CONFIGS, so
     * getJavaDefaultConfigs does not return them. dotnethttpConfig shares the HTTP type name with
     * httpConfig and differs from it by its name constant.
     */
    public static final BackendDiscoveryConfig adoDotNetConfig = config(BackendIdentityOption.DEFAULT_ADO_CONFIGURATION,
            TransactionExitPointType.ADODOTNET, DOTNET_ADO_BACKEND_IDENTITY_OPTIONS, false);
    public static final BackendDiscoveryConfig dotnethttpConfig = config(BackendIdentityOption.DEFAULT_DOT_NET_HTTP_CONFIGURATION,
            TransactionExitPointType.HTTP, DOTNET_HTTP_BACKEND_IDENTITY_OPTIONS, true);
    public static final BackendDiscoveryConfig dotNetWebServiceConfig = config(BackendIdentityOption.DEFAULT_DOT_NET_WEBSERVICE_CONFIGURATION,
            TransactionExitPointType.WEB_SERVICE, DOTNET_WEBSERVICE_BACKEND_IDENTITY_OPTIONS, true);
    public static final BackendDiscoveryConfig dotNetJMSConfig = config(BackendIdentityOption.DEFAULT_DOT_NET_JMS_CONFIGURATION,
            TransactionExitPointType.DOTNETMessaging, DOTNET_JMS_BACKEND_IDENTITY_OPTIONS, true);
    /**
     * WCF and .NET Remoting pass a subtype through custom() while keeping the WEB_SERVICE and RMI
     * type names that config() uses for the plain web service and RMI configs.
     */
    public static final BackendDiscoveryConfig dotNetWCFServiceConfig = custom(BackendIdentityOption.DEFAULT_DOT_NET_WCF_CONFIGURATION,
            TransactionExitPointType.WEB_SERVICE, "WCF", WCF_BACKEND_IDENTITY_OPTIONS, true);
    public static final BackendDiscoveryConfig dotNetRemotingConfig = custom(BackendIdentityOption.DEFAULT_DOT_NET_REMOTING_CONFIGURATION,
            TransactionExitPointType.RMI, ".NET Remoting", DOTNET_REMOTING_BACKEND_IDENTITY_OPTIONS, true);
    public static final BackendDiscoveryConfig dotNetServiceFabricConfig = custom(BackendIdentityOption.DEFAULT_DOT_NET_SERVICE_FABRIC_CONFIGURATION,
            TransactionExitPointType.CUSTOM, "Service Fabric", DOTNET_SERVICE_FABRIC_BACKEND_IDENTITY_OPTIONS, true);

    /**
     * Holds the 20 Java configs, every non-.NET config above, in the order their copies are
     * returned. The array itself is private, so callers only get copies of it, although each
     * config is also a public field.
     */
    private static final BackendDiscoveryConfig[] JAVA_DEFAULT_CONFIGS = {
            dbConfig, httpConfig, rmiConfig, webServiceConfig, jmsServiceConfig, mqServiceConfig, thriftServiceConfig,
            rabbitMQConfig, webSocketConfig, amazonSQSConfig, amazonS3Config, amazonSNSConfig, mongoConfig,
            couchbaseServiceConfig, cassandraCQLConfig, kafkaConfig, awsConfig, axonConfig, joltConfig, vertxMessageConfig};

    /**
     * Copies of the defaults for the Java agent (changing them leaves the defaults untouched).
     */
    public static BackendDiscoveryConfig[] getJavaDefaultConfigs() {
        // Sized to the source array, so with 20 defaults the result is a new 20-element array in
        // the same order.
        List<BackendDiscoveryConfig> copies = new ArrayList<BackendDiscoveryConfig>(JAVA_DEFAULT_CONFIGS.length);
        for (BackendDiscoveryConfig config : JAVA_DEFAULT_CONFIGS) {
            // A new empty config is made first because deepCopy is given a target to fill; its
            // return value is not used.
            BackendDiscoveryConfig copy = new BackendDiscoveryConfig();
            // Each pass copies one default into its own fresh instance, so no two returned configs
            // share the same object.
            config.deepCopy(copy);
            copies.add(copy);
        }
        // The list is turned into an array of exactly its size, with one entry per default.
        return copies.toArray(new BackendDiscoveryConfig[copies.size()]);
    }

    /** An identity option that names the backend with the entire property value. */
    private static BackendIdentityOption option(String name, boolean enabled) {
        // Each option gets a single naming pair, complete-string set to true, plus an empty second
        // pair array. For example, option(URL, false) gives a disabled URL option with that same
        // single pair.
        return new BackendIdentityOption(name,
                new NameValuePair[] {new NameValuePair(BackendIdentityOption.NAMING_OPTION_COMPLETE_STRING,
                        BackendIdentityOption.NAMING_OPTION_VALUE_TRUE)},
                new NameValuePair[0], enabled);
    }

    private static BackendDiscoveryConfig config(String name, TransactionExitPointType type,
            BackendIdentityOption[] options, boolean supportsCorrelation) {
        // type.name() stores the enum constant's name, for example "JDBC" for dbConfig. The fourth
        // argument is always true, and supportsCorrelation fills both of the last two arguments,
        // so those two always match.
        return new BackendDiscoveryConfig(name, type.name(), options, true, supportsCorrelation, supportsCorrelation);
    }

    private static BackendDiscoveryConfig custom(String name, TransactionExitPointType type, String subType,
            BackendIdentityOption[] options, boolean supportsCorrelation) {
        // Works like config() but puts subType between the type name and the options. For example,
        // kafkaConfig gets type "CUSTOM_ASYNC" and subtype GenericExitPointTypes.KAFKA, with the
        // same always-true fourth argument and the same doubled correlation flag.
        return new BackendDiscoveryConfig(name, type.name(), subType, options, true, supportsCorrelation, supportsCorrelation);
    }
}
