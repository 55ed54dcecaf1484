/*
 * Holds one backend identity option: a name, two arrays of name-value pairs (naming options and
 * naming actions) and an enabled flag. It also carries a large set of string constants: option and
 * action keys, the values "true" and "false", default configuration names, and property labels
 * such as host, port and URL. Constructors and setters store the given arrays as they are.
 * deepCopy fills another instance with freshly copied pairs. hashCode is computed once and cached
 * in two transient volatile fields, while equals compares all four data fields every time.
 * toAuditMap reports the non-null fields under fixed keys.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.Auditing;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.collections.HashCodeUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

@GenProto(protoFile="TransactionMonitor.proto")
@UiCodeGen
@TSCodeGen(exclude = true)
public class BackendIdentityOption extends APersistentObject implements Auditing {
    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    @IgnoreProtoGen
    public final static String NAMING_OPTION_COMPLETE_STRING = "use-entire-string";

    @IgnoreProtoGen
    public final static String NAMING_OPTION_SEGMENTS = "use-segments";

    @IgnoreProtoGen
    public final static String NAMING_OPTION_GETTER_CHAIN = "use-getter-chain";

    @IgnoreProtoGen
    public final static String NAMING_OPTION_REGEXP = "use-regexp";

    /**
     * The values "true" and "false" are kept as strings, so any comparison against them is exact
     * and case-sensitive text matching rather than boolean parsing.
     */
    @IgnoreProtoGen
    public final static String NAMING_OPTION_VALUE_TRUE = "true";

    @IgnoreProtoGen
    public final static String NAMING_OPTION_VALUE_FALSE = "false";

    @IgnoreProtoGen
    public final static String NAMING_ACTION_GETTER_CHAIN = "getter-chain";

    @IgnoreProtoGen
    public final static String NAMING_ACTION_REGEXP = "regexp";

    @IgnoreProtoGen
    public final static String NAMING_ACTION_REGEXP_GROUPS = "regexp-groups";

    @IgnoreProtoGen
    public final static String NAMING_ACTION_SEGMENT_TYPE = "segment-type";

    /**
     * The strings "first-n", "last-n" and "custom" are plain values; nothing in this class checks
     * that a stored pair uses one of them.
     */
    @IgnoreProtoGen
    public final static String NAMING_OPTION_SEGMENT_FIRST_N = "first-n";

    @IgnoreProtoGen
    public final static String NAMING_OPTION_SEGMENT_LAST_N = "last-n";

    @IgnoreProtoGen
    public final static String NAMING_OPTION_SEGMENT_CUSTOM = "custom";

    @IgnoreProtoGen
    public final static String NAMING_ACTION_SEGMENT_COUNT = "segment-count";

    @IgnoreProtoGen
    public final static String NAMING_ACTION_SEGMENT_NUMBERS = "segment-numbers";

    @IgnoreProtoGen
    public final static String SPLIT_DELIMITER = "split-delimiter";

    @IgnoreProtoGen
    public final static String MERGE_DELIMITER = "merge-delimiter";

    /**
     * Default configuration names are ordinary strings, and equals compares name by value, so a
     * changed spelling here no longer matches an option stored under the old text.
     */
    @IgnoreProtoGen
    public final static String DEFAULT_JDBC_CONFIGURATION = "Default JDBC configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_HTTP_CONFIGURATION = "Default HTTP configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_MODULE_CONFIGURATION = "Default Module configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_WEBSERVICE_CONFIGURATION = "Default WebService configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_RMI_CONFIGURATION = "Default RMI configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_JMS_CONFIGURATION = "Default JMS configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_KAFKA_CONFIGURATION = "Default Kafka configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_AXON_CONFIGURATION = "Default Axon configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_AMAZON_SQS_CONFIGURATION = "Default Amazon SQS configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_AMAZON_S3_CONFIGURATION = "Default Amazon S3 configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_AMAZON_SNS_CONFIGURATION = "Default Amazon SNS configuration";
    
    @IgnoreProtoGen
    public final static String DEFAULT_MONGO_DB_CONFIGURATION = "Default MongoDB configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_THRIFT_CONFIGURATION = "Default Thrift configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_COUCHBASE_CONFIGURATION = "Default Couchbase configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_CASSANDRA_CQL_CONFIGURATION = "Default Cassandra CQL configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_JOLT_CONFIGURATION = "Default Jolt configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_VERTX_MESSAGE_CONFIGURATION = "Default Vertx Message configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_MQ_CONFIGURATION = "Default MQ configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_ADO_CONFIGURATION = "Default ADO.NET configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_DOT_NET_WEBSERVICE_CONFIGURATION = "Default .NET WebService configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_DOT_NET_JMS_CONFIGURATION = "Default .NET JMS configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_DOT_NET_WCF_CONFIGURATION = "Default .NET WCF configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_DOT_NET_HTTP_CONFIGURATION = "Default .NET HTTP configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_DOT_NET_REMOTING_CONFIGURATION = "Default .NET Remoting configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_DOT_NET_SERVICE_FABRIC_CONFIGURATION = "Default .NET Azure Service Fabric configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_PHP_HTTP_CONFIGURATION = "Default PHP HTTP configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_PHP_DB_CONFIGURATION = "Default PHP DB configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_PHP_CACHE_CONFIGURATION = "Default PHP Cache configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_PHP_RABBITMQ_CONFIGURATION = "Default PHP RabbitMQ configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_PHP_WEBSERVICE_CONFIGURATION = "Default PHP WebService configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_NODEJS_HTTP_CONFIGURATION = "Default NodeJS HTTP configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_NODEJS_DB_CONFIGURATION = "Default NodeJS DB configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_NODEJS_CACHE_CONFIGURATION = "Default NodeJS Cache configuration";
    
    @IgnoreProtoGen
    public final static String DEFAULT_NODEJS_MONGO_CONFIGURATION = "Default Nodejs MongoDB configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_NODEJS_WEBSERVICE_CONFIGURATION = "Default Nodejs WebService configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_PYTHON_HTTP_CONFIGURATION = "Default Python HTTP configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_PYTHON_DB_CONFIGURATION = "Default Python DB configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_PYTHON_CACHE_CONFIGURATION = "Default Python Cache configuration";
    
    @IgnoreProtoGen
    public final static String DEFAULT_PYTHON_MONGO_CONFIGURATION = "Default Python MongoDB configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_RUBY_HTTP_CONFIGURATION = "Default Ruby HTTP configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_RUBY_DB_CONFIGURATION = "Default Ruby DB configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_RUBY_CACHE_CONFIGURATION = "Default Ruby Cache configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_RABBITMQ_CONFIGURATION = "Default RabbitMQ configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_WEBSOCKET_CONFIGURATION = "Default WebSocket configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_DB_CONFIGURATION = "Default Database configuration";

    @IgnoreProtoGen
    public final static String DEFAULT_AWS_CONFIGURATION = "Default AWS configuration";

    /**
     * The labels from here down mix spaces, capitals and lower case; they are used verbatim, so
     * "Host" and "host" would be different keys.
     */
    @IgnoreProtoGen
    public final static String HOST = "Host";

    @IgnoreProtoGen
    public final static String PORT = "Port";

    @IgnoreProtoGen
    public final static String URL = "URL";

    @IgnoreProtoGen
    public final static String ConnectionString = "ConnectionString";

    @IgnoreProtoGen
    public final static String DATABASE = "Database";

    @IgnoreProtoGen
    public final static String VENDOR = "Vendor";

    @IgnoreProtoGen
    public final static String VERSION = "Version";

    @IgnoreProtoGen
    public final static String SERVICE = "Service";

    @IgnoreProtoGen
    public final static String OPERATION = "Operation";

    @IgnoreProtoGen
    public final static String SOAP_ACTION = "Soap Action";

    @IgnoreProtoGen
    public final static String WCF_CLASS_NAME = "WCF Class Name";

    @IgnoreProtoGen
    public final static String WCF_SERVICE_CONTRACT = "ServiceContract";

    @IgnoreProtoGen
    public final static String WCF_OPERATION_CONTRACT = "OperationContract";

    @IgnoreProtoGen
    public final static String REMOTE_ADDRESS = "Remote Address";

    @IgnoreProtoGen
    public final static String DESTINATION = "Destination";

    @IgnoreProtoGen
    public final static String DESTINATION_TYPE = "DestinationType";

    @IgnoreProtoGen
    public final static String BROKER_URL = "Broker URL";

    @IgnoreProtoGen
    public final static String TOPIC_NAME = "Topic Name";

    @IgnoreProtoGen
    public final static String BUS_CLUSTER_NAME = "Bus Cluster Name";

    @IgnoreProtoGen
    public final static String BUS_CONNECTOR_TYPE = "Bus Connector Type";

    @IgnoreProtoGen
    public final static String ADDRESS = "Address";

    @IgnoreProtoGen
    public final static String ADDRESS_TYPE = "Address Type";

    @IgnoreProtoGen
    public final static String QUERY_STRING = "Query String";

    @IgnoreProtoGen
    public final static String MAJOR_VERSION = "Major Version";

    @IgnoreProtoGen
    public final static String TRANSPORT = "transport"; // Case matters

    @IgnoreProtoGen
    public final static String KEYSPACE = "keyspace"; // Case matters
    
    @IgnoreProtoGen
    public final static String SERVER_POOL = "Server Pool"; // Case matters

    @IgnoreProtoGen
    public final static String BUCKET_NAME = "Bucket Name";

    @IgnoreProtoGen
    public final static String OBJECT_KEY = "Object Key";
    
    @IgnoreProtoGen
    public final static String TOPIC_ARN = "Topic ARN";
    
    @IgnoreProtoGen
    public final static String CLUSTER_NAME = "Cluster Name";

    @IgnoreProtoGen
    public final static String CONFIG_NAME = "Configuration Name";

    @IgnoreProtoGen
    public final static String ROUTING_KEY = "Routing Key";

    @IgnoreProtoGen
    public final static String EXCHANGE = "Exchange";

    @IgnoreProtoGen
    public final static String ENDPOINT = "Endpoint";

    @IgnoreProtoGen
    public final static String MOD_NAME = "Mod Name";

    @IgnoreProtoGen
    public final static String DATA_CENTER = "Data Center";

    @IgnoreProtoGen
    public final static String RACK = "Rack";

    /**
     * Field positions 2 to 5 are taken by these package-private fields; a new field needs an
     * unused number.
     */
    @FieldPosition(2)
    String name;
    @FieldPosition(3)
    NameValuePair[] namingOptions;
    @FieldPosition(4)
    NameValuePair[] namingActions;
    @FieldPosition(5)
    boolean enabled;

    // cached hash code associated with this object
    @IgnoreProtoGen
    private transient volatile int hashValue;

    // indicates whether we've calculated the hash code for this object
    @IgnoreProtoGen
    private transient volatile boolean hashValueDetermined;

    /**
     * Defaults enabled to true. The arrays are stored by reference, so later edits to the caller's
     * arrays show through this object.
     */
    public BackendIdentityOption(String name, NameValuePair[] naming, NameValuePair[] subOptions) {
        this(name, naming, subOptions, true);
    }

    public BackendIdentityOption(String name, NameValuePair[] naming, NameValuePair[] subOptions, boolean enabled) {
        this.name = name;
        this.namingOptions = naming;
        this.namingActions = subOptions;
        this.enabled = enabled;
    }

    /**
     * Leaves name and both arrays null and enabled false; deepCopy, equals, hashCode and
     * toAuditMap all accept those nulls.
     */
    public BackendIdentityOption() {
    }

    /**
     * Shows only the name, with a leading space; a null name prints as " Backend Identity null".
     */
    public String toString() {
        return " Backend Identity " + this.name;
    }

    /**
     * Copies into the given target instead of returning a new object. The name string is shared,
     * while each pair is copied into a new NameValuePair by its own deepCopy. When a source array
     * is null, the matching field on the target is left as it was, not set to null. The target's
     * cached hash fields are not touched.
     */
    public void deepCopy(BackendIdentityOption dto) {
        dto.setName(name);
        ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (namingOptions != null) {
            for (NameValuePair option : namingOptions) {
                NameValuePair copy = new NameValuePair();
                option.deepCopy(copy);
                pairs.add(copy);
            }
            // The list is turned into an array presized to the list, so three options give a new
            // array of length 3 that is separate from the source array.
            dto.setNamingOptions((NameValuePair[]) CollectionHelper.collectionToArray(pairs, new NameValuePair[pairs.size()]));
            // Clearing the shared list before the actions loop is needed; without it the actions
            // array would start with copies of every option as well.
            pairs.clear();
        }
        if (namingActions != null) {
            for (NameValuePair action : namingActions) {
                NameValuePair copy = new NameValuePair();
                action.deepCopy(copy);
                pairs.add(copy);
            }
            dto.setNamingActions((NameValuePair[]) CollectionHelper.collectionToArray(pairs, new NameValuePair[pairs.size()]));
        }
        // enabled is copied last and unconditionally, so the target always ends with the source's
        // flag.
        dto.setEnabled(enabled);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public NameValuePair[] getNamingOptions() {
        return namingOptions;
    }

    public void setNamingOptions(NameValuePair[] namingOptions) {
        this.namingOptions = namingOptions;
    }

    public NameValuePair[] getNamingActions() {
        return namingActions;
    }

    public void setNamingActions(NameValuePair[] namingActions) {
        this.namingActions = namingActions;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Exposes the cached hash directly; this returns 0 until hashCode has run, unless a value was
     * set through setHashValue.
     */
    public int getHashValue() {
        return hashValue;
    }

    public void setHashValue(int hashValue) {
        this.hashValue = hashValue;
    }

    public boolean isHashValueDetermined() {
        return hashValueDetermined;
    }

    /**
     * Setting this to true makes hashCode return whatever hashValue holds without computing it, so
     * it should only follow a matching setHashValue call.
     */
    public void setHashValueDetermined(boolean hashValueDetermined) {
        this.hashValueDetermined = hashValueDetermined;
    }

    /**
     * Computes the hash on the first call only, then returns the cached value. Changes made later
     * through the setters are not reflected, so an instance should not be changed while it sits in
     * a hash-based collection. The two array hashes are combined with XOR. Swapping the options
     * and actions arrays therefore gives the same hash, and equal arrays cancel out, leaving only
     * the enabled-and-name part.
     */
    public int hashCode() {
        if(!this.hashValueDetermined) {
            int newHashValue = HashCodeUtil.calculateHashCode2(enabled, name);
            newHashValue ^= HashCodeUtil.calculateHashCodeForArray(namingOptions);
            newHashValue ^= HashCodeUtil.calculateHashCodeForArray(namingActions);
            // The value is written before the flag. Because both fields are volatile, a thread
            // that reads the flag as true also sees the finished hash; if the order were reversed,
            // such a thread could return 0. Two threads may both compute the hash, but they store
            // the same result.
            this.hashValue = newHashValue;
            this.hashValueDetermined = true;
        }
        return this.hashValue;
    }

    /**
     * Identity is checked first. instanceof also rejects null and lets subclasses compare equal.
     * The cached hash fields are not compared, so two equal objects can hold different cache
     * states.
     */
    public boolean equals(Object o) {
        boolean bReturn = this == o;
        if (!bReturn && o instanceof BackendIdentityOption) 
        {
            BackendIdentityOption other = (BackendIdentityOption) o;
            // The cheap boolean comparison runs first. The name and arrays go through
            // null-tolerant helpers, so two objects whose name and arrays are all null compare
            // equal when their flags match.
            bReturn = enabled == other.enabled
                && EqualsUtil.safeCompareObjects(name, other.name)
                && EqualsUtil.safeCompareArrays(namingOptions, other.namingOptions)
                && EqualsUtil.safeCompareArrays(namingActions, other.namingActions);
        }
        
        return bReturn;
    }

    @Override
    public Map<String, Object> toAuditMap() {
        // A TreeMap sorts the keys, so the map iterates as enabled, name, namingActions,
        // namingOptions whatever the insertion order.
        Map<String, Object> map = new TreeMap<String, Object>();
        if (namingActions != null){
            // Each array is stored by reference, not copied. Null fields are left out, while
            // enabled is always present.
            map.put("namingActions", namingActions);
        }
        if (namingOptions != null){
            map.put("namingOptions", namingOptions);
        }
        if (name != null){
            map.put("name", name);
        }
        map.put("enabled", enabled);
        return map;
    }
}
