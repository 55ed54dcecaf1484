/*
 * Builds default backend discovery settings for each supported exit-call kind, for both Java and
 * .NET, once, when the class loads. The static block first fills identification property maps that
 * pair a property label with a key. It then wraps each default from DefaultBackendDiscoveryConfigs
 * in an AgentBackendDiscoveryConfig and initializes it, either with an identity-options value plus
 * one of those maps, or with no arguments. Last, it reads the string constants of
 * GenericExitPointTypes by reflection and builds a lookup from each constant to an initialized
 * copy of the default whose exit point subtype equals it. Callers need no setup call, because
 * class loading runs the whole block before any getter can return.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIExitCallConstants;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.DefaultBackendDiscoveryConfigs;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.GenericExitPointTypes;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JDBCExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JMSExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.WebServiceExitCallConstants;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.frameworks.GenericExitPointTypeUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static state and static accessors. All of that state is assigned inside the static
 * initializer below.
 */
public class AgentBackendDiscoveryConfigDefaults {

    /**
     * Used only by the catch block in the generic exit point loop, to report a field whose value
     * could not be read.
     */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.AgentBackendDiscoveryDefaults");

    /**
     * Each identification map is final only as a reference. Its entries are added in the static
     * block, before the map is handed to an init call. The keys are the labels written in the put
     * calls, such as "Service" or "Soap Action".
     */
    public static final Map<String, String> WEB_SERVICE_IDENTIFICATION_PROPERTIES_MAP = new HashMap<String, String>();
    public static final Map<String, String> DOTNET_WEB_SERVICE_IDENTIFICATION_PROPERTIES_MAP = new HashMap<String, String>();
    public static final Map<String, String> DOTNET_REMOTING_IDENTIFICATION_PROPERTIES_MAP = new HashMap<String, String>();
    public static final Map<String, String> DOTNET_SERVICE_FABRIC_IDENTIFICATION_PROPERTIES_MAP = new HashMap<String, String>();
    public static final Map<String, String> ADODOTNET_IDENTIFICATION_PROPERTIES_MAP = new HashMap<String, String>();
    public static final Map<String, String> DOTNET_WCF_SERVICE_IDENTIFICATION_PROPERTIES_MAP = new HashMap<String, String>();
    /**
     * The static block adds no entries to this map before it is passed to the Thrift config's
     * init.
     */
    public static final Map<String, String> THRIFT_IDENTIFICATION_PROPERTIES_MAP = new HashMap<String, String>();
    public static final Map<String, String> JDBC_IDENTIFICATION_PROPERTIES_MAP = new HashMap<String, String>();
    public static final Map<String, String> HTTP_IDENTIFICATION_PROPERTIES_MAP = new HashMap<String, String>();
    public static final Map<String, String> RMI_IDENTIFICATION_PROPERTIES_MAP = new HashMap<String, String>();
    public static final Map<String, String> JMS_IDENTIFICATION_PROPERTIES_MAP = new HashMap<String, String>();
    /**
     * Reuses the JMS destination constants, but only the destination name and destination type. It
     * has no vendor entry.
     */
    public static final Map<String, String> AMAZON_SQS_IDENTIFICATION_PROPERTIES_MAP = new HashMap<String, String>();
    public static final Map<String, String> MONGODB_IDENTIFICATION_PROPERTIES_MAP = new HashMap<String, String>();
    /**
     * Has the same three entries as the Java JMS map, plus a "Host" entry taken from the JMS host
     * constant.
     */
    public static final Map<String, String> DOTNET_JMS_IDENTIFICATION_PROPERTIES_MAP = new HashMap<String, String>();
    public static final Map<String, String> MQ_IDENTIFICATION_PROPERTIES_MAP = new HashMap<String, String>();
    public static final Map<String, String> RABBITMQ_IDENTIFICATION_PROPERTIES_MAP = new HashMap<String, String>();
    public static final Map<String, String> WEBSOCKET_IDENTIFICATION_PROPERTIES_MAP = new HashMap<String, String>();

