/*
 * Builds one of two XML files from the PMI performance data of a running WebSphere application
 * server, driven by a properties file given on the command line. The constructor loads and checks
 * the properties and opens a log file. generate then creates an admin client through reflection
 * and stores it in static fields, and every later remote call uses those fields, so the connection
 * must come first. The Perf MBean found by pattern is then queried. In metadata mode the module
 * configs and stat descriptors become server/metrics/metric entries; otherwise a stats filter file
 * is turned into a jmx-configuration. Most failures are logged and end the JVM with exit code 1.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.appdynamics.org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.xml.XMLParseUtility;
import com.fenvetra.ee.util.xml.XMLWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.ObjectName;
import javax.management.QueryExp;

/*
 * Generates stats metadata or a JMX configuration by querying the PMI data of a Websphere appserver through its WebSphere:*,type=Perf object name.
 *
 * In metadata mode the PMI module configs give the categories and their statistic names, and the stat descriptors of the Perf MBean
 * give the metric paths. These are grouped into a map that has the category as the key and the list of metric paths of that category as value.
 *
 * In configuration mode a stats filter file (usually a subset of the metadata file) is read and a metric is written for each metric path.
 * The '>' delimiter of a metric path is translated to the controller specific delimiter "|" for the instance name.
 * Each metric name becomes both attribute name and counter name, with counter type observation, time rollup current and cluster rollup individual.
 */
public class WebsphereJMXConfigGenerator implements IJMXConfigGeneratorProperties{

	/*Use this logger */
	private PrintStream logger = null;
	/**
	 * Holds the properties input stream in a field so that releaseResourcesAndExit can close it.
	 */
	private BufferedInputStream is = null;
	
	/**
	 * These classes are loaded by name through Class.forName, so the server's admin client library
	 * only has to be on the classpath at runtime.
	 */
	private static final String ADMIN_CLIENT_CLZ_NAME = "com.ibm.websphere.management.AdminClient";
	private static final String ADMIN_CLIENT_FACTORY_CLZ_NAME = "com.ibm.websphere.management.AdminClientFactory";
	private static final String QUERY_EXP_CLZ_NAME = "javax.management.QueryExp";
	
	/**
	 * Parameter types of AdminClient.invoke: target object name, operation name, argument array
	 * and signature string array. getMethod needs them exactly to pick that method.
	 */
	private static final Class[] ADMIN_CLIENT_INVOKE_SIGNATURE = new Class[]{ObjectName.class, String.class, Object [].class, String [].class};
	/**
	 * Parameter types of AdminClientFactory.createAdminClient, used for the reflective getMethod
	 * lookup.
	 */
	private static final Class[] PROPERTIES_CLASS_ARRAY = new Class[]{Properties.class};
	/**
	 * Set only by initAdminClient. _generate, getVersion and constructCategoryToMetricPathMap all
	 * call through these, so connect must run before any of them.
	 */
	private static Object adminClient;
	private static Class adminClientClz;
	
	/**
	 * The statistic types whose data names go into the metadata. Each is compared
	 * case-insensitively with the type text parsed from a PmiDataInfo's toString; data of any
	 * other type is left out.
	 */
	private static final String COUNT_STATISTIC_LITERAL = "CountStatistic";
	private static final String RANGE_STATISTIC_LITERAL = "RangeStatistic";
	private static final String TIME_STATISTIC_LITERAL = "TimeStatistic";
	private static final String BOUNDED_RANGE_STATISTIC = "BoundedRangeStatistic";
	
	/**
	 * Element and attribute names shared by both outputs and by the filter reader.
	 * METRIC_PATH_ATTRIBUTE is used as a child element name in the metadata file and as an
	 * attribute name in the configuration file.
	 */
	private static final String METRIC_TAG = "metric";
	private static final String SERVER_TAG = "server";
	private static final String VERSION_ATTRIBUTE = "version";
	private static final String JMX_CONFIGURATION_TAG = "jmx-configuration";
	private static final String MBEAN_NAME_PATTERN_ATTRIBUTE = "mbean-name-pattern";
	private static final String ATTRIBUTE_COUNTER_MAPPINGS_TAG = "attribute-counter-mappings";
	private static final String ATTRIBUTE_COUNTER_MAPPING_TAG = "attribute-counter-mapping";
	private static final String ATTRIBUTE_NAME_TAG = "attribute-name";
	private static final String COUNTER_NAME_TAG = "counter-name";
	private static final String TIME_ROLLUP_TYPE_TAG = "time-rollup-type";
	private static final String COUNTER_TYPE_TAG = "counter-type";
	private static final String CLUSTER_ROLLUP_TYPE_TAG = "cluster-rollup-type";
	private static final String METRIC_PATH_ATTRIBUTE = "metric-path";
	private static final String CATEGORY_ATTRIBUTE = "category";
	private static final String INSTANCE_NAME = "instance-name";

    /**
     * These names form the metadata layout, and createXMLFromStatsFilterXML looks for the same
     * names when it reads a filter file, so both sides must change together.
     */
    private static final String METRICS_TAG = "metrics";
    private static final String METRIC_NAMES_TAG = "metric-names";
    private static final String METRIC_NAME_TAG = "metric-name";
    private static final String METRIC_PATHS_TAG = "metric-paths";

	
	/**
	 * Fixed values written into every attribute-counter-mapping. The filter file cannot override
	 * them.
	 */
	private static final String timeRollupDefault = "current";
	private static final String clusterRollupDefault = "individual";
	private static final String counterTypeDefault = "observation";
	
