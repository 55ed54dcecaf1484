/*
 * Masks sensitive values in agent data: keyed values such as map entries, -D system property
 * strings and JMX attributes, URL path segments and query parameters, and error messages. Filters
 * come from two places: lists set from the XML configuration by parseAndSetFiltersFromXml, and
 * node-property lists read from a lazily injected SensitiveDataConfiguration. The data,
 * system-property, URL-matching and JMX paths first resolve that configuration and refresh the
 * node-property lists, then consult the XML filters before the node-property ones. Message filters
 * are kept apart, grouped by error type, and are used to wrap error objects in redacting wrappers.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.RedactedMessageErrorObjectWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.RedactedThrowableErrorObjectWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.IThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADHashSet;
import com.fenvetra.ee.util.nullable.NullableTypeUtil;
import com.fenvetra.ee.util.string.StringRegexOperations;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SensitiveDataScrubber implements ISensitiveDataScrubber {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SensitiveDataScrubber");
    public static final String SENSITIVE_PROPERTY_VALUE = "*****";
    private static final String SYSTEM_PROPERTY_PREFIX = "-D";
    private static final int KV_STRING_SPLIT_LIMIT = 2;
    private static final int KV_STRING_SPLIT_TOKENS_LENGTH = 2;
    private static final String PARSE_ERROR = "Parsed {0} filters from {1} section";
    private static final String EQUALS_REGEX = "=";
    private static final String AND_REGEX = "&";
    private static final String QUESTION_REGEX = "?";
    /**
     * Filters parsed from the XML configuration, for keyed data here and for URLs below; each list
     * is replaced as a whole by its setter and is searched ahead of the matching node-property
     * list.
     */
    private List<SensitiveDataConfig> dataFilters = CollectionHelper.emptySerializableList();
    private List<SensitiveURLConfig> urlFilters = CollectionHelper.emptySerializableList();
    /**
     * Message filters grouped by ErrorType; unlike the two lists above, this map is only ever
     * added to, and it holds both XML filters and node-property filters fed in by
     * setNodePropertyFiltersConfig.
     */
    private ADConcurrentHashMap<ErrorType, Set<SensitiveMessageConfig>> messageFilters = new ADConcurrentHashMap<ErrorType, Set<SensitiveMessageConfig>>();
    /**
     * Node-property lists copied by reference from sensitiveDataConfiguration; volatile so a swap
     * made by one scrubbing thread is seen by the others.
     */
    private volatile List<SensitiveDataConfig> nodePropertyDataFilters = CollectionHelper.emptySerializableList();
    private volatile List<SensitiveURLConfig> nodePropertyUrlFilters = CollectionHelper.emptySerializableList();
    private volatile List<SensitiveMessageConfig> nodePropertyMessageFilters = CollectionHelper.emptySerializableList();
    /**
     * Resolved lazily from the injector on first use; while no injector is available it stays null
     * and the node-property lists keep their empty defaults.
     */
    private SensitiveDataConfiguration sensitiveDataConfiguration;

    @Inject
    public SensitiveDataScrubber() {
    }

    /**
     * Scrubs the values of the map in place, based on their keys and the "type"
     *
     * @param dataMap
     * @param dataType
     */
    public void scrubDataMap(Map<String, String> dataMap, SensitiveDataConfig.Type dataType) {
        if (dataMap == null) {
            return;
        }

        // We take a copy of the key set to avoid concurrent modification of input map
        for (String key : new ADHashSet<String>(dataMap.keySet())) {
            String originalValue = dataMap.get(key);
            if (originalValue == null) {
                continue;
            }

            String scrubbedValue = getScrubbedDataValue(key, originalValue, dataType);
            if (!originalValue.equals(scrubbedValue)) {
                dataMap.put(key, scrubbedValue);
            }
        }
    }

    /**
     * Scrub the data "value" using the "key" and "data type" input.
     *
     * @param key       The key we want to use check with the scrubber
     * @param value     The value we want to scrub
     * @param dataType  The data type for this value.
     * @return          Scrubbed value (or it is unchanged).
     */
    public String getScrubbedDataValue(String key, String value, SensitiveDataConfig.Type dataType) {
        if (key == null) {
            return value;
        }

        // Run on every call so that node-property filters replaced in the configuration at runtime
        // are used without re-parsing.
        createIfNullSensitiveDataConfiguration();
        setNodePropertyFiltersConfig();

        List<SensitiveDataConfig> allDataFilters = new ArrayList<>();
        allDataFilters.addAll(dataFilters);
        allDataFilters.addAll(nodePropertyDataFilters);

        for (SensitiveDataConfig filter : allDataFilters) {
            if (!filter.getAppliesTo().contains(NullableTypeUtil.getNonNullableValue(dataType))) {
                // filter does not apply to current type, go to the next one
                continue;
            }

            // Keys are lowercased before matching, so a key "DB_Password" is tested as
            // "db_password".
            String lowerCaseKey = key.toLowerCase();

            if (!filter.getStringMatch().matchString(lowerCaseKey)) {
                // filter does not match the key (lowercased), go to the next one
                continue;
            }

            String newValue;
            if (filter.getRedactionPattern() == null) {
                newValue = SENSITIVE_PROPERTY_VALUE;
            } else {
                // For example, the pattern \d+ applied to "card 1234 exp 09" gives "card ***** exp
                // *****".
                newValue = redactString(value, filter.getRedactionPattern());
            }
            logger.debugParams("Filtering data with key = [{}], scrubbed value = [{}]", new Object[]{key, newValue});
            return newValue;
        }

        return value;
    }

    @Override
    public void scrubSystemProperties(String[] dataArray) {
        if (dataArray == null || dataArray.length == 0) {
            logger.debug("Properties array empty, nothing to scrub");
            return;
        }

        createIfNullSensitiveDataConfiguration();
        setNodePropertyFiltersConfig();

        List<SensitiveDataConfig> allDataFilters = new ArrayList<>();
        allDataFilters.addAll(dataFilters);
        allDataFilters.addAll(nodePropertyDataFilters);

        for (SensitiveDataConfig filter : allDataFilters) {

            if (!filter.getAppliesTo().contains(SensitiveDataConfig.Type.SYSTEM_PROPERTIES)) {
                // filter does not apply to SYSTEM PROPERTIES, go to the next one
                continue;
            }
            // scrub system properties
            for (int i = 0; i < dataArray.length; i++) {
                dataArray[i] = getScrubbedPrefixKVString(dataArray[i], SYSTEM_PROPERTY_PREFIX, EQUALS_REGEX, filter);
            }
        }
    }

    /**
     * Masks a full URL using the filter that the URL itself selects, in complete mode, so segment
     * numbering starts at the first segment after any scheme or leading delimiter.
     */
    public String scrubURL(String url) {
        return scrubUrlOrUri(getMatchingUrlFilter(url), url, true);
    }

    /**
     * The url only selects the filter; the uri is the string that gets masked, with segment
     * numbers shifted by one (see scrubSegments).
     */
    public String scrubURI(String url, String uri) {
        return scrubUrlOrUri(getMatchingUrlFilter(url), uri, false);
    }

    /**
     * Returns the first filter whose URL matcher accepts the url as given, with no lowercasing,
     * unlike data keys, and with the XML list searched before the node-property list. Returns null
     * when the url is null or nothing matches, and the callers treat null as no masking.
     */
    public SensitiveURLConfig getMatchingUrlFilter(String url) {
        if (url == null) {
            logger.debug("Input url is null, no redaction will be done.");
            return null;
        }

        createIfNullSensitiveDataConfiguration();
        setNodePropertyFiltersConfig();

        List<SensitiveURLConfig> allUrlFilters = new ArrayList<>();
        allUrlFilters.addAll(urlFilters);
        allUrlFilters.addAll(nodePropertyUrlFilters);

        if (allUrlFilters.size() == 0) {
            logger.trace("There are no url filters, no redaction will be done.");
            return null;
        }

        for (SensitiveURLConfig filter : allUrlFilters) {
            if (filter.getUrlMatchFilter().matchString(url)) {
                return filter;
            }
        }
        return null;
    }

    /**
     * Applies the segment mask first and then runs the query-parameter mask on its output, each
     * only when the filter defines it; null, empty or lone-delimiter input is returned as is.
     */
    private String scrubUrlOrUri(SensitiveURLConfig filter, String urlOrUri, boolean complete) {
        if (filter == null) {
            return urlOrUri;
        }
        if (urlOrUri == null || urlOrUri.length() == 0) {
            logger.debug("The url/uri is null/empty, returning it.");
            return urlOrUri;
        }

        String delimiter = filter.getDelimiter();

        if (urlOrUri.equals(delimiter)) {
            logger.debug("The url/uri is equal to delimiter, returning it.");
            return urlOrUri;
        }

        String segmentFilterOutput = urlOrUri;

        // Apply the segment filter
        Set<Integer> filterSegments = filter.getSegments();
        if (!filterSegments.isEmpty()) {
            segmentFilterOutput = scrubSegments(urlOrUri, delimiter, filterSegments, complete);
        }

        String finalOutput = segmentFilterOutput;
        // Apply the query param filters
        Pattern filterQueryParamPattern = filter.getQueryParamPattern();
        if (filterQueryParamPattern != null) {
            finalOutput = scrubQueryParams(segmentFilterOutput, filterQueryParamPattern);
        }

        if (logger.isDebugEnabled()) {
            logger.debugParams("Scrubbed URL/URI: Scrubbed output was [{}]", new Object[]{finalOutput});
        }

        return finalOutput;
    }

    private String scrubSegments(String urlOrUri, String delimiter, Set<Integer> segmentSet, boolean complete) {
        StringBuilder builder = new StringBuilder();

        int startPos = 0;
        // Keep a leading delimiter or http(s) scheme out of the segment split
        if (urlOrUri.startsWith(delimiter)) {
            builder.append(delimiter);
            startPos = delimiter.length();
        } else if (urlOrUri.startsWith("https://")) {
            builder.append("https://");
            startPos = "https://".length();
        } else if (urlOrUri.startsWith("http://")) {
            builder.append("http://");
            startPos = "http://".length();
        }

        // Pattern.quote makes the split treat the delimiter literally, so delimiters such as "."
        // or "|" are not read as regex syntax.
        String quotedDelimiter = java.util.regex.Pattern.quote(delimiter);
        String[] segments = StringRegexOperations.split(urlOrUri.substring(startPos), quotedDelimiter);
        if (segments.length == 0) {
            logger.debug("url/uri does not contain any delimiter.");
            return urlOrUri;
        }

        int offset = complete ? 0 : 1;

        for (int index = 0; index < segments.length; index++) {
            if (segmentSet.contains(index + 1 + offset)) {
                builder.append(SENSITIVE_PROPERTY_VALUE);
            } else {
                builder.append(segments[index]);
            }
            if (index < segments.length - 1) {
                builder.append(delimiter);
            }
        }
        // The loop writes delimiters only between segments, so a trailing delimiter is restored
        // here; "/a/b/" keeps its final slash.
        if (urlOrUri.endsWith(delimiter)) {
            builder.append(delimiter);
        }

        return builder.toString();
    }

    public String[] getOriginalOrScrubbedParamValues(String url, String name, String[] values) {
        return getOriginalOrScrubbedParamValues(getMatchingUrlFilter(url), name, values);
    }

    /**
     * Masks every value of a parameter whose whole name matches the filter's query pattern and
     * returns a new array, leaving the input array unchanged; for example, name "token" with
     * values {"a","b"} gives {"*****","*****"}. A missing filter, name, values or pattern returns
     * values as given.
     */
    private String[] getOriginalOrScrubbedParamValues(SensitiveURLConfig filter, String name, String[] values) {
        if (filter == null || name == null || values == null || values.length == 0) {
            return values;
        }

        Pattern filterQueryParamPattern = filter.getQueryParamPattern();
        if (filterQueryParamPattern == null) {
            return values;
        }

        // Apply the query param filters
        if (filterQueryParamPattern.matcher(name).matches()) {
            String[] parameterValues = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                parameterValues[i] = SENSITIVE_PROPERTY_VALUE;
            }
            return parameterValues;
        } else {
            return values;
        }
    }

    public String scrubQueryParams(String scrubbedURL, Pattern queryParamPattern) {
        return scrubQueryParams(scrubbedURL, queryParamPattern, SENSITIVE_PROPERTY_VALUE, true);
    }

    /**
     * Handles a bare query string such as "a=1&pin=2"; the url only selects the filter, and
     * complete=false means no prefix before the first parameter is kept.
     */
    public String scrubQueryParamsWithoutUrl(String url, String queryString) {
        if (queryString == null || queryString.length() == 0) {
            logger.debug("The QueryString is null/empty, returning it.");
            return queryString;
        }

        SensitiveURLConfig filter = getMatchingUrlFilter(url);

        // Apply the query param filters
        if (filter == null) {
            return queryString;
        }
        Pattern filterQueryParamPattern = filter.getQueryParamPattern();
        if (filterQueryParamPattern == null) {
            return queryString;
        }

        return scrubQueryParams(queryString, filterQueryParamPattern, SENSITIVE_PROPERTY_VALUE, false);
    }

    public String scrubQueryParams(String scrubbedURL, Pattern queryParamPattern, String value, boolean complete) {
        // With complete=false the input is already a bare query string, so scanning starts at
        // index 0 and no separator character is kept.
        int questionMarkIndex = complete ? scrubbedURL.indexOf(QUESTION_REGEX) : -1;
        // A complete URL with no "?" or ending in "?" has nothing to mask; with complete=false the
        // index is -1, so only an empty string returns here.
        if ((complete && questionMarkIndex == -1) || questionMarkIndex == scrubbedURL.length() - 1) {
            return scrubbedURL;
        }

        StringBuilder sb = new StringBuilder(scrubbedURL.substring(0, questionMarkIndex + 1));
        String allQueryParams = scrubbedURL.substring(questionMarkIndex + 1);
        String[] queryParams = StringRegexOperations.split(allQueryParams, AND_REGEX);
        for (int index = 0; index < queryParams.length; index++) {
            if (index > 0) {
                sb.append(AND_REGEX);
            }
            String queryParam = queryParams[index];
            // The parameter is split on every "=", so "a=b=c" has key "a" and is written back as
            // "a=*****".
            String[] keyVal = StringRegexOperations.split(queryParam, EQUALS_REGEX);
            if (keyVal.length > 1 && // Only key=value parameters are redacted
                    (queryParamPattern == null || // We don't have any query pattern, so redact everything
                    queryParamPattern.matcher(keyVal[0]).matches())) {
                sb.append(keyVal[0]).append(EQUALS_REGEX).append(value);
            } else {
                sb.append(queryParam);
            }

        }
        return sb.toString();
    }

    /**
     * Parse the filters from root node
     */
    public void parseAndSetFiltersFromXml(Element rootNode) {
        try {
            List<SensitiveDataConfig> sensitiveDataConfig = SensitiveDataConfigParser.parse(rootNode);
            setDataFilters(sensitiveDataConfig);
            logger.info(MessageFormat.format(PARSE_ERROR, sensitiveDataConfig.size(), "<sensitive-data-filters>"));

            List<SensitiveURLConfig> sensitiveURLConfig = SensitiveURLConfigParser.parse(rootNode);
            setUrlFilters(sensitiveURLConfig);
            logger.info(MessageFormat.format(PARSE_ERROR, sensitiveURLConfig.size(), "<sensitive-url-filters>"));

            List<SensitiveMessageConfig> sensitiveMessageConfig = SensitiveMessageConfigParser.parse(rootNode);
            setMessageFilters(sensitiveMessageConfig);
            logger.info(MessageFormat.format(PARSE_ERROR, sensitiveMessageConfig.size(), "<sensitive-message-filters>"));

        } catch (IllegalArgumentException e) {
            logger.warn("Failed to parse sensitive data filters", e);
        }
    }

    /**
     * Masks the attribute against the merged XML and node-property filters;
     * SensitiveDataScrubberHelper does the per-attribute matching.
     */
    public void scrubJMXMBean(com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute mBeanAttribute) {
        createIfNullSensitiveDataConfiguration();
        setNodePropertyFiltersConfig();

        List<SensitiveDataConfig> allDataFilters = new ArrayList<>();
        allDataFilters.addAll(dataFilters);
        allDataFilters.addAll(nodePropertyDataFilters);

        SensitiveDataScrubberHelper.scrubJMXMBean(mBeanAttribute, allDataFilters, logger);
    }

    /**
     * A null list is ignored and the current filters are kept; otherwise the given list is stored
     * as is.
     */
    public void setDataFilters(List<SensitiveDataConfig> dataFilters) {
        if (dataFilters != null) {
            this.dataFilters = dataFilters;
        }
    }

    public void setUrlFilters(List<SensitiveURLConfig> urlFilters) {
        if (urlFilters != null) {
            this.urlFilters = urlFilters;
        }
    }

    /**
     * Adds each config to the set for its message type and creates a concurrent set the first time
     * a type appears. Entries are never removed, so repeated calls accumulate filters, and a
     * config equal to one already present is not added twice. Synchronized so two callers cannot
     * both miss the get and overwrite each other's new set.
     */
    public synchronized void setMessageFilters(List<SensitiveMessageConfig> messageFilters) {
        Set<SensitiveMessageConfig> configlist;
        if (messageFilters != null) {
            for (SensitiveMessageConfig errorConfig : messageFilters) {
                configlist = this.messageFilters.get(errorConfig.getMessageType());
                if (configlist == null) {
                    configlist = Collections.newSetFromMap(new ConcurrentHashMap<SensitiveMessageConfig, Boolean>());
                    configlist.add(errorConfig);
                    this.messageFilters.put(errorConfig.getMessageType(), configlist);
                } else {
                    configlist.add(errorConfig);
                }
            }
        }
    }

    /**
     * Throwable error objects get the throwable wrapper and all other objects get the message
     * wrapper, each carrying the matched configs.
     */
    public IErrorObject maskErrorObjectIfSensitive(IErrorObject errorObject) {
        Set<SensitiveMessageConfig> sensitiveMessageConfig = getFiltersForObject(errorObject);
        if (sensitiveMessageConfig == null) {
            return errorObject;
        }
        if (errorObject instanceof IThrowableErrorObject) {
            return new RedactedThrowableErrorObjectWrapper(errorObject, sensitiveMessageConfig);
        } else {
            return new RedactedMessageErrorObjectWrapper(errorObject, sensitiveMessageConfig);
        }
    }

    /**
     * Looks up the filters registered for the object's error type and keeps those whose string
     * match accepts the event detail or the event summary. Returns an empty set, not null, when
     * the type has no filters or nothing matches. It does not refresh node-property filters
     * itself, so those reach messageFilters only after a data, URL or JMX call has run
     * setNodePropertyFiltersConfig.
     */
    public Set<SensitiveMessageConfig> getFiltersForObject(IErrorObject errorObject) {
        ErrorType errorType = NullableTypeUtil.getNonNullableValue(errorObject.getType());
        Set<SensitiveMessageConfig> filters = messageFilters.get(errorType);
        Set<SensitiveMessageConfig> matchingFilters = new HashSet<SensitiveMessageConfig>();
        if (filters != null) {
            for (SensitiveMessageConfig filter : filters) {
                if (filter.getStringMatchForMessageFilter().matchString(errorObject.getEventDetail()) || filter.getStringMatchForMessageFilter().matchString(errorObject.getEventSummary())) {
                    matchingFilters.add(filter);
                }
            }
        }
        return matchingFilters;
    }

    /**
     * Redact the string using the given redactionPattern
     *
     * @param str            input string
     * @param redactPattern  A regex pattern that matches parts of the input string value that need redact
     * @return               The redacted version of input string or the string as-is
     */
    private String redactString(String str, Pattern redactPattern) {
        Matcher matcher = redactPattern.matcher(str);
        return matcher.replaceAll(SENSITIVE_PROPERTY_VALUE);
    }

    /**
     * Return a string value where we took "kv" full string, removed the "prefix", split it into two strings using "delimiter"
     * Process the key, value and filter-out (ie, replace the value) based on our rules (filter/config)
     *
     * @param kv        input string
     * @param prefix    Prefix the input string must start with; it is stripped before splitting
     * @param delimiter delimiter string to separate into key-value
     * @param filter    Filter that applies to this KV String
     * @return The scrubbed/filtered value
     */
    private String getScrubbedPrefixKVString(String kv, String prefix, String delimiter, SensitiveDataConfig filter) {
        if (kv == null) {
            return kv;
        }
        if (!kv.startsWith(prefix)) {
            return kv;
        }

        String[] tokens = StringRegexOperations.split(kv.substring(prefix.length()), delimiter, KV_STRING_SPLIT_LIMIT);
        if (tokens.length != KV_STRING_SPLIT_TOKENS_LENGTH) {
            return kv;
        }

        String dataKey = tokens[0];
        String lowerCaseDataKey = null;
        if (dataKey != null) {
            lowerCaseDataKey = dataKey.toLowerCase();
        }

        if (filter.getStringMatch().matchString(lowerCaseDataKey)) {
            // We found key=value pair which has sensitive info, returning the same key with the masked value
            logger.debug(MessageFormat.format("Filtering data with key = [{0}]", dataKey));
            // The original value is dropped entirely; only the prefix and the key survive.
            return MessageFormat.format("{0}{1}={2}", prefix, dataKey, SENSITIVE_PROPERTY_VALUE);
        }

        // Filter does not match this key, input String will not be changed
        return kv;
    }

    /**
     * Fetched once; if the injector is not up yet, nothing is stored and the lookup is tried again
     * on the next call.
     */
    private void createIfNullSensitiveDataConfiguration() {
        if (sensitiveDataConfiguration == null) {
            ServiceComponent dagger = LifeCycleManager.getInjector();
            if (dagger != null) {
                sensitiveDataConfiguration = dagger.sensitiveDataConfiguration();
            }
        }
    }

    /**
     * Swaps in the configuration's node-property lists only when it returns a different list
     * object (reference comparison), so unchanged lists cost only the comparisons. Message filters
     * are pushed into messageFilters only on such a change, which stops the same list from being
     * added on every call; filters from an earlier list remain in the map.
     */
    private void setNodePropertyFiltersConfig() {
        if (sensitiveDataConfiguration != null) {
            if (sensitiveDataConfiguration.getNodePropertyDataFilters() != null &&
                    nodePropertyDataFilters != sensitiveDataConfiguration.getNodePropertyDataFilters()) {
                nodePropertyDataFilters = sensitiveDataConfiguration.getNodePropertyDataFilters();
            }
            if (sensitiveDataConfiguration.getNodePropertyUrlFilters() != null &&
                    nodePropertyUrlFilters != sensitiveDataConfiguration.getNodePropertyUrlFilters()) {
                nodePropertyUrlFilters = sensitiveDataConfiguration.getNodePropertyUrlFilters();
            }
            if (sensitiveDataConfiguration.getNodePropertyMessageFilters() != null &&
                    nodePropertyMessageFilters != sensitiveDataConfiguration.getNodePropertyMessageFilters()) {
                nodePropertyMessageFilters = sensitiveDataConfiguration.getNodePropertyMessageFilters();
                setMessageFilters(nodePropertyMessageFilters);
            }

        }
    }
}