    /**
     * There are 21 config fields, and each is assigned exactly once in the static block. Each
     * field except the Mongo and Couchbase configs has a public getter below. Every caller of a
     * getter receives the same shared instance, so state changed on it is seen by every other
     * caller.
     */
    static AgentBackendDiscoveryConfig DEFAULT_JAVA_WEB_SERVICE_CONFIG;
    static AgentBackendDiscoveryConfig DEFAULT_JAVA_JDBC_CONFIG;
    static AgentBackendDiscoveryConfig DEFAULT_JAVA_HTTP_CONFIG;
    static AgentBackendDiscoveryConfig DEFAULT_JAVA_RMI_CONFIG;
    static AgentBackendDiscoveryConfig DEFAULT_JAVA_THRIFT_CONFIG;
    static AgentBackendDiscoveryConfig DEFAULT_JAVA_JMS_CONFIG;
    static AgentBackendDiscoveryConfig DEFAULT_JAVA_AMAZON_SQS_CONFIG;
    static AgentBackendDiscoveryConfig DEFAULT_JAVA_AMAZON_S3_CONFIG;
    static AgentBackendDiscoveryConfig DEFAULT_JAVA_AMAZON_SNS_CONFIG;
    static AgentBackendDiscoveryConfig DEFAULT_JAVA_MONGO_DB_CONFIG;
    static AgentBackendDiscoveryConfig DEFAULT_JAVA_MQ_CONFIG;
    static AgentBackendDiscoveryConfig DEFAULT_DOTNET_HTTP_CONFIG;
    static AgentBackendDiscoveryConfig DEFAULT_DOTNET_WEB_SERVICE_CONFIG;
    static AgentBackendDiscoveryConfig DEFAULT_DOTNET_JMS_CONFIG;
    static AgentBackendDiscoveryConfig DEFAULT_DOTNET_WCF_CONFIG;
    static AgentBackendDiscoveryConfig DEFAULT_DOTNET_REMOTING_CONFIG;
    static AgentBackendDiscoveryConfig DEFAULT_DOTNET_SERVICE_FABRIC_CONFIG;
    static AgentBackendDiscoveryConfig DEFAULT_ADODOTNET_CONFIG;
    static AgentBackendDiscoveryConfig DEFAULT_RABBITMQ_CONFIG;
    static AgentBackendDiscoveryConfig DEFAULT_WEBSOCKET_CONFIG;
    static AgentBackendDiscoveryConfig DEFAULT_JAVA_COUCHBASE_CONFIG;

    /**
     * Lookup from a generic exit point type string to its initialized default config. An empty
     * HashMap is assigned first, and the reference is replaced at the end of the static block by
     * the wrapped result of the reflection loop.
     */
    private static Map<String, AgentBackendDiscoveryConfig> genericExitPointVsConfig;