	/**
	 * Passed to queryNames to find the Perf MBean, and also written as the mbean-name-pattern of
	 * each generated configuration metric.
	 */
	private static final String perfONamePattern = "WebSphere:*,type=Perf";
	/**
	 * Shared empty type and argument arrays for the no-argument methods called through
	 * ReflectionUtility.
	 */
	private Class[] emptyClsParams = new Class[0];
	private Object[] emptyObjParams = new Object[0];
	
	/**
	 * Passed as the Boolean argument of both the listStatMembers and getStatsArray operations.
	 */
	private static final Boolean trueBoolean = new Boolean(true);
	
	//Method Names
	private static final String GET_CONFIG = "getConfig";
	/**
	 * Operation names and matching signature arrays for AdminClient.invoke. Each signature lists
	 * parameter class names as strings, one for each slot of the argument array that goes with it.
	 */
	private static final String GET_CONFIGS = "getConfigs";
	private static final String GET_SHORT_NAME = "getShortName";
	private static final String LIST_STAT_MEMBERS = "listStatMembers";
	private static final String GET_STATS_TYPE = "getStatsType";
	private static final String GET_STATS_ARRAY = "getStatsArray";
	/**
	 * getConfigs takes a Locale, and the only argument passed here is null.
	 */
	private String[] getConfigsSignature = new String[]{"java.util.Locale"};
	private Object[] getConfigsParams = new Object[]{null};
	
	/**
	 * listStatMembers is called with a null StatDescriptor and true. The resulting descriptors are
	 * what constructCategoryToMetricPathMap iterates over.
	 */
	private String []listStatMembersSignature = new String[]{"com.ibm.websphere.pmi.stat.StatDescriptor", "java.lang.Boolean"};
	private Object[] listStatMembersParams = new Object[]{null, trueBoolean};
	
	/**
	 * getStatsArray takes a StatDescriptor array, so its signature uses the JVM array class name
	 * form "[L...;" instead of the plain class name.
	 */
	private String[] getStatsArraySignature = new String[]{"[Lcom.ibm.websphere.pmi.stat.StatDescriptor;", "java.lang.Boolean"};
	private String[] getConfigSignature = new String[]{"java.lang.String"};
	
	/*Read from Properties File*/
	private String host = null;
	private String port = null;
	/**
	 * True only when fileTypeToGenerate is exactly "metadata". Any other value, including a
	 * missing one or "Metadata", selects configuration mode.
	 */
	private boolean isStatsMetadata;
	/**
	 * Only inputStatsFilterFile and outputJMXConfigFile are required in configuration mode, and
	 * only outputStatsMetadataFile in metadata mode. The others stay null.
	 */
	private String inputStatsFilterFile = null;
	private String outputStatsMetadataFile = null;
	private String outputJMXConfigFile = null;
	/**
	 * Kept as the raw string because it is copied unchanged into the admin client properties. The
	 * checks here use Boolean.parseBoolean, so any value other than a case-insensitive "true"
	 * means security is off.
	 */
	private String securityEnabled = null;
	private String username = null;
	private String password = null;
	/**
	 * Required, and read, only when securityEnabled parses as true.
	 */
	private String trustStoreFile = null;
	private String keyStoreFile = null;
	private String trustStorePassword = null;
	private String keyStorePassword = null;
	private String sslSocketFactoryProvider = null;
	private String sslServerSocketFactoryProvider = null; 
	/**Maps PMI category short names to display names*/
	private static final Map<String, String> userFriendlyNames;
	
