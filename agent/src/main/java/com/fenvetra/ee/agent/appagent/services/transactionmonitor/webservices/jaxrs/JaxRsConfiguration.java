package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URISegmentScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URISegmentSchemeHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.DefaultFallbackNamingParameter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.NamingParameter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.TextNamingParameter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Contains javax.rs configuration properties
 */
@Singleton
public class JaxRsConfiguration implements IServicePropertyListener {

    /**
     * Logger name is a fixed string rather than the class name, so log configuration must target
     * this exact category.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rs.JaxRsConfiguration");

    //Property names for web service transactions
    public static final String REST_TRANSACTION_NAMING = "rest-transaction-naming";
    public static final String REST_URI_SEGMENT_SCHEME = "rest-uri-segment-scheme";
    public static final String REST_NUM_SEGMENTS = "rest-num-segments";
    public static final String REST_CALLABLE_THREAD_HANDOFF = "rest-callable-thread-handoff";

    //Special parameters for web service transaction naming
    public static final String CLASS = "class-name";
    public static final String METHOD = "method-name";
    public static final String CLASS_ANNOTATION = "class-annotation";
    public static final String METHOD_ANNOTATION = "method-annotation";
    public static final String RESOURCE_URI = "rest-uri";
    public static final String HTTP_METHOD = "http-method";
    public static final String PARAM = "param";                         //ex param-0, where 0 is the index position of param in argument list
    /**
     * Only digits are accepted after "param-", so "param-x" falls through to the
     * unrecognized-parameter error.
     */
    private static final Pattern PARAM_PATTERN = Pattern.compile("param-(\\d+)");       //parse this and make param-# be the NamingParameter

    /**
     * Holds lowercase names; lookups lowercase the configured name first, so "{Class-Name}"
     * matches "class-name".
     */
    private static Set<String> PARAMS = new HashSet<String>();

    static {
        PARAMS.add(CLASS);
        PARAMS.add(METHOD);
        PARAMS.add(CLASS_ANNOTATION);
        PARAMS.add(METHOD_ANNOTATION);
        PARAMS.add(RESOURCE_URI);
        PARAMS.add(HTTP_METHOD);
        // Replaced with a read-only view once filled, so later code cannot add parameter names.
        PARAMS = Collections.unmodifiableSet(PARAMS);
    }

    /**
     * This is the default naming scheme:
     *
     * Transaction Name = class-annotation + "/" + method-annotation + "." + http-method
     */
    private static final List<NamingParameter> DEFAULT_NAMING =
            Collections.unmodifiableList(Arrays.asList(new NamingParameter(CLASS_ANNOTATION), new TextNamingParameter("/"),
                    new NamingParameter(METHOD_ANNOTATION), new TextNamingParameter("."), new NamingParameter(HTTP_METHOD),
                    new DefaultFallbackNamingParameter()));

    private static final String DEFAULT_SEGMENTS = "2";
    private static final boolean DEFAULT_CALLABLE_HANDOFF_ENABLED = true;

    /**
     * Volatile so a reference swapped by a property change is seen by request threads without
     * locking; the lists themselves are never mutated after being published.
     */
    private volatile List<NamingParameter> nameConfig = DEFAULT_NAMING;
    /**
     * Static and shared by every instance, so a property change on any instance affects the URI
     * scheme seen through getUriSchemeProperties.
     */
    private static final ConcurrentHashMap<String, String> uriProperties;
    private volatile boolean callableHandoffEnabled = DEFAULT_CALLABLE_HANDOFF_ENABLED;

    static {
        uriProperties = new ConcurrentHashMap<String, String>();
        // The default segment count is stored as a string because the map holds only string
        // values.
        uriProperties.put("segment-length", DEFAULT_SEGMENTS);
        uriProperties.put("uri-length", URISegmentSchemeHelper.getName(URISegmentScheme.FIRST_N_SEGMENTS));
    }

    @Inject
    public JaxRsConfiguration(IConfigManager configManager) {
        //need to register for changes in property values
        configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", new String[]{REST_TRANSACTION_NAMING, REST_URI_SEGMENT_SCHEME, REST_NUM_SEGMENTS,REST_CALLABLE_THREAD_HANDOFF}, this);
    }

    /**
     * No-argument constructor does not register for property changes, so an instance built this
     * way keeps defaults unless applyInitialConfigProperties or servicePropertyChanged is called
     * directly.
     */
    protected JaxRsConfiguration() {
    }