    static {
        genericExitPointVsConfig = new HashMap<>();

        // For web service properties, each value is the name EnumHelper.getNameForEnumConstant
        // returns for a WebServiceExitCallConstants member. The key is the label on the left.
        WEB_SERVICE_IDENTIFICATION_PROPERTIES_MAP.put("Service",EnumHelper.getNameForEnumConstant(WebServiceExitCallConstants.SERVICE_NAME,WebServiceExitCallConstants.SERVICE_NAME));
        WEB_SERVICE_IDENTIFICATION_PROPERTIES_MAP.put("URL",EnumHelper.getNameForEnumConstant(WebServiceExitCallConstants.TRANSPORT_URL,WebServiceExitCallConstants.TRANSPORT_URL));
        WEB_SERVICE_IDENTIFICATION_PROPERTIES_MAP.put("Operation", EnumHelper.getNameForEnumConstant(WebServiceExitCallConstants.OPERATION_NAME,WebServiceExitCallConstants.OPERATION_NAME));
        WEB_SERVICE_IDENTIFICATION_PROPERTIES_MAP.put("Soap Action", EnumHelper.getNameForEnumConstant(WebServiceExitCallConstants.SOAP_ACTION,WebServiceExitCallConstants.SOAP_ACTION));
        WEB_SERVICE_IDENTIFICATION_PROPERTIES_MAP.put("Vendor", EnumHelper.getNameForEnumConstant(WebServiceExitCallConstants.VENDOR_NAME,WebServiceExitCallConstants.VENDOR_NAME));

        // Repeats the Java web service entries, except that "Vendor" is left out.
        DOTNET_WEB_SERVICE_IDENTIFICATION_PROPERTIES_MAP.put("Service",EnumHelper.getNameForEnumConstant(WebServiceExitCallConstants.SERVICE_NAME,WebServiceExitCallConstants.SERVICE_NAME));
        DOTNET_WEB_SERVICE_IDENTIFICATION_PROPERTIES_MAP.put("URL",EnumHelper.getNameForEnumConstant(WebServiceExitCallConstants.TRANSPORT_URL,WebServiceExitCallConstants.TRANSPORT_URL));
        DOTNET_WEB_SERVICE_IDENTIFICATION_PROPERTIES_MAP.put("Operation", EnumHelper.getNameForEnumConstant(WebServiceExitCallConstants.OPERATION_NAME,WebServiceExitCallConstants.OPERATION_NAME));
        DOTNET_WEB_SERVICE_IDENTIFICATION_PROPERTIES_MAP.put("Soap Action", EnumHelper.getNameForEnumConstant(WebServiceExitCallConstants.SOAP_ACTION,WebServiceExitCallConstants.SOAP_ACTION));

        // The WCF, remoting, Service Fabric and ADO.NET maps use literal strings. In each of them
        // the value equals its key, for example "Remote Address" maps to "Remote Address".
        DOTNET_WCF_SERVICE_IDENTIFICATION_PROPERTIES_MAP.put("Remote Address", "Remote Address");
        DOTNET_WCF_SERVICE_IDENTIFICATION_PROPERTIES_MAP.put("OperationContract", "OperationContract");
        DOTNET_WCF_SERVICE_IDENTIFICATION_PROPERTIES_MAP.put("ServiceContract", "ServiceContract");
        DOTNET_WCF_SERVICE_IDENTIFICATION_PROPERTIES_MAP.put("URL", "URL");
        DOTNET_WCF_SERVICE_IDENTIFICATION_PROPERTIES_MAP.put("Host", "Host");
        DOTNET_WCF_SERVICE_IDENTIFICATION_PROPERTIES_MAP.put("Port", "Port");
        DOTNET_WCF_SERVICE_IDENTIFICATION_PROPERTIES_MAP.put("Soap Action", "Soap Action");

        DOTNET_REMOTING_IDENTIFICATION_PROPERTIES_MAP.put("URL", "URL");

        DOTNET_SERVICE_FABRIC_IDENTIFICATION_PROPERTIES_MAP.put("URL", "URL");
        DOTNET_SERVICE_FABRIC_IDENTIFICATION_PROPERTIES_MAP.put("OperationContract", "OperationContract");
        DOTNET_SERVICE_FABRIC_IDENTIFICATION_PROPERTIES_MAP.put("ServiceContract", "ServiceContract");

        ADODOTNET_IDENTIFICATION_PROPERTIES_MAP.put("Host", "Host");
        ADODOTNET_IDENTIFICATION_PROPERTIES_MAP.put("Port", "Port");
        ADODOTNET_IDENTIFICATION_PROPERTIES_MAP.put("Database", "Database");
        ADODOTNET_IDENTIFICATION_PROPERTIES_MAP.put("Vendor", "Vendor");
        ADODOTNET_IDENTIFICATION_PROPERTIES_MAP.put("ConnectionString", "ConnectionString");


        // For JDBC, "Database" is filled from the SCHEMA constant, not from a constant named for a
        // database.
        JDBC_IDENTIFICATION_PROPERTIES_MAP.put("Host", EnumHelper.getNameForEnumConstant(JDBCExitCallConstants.HOST,JDBCExitCallConstants.HOST));
        JDBC_IDENTIFICATION_PROPERTIES_MAP.put("Port",EnumHelper.getNameForEnumConstant(JDBCExitCallConstants.PORT,JDBCExitCallConstants.PORT));
        JDBC_IDENTIFICATION_PROPERTIES_MAP.put("Database",EnumHelper.getNameForEnumConstant(JDBCExitCallConstants.SCHEMA,JDBCExitCallConstants.SCHEMA));
        JDBC_IDENTIFICATION_PROPERTIES_MAP.put("Vendor", EnumHelper.getNameForEnumConstant(JDBCExitCallConstants.VENDOR,JDBCExitCallConstants.PORT));
        // The "Version" label is filled from the MAJOR_VERSION constant.
        JDBC_IDENTIFICATION_PROPERTIES_MAP.put("Version", EnumHelper.getNameForEnumConstant(JDBCExitCallConstants.MAJOR_VERSION,JDBCExitCallConstants.MAJOR_VERSION));
        JDBC_IDENTIFICATION_PROPERTIES_MAP.put("URL",EnumHelper.getNameForEnumConstant(JDBCExitCallConstants.URL,JDBCExitCallConstants.URL));

        HTTP_IDENTIFICATION_PROPERTIES_MAP.put("Host",EnumHelper.getNameForEnumConstant(HTTPExitCallConstants.HOST,HTTPExitCallConstants.HOST));
        HTTP_IDENTIFICATION_PROPERTIES_MAP.put("Port",EnumHelper.getNameForEnumConstant(HTTPExitCallConstants.PORT,HTTPExitCallConstants.PORT));
        // For HTTP, the "URL" label is filled from the URI constant of HTTPExitCallConstants.
        HTTP_IDENTIFICATION_PROPERTIES_MAP.put("URL",EnumHelper.getNameForEnumConstant(HTTPExitCallConstants.URI,HTTPExitCallConstants.URI));
        HTTP_IDENTIFICATION_PROPERTIES_MAP.put("Query String",EnumHelper.getNameForEnumConstant(HTTPExitCallConstants.QUERY_STRING,HTTPExitCallConstants.QUERY_STRING));

        // The RMI constants come from the agent's own rmi package rather than from the controller
        // DTO package.
        RMI_IDENTIFICATION_PROPERTIES_MAP.put("Host",EnumHelper.getNameForEnumConstant( RMIExitCallConstants.HOST, RMIExitCallConstants.HOST));
        RMI_IDENTIFICATION_PROPERTIES_MAP.put("Port",EnumHelper.getNameForEnumConstant( RMIExitCallConstants.PORT, RMIExitCallConstants.PORT));
        RMI_IDENTIFICATION_PROPERTIES_MAP.put("URL",EnumHelper.getNameForEnumConstant( RMIExitCallConstants.URL, RMIExitCallConstants.URL));

        JMS_IDENTIFICATION_PROPERTIES_MAP.put("Destination", EnumHelper.getNameForEnumConstant(JMSExitCallConstants.DESTINATION_NAME,JMSExitCallConstants.DESTINATION_NAME));
        JMS_IDENTIFICATION_PROPERTIES_MAP.put("DestinationType",EnumHelper.getNameForEnumConstant( JMSExitCallConstants.DESTINATION_TYPE, JMSExitCallConstants.DESTINATION_TYPE));
        JMS_IDENTIFICATION_PROPERTIES_MAP.put("Vendor",EnumHelper.getNameForEnumConstant( JMSExitCallConstants.VENDOR, JMSExitCallConstants.VENDOR));

        AMAZON_SQS_IDENTIFICATION_PROPERTIES_MAP.put("Destination", EnumHelper.getNameForEnumConstant(JMSExitCallConstants.DESTINATION_NAME,JMSExitCallConstants.DESTINATION_NAME));
        AMAZON_SQS_IDENTIFICATION_PROPERTIES_MAP.put("DestinationType",EnumHelper.getNameForEnumConstant( JMSExitCallConstants.DESTINATION_TYPE, JMSExitCallConstants.DESTINATION_TYPE));

        DOTNET_JMS_IDENTIFICATION_PROPERTIES_MAP.put("Host", EnumHelper.getNameForEnumConstant(JMSExitCallConstants.HOST,JMSExitCallConstants.HOST));
        DOTNET_JMS_IDENTIFICATION_PROPERTIES_MAP.put("Destination", EnumHelper.getNameForEnumConstant(JMSExitCallConstants.DESTINATION_NAME,JMSExitCallConstants.DESTINATION_NAME));
        DOTNET_JMS_IDENTIFICATION_PROPERTIES_MAP.put("DestinationType",EnumHelper.getNameForEnumConstant( JMSExitCallConstants.DESTINATION_TYPE, JMSExitCallConstants.DESTINATION_TYPE));
        DOTNET_JMS_IDENTIFICATION_PROPERTIES_MAP.put("Vendor",EnumHelper.getNameForEnumConstant( JMSExitCallConstants.VENDOR, JMSExitCallConstants.VENDOR));

        // The MQ map has the fullest messaging set. It covers destination, type, host, port, major
        // version and vendor, all taken from JMSExitCallConstants.
        MQ_IDENTIFICATION_PROPERTIES_MAP.put("Destination", EnumHelper.getNameForEnumConstant(JMSExitCallConstants.DESTINATION_NAME,JMSExitCallConstants.DESTINATION_NAME));
        MQ_IDENTIFICATION_PROPERTIES_MAP.put("DestinationType",EnumHelper.getNameForEnumConstant( JMSExitCallConstants.DESTINATION_TYPE, JMSExitCallConstants.DESTINATION_TYPE));
        MQ_IDENTIFICATION_PROPERTIES_MAP.put("Host",EnumHelper.getNameForEnumConstant( JMSExitCallConstants.HOST, JMSExitCallConstants.HOST));
        MQ_IDENTIFICATION_PROPERTIES_MAP.put("Port",EnumHelper.getNameForEnumConstant( JMSExitCallConstants.PORT, JMSExitCallConstants.PORT));
        MQ_IDENTIFICATION_PROPERTIES_MAP.put("Major Version", EnumHelper.getNameForEnumConstant(JMSExitCallConstants.MAJOR_VERSION,JMSExitCallConstants.MAJOR_VERSION));
        MQ_IDENTIFICATION_PROPERTIES_MAP.put("Vendor", EnumHelper.getNameForEnumConstant( JMSExitCallConstants.VENDOR, JMSExitCallConstants.VENDOR));

        // For RabbitMQ, the values are the labels lower-cased with toLowerCase(), which uses the
        // default locale. For example, the key "Routing Key" gets the value "routing key".
        RABBITMQ_IDENTIFICATION_PROPERTIES_MAP.put("Host", "Host".toLowerCase());
        RABBITMQ_IDENTIFICATION_PROPERTIES_MAP.put("Port", "Port".toLowerCase());
        RABBITMQ_IDENTIFICATION_PROPERTIES_MAP.put("Routing Key", "Routing Key".toLowerCase());
        RABBITMQ_IDENTIFICATION_PROPERTIES_MAP.put("Exchange", "Exchange".toLowerCase());

        // The WebSocket map has a single entry, "Endpoint" mapped to "endpoint".
        WEBSOCKET_IDENTIFICATION_PROPERTIES_MAP.put("Endpoint", "Endpoint".toLowerCase());

        // Each config wraps a controller-side default. The two-argument init receives that kind's
        // identity options and its property map. Every map is fully populated above, so no map is
        // handed over before its entries are in place.
        DEFAULT_JAVA_JDBC_CONFIG = new AgentBackendDiscoveryConfig(DefaultBackendDiscoveryConfigs.dbConfig);
        DEFAULT_JAVA_JDBC_CONFIG.init(DefaultBackendDiscoveryConfigs.JAVA_JDBC_BACKEND_IDENTITY_OPTIONS, JDBC_IDENTIFICATION_PROPERTIES_MAP);

        // The ADO.NET config pairs the .NET ADO identity options with the literal-valued ADO.NET
        // map.
        DEFAULT_ADODOTNET_CONFIG = new AgentBackendDiscoveryConfig(DefaultBackendDiscoveryConfigs.adoDotNetConfig);
        DEFAULT_ADODOTNET_CONFIG.init(DefaultBackendDiscoveryConfigs.DOTNET_ADO_BACKEND_IDENTITY_OPTIONS, ADODOTNET_IDENTIFICATION_PROPERTIES_MAP);

        DEFAULT_JAVA_HTTP_CONFIG = new AgentBackendDiscoveryConfig(DefaultBackendDiscoveryConfigs.httpConfig);
        DEFAULT_JAVA_HTTP_CONFIG.init(DefaultBackendDiscoveryConfigs.JAVA_HTTP_BACKEND_IDENTITY_OPTIONS, HTTP_IDENTIFICATION_PROPERTIES_MAP);

        DEFAULT_JAVA_RMI_CONFIG = new AgentBackendDiscoveryConfig(DefaultBackendDiscoveryConfigs.rmiConfig);
        DEFAULT_JAVA_RMI_CONFIG.init(DefaultBackendDiscoveryConfigs.JAVA_RMI_BACKEND_IDENTITY_OPTIONS, RMI_IDENTIFICATION_PROPERTIES_MAP);

        // The Java web service config takes the five-entry map, and the .NET one below takes the
        // four-entry map without "Vendor".
        DEFAULT_JAVA_WEB_SERVICE_CONFIG = new AgentBackendDiscoveryConfig(DefaultBackendDiscoveryConfigs.webServiceConfig);
        DEFAULT_JAVA_WEB_SERVICE_CONFIG.init(DefaultBackendDiscoveryConfigs.JAVA_WEBSERVICE_BACKEND_IDENTITY_OPTIONS, WEB_SERVICE_IDENTIFICATION_PROPERTIES_MAP);

        DEFAULT_DOTNET_WEB_SERVICE_CONFIG = new AgentBackendDiscoveryConfig(DefaultBackendDiscoveryConfigs.dotNetWebServiceConfig);
        DEFAULT_DOTNET_WEB_SERVICE_CONFIG.init(DefaultBackendDiscoveryConfigs.DOTNET_WEBSERVICE_BACKEND_IDENTITY_OPTIONS, DOTNET_WEB_SERVICE_IDENTIFICATION_PROPERTIES_MAP);

        DEFAULT_JAVA_JMS_CONFIG = new AgentBackendDiscoveryConfig(DefaultBackendDiscoveryConfigs.jmsServiceConfig);
        DEFAULT_JAVA_JMS_CONFIG.init(DefaultBackendDiscoveryConfigs.JAVA_JMS_BACKEND_IDENTITY_OPTIONS, JMS_IDENTIFICATION_PROPERTIES_MAP);

        // The SQS config is initialized with its own identity options but with the reduced
        // JMS-style map.
        DEFAULT_JAVA_AMAZON_SQS_CONFIG = new AgentBackendDiscoveryConfig(DefaultBackendDiscoveryConfigs.amazonSQSConfig);
        DEFAULT_JAVA_AMAZON_SQS_CONFIG.init(DefaultBackendDiscoveryConfigs.JAVA_AMAZON_SQS_BACKEND_IDENTITY_OPTIONS, AMAZON_SQS_IDENTIFICATION_PROPERTIES_MAP);

        DEFAULT_JAVA_AMAZON_S3_CONFIG = new AgentBackendDiscoveryConfig(DefaultBackendDiscoveryConfigs.amazonS3Config);
        // S3, SNS, Mongo and Couchbase use the no-argument init, so no identity options or
        // property map are passed to them.
        DEFAULT_JAVA_AMAZON_S3_CONFIG.init();

        DEFAULT_JAVA_AMAZON_SNS_CONFIG = new AgentBackendDiscoveryConfig(DefaultBackendDiscoveryConfigs.amazonSNSConfig);
        DEFAULT_JAVA_AMAZON_SNS_CONFIG.init();

        DEFAULT_JAVA_MONGO_DB_CONFIG = new AgentBackendDiscoveryConfig(DefaultBackendDiscoveryConfigs.mongoConfig);
        DEFAULT_JAVA_MONGO_DB_CONFIG.init();

        DEFAULT_DOTNET_HTTP_CONFIG = new AgentBackendDiscoveryConfig(DefaultBackendDiscoveryConfigs.dotnethttpConfig);
        // The .NET HTTP config receives the same HTTP_IDENTIFICATION_PROPERTIES_MAP instance as
        // the Java HTTP config, with different identity options.
        DEFAULT_DOTNET_HTTP_CONFIG.init(DefaultBackendDiscoveryConfigs.DOTNET_HTTP_BACKEND_IDENTITY_OPTIONS, HTTP_IDENTIFICATION_PROPERTIES_MAP);

        DEFAULT_DOTNET_JMS_CONFIG = new AgentBackendDiscoveryConfig(DefaultBackendDiscoveryConfigs.dotNetJMSConfig);
        // The .NET JMS config uses its own map, which adds "Host" to the Java JMS entries.
        DEFAULT_DOTNET_JMS_CONFIG.init(DefaultBackendDiscoveryConfigs.DOTNET_JMS_BACKEND_IDENTITY_OPTIONS, DOTNET_JMS_IDENTIFICATION_PROPERTIES_MAP);

        DEFAULT_DOTNET_WCF_CONFIG = new AgentBackendDiscoveryConfig(DefaultBackendDiscoveryConfigs.dotNetWCFServiceConfig);
        // The WCF config takes the WCF_BACKEND_IDENTITY_OPTIONS constant, whose name carries no
        // DOTNET_ prefix.
        DEFAULT_DOTNET_WCF_CONFIG.init(DefaultBackendDiscoveryConfigs.WCF_BACKEND_IDENTITY_OPTIONS, DOTNET_WCF_SERVICE_IDENTIFICATION_PROPERTIES_MAP);

        DEFAULT_DOTNET_REMOTING_CONFIG = new AgentBackendDiscoveryConfig(DefaultBackendDiscoveryConfigs.dotNetRemotingConfig);
        DEFAULT_DOTNET_REMOTING_CONFIG.init(DefaultBackendDiscoveryConfigs.DOTNET_REMOTING_BACKEND_IDENTITY_OPTIONS, DOTNET_REMOTING_IDENTIFICATION_PROPERTIES_MAP);

        DEFAULT_DOTNET_SERVICE_FABRIC_CONFIG = new AgentBackendDiscoveryConfig(DefaultBackendDiscoveryConfigs.dotNetServiceFabricConfig);
        DEFAULT_DOTNET_SERVICE_FABRIC_CONFIG.init(DefaultBackendDiscoveryConfigs.DOTNET_SERVICE_FABRIC_BACKEND_IDENTITY_OPTIONS, DOTNET_SERVICE_FABRIC_IDENTIFICATION_PROPERTIES_MAP);

        DEFAULT_JAVA_MQ_CONFIG = new AgentBackendDiscoveryConfig(DefaultBackendDiscoveryConfigs.mqServiceConfig);
        DEFAULT_JAVA_MQ_CONFIG.init(DefaultBackendDiscoveryConfigs.JAVA_MQ_BACKEND_IDENTITY_OPTIONS, MQ_IDENTIFICATION_PROPERTIES_MAP);

        DEFAULT_JAVA_THRIFT_CONFIG = new AgentBackendDiscoveryConfig(DefaultBackendDiscoveryConfigs.thriftServiceConfig);
        // Initialized with the Thrift identity options and the Thrift map, which has no entries.
        DEFAULT_JAVA_THRIFT_CONFIG.init(DefaultBackendDiscoveryConfigs.JAVA_THRIFT_BACKEND_IDENTITY_OPTIONS, THRIFT_IDENTIFICATION_PROPERTIES_MAP);

        DEFAULT_RABBITMQ_CONFIG = new AgentBackendDiscoveryConfig(DefaultBackendDiscoveryConfigs.rabbitMQConfig);
        // RabbitMQ and WebSocket use identity options with a JAVA_ prefix, while their config
        // fields carry no platform prefix.
        DEFAULT_RABBITMQ_CONFIG.init(DefaultBackendDiscoveryConfigs.JAVA_RABBITMQ_BACKEND_IDENTITY_OPTIONS, RABBITMQ_IDENTIFICATION_PROPERTIES_MAP);

        DEFAULT_WEBSOCKET_CONFIG = new AgentBackendDiscoveryConfig(DefaultBackendDiscoveryConfigs.webSocketConfig);
        DEFAULT_WEBSOCKET_CONFIG.init(DefaultBackendDiscoveryConfigs.JAVA_WEBSOCKET_BACKEND_IDENTITY_OPTIONS, WEBSOCKET_IDENTIFICATION_PROPERTIES_MAP);

        DEFAULT_JAVA_COUCHBASE_CONFIG = new AgentBackendDiscoveryConfig(DefaultBackendDiscoveryConfigs.couchbaseServiceConfig);
        DEFAULT_JAVA_COUCHBASE_CONFIG.init();

        // Map each generic exit point type constant to a config built from the matching default
        Map<String, AgentBackendDiscoveryConfig> exitToConfigMap = new HashMap<>();
        // Collects the fields of GenericExitPointTypes through GenericExitPointTypeUtils. Each
        // such field is expected to hold an exit point type string.
        List<Field> fields = GenericExitPointTypeUtils.getGenericExitPointTypeFields( GenericExitPointTypes.class );
        // Fetches the array of controller defaults. It is scanned once for every field, so the
        // matching cost grows with fields times defaults.
        BackendDiscoveryConfig[] defaultConfigs = AgentBackendDiscoveryConfigHelper.getDefaultBackendDiscoveryConfig();

        for ( Field genericTypeField : fields)
        {
            // The try wraps each field on its own. If reading one field throws, only a warning
            // naming that field is logged, and the loop moves on to the next field.
            try
            {
                // A null target is passed, as is done when reading a static field by reflection.
                Object value = ReflectionUtility.getValueFromField(genericTypeField, null);
                // Only string values are used. A field that holds null or any non-string value is
                // skipped without a log entry.
                if (value != null && value instanceof String) {
                    String exitPointType = (String) value;
                    // Every default in the array is compared, not just the first match. When two
                    // defaults share the same subtype, each one is built and initialized, but the
                    // later put replaces the earlier one. So for a type "X" that matches the
                    // defaults at indexes 2 and 5, the map keeps the config built from index 5.
                    for (BackendDiscoveryConfig defaultConfig: defaultConfigs) {
                        if (exitPointType.equals(defaultConfig.getExitPointSubType())) {
                            // Each match gets a new wrapper, so this map never shares instances
                            // with the DEFAULT_ fields. Even a default that also backs one of
                            // those fields gets its own object here.
                            AgentBackendDiscoveryConfig backendDiscoveryConfig = new AgentBackendDiscoveryConfig(defaultConfig);
                            // Generic exit point configs always use the no-argument init, never an
                            // identity options value or a property map.
                            backendDiscoveryConfig.init();
                            exitToConfigMap.put(exitPointType, backendDiscoveryConfig);
                        }
                    }

                }

            } catch (Exception e) {
                logger.warn("Could not access field " + genericTypeField);
            }
        }

        // Publishes the finished map through CollectionHelper.unmodifiableMap. This happens only
        // after the loop is done, so a lookup always sees the full set of matched types.
        genericExitPointVsConfig = CollectionHelper.unmodifiableMap(exitToConfigMap);

    }