	static{
		// Used only in configuration mode, where keys are matched exactly and case-sensitively
		// against the filter's category attribute. A category with no entry is written as it
		// stands, and metadata output keeps the raw short names.
		userFriendlyNames = new HashMap<String, String>();
		userFriendlyNames.put("threadPoolModule","Thread Pools");
		userFriendlyNames.put("hamanagerModule"	,"HAManager");
		userFriendlyNames.put("cacheModule_root"	,"Cache Module Root");
		userFriendlyNames.put("servletStats"	,"Servlets");
		userFriendlyNames.put("jvmRuntimeModule"	,"JVM Runtime");
		userFriendlyNames.put("SipContainerModule"	,"SIP Container");
		userFriendlyNames.put("connectionPoolModule"	,"Connection Pools");
		userFriendlyNames.put("objectPoolModule"	,"Object Pools");
		userFriendlyNames.put("portletAppModule"	,"Portlet Applications");
		userFriendlyNames.put("transactionModule"	,"Transaction Manager");
		userFriendlyNames.put("servletSessionsModule"	,"Servlet Sessions");
		userFriendlyNames.put("SecurityAuthenticationStats"	,"Security Authentication");
		userFriendlyNames.put("SecurityAuthorizationStats"	,"Security Authorization");
		userFriendlyNames.put("portletModule"	,"Portlets");
		userFriendlyNames.put("orbPerfModule"	,"ORB");
		userFriendlyNames.put("urlStats"	,"URL");
		userFriendlyNames.put("cacheModule_template"	,"Cache Module Template");
		userFriendlyNames.put("systemModule"	,"System");
		userFriendlyNames.put("ExtensionRegistryModule"	,"Extension Registry");
		userFriendlyNames.put("webAppModuleStats"	,"Web Applications");
		userFriendlyNames.put("DCSStats"	,"DCS");
		userFriendlyNames.put("ClientStats"	,"Client Stats");
		userFriendlyNames.put("schedulerModule"	,"Scheduler");
		userFriendlyNames.put("Communications"	,"Communications");
		userFriendlyNames.put("MessageStoreCache"	,"MessageStoreCache");
		userFriendlyNames.put("server"	,"server");
		userFriendlyNames.put("MessageProcessorStats"	,"MessageProcessor");
		userFriendlyNames.put("mediations"	,"mediations");
		userFriendlyNames.put("SIBService"	,"SIBService");
		userFriendlyNames.put("client"	,"Client");
		userFriendlyNames.put("MQLinkStats"	,"MQLinks");
		userFriendlyNames.put("SIBMessagingEngines"	,"SIBMessagingEngines");
		userFriendlyNames.put("QueueStats"	,"QueueStats");
		userFriendlyNames.put("interceptors"	,"Interceptors");
		userFriendlyNames.put("jvmRuntimeModule#GC"	,"JVM Runtime GC");
		userFriendlyNames.put("jvmRuntimeModule#Object"	,"JVM Runtime Objects");
		userFriendlyNames.put("TopicspaceStats"	,"Topicspace");
		userFriendlyNames.put("Mediation"	,"Mediation");
		userFriendlyNames.put("j2cModule"	,"J2Connections");
		userFriendlyNames.put("alarmManagerModule"	,"Alarm Manager");
		userFriendlyNames.put("MQClientLinkGroup"	,"MQClientLinkGroup");
		userFriendlyNames.put("MessageStoreTransactions"	,"MessageStoreTransactions");
		userFriendlyNames.put("orbPerfModule#"	,"ORB Perf");
		userFriendlyNames.put("ClientDetailedStats"	,"ClientDetailedStats");
		userFriendlyNames.put("Destinations"	,"Destinations");
		userFriendlyNames.put("MessageStore"	,"MessageStore");
		userFriendlyNames.put("cacheModule_disk"	,"Cache Module Disk");
		userFriendlyNames.put("beanModule"	,"Enterprise Beans");
		userFriendlyNames.put("Destination"	,"Destination");
		userFriendlyNames.put("SIBMessagingEngine"	,"SIBMessagingEngine");
		userFriendlyNames.put("wlmModule"	,"Work Load Manager");
		userFriendlyNames.put("MQClientLinkStats"	,"MQClientLinkStats");
		userFriendlyNames.put("MessageStoreExpiry"	,"MessageStoreExpiry");
		userFriendlyNames.put("MessageStoreFileStore"	,"MessageStoreFileStore");
		userFriendlyNames.put("wsgwModule"	,"Web Services Gateway");
		userFriendlyNames.put("MEGroup"	,"Messaging Engines Group");
		userFriendlyNames.put("webServicesModule"	,"Web Services");
		userFriendlyNames.put("jvmRuntimeModule#Monitor"	,"JVM Runtime Monitor");
		userFriendlyNames.put("MEStats"	,"Messaging Engines");
		userFriendlyNames.put("DurableSubscriptionStats"	,"Durable Subscription");
		userFriendlyNames.put("jvmRuntimeModule#Thread"	,"JVM Runtime Thread");
	}

    /**
     * Construct a WebsphereJMXConfigGenerator instance to generate stats metadata by querying a Websphere appserver.
     * @param propertiesFile the fully qualified properties file name 
     * that contains information for connecting to and generating stats metadata.
     */
    public WebsphereJMXConfigGenerator(String propertiesFile){
    	// initProperties ends the JVM on any missing or invalid setting, so a constructed instance
    	// has every field its mode needs.
    	initProperties(propertiesFile);
    }

    /**
     * Make connection to the appserver and generate the metrics configuration. 
     */    
    public void generate(){
    	// The order is required: _generate reads the static admin client that connect creates.
    	connect();
    	_generate();
    }
    
    /**
     * Connect and initialize the connection so that you can query the appserver. 
     */    
    private void connect(){
    	// logger is already open here because the constructor created it from the logDir property.
    	logger.println("Connecting ....");
    	initAdminClient();
    }

    /**
     * Closes off resources and exits with the given code. 
     */    
    private void releaseResourcesAndExit(int cd){
    	// Closes whichever of the stream and logger exist; the null checks allow a call before
    	// either has been created. System.exit sits in finally, so the process ends with the given
    	// code even when closing fails.
    	try{
    		if (null != is){is.close();is = null;}
    		if (null != logger){logger.close(); logger = null;}
    	}catch(Exception e){
    		// If closing failed, the error goes to the logger when it is still set, else to
    		// standard error.
    		if (null != logger) {
    			logger.println("Error occurred during cleanup : " + e.getMessage());
    		}else{
    			System.err.println("Error occurred during cleanup : " + e.getMessage());
    		}
    	}
    	finally{
    		// Only exit code 1 adds the console hint; any other code exits silently.
    		if (cd ==  1)
    			Console.out().println("Error has occurred. Please check the logs for more information.");
    		System.exit(cd);
    	}
    }