    /**
     * Reads the initial value of the config properties.
     *
     * @param configProps
     */
    public void applyInitialConfigProperties(Map<String, String> configProps) {
        // Each entry is routed through the same handler as live changes, so unknown property names
        // are ignored and invalid naming leaves the current scheme.
        for (String propName : configProps.keySet()) {
            servicePropertyChanged("TransactionMonitoringService", propName, configProps.get(propName));
        }
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        logger.info("Property " + propertyName + ", Value " + newPropertyValue);
        if (REST_TRANSACTION_NAMING.equals(propertyName)) {     //set naming scheme
            if (StringOperations.isEmpty(newPropertyValue)) {
                // An empty or missing value restores the default naming rather than producing an
                // empty name.
                nameConfig = DEFAULT_NAMING;
            } else {
                List<NamingParameter> newConfig = parseTransactionNaming(newPropertyValue);
                // A null result means parsing failed; the previous naming scheme is kept.
                if (newConfig != null) {        //only want to change config if we parsed correctly
                    nameConfig = newConfig;
                }
            }
        } else if (REST_NUM_SEGMENTS.equals(propertyName)) {                        //set number of segments
            // A non-numeric value becomes 0, not the default of 2.
            int intValue = StringOperations.safeParseInteger(newPropertyValue, 0);
            uriProperties.put("segment-length", Integer.toString(intValue));
        } else if (REST_URI_SEGMENT_SCHEME.equals(propertyName)) {                  //set uri scheme
            uriProperties.put("uri-length",
                    URISegmentSchemeHelper.getName(URISegmentSchemeHelper.getEnumValue(newPropertyValue)));
        } else if (REST_CALLABLE_THREAD_HANDOFF.equals(propertyName)) {               
            callableHandoffEnabled = StringOperations.safeParseBoolean(newPropertyValue, DEFAULT_CALLABLE_HANDOFF_ENABLED);
        }
    }

    /**
     * Defaults to true when the property is absent or not a boolean.
     */
    public boolean isCallableHandoffEnabled() {
		return callableHandoffEnabled;
	}

	/**
     * return the current scheme configuration
     *
     * @return the current naming scheme
     */
    public List<NamingParameter> getNamingConfig() {
        return nameConfig;
    }

    /**
     * TEXT is outside braces, PARAM is reading a parameter name after '{', GETTER_CHAIN is reading
     * text after ':' inside braces.
     */
    private enum ParserState {
        GETTER_CHAIN,
        TEXT,
        PARAM,
    }