    /**
     * The simple getters below only return the instance built during class loading.
     */
    public static AgentBackendDiscoveryConfig getDEFAULT_JAVA_WEB_SERVICE_CONFIG() {
        return DEFAULT_JAVA_WEB_SERVICE_CONFIG;
    }

    public static AgentBackendDiscoveryConfig getDEFAULT_DOTNET_WEB_SERVICE_CONFIG() {
        return DEFAULT_DOTNET_WEB_SERVICE_CONFIG;
    }

    public static AgentBackendDiscoveryConfig getDEFAULT_DOTNET_JMS_CONFIG()
    {
        return DEFAULT_DOTNET_JMS_CONFIG;
    }

    public static AgentBackendDiscoveryConfig getDEFAULT_DOTNET_HTTP_CONFIG()
    {
        return DEFAULT_DOTNET_HTTP_CONFIG;
    }
	
	public static AgentBackendDiscoveryConfig getDEFAULT_DOTNET_WCF_CONFIG()
    {
        return DEFAULT_DOTNET_WCF_CONFIG;
    }

    public static AgentBackendDiscoveryConfig getDEFAULT_DOTNET_REMOTING_CONFIG()
    {
        return DEFAULT_DOTNET_REMOTING_CONFIG;
    }

    public static AgentBackendDiscoveryConfig getDEFAULT_DOTNET_SERVICE_FABRIC_CONFIG()
    {
        return DEFAULT_DOTNET_SERVICE_FABRIC_CONFIG;
    }