    /**
     * The properties files contains all the key-value pairs needed to generate stats metadata by connecting to Websphere appserver. 
     * @param propertiesFile the fully qualified properties file name 
     */    
    private void initProperties(String propertiesFile){
    	// Steps run in a set order. The log file is created from logDir before any other check,
    	// because every later message goes to logger, while failures before that point go to
    	// standard error or the console.
    	Console.out().println("Initializing properties from " + propertiesFile);
    	try{
    		Properties props = new Properties();
        	File propsFile = new File(propertiesFile);
        	// An unreadable file ends the run here, before an open is tried.
        	if (!propsFile.canRead()){
        		System.err.println("Error: The properties file doesn't have read permissions.");
        		releaseResourcesAndExit(1);
        	}
			is = new BufferedInputStream(new FileInputStream(propsFile));
        	props.load(is);
        	
			String logDir = props.getProperty("logDir");
			// isEmpty trims, so a logDir made only of spaces is rejected like a missing one.
			if (isEmpty(logDir)){
	    		System.err.println("Error: The logDir property is empty. Please specify a valid value.");
	    		releaseResourcesAndExit(1);
	  	  	} else {
	        	// The log file name is fixed, and a new FileOutputStream truncates any log left by
	        	// an earlier run in the same directory.
	        	String logFile = logDir + File.separator + "jmx-config-generator.log";
	      		File _logFile = new File (logFile);
	      	    // Buffered, so messages reach the file only when the stream is flushed or closed.
	      	    logger = new PrintStream(new BufferedOutputStream(new FileOutputStream(_logFile)));
	        }
	    	host = props.getProperty("host");
	    	if (isEmpty(host)){
	    	    logger.println("Host is empty or null. Specify the mbeanserver host.");
	    	    releaseResourcesAndExit(1);
	    	}
	    	port = props.getProperty("port");
	    	if (isEmpty(port)){
	    	    logger.println("Port is empty or null. Specify a valid SOAP port.");
	    	    releaseResourcesAndExit(1);
	    	}
	    	String fileTypeToGenerate = (props.getProperty("fileTypeToGenerate"));
	    	// equals is case-sensitive: for example "METADATA" gives false and the
	    	// configuration-mode properties become required.
	    	isStatsMetadata = "metadata".equals(fileTypeToGenerate);
	    	if (!isStatsMetadata){
	    		inputStatsFilterFile = (props.getProperty("inputStatsFilterFile"));	
	    		if ( isEmpty(inputStatsFilterFile)){
		    	    logger.println("inputStatsFilterFile property is empty or null. Please specify a valid value. " +
		    	    		"The filter file which is usually a subset of the stats metadata file is used to generate the configuration file that the agent can use to report metrics. ");
		    	    releaseResourcesAndExit(1);
	    		}
	    		outputJMXConfigFile = (props.getProperty("outputJMXConfigFile"));
	    		if (isEmpty(outputJMXConfigFile)){
		    	    logger.println("outputJMXConfigFile property is null or empty. Please specify the fully qualified path to the file to be generated.");
		    	    releaseResourcesAndExit(1);
	    		}
	    	}else{
	    		outputStatsMetadataFile = (props.getProperty("outputStatsMetadataFile"));
	    		if (isEmpty(outputStatsMetadataFile)){
		    	    logger.println("outputStatsMetadataFile property is null or empty. Please specify the fully qualified path to the file to be generated.");
		    	    releaseResourcesAndExit(1);
	    		}
	    	}	    	
	    	securityEnabled = (props.getProperty("securityEnabled"));
	    	if (isEmpty(securityEnabled)){
	    	    logger.println("securityEnabled property is empty or null. Specify if administrative security is enabled or not.");
	    	    releaseResourcesAndExit(1);
	    	}
	    	// For example, securityEnabled=yes parses as false, so no credentials or SSL settings
	    	// are asked for.
	    	if (Boolean.parseBoolean(securityEnabled)){
	    		username = (props.getProperty("username"));
		    	if (isEmpty(username)){
		    	    logger.println("Username is empty or null. Specify a username with at least monitor privileges");
		    	    releaseResourcesAndExit(1);
		    	}
		    	password = (props.getProperty("password"));
		    	if (isEmpty(password)){
		    	    logger.println("Password is empty or null. Specify a valid value.");
		    	    releaseResourcesAndExit(1);
		    	}
		    	// These keys carry the standard javax.net.ssl property names, but here they are
		    	// only stored; initAdminClient copies them into the admin client properties.
		    	trustStoreFile = (props.getProperty("javax.net.ssl.trustStore"));
		    	if (isEmpty(trustStoreFile)){
		    	    logger.println("SSL TrustStore file property is empty or null. Specify a valid value.");
		    	    releaseResourcesAndExit(1);
		    	}
		    	keyStoreFile = (props.getProperty("javax.net.ssl.keyStore"));
		    	if (isEmpty(keyStoreFile)){
		    	    logger.println("SSL KeyStore file property is empty or null. Specify a valid value.");
		    	    releaseResourcesAndExit(1);
		    	}		    	
		    	trustStorePassword = (props.getProperty("javax.net.ssl.trustStorePassword"));
		    	if (isEmpty(trustStorePassword)){
		    	    logger.println("SSL TrustStore password property is empty or null. Specify a valid value.");
		    	    releaseResourcesAndExit(1);
		    	}
		    	keyStorePassword = (props.getProperty("javax.net.ssl.keyStorePassword"));
		    	if (isEmpty(keyStorePassword)){
		    	    logger.println("SSL KeyStore password property is empty or null. Specify a valid value.");
		    	    releaseResourcesAndExit(1);
		    	}
		    	sslSocketFactoryProvider = (props.getProperty("ssl.SocketFactory.provider"));
		    	if (isEmpty(sslSocketFactoryProvider)){
		    	    logger.println("SSL Socket Factory Provider property is empty or null. Specify a valid value.");
		    	    releaseResourcesAndExit(1);
		    	}	 
		    	sslServerSocketFactoryProvider = (props.getProperty("ssl.ServerSocketFactory.provider"));
		    	if (isEmpty(sslServerSocketFactoryProvider)){
		    	    logger.println("SSL Server Socket Factory Provider property is empty or null. Specify a valid value.");
		    	    releaseResourcesAndExit(1);
		    	}	
	    	}    	
         	// Reached only when every required property was found, since each failed check above
         	// exits the JVM.
         	logger.println("Successfully loaded properties from "  + propertiesFile);
        }catch (Exception e){
        	// logger is null when the failure came before the log file was opened, for example a
        	// missing properties file, so the trace goes to the console instead.
        	if (null == logger){
        		System.err.println("Error occurred while loading properties from : " + propertiesFile);
        		e.printStackTrace(Console.out());
        		releaseResourcesAndExit(1);
        	}else{
        		logger.println("Error occurred while loading properties from : " + propertiesFile);
        		e.printStackTrace(logger);
        		releaseResourcesAndExit(1);
        	}
        }
	}
    