    /**
     * Parses the propertyValue of rest-transaction-naming configuration property so we know what to use when generating
     * transaction names
     *
     * Rules for parsing:
     * 1) Non-special characters are just text, they are processed in a separate step
     * 2) Special characters (ex. '{', ':', '}') are used for delimiting parameters and get special processing
     * 3) '{' delimits the beginning of a parameter
     * 4) '}' delimits the end of the parameter or its getter chain
     * 5) ':' delimits the beginning of the getter chain after the name of the parameter
     * 6) '\' is used to escape the character that immediately follows it. This character becomes non-special for processing
     * 7) If both an opening and closing brace are not specified, we should end up throwing a configuration error
     *
     * @param propertyValue the property value to parse
     * @return a List of NamingParameters which describe how to generate transaction names, or null if the value is invalid
     */
    protected static List<NamingParameter> parseTransactionNaming(String propertyValue) {
        // Example: "{class-name}.{param-1:getId}" yields the class-name parameter, text ".", and
        // argument 1 with getter chain "getId".
        List<NamingParameter> parameterList = new ArrayList<NamingParameter>();

        StringBuilder currParameter = new StringBuilder();
        ParserState state = ParserState.TEXT;
        String namedParameter = null;

        try {
            for (int i = 0; i < propertyValue.length(); i++) {
                // An escape is applied in every state, so an escaped '{', '}' or ':' is kept as
                // literal text or name characters. A trailing lone '\' is dropped.
                if (propertyValue.charAt(i) == '\\') {
                    i++;
                    if (i < propertyValue.length()) {
                        currParameter.append(propertyValue.charAt(i));
                    }
                    continue;
                }

                if (state == ParserState.TEXT) {                  //continue to build up string until we hit '{'
                    if (propertyValue.charAt(i) == '{') {
                        addTextParameterList(currParameter.toString(), parameterList);
                        currParameter = new StringBuilder();        //reset the current
                        state = ParserState.PARAM;                        //now we want to find the getter chain
                        continue;
                    } else if (propertyValue.charAt(i) == '}') {
                        // A '}' outside a parameter is an error instead of literal text; it must
                        // be written as "\}".
                        throw new JaxRsConfigurationException("Unmatched character '}' found at index " + i);
                    }
                } else {                                             //continue to build up the parameter until we hit '}'
                    // A nested '{' is rejected in both PARAM and GETTER_CHAIN.
                    if (propertyValue.charAt(i) == '{') {
                        throw new JaxRsConfigurationException("Invalid character '{' found inside a parameter at index " + i);
                    }
                    if (propertyValue.charAt(i) == '}') {
                        if (state == ParserState.GETTER_CHAIN) {
                            addSpecialParameterList(namedParameter, currParameter.toString(), parameterList);
                        } else {
                            addSpecialParameterList(currParameter.toString(), null, parameterList);
                        }
                        namedParameter = null;
                        currParameter = new StringBuilder();
                        state = ParserState.TEXT;
                        continue;
                    } else if (propertyValue.charAt(i) == ':') {
                        namedParameter = currParameter.toString();
                        state = ParserState.GETTER_CHAIN;
                        currParameter = new StringBuilder();    //reset the current
                        continue;
                    }

                }
                currParameter.append(propertyValue.charAt(i));   //if none of the above cases matched, we just append the character
            }

            // Reaching the end inside braces, as in "{class-name", rejects the whole value.
            if (state == ParserState.GETTER_CHAIN || state == ParserState.PARAM) {
                throw new JaxRsConfigurationException("Getter chain or Parameter not properly closed at end of String");
            }

            //push the last text param
            addTextParameterList(currParameter.toString(), parameterList);

        }catch (JaxRsConfigurationException e){
            // Any parse error discards the partial list; the caller sees null and keeps the old
            // config.
            String errMsg = "JAX-RS configuration not changed, received invalid configuration";
            logger.warn(errMsg, e);
            TransactionMonitor transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
            // The event is raised only when the monitor and its event service exist; otherwise the
            // failure is only logged.
            if(transactionMonitor != null && transactionMonitor.getEventService() != null){
                long currentTime = System.currentTimeMillis();
                HashMap<String,String> eventDetails = new HashMap<String, String>();
                eventDetails.put("Exception",e.getMessage());
                transactionMonitor.getEventService().addApplicationEvent(new AgentEventData(currentTime, NotificationSeverity.ERROR, EventType.AGENT_CONFIGURATION_ERROR, eventDetails, errMsg));
            }
            return null;
        }
        return parameterList;
    }

    /**
     * If the text parameter is not empty, add it to the parameter list
     *
     * @param parameter     the text parameter
     * @param parameterList the list to hold the parameters
     */
    private static void addTextParameterList(String parameter, List<NamingParameter> parameterList) {
        // Skips empty text so adjacent parameters, as in "{a}{b}", add no empty text entries.
        if (StringOperations.isNotEmpty(parameter)) {
            parameterList.add(new TextNamingParameter(parameter));
        }
    }

    /**
     * If the parameter is a recognized special parameter, add it to the parameter list.
     *
     * @param parameter     the special parameter name
     * @param getterChain   the getter chain for the parameter
     * @param parameterList the list to hold the parameters
     * @throws JaxRsConfigurationException if the parameter is not recognized
     */
    private static void addSpecialParameterList(String parameter, String getterChain, List<NamingParameter> parameterList) throws JaxRsConfigurationException {
        // The name is lowercased only for the check; the NamingParameter gets the name exactly as
        // written.
        if (PARAMS.contains(parameter.toLowerCase()) ) {
            parameterList.add(new NamingParameter(parameter, getterChain));
        } else {
            Matcher matcher = PARAM_PATTERN.matcher(parameter.toLowerCase());
            if (matcher.matches()) {
                // A digit run too large for an int fails to parse and falls back to -1, which is
                // reported as an error.
                int pos = StringOperations.safeParseInteger(matcher.group(1), -1);
                if (pos == -1) {
                    throw new JaxRsConfigurationException("Parsing parameter position failed: " + matcher.group(1));
                }
                // The stored name is always "param", with the index carried separately.
                parameterList.add(new NamingParameter(PARAM, getterChain, pos));
            } else {
                throw new JaxRsConfigurationException("Param [" + parameter + "] was not recognized");
            }
        }
    }

    /**
     * Returns the live shared map, so callers see later property changes.
     */
    public static Map<String, String> getUriSchemeProperties(){
        return uriProperties;
    }

    private static class JaxRsConfigurationException extends Exception {

        /**
         * Throw this exception on configuration parsing failure
         *
         * @param errorMsg
         */
        private JaxRsConfigurationException(String errorMsg) {
            super(errorMsg);
        }
    }
}