    public static AgentBackendDiscoveryConfig getDEFAULT_ADODOTNET_CONFIG() {
        return DEFAULT_ADODOTNET_CONFIG;
    }

    public static AgentBackendDiscoveryConfig getDEFAULT_JAVA_JDBC_CONFIG() {
        return DEFAULT_JAVA_JDBC_CONFIG;
    }

    public static AgentBackendDiscoveryConfig getDEFAULT_JAVA_HTTP_CONFIG() {
        return DEFAULT_JAVA_HTTP_CONFIG;
    }

    public static AgentBackendDiscoveryConfig getDEFAULT_JAVA_RMI_CONFIG() {
       return DEFAULT_JAVA_RMI_CONFIG;
    }

    public static AgentBackendDiscoveryConfig getDEFAULT_JAVA_THRIFT_CONFIG() {
        return DEFAULT_JAVA_THRIFT_CONFIG;
    }

    public static AgentBackendDiscoveryConfig getDEFAULT_JAVA_JMS_CONFIG() {
        return DEFAULT_JAVA_JMS_CONFIG;
    }

    public static AgentBackendDiscoveryConfig getDEFAULT_JAVA_AMAZON_SQS_CONFIG() {
        return DEFAULT_JAVA_AMAZON_SQS_CONFIG;
    }