    @SuppressWarnings("unchecked")
	private void initAdminClient(){
        
    	try{
    		// The property keys are read from public static String fields of the AdminClient class
    		// via getField(...).get, so no key names are hardcoded. The connector type is set to
    		// that class's SOAP constant.
    		adminClientClz = Class.forName(ADMIN_CLIENT_CLZ_NAME);
        	Class adminClientFactoryClz = Class.forName(ADMIN_CLIENT_FACTORY_CLZ_NAME);
        	
        	Properties props = new Properties();
        	props.setProperty((String) adminClientClz.getField("CONNECTOR_HOST").get(adminClientClz), host);
        	props.setProperty((String) adminClientClz.getField("CONNECTOR_PORT").get(adminClientClz), port);
        	props.setProperty((String) adminClientClz.getField("CONNECTOR_TYPE").get(adminClientClz), (String)adminClientClz.getField("CONNECTOR_TYPE_SOAP").get(adminClientClz)); 
        	props.setProperty((String) adminClientClz.getField("CONNECTOR_SECURITY_ENABLED").get(adminClientClz), securityEnabled); 
        	
        	// Security.setProperty changes JVM-wide security properties. They are set here,
        	// together with the credentials and store settings, before createAdminClient is
        	// invoked.
        	if (Boolean.parseBoolean(securityEnabled)){
        		Security.setProperty("ssl.SocketFactory.provider", sslSocketFactoryProvider);
        		Security.setProperty("ssl.ServerSocketFactory.provider", sslServerSocketFactoryProvider);
        		props.setProperty((String)adminClientClz.getField("USERNAME").get(adminClientClz), username);     		
        		props.setProperty((String)adminClientClz.getField("PASSWORD").get(adminClientClz), password);
        		props.setProperty("javax.net.ssl.trustStore", trustStoreFile);
        		props.setProperty("javax.net.ssl.keyStore", keyStoreFile);
        		props.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
        		props.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
        	}
	    	Method createAdminClientMethod = adminClientFactoryClz.getMethod("createAdminClient", PROPERTIES_CLASS_ARRAY);
	    	// createAdminClient is static, so the target object given to Method.invoke is ignored.
	    	// The result is kept in the static adminClient field for all later calls.
	    	adminClient = createAdminClientMethod.invoke(adminClientFactoryClz, props);
	    	logger.println("Successfully connected and instantiated the admin client");
    	}catch (Exception e){
    		logger.println("Error occurred during connecting - ");
    		e.printStackTrace(logger);
    		releaseResourcesAndExit(1);
    	}
  
    }
    
    /**
     * Finds the Perf MBean and then builds the XML for the selected mode in one XMLWriter. Both
     * branches end in the same saveToFile call with the mode's output path.
     */
    private void _generate() {
    	logger.println("Generating.....");
    	//Hold this dynamically to output metadata file or filter file - makes error handling easier also
    	String filePath = null;
    	try{
	    	XMLWriter writer = new XMLWriter();
	    	// QueryExp is resolved by name because getMethod needs the exact parameter types of
	    	// queryNames.
	    	Class queryExpClz = Class.forName(QUERY_EXP_CLZ_NAME);
	    	//Call queryNames on AdminClient
	    	Method queryNamesMethod = adminClientClz.getMethod("queryNames", new Class[]{ObjectName.class, queryExpClz});
	    	
	    	//Invoke queryNames on AdminClient with object name WebSphere*,type=Perf pattern
	    	Object oNames = queryNamesMethod.invoke(adminClient, new Object[]{new ObjectName(perfONamePattern), null});
	    	if (null == oNames){
	    		logger.println("Error: object names set is empty for pattern " + perfONamePattern);
	    		releaseResourcesAndExit(1);
	    	}
	    	// Only the first name the iterator returns is used. Set iteration order is not
	    	// defined, so with several Perf MBeans the chosen one can vary.
	    	Set objNames = (Set)oNames;
	    	Iterator it = objNames.iterator();
	    	ObjectName perfOName = null;
	    	//Ideally there should be only one ONAME - 'WebSphere:*,type=Perf' but in any case let's look for all of it and save only the first object name in the list
	    	if (it.hasNext()) {
	    		perfOName = (ObjectName)it.next();
	    	} else{
	    		logger.println("Error: The set of object names is empty. Unable to find the Perf MBean object name. Make sure PMI is enabled.");
	    		releaseResourcesAndExit(1);
	    	}
	    	
	    	// Metadata layout: a server root with a version attribute when known, holding a
	    	// metrics element with one metric element per PMI module config.
	    	if (isStatsMetadata){
	    		filePath = outputStatsMetadataFile;
		    	Method adminClientInvokeMethod = adminClientClz.getMethod("invoke", ADMIN_CLIENT_INVOKE_SIGNATURE);
				Element serverElem = writer.createElement(SERVER_TAG); 
		    	Element metricsElem = writer.createElement(METRICS_TAG);
	    		serverElem.appendChild(metricsElem);
	        	writer.getDocument().appendChild(serverElem);
	        	
		        // getVersion returns null on any failure, and the version attribute is then simply
		        // omitted.
		        String version =  getVersion();  
		        Console.out().println(VERSION_ATTRIBUTE+version);
		        if (null != version){
					serverElem.setAttribute(VERSION_ATTRIBUTE, version);
		        }
		    	//Invoke getConfigs on Perf object name WebSphere:*,type=Perf 
		    	Object pmiModuleConfigs = adminClientInvokeMethod.invoke(adminClient, new Object[]{perfOName, GET_CONFIGS, getConfigsParams, getConfigsSignature});
		    	
				//Get the metric paths grouped by their parent categories
		    	Object statDescriptors = adminClientInvokeMethod.invoke(adminClient, new Object[]{perfOName, LIST_STAT_MEMBERS, listStatMembersParams, listStatMembersSignature}); 
				// Built once before the loop, so each module config below can look up its paths by
				// short name without further remote calls.
				Map<String, List<String>> categoryToMetricPathMap = constructCategoryToMetricPathMap(statDescriptors, perfOName, adminClientInvokeMethod);
		    	
		    	//Iterate through all the top level pmi module configs and generate the stats metadata from it
		    	int len = Array.getLength(pmiModuleConfigs);
		    	// One metric element per module config, in the order the server returned them.
		    	for (int i = 0; i < len; i++){
		    		Object pmiModuleConfig = Array.get(pmiModuleConfigs, i);
		    		
			        createStatsMetadataXmlFromPMIModuleConfig(pmiModuleConfig, writer, metricsElem, categoryToMetricPathMap);
		    	}
	    	} else{
	    		// Configuration layout: a jmx-configuration root holding one server element, which
	    		// receives every generated metric.
	    		filePath = outputJMXConfigFile;
	        	Element jmxConfigurationElem = writer.createElement(JMX_CONFIGURATION_TAG);
	        	writer.getDocument().appendChild(jmxConfigurationElem);
	        	Element serverElem = writer.createElement(SERVER_TAG, jmxConfigurationElem);
	        	File statsFilterFile = new File(inputStatsFilterFile);
	        	createXMLFromStatsFilterXML(statsFilterFile, writer, serverElem, perfONamePattern);
	    	}
	    	// Reached only when no step above exited, so a file is written only for a complete
	    	// run.
	    	writer.saveToFile(filePath);

	    	logger.println("Successfully generated file : " + filePath);
	    	Console.out().println("Successfully generated file : " + filePath);
    	}catch (Exception e){
    		logger.println("Error occurred while generating file : " + filePath + e.getMessage());
    		e.printStackTrace(logger);
    		releaseResourcesAndExit(1);
    	}
    }
    