    /**
     * The S3 and SNS getters return configs that were set up with the no-argument init.
     */
    public static AgentBackendDiscoveryConfig getDEFAULT_JAVA_AMAZON_S3_CONFIG() {
        return DEFAULT_JAVA_AMAZON_S3_CONFIG;
    }

    public static AgentBackendDiscoveryConfig getDEFAULT_JAVA_AMAZON_SNS_CONFIG() {
        return DEFAULT_JAVA_AMAZON_SNS_CONFIG;
    }

    /**
     * Returns the MQ config, whose map has the six messaging properties.
     */
    public static AgentBackendDiscoveryConfig getDEFAULT_JAVA_MQ_CONFIG()
    {
        return DEFAULT_JAVA_MQ_CONFIG;
    }

    public static AgentBackendDiscoveryConfig getDEFAULT_RABBITMQ_CONFIG()
    {
        return DEFAULT_RABBITMQ_CONFIG;
    }

    public static AgentBackendDiscoveryConfig getDEFAULT_WEBSOCKET_CONFIG()
    {
        return DEFAULT_WEBSOCKET_CONFIG;
    }

    /**
     * Looks the type string up in the map built by the reflection loop. It returns null when no
     * default had a matching exit point subtype. The same instance comes back on every call for a
     * given type.
     */
    public static AgentBackendDiscoveryConfig getGenericExitDefaultDiscoveryConfig(String genericExitPointType) {
        return genericExitPointVsConfig.get(genericExitPointType);
    }

}