    /*
     * The version returned is the platformVersion attribute of the first J2EEServer MBean that has one.
     * */
    private String getVersion(){
		try{
		  Method queryNames = adminClientClz.getMethod("queryNames", new Class[]{ObjectName.class, QueryExp.class});
		  // Queries by name pattern only; the null QueryExp adds no filter.
		  Set<ObjectName> mbeanNames = (Set<ObjectName>)queryNames.invoke(adminClient, new ObjectName("WebSphere:*,type=Server,j2eeType=J2EEServer"), null);
		  for (ObjectName objName : mbeanNames) {
			  //find some mbean that has the version as an attribute
			  Method getAttribute = adminClientClz.getMethod("getAttribute", new Class[]{ObjectName.class, String.class});
			  Object version = getAttribute.invoke(adminClient, objName, "platformVersion");
			  if (null !=  version) return (String)version;
		  }
		}catch (Exception e){
			logger.println("Error trying to retrieve the version - " + e);
		}
		return null;
    }
    
    /**
     * Reads metric elements with a category attribute, a metric-names child and a metric-paths
     * child. For each non-empty path it writes one metric holding one mapping per non-empty name,
     * so 2 paths and 3 names give 2 metric elements with 3 mappings each.
     */
    private void createXMLFromStatsFilterXML(File statsFilterFile, XMLWriter writer, Element serverElem,  String perfONamePattern){
    	try{
    		Document doc = XMLParseUtility.getXmlDocumentFromFile(statsFilterFile);
    		// getElementsByTagName matches metric elements at any depth, in document order.
    		NodeList metricNodes = doc.getElementsByTagName("metric");
    		Map<String, String> emptyMap = Collections.emptyMap();
    		if (null != metricNodes){
    			int len = metricNodes.getLength();
    			for (int i = 0; i < len; i++){
    				Node metricNode = metricNodes.item(i);
    				Map<String, String> attrs  = XMLParseUtility.getAttributeMapForElement((Element)metricNode);
    				String category = attrs.get(CATEGORY_ATTRIBUTE);
    				Node metricNamesNode = XMLParseUtility.getFirstDirectChildUnderWithName(metricNode, METRIC_NAMES_TAG);
    				Node metricPathsNode = XMLParseUtility.getFirstDirectChildUnderWithName(metricNode, METRIC_PATHS_TAG);
    				//Data is at this level
    				NodeList metricPathNodes = metricPathsNode.getChildNodes();
    				//For each path
    				int len1 = metricPathNodes.getLength();
    				for (int j = 0; j <  len1; j++){
    					Node metricPathNode = metricPathNodes.item(j);
    					String path = metricPathNode.getTextContent();
    					if (isEmpty(path)) continue;
    					Element metricElem = writer.createElement(METRIC_TAG, serverElem);
       		        	metricElem.setAttribute(MBEAN_NAME_PATTERN_ATTRIBUTE, perfONamePattern);
       		        	// For example, category threadPoolModule becomes "Thread Pools"; a
       		        	// category with no entry stays as written.
       		        	String userFriendlyCategory = userFriendlyNames.get(category);

       		        	if ( null == userFriendlyCategory )
       		        		metricElem.setAttribute(CATEGORY_ATTRIBUTE, category);
       		        	else
          		        	metricElem.setAttribute(CATEGORY_ATTRIBUTE, userFriendlyCategory);

    		        	metricElem.setAttribute(METRIC_PATH_ATTRIBUTE, path);
    		        	// The metric-path attribute keeps the original path, and only
    		        	// instance-name gets the translated one; for example a path a>b>c becomes
    		        	// the instance name a|b|c.
    		        	String instanceName = path;
    					//Translate > to |
    		        	instanceName = instanceName.replace('>', '|');
    		        	metricElem.setAttribute(INSTANCE_NAME, instanceName);
       		        	
    		        	//Write for each metric there is a counter that is attached
    		        	Element attrCounterMappingsElem = writer.createElement(ATTRIBUTE_COUNTER_MAPPINGS_TAG, metricElem);

    		        	// The same name list is read again for every path, so each metric element
    		        	// of one category gets an identical set of mappings.
    		        	NodeList metricNameNodes = metricNamesNode.getChildNodes();
    		        	int len3 = metricNameNodes.getLength();
    		        	for (int m = 0; m < len3; m++){
    		        		Node metricNameNode = metricNameNodes.item(m);
    		        		String metricName = metricNameNode.getTextContent();
    		        		if (isEmpty(metricName)) continue;
        		        	Element attributeCounterMappingElem = writer.createElement(ATTRIBUTE_COUNTER_MAPPING_TAG, attrCounterMappingsElem);      		        		

    		        		// Attribute name and counter name are both the metric name. The three
    		        		// types come from the fixed defaults.
    		        		writer.addTextNode(attributeCounterMappingElem, ATTRIBUTE_NAME_TAG, metricName, emptyMap );
    		        		writer.addTextNode(attributeCounterMappingElem, COUNTER_NAME_TAG, metricName, emptyMap );
    		        		writer.addTextNode(attributeCounterMappingElem, COUNTER_TYPE_TAG, counterTypeDefault, emptyMap );
    		        		writer.addTextNode(attributeCounterMappingElem, TIME_ROLLUP_TYPE_TAG, timeRollupDefault, emptyMap );
    		        		writer.addTextNode(attributeCounterMappingElem, CLUSTER_ROLLUP_TYPE_TAG, clusterRollupDefault, emptyMap );
    		        	}
    				}
    			}
    		}    		
    	}catch (Exception e){
    		logger.println("Error occurred while reading from stats filter file and generating config file : " + e.getMessage());
    		e.printStackTrace(logger);
    		releaseResourcesAndExit(1);	
    	}
    }
    
    @SuppressWarnings("unchecked")
	private Map<String, List<String>> constructCategoryToMetricPathMap(Object statDescriptors, ObjectName perfOName, Method adminClientInvokeMethod){
    	Map<String, List<String>> map = new HashMap<String, List<String>>();
    	// One argument array is reused for both remote operations. Slot 0 keeps the Perf name,
    	// while slots 1 to 3 are overwritten before each call, so the set calls must stay grouped
    	// with their invoke.
    	Object [] adminClientInvokeParams = new Object[4];
    	try{
	    	int len = Array.getLength(statDescriptors);
	    	if (len > 0){
		    	Object statDescriptor = Array.get(statDescriptors, 0);
	    		Class statDescriptorClz = statDescriptor.getClass();
	    		// The one-element array is created with the runtime class of the first descriptor
	    		// so that it matches the StatDescriptor[] parameter. It is refilled for each
	    		// descriptor instead of being created again.
	    		Object newStatDescriptorsArray = Array.newInstance(statDescriptorClz, 1);
	    		Object []getStatsArrayParams = new Object[2];
	    		Object []getConfigParams = new Object[1];
		    	for (int i = 0; i < len; i++){		    		
		    		statDescriptor = Array.get(statDescriptors, i);
		    		Array.set(newStatDescriptorsArray, 0, statDescriptor);
		            Array.set(getStatsArrayParams, 0, newStatDescriptorsArray);
		            Array.set(getStatsArrayParams, 1, trueBoolean);
					// invoke getStatsArray
		            Array.set(adminClientInvokeParams, 0, perfOName);
		            Array.set(adminClientInvokeParams, 1, GET_STATS_ARRAY);
		            Array.set(adminClientInvokeParams, 2, getStatsArrayParams);
		            Array.set(adminClientInvokeParams, 3, getStatsArraySignature);
		    		Object statsArray = adminClientInvokeMethod.invoke(adminClient, adminClientInvokeParams);
			        // A descriptor whose stats array is null or empty is logged and left out of
			        // the map, so its path appears under no category.
			        if (null == statsArray || Array.getLength(statsArray) < 1){
			        	logger.println("Warning - getStatsArray is null for : " + statDescriptor);
			        	continue;
			        }

			        // call getStatsType - get the stats object for this path
			        Object stats = Array.get(statsArray,0); // only one stat descriptor was asked for, so only the first entry is used
			        String statsType = (String) ReflectionUtility.invokeMethod(stats, GET_STATS_TYPE, emptyClsParams, emptyObjParams);
			        
			        //getConfig with this stats type - get the PMIModuleConfig
	            	Array.set(getConfigParams, 0, statsType);
		            Array.set(adminClientInvokeParams, 1, GET_CONFIG);
		            Array.set(adminClientInvokeParams, 2, getConfigParams);
		            Array.set(adminClientInvokeParams, 3, getConfigSignature);
			        // Slot 0 still holds perfOName from the getStatsArray call, so only the
			        // operation, arguments and signature are replaced here.
			        Object pmiModuleConfig = adminClientInvokeMethod.invoke(adminClient, adminClientInvokeParams);
		            //call getShortName - this is the category name
			        String category = (String) ReflectionUtility.invokeMethod(pmiModuleConfig, GET_SHORT_NAME, emptyClsParams, emptyObjParams);
			        
			        // Several descriptors can share one category; their paths build up in the same
			        // list in descriptor order.
			        if (!map.containsKey(category)){
			        	map.put(category, new ArrayList<String >());
			        }
			        List<String> paths = map.get(category);
			        paths.add(statDescriptor.toString());
		    	}
	    	}
    	}catch (Exception e){
    		logger.println("Error occurred while creating metricPathMap " + e.getMessage());
    		e.printStackTrace(logger);
    		releaseResourcesAndExit(1);
    	}
    	// Reached only on success, because any exception above ends the JVM before a partial map
    	// can be returned.
    	return map;
    }

    @SuppressWarnings({"unchecked"})
    private void createStatsMetadataXmlFromPMIModuleConfig(Object pmiModuleConfig, XMLWriter writer, Element metricsElem, Map<String, List<String>> categoryToMetricPathsMap){ 
    	
    	try{
    		String category = (String) ReflectionUtility.invokeMethod(pmiModuleConfig, GET_SHORT_NAME, emptyClsParams, emptyObjParams);
    		
           	Element metricElem = writer.createElement(METRIC_TAG, metricsElem);
           	metricElem.setAttribute(CATEGORY_ATTRIBUTE, category);

           	Element metricNamesElem = writer.createElement(METRIC_NAMES_TAG, metricElem);
        	//Only consider the following types 
        	// CountStatistic, RangeStatistic, TimeStatistic, BoundedRangeStatistic

    		//calls listAllData on the PMIModuleConfig
        	Object pmidatainfoarray = ReflectionUtility.invokeMethod(pmiModuleConfig, "listAllData",new Class[0], new Object[0]);
        	// Each PmiDataInfo's type is taken from its toString text, because it is not read
        	// through a getter here.
        	int len1 = Array.getLength(pmidatainfoarray);
        	Map<String, String> emptyMap = Collections.emptyMap();

        	for (int j = 0; j < len1; j++){
        		
        		Object pmiDataInfo = Array.get(pmidatainfoarray, j);
        		//call toString on it - 
        		String toString = (String)ReflectionUtility.invokeMethod(pmiDataInfo, "toString", emptyClsParams, emptyObjParams);
        		
        		//parse the string and verify only some types - e.g. type=CountStatistic,	name=GarbageCollectionCount is what we need to extract. 
        		int index = toString.indexOf("type=");
        		// Trace for "type=CountStatistic, name=GarbageCollectionCount": "type=" is at 0,
        		// the comma at 19, and substring(5, 19) gives "CountStatistic", which is then
        		// accepted.
        		int indexOfComma = toString.indexOf(",", index);
        		String unit =  toString.substring(index + 5, indexOfComma);
    			//only allow specific types
        		if ( COUNT_STATISTIC_LITERAL.equalsIgnoreCase(unit) ||
        				RANGE_STATISTIC_LITERAL.equalsIgnoreCase(unit) ||
        				TIME_STATISTIC_LITERAL.equalsIgnoreCase(unit) ||
        				BOUNDED_RANGE_STATISTIC.equalsIgnoreCase(unit)){

            		//call getName on pmiDataInfo object - pmiDataInfo[j].getName();
    				String statisticName = (String) ReflectionUtility.invokeMethod(pmiDataInfo, "getName",new Class[0], new Object[0]);
    				//set the metric name
    				writer.addTextNode(metricNamesElem, METRIC_NAME_TAG, statisticName, emptyMap );
    			}
        	}
    		// Created even when the map has no paths for this category, so such a metric has an
    		// empty metric-paths element.
    		Element metricPathsElem = writer.createElement(METRIC_PATHS_TAG, metricElem);

    		// The map keys come from getShortName on the configs returned by getConfig, so this
    		// lookup uses the same kind of name.
    		List<String> paths =  categoryToMetricPathsMap.get(category);
    		if (null != paths){
    			for (String path : paths){
    	          	// Each path becomes a metric-path child element; createXMLFromStatsFilterXML
    	          	// reads the text of these children back as paths.
    	          	writer.addTextNode(metricPathsElem, METRIC_PATH_ATTRIBUTE, path); 
    			}
    		}
    	}catch (Exception e){
    		logger.println("Error occurred while generating the stats metadata file  :" + e.getMessage());
    		e.printStackTrace(logger);
    		releaseResourcesAndExit(1);
    	}
    }
    
    /**
     * @param args one argument : the properties file
     */
    public static void main(String[] args) {    	
    	// Expects exactly one argument, the properties file path. Wrong usage exits with code 1
    	// before any instance is created.
    	WebsphereJMXConfigGenerator configGen = null;
    	try{
    		if (null == args || args.length != 1){
    		    System.err.println("Usage: java WebsphereJMXConfigGenerator <fully qualified path to the properties file>");
    		    System.exit(1);
    		}
    		String propertiesFile = args[0];
    		// The path is echoed to the console before it is checked.
    		Console.out().println(propertiesFile);
    		if (isEmpty(propertiesFile)){
    		    Console.out().println("propertiesFile property is null or empty. Please specify the fully qualified path to the properties file name");
    		    System.exit(1);
    		}
       		configGen = new WebsphereJMXConfigGenerator(propertiesFile);
       		configGen.generate();
       		
    	}catch(Throwable t){
    		System.err.println("Error occurred ");
    		t.printStackTrace(Console.out()); 
    		if (null != configGen)
    			configGen.releaseResourcesAndExit(1);
    	}
    }

    /**
     * Null and whitespace-only strings both count as empty; for example "  " trims to length 0 and
     * returns true.
     */
    private static boolean isEmpty(String s){
    	return ((s == null) || (s.trim().length() == 0));
    }
}
