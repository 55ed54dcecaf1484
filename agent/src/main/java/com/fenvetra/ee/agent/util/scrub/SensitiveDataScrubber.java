/*
 * Masks sensitive values in data maps, system-property strings, JMX attributes, URLs, query
 * parameters and error messages, replacing them with SENSITIVE_PROPERTY_VALUE. Data and URL
 * filters come from two sources: lists set from the XML configuration, and node-property lists
 * read from a SensitiveDataConfiguration that is fetched lazily from the LifeCycleManager
 * injector. The data and URL lookups first resolve that configuration and refresh the
 * node-property lists, then copy both sources into one list with the XML filters first. Message
 * filters live in a map keyed by error type that only grows; node-property message filters are
 * merged into it during that refresh, not when an error is masked.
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
public class SensitiveDataScrubber implements ISensitiveDataScrubber
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SensitiveDataScrubber");

    /**
     * Public mask text; every masking path in this class writes this value, either in place of a
     * whole value or of each regex match.
     */
    public static final String SENSITIVE_PROPERTY_VALUE = "*****";
    private static final String SYSTEM_PROPERTY_PREFIX = "-D";
    /**
     * A limit of 2 keeps any further '=' inside the value, so "-Dpw=a=b" splits into "pw" and
     * "a=b".
     */
    private static final int KV_STRING_SPLIT_LIMIT = 2;
    /**
     * Requiring exactly two tokens leaves a property with no '=' such as "-Dflag" untouched.
     */
    private static final int KV_STRING_SPLIT_TOKENS_LENGTH = 2;
    /**
     * Pattern for the info log written after each XML section is parsed: {0} is the filter count
     * and {1} the section name.
     */
    private static final String PARSE_ERROR = "Parsed {0} filters from {1} section";
    /**
     * These are passed to StringRegexOperations.split as regexes; '=' and '&' carry no regex
     * meaning, and the '?' constant is only used with indexOf.
     */
    private static final String EQUALS_REGEX = "=";
    private static final String AND_REGEX = "&";
    private static final String QUESTION_REGEX = "?";

    /**
     * XML-sourced lists are replaced whole by their setters, never edited in place.
     */
    private List<SensitiveDataConfig> dataFilters = CollectionHelper.emptySerializableList();
    private List<SensitiveURLConfig> urlFilters = CollectionHelper.emptySerializableList();
    /**
     * Filters grouped by the error type they apply to; sets are created on demand in
     * setMessageFilters.
     */
    private ADConcurrentHashMap<ErrorType, Set<SensitiveMessageConfig>> messageFilters = new ADConcurrentHashMap<ErrorType, Set<SensitiveMessageConfig>>();

    /**
     * Volatile because any scrub call may swap these references while other threads read them.
     */
    private volatile List<SensitiveDataConfig> nodePropertyDataFilters = CollectionHelper.emptySerializableList();
    private volatile List<SensitiveURLConfig> nodePropertyUrlFilters = CollectionHelper.emptySerializableList();
    private volatile List<SensitiveMessageConfig> nodePropertyMessageFilters = CollectionHelper.emptySerializableList();
    /**
     * Stays null until the injector is available; see createIfNullSensitiveDataConfiguration.
     */
    private SensitiveDataConfiguration sensitiveDataConfiguration;

    @Inject
    public SensitiveDataScrubber() {
    }

    //Key Scrubbing
    public void scrubDataMap(Map<String, String> dataMap, SensitiveDataConfig.Type dataType) {
        // Scrubs the map in place; a null map is ignored.
        if (dataMap == null) {
            return;
        }
        // get the key HashSet, there will be no duplicate keys
        ADHashSet<String> keys = new ADHashSet<String>(dataMap.keySet());
        // Iterating a copy of the keys keeps the loop off the map's own key view while values are
        // replaced.
        for (String key : keys) {
            String originalValue = dataMap.get(key);
            // Null values are left as they are, since there is nothing to redact.
            if (originalValue == null) {
                continue;
            }
            String scrubbedValue = getScrubbedDataValue(key, originalValue, dataType);
            // if the value hasn't changed, don't bother putting into the map
            if (!originalValue.equals(scrubbedValue)) {
                // Only changed values are written back, so untouched entries are never re-put.
                dataMap.put(key, scrubbedValue);
            }
        }
    }

    /**
     * The first filter that applies to the type and matches the key decides the result, in order
     * XML filters then node-property filters. With no redaction pattern "s3cr3t" becomes "*****";
     * with the pattern \d, "ab12" becomes "ab**********", one mask per digit.
     */
    public String getScrubbedDataValue(String key, String value, SensitiveDataConfig.Type dataType) {
        // don't bother if key null
        if (key == null) {
            return value;
        }

        // check to see if we need to scrub this data
        createIfNullSensitiveDataConfiguration();
        // The node-property lists are refreshed before they are copied so that this pass sees the
        // configuration's current lists.
        setNodePropertyFiltersConfig();
        // The combined copy is a snapshot, so a setter replacing a list during the loop does not
        // change this pass.
        List<SensitiveDataConfig> allDataFilters = new ArrayList<SensitiveDataConfig>();
        allDataFilters.addAll(dataFilters);
        allDataFilters.addAll(nodePropertyDataFilters);
        for (SensitiveDataConfig filter: allDataFilters) {
            if (!filter.getAppliesTo().contains(NullableTypeUtil.getNonNullableValue(dataType))) {
                continue;
            }
            // keys are matched case-insensitively
            String lowerCaseKey = key.toLowerCase();
            if (!filter.getStringMatch().matchString(lowerCaseKey)) {
                continue;
            }
            // for this value we need to scrub based on the the key
            String newValue;
            if (filter.getRedactionPattern() == null) {
                newValue = SENSITIVE_PROPERTY_VALUE;
            } else {
                // we need to replace the regex with the masking string on the original value
                newValue = redactString(value, filter.getRedactionPattern());
            }
            logger.debugParams("Filtering data with key = [{}], scrubbed value = [{}]", new Object[]{key, newValue});
            // return the new scrubbed value
            return newValue;
        }
        return value;
    }

    //Key Scrubbing
    @Override
    public void scrubSystemProperties(String[] dataArray) {
        // Rewrites the array in place; each applicable filter makes a full pass, so later filters
        // see values already masked by earlier ones. With a filter matching "api.key",
        // "-Dapi.key=abc" becomes "-Dapi.key=*****", and entries without the "-D" prefix are kept.
        if (dataArray == null || dataArray.length == 0) {
            logger.debug("Properties array empty, nothing to scrub");
            return;
        }
        // check to see if we need to scrub the system properties
        createIfNullSensitiveDataConfiguration();
        setNodePropertyFiltersConfig();
        List<SensitiveDataConfig> allDataFilters = new ArrayList<SensitiveDataConfig>();
        allDataFilters.addAll(dataFilters);
        allDataFilters.addAll(nodePropertyDataFilters);
        for (SensitiveDataConfig filter: allDataFilters) {
            if (!filter.getAppliesTo().contains(SensitiveDataConfig.Type.SYSTEM_PROPERTIES)) {
                continue;
            }
            for (int i = 0; i < dataArray.length; ++ i) {
                dataArray[i] = getScrubbedPrefixKVString(dataArray[i], SYSTEM_PROPERTY_PREFIX, EQUALS_REGEX, filter);
            }
        }
    }

    //URL Scrubbing
    public String scrubURL(String url) {
        // Filters are chosen by matching the URL and then applied to the same string with
        // complete=true, so the host counts as segment 1.
        return scrubUrlOrUri(getMatchingUrlFilters(url), url, true);
    }

    /**
     * Filters are chosen by the full URL but applied to the URI with complete=false, which shifts
     * segment numbering by one so both forms use the same numbers.
     */
    public String scrubURI(String url, String uri) {
        return scrubUrlOrUri(getMatchingUrlFilters(url), uri, false);
    }

    /**
     * Returns null when the URL is null or no filters exist at all, and an empty list when filters
     * exist but none match; every caller treats both as nothing to scrub.
     */
    public List<SensitiveURLConfig> getMatchingUrlFilters(String url) {
        // don't bother if url is null
        if (url == null) {
            logger.debug("Input url is null, no redaction will be done.");
            return null;
        }
        // fetches the sensitive data configuration if it is not set yet
        createIfNullSensitiveDataConfiguration();
        setNodePropertyFiltersConfig();
        List<SensitiveURLConfig> allUrlFilters = new ArrayList<SensitiveURLConfig>();
        allUrlFilters.addAll(urlFilters);
        allUrlFilters.addAll(nodePropertyUrlFilters);
        if (allUrlFilters.isEmpty()) {
            logger.trace("There are no url filters, no redaction will be done.");
            return null;
        }
        List<SensitiveURLConfig> matchingFilters = new ArrayList<>();
        for (SensitiveURLConfig filter : allUrlFilters) {
            if (filter.getUrlMatchFilter().matchString(url)) {
                matchingFilters.add(filter);
            }
        }
        return matchingFilters;
    }

    /**
     * Each matched filter works on the previous filter's output, first masking path segments and
     * then query parameters.
     */
    private String scrubUrlOrUri(List<SensitiveURLConfig> filters, String urlOrUri, boolean complete) {
        if (filters == null || filters.isEmpty()) {
            return urlOrUri;
        }
        if (urlOrUri == null || urlOrUri.isEmpty()) {
            logger.debug("The url/uri is null/empty, returning it.");
            return urlOrUri;
        }
        for (SensitiveURLConfig filter: filters) {
            String delimiter = filter.getDelimiter();
            // A value that is only the delimiter, such as "/", has no segments to mask, so this
            // filter is skipped.
            if (urlOrUri.equals(delimiter)) {
                logger.debug("The url/uri is equal to delimiter for this matched filter, so checking next filter..");
                continue;
            }
            //first pass filter for segments.
            String segmentFilterOutput = urlOrUri;
            Set<Integer> filterSegments = filter.getSegments();
            if (!filterSegments.isEmpty()) {
                segmentFilterOutput = scrubSegments(urlOrUri, delimiter, filterSegments, complete);
            }
            // second pass for qpFilters
            String finalOutput = segmentFilterOutput;
            Pattern filterQueryParamPattern = filter.getQueryParamPattern();
            if (filterQueryParamPattern != null) {
                finalOutput = scrubQueryParams(segmentFilterOutput, filterQueryParamPattern);
            }
            urlOrUri = finalOutput;
        }
        if (logger.isDebugEnabled()) {
            logger.debugParams("Scrubbed URL/URI: Scrubbed output was [{}]", new Object[]{urlOrUri});
        }
        return urlOrUri;
    }

    private String scrubSegments(String urlOrUri, String delimiter, Set<Integer> segmentSet, boolean complete) {
        StringBuilder builder = new StringBuilder();
        int startPos = 0;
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
        String quotedDelimiter = Pattern.quote(delimiter);
        String[] segments = StringRegexOperations.split(urlOrUri.substring(startPos), quotedDelimiter);
        if (segments.length == 0) {
            logger.debug("url/uri does not contain any delimiter.");
            return urlOrUri;
        }
        // The offset stands in for the host segment that a bare URI lacks.
        int offset = complete ? 0 : 1;
        for (int index = 0; index < segments.length; ++ index) {
            if (segmentSet.contains(index + 1 + offset)) {
                builder.append(SENSITIVE_PROPERTY_VALUE);
            } else {
                builder.append(segments[index]);
            }
            if (index < (segments.length - 1)) {
                builder.append(delimiter);
            }
        }
        if (urlOrUri.endsWith(delimiter)) {
            builder.append(delimiter);
        }
        return builder.toString();
    }

    public String[] getOriginalOrScrubbedParamValues(String url, String name, String[] values) {
       return getOriginalOrScrubbedParamValues(getMatchingUrlFilters(url), name, values);
    }

    /**
     * Matching uses matches(), so the pattern must cover the whole parameter name; on a match a
     * new array of masks the same length is built, so "token" with ["a","b"] gives
     * ["*****","*****"] and the caller's array is not written to.
     */
    private String[] getOriginalOrScrubbedParamValues(List<SensitiveURLConfig> filters, String name, String[] values) {
        if (name == null || values == null || values.length == 0) {
            return values;
        }
        if (filters == null || filters.isEmpty()) {
            return values;
        }
        for (SensitiveURLConfig filter: filters) {
            Pattern filterQueryParamPattern = filter.getQueryParamPattern();
			if (filterQueryParamPattern == null) {
				continue;
			}
			if (filterQueryParamPattern.matcher(name).matches()) {
				// this filter tells us to modify our values
				String[] parameterValues = new String[values.length];
				for (int i = 0; i < values.length; ++ i) {
					parameterValues[i] = SENSITIVE_PROPERTY_VALUE;
				}
				values = parameterValues;
			}
        }
        return values;
    }

    public String scrubQueryParams(String scrubbedURL, Pattern queryParamPattern) {
        // Masks only the parameters whose names match the pattern; the URL's path is left alone.
        return scrubQueryParams(scrubbedURL, queryParamPattern, SENSITIVE_PROPERTY_VALUE, true);
    }

    /**
     * The URL is used only to select filters; each filter with a query-parameter pattern is
     * applied to the bare query string in turn.
     */
    public String scrubQueryParamsWithoutUrl(String url, String queryString) {
        if (queryString == null || queryString.length() == 0) {
            logger.debug("The QueryString is null/empty, returning it.");
            return queryString;
        }
        List<SensitiveURLConfig> matchedFilters = getMatchingUrlFilters(url);
        if (matchedFilters == null || matchedFilters.isEmpty()) {
            return queryString;
        }
        for (SensitiveURLConfig filter: matchedFilters) {
            Pattern filterQueryParamPattern = filter.getQueryParamPattern();
            if (filterQueryParamPattern == null) {
                continue;
            }
            queryString = scrubQueryParams(queryString, filterQueryParamPattern, SENSITIVE_PROPERTY_VALUE, false);
        }
        return queryString;
    }

    public String scrubQueryParams(String scrubbedURL, Pattern queryParamPattern, String value, boolean complete) {
        // complete=false means the input is already a bare query string, so scanning starts at
        // index 0 and no separator character is kept.
        int questionMarkIndex = complete ? scrubbedURL.indexOf(QUESTION_REGEX) : -1;
        // Returns the input unchanged when a full URL has no '?' or ends with it; with
        // complete=false the index is -1, so an empty query string also returns here.
        if ((complete && questionMarkIndex == -1) || (questionMarkIndex == (scrubbedURL.length() - 1))) {
            return scrubbedURL;
        }
        // Everything up to and including '?' is copied as is; for a bare query string this prefix
        // is empty.
        StringBuilder sb = new StringBuilder(scrubbedURL.substring(0, questionMarkIndex + 1));
        String allQueryParams = scrubbedURL.substring(questionMarkIndex + 1);
        String[] queryParams = StringRegexOperations.split(allQueryParams, AND_REGEX);
        for (int index = 0; index < queryParams.length; ++ index) {
            if (index > 0) {
                sb.append(AND_REGEX);
            }
            String queryParam = queryParams[index];
            String[] keyVal = StringRegexOperations.split(queryParam, EQUALS_REGEX);
            // A parameter without '=' such as "flag" is copied verbatim; "a=b=c" splits into three
            // tokens and, if "a" matches, becomes "a=*****".
            if (keyVal.length <= 1) {
                sb.append(queryParam);
                continue;
            }
            // A null pattern masks every keyed parameter; with the pattern "pw",
            // "?user=bob&pw=x&flag" becomes "?user=bob&pw=*****&flag".
            if (queryParamPattern == null || queryParamPattern.matcher(keyVal[0]).matches()) {
                sb.append(keyVal[0]).append(EQUALS_REGEX).append(value);
            } else {
                sb.append(queryParam);
            }
        }
        return sb.toString();
    }

    // loads the data, url and message filters from the xml configuration
    public void parseAndSetFiltersFromXml(Element rootNode) {
        // Sections are parsed in the order data, URL, message; an IllegalArgumentException stops
        // the remaining sections while filters already set stay in place.
        try {
            List<SensitiveDataConfig> sensitiveDataConfig = SensitiveDataConfigParser.parse(rootNode);
            setDataFilters(sensitiveDataConfig);
            logger.info(MessageFormat.format(PARSE_ERROR, sensitiveDataConfig.size(), "<sensitive-data-filters>"));
            List<SensitiveURLConfig> sensitiveURLConfig = SensitiveURLConfigParser.parse(rootNode);
            setUrlFilters(sensitiveURLConfig);
            logger.info(MessageFormat.format(PARSE_ERROR, sensitiveURLConfig.size(), "<sensitive-url-filters>"));
            List<SensitiveMessageConfig> sensitiveMessageConfig  = SensitiveMessageConfigParser.parse(rootNode);
            setMessageFilters(sensitiveMessageConfig);
            logger.info(MessageFormat.format(PARSE_ERROR, sensitiveMessageConfig.size(), "<sensitive-message-filters>"));
        } catch (IllegalArgumentException e) {
            logger.warn("Failed to parse sensitive data filters", e);
        }
    }

    // scrubs an MBean attribute with the data filters
    public void scrubJMXMBean(MBeanAttribute mBeanAttribute) {
        // Same resolve-refresh-combine steps as the other data-filter paths, then the helper does
        // the masking.
        createIfNullSensitiveDataConfiguration();
        setNodePropertyFiltersConfig();
        List<SensitiveDataConfig> allDataFilters = new ArrayList<SensitiveDataConfig>();
        allDataFilters.addAll(dataFilters);
        allDataFilters.addAll(nodePropertyDataFilters);
        SensitiveDataScrubberHelper.scrubJMXMBean(mBeanAttribute, allDataFilters, logger);
    }

    /**
     * A null list is ignored, so the previous filters stay active.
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
     * Synchronized so two callers cannot each create a set for the same error type and lose one;
     * filters are only added, never removed. The sets are concurrent so readers in
     * getFiltersForObject can iterate while entries are added.
     */
    public synchronized void setMessageFilters(List<SensitiveMessageConfig> messageFilters) {
        if (messageFilters != null) {
            for (SensitiveMessageConfig errorConfig : messageFilters) {
                Set<SensitiveMessageConfig> configlist = this.messageFilters.get(errorConfig.getMessageType());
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
     * The wrapper type follows the error object: throwable-based errors get the throwable wrapper,
     * everything else the message wrapper, both carrying the matched filters.
     */
    public IErrorObject maskErrorObjectIfSensitive(IErrorObject errorObject) {
        Set<SensitiveMessageConfig> sensitiveMessageConfig = getFiltersForObject(errorObject);

        if (sensitiveMessageConfig == null) {
            return errorObject;
        }
        if (errorObject instanceof IThrowableErrorObject) {
            return new RedactedThrowableErrorObjectWrapper(errorObject, sensitiveMessageConfig);
        }
        return new RedactedMessageErrorObjectWrapper(errorObject, sensitiveMessageConfig);
    }


    /**
     * Collects every filter of the error object's type that matches its detail or summary.
     * @param errorObject
     * @return the filters that match the errorObject
     *
     */
    public Set<SensitiveMessageConfig> getFiltersForObject(IErrorObject errorObject) {
        ErrorType errorType = NullableTypeUtil.getNonNullableValue(errorObject.getType());
        // An error type with no entry gives a null set here and so an empty result.
        Set<SensitiveMessageConfig> filters = messageFilters.get(errorType);
        Set<SensitiveMessageConfig> matchingFilters = new HashSet<SensitiveMessageConfig>();
        if (filters != null) {
            for (SensitiveMessageConfig filter: filters) {
                // A filter matches if either the detail or the summary matches.
                if (filter.getStringMatchForMessageFilter().matchString(errorObject.getEventDetail()) ||
                        filter.getStringMatchForMessageFilter().matchString(errorObject.getEventSummary())) {
                    matchingFilters.add(filter);
                }
            }

        }
        return matchingFilters;
    }

    private String redactString(String value, Pattern redactPattern) {
        Matcher matcher = redactPattern.matcher(value);
        // Every match of the pattern is replaced, not just the first.
        return matcher.replaceAll(SENSITIVE_PROPERTY_VALUE);
    }

    /**
     * Keys are lowercased before matching, and a matched entry is rebuilt from the prefix,
     * original key and mask, so "-DPassword=x" becomes "-DPassword=*****".
     */
    private String getScrubbedPrefixKVString(String kv, String prefix, String delimiter, SensitiveDataConfig filter) {
        // don't bother if kv null
        if (kv == null) {
            return kv;
        }

        // check of the key-value string begins with our prefix
        if (!kv.startsWith(prefix)) {
            return kv;
        }

        // Break up the rest of the string into key-value pair
        String[] tokens = StringRegexOperations.split(kv.substring(prefix.length()), delimiter, KV_STRING_SPLIT_LIMIT);
        if (tokens.length != KV_STRING_SPLIT_TOKENS_LENGTH) {
            return kv;
        }
        String dataKey = tokens[0];
        String lowerCaseDataKey = null;
        if(dataKey != null) {
            lowerCaseDataKey = dataKey.toLowerCase();
        }

        // see if the data key matches with the one to filter
        if (filter.getStringMatch().matchString(lowerCaseDataKey)) {
            logger.debug(MessageFormat.format("Filtering data with key = [{0}]", dataKey));
            return MessageFormat.format("{0}{1}={2}", prefix, dataKey, SENSITIVE_PROPERTY_VALUE);
        }

        return kv;
    }

	private void createIfNullSensitiveDataConfiguration() {
        // While the injector is null the lookup is retried on every call, and until it succeeds
        // only XML-sourced filters apply.
        if (sensitiveDataConfiguration == null){
            ServiceComponent dagger = LifeCycleManager.getInjector();
            if (dagger != null) {
                sensitiveDataConfiguration = dagger.sensitiveDataConfiguration();
            }
        }
    }

    /**
     * Lists are adopted by reference comparison, so a list is taken only when the configuration
     * returns a different instance, and a null list keeps the current one. Each new message list
     * is merged into the message map, adding to filters already there.
     */
    private void setNodePropertyFiltersConfig() {
        if (sensitiveDataConfiguration != null) {
            if (sensitiveDataConfiguration.getNodePropertyDataFilters() != null && nodePropertyDataFilters != sensitiveDataConfiguration.getNodePropertyDataFilters()) {
                nodePropertyDataFilters = sensitiveDataConfiguration.getNodePropertyDataFilters();
            }
            if (sensitiveDataConfiguration.getNodePropertyUrlFilters() != null && nodePropertyUrlFilters != sensitiveDataConfiguration.getNodePropertyUrlFilters()) {
                nodePropertyUrlFilters = sensitiveDataConfiguration.getNodePropertyUrlFilters();
            }
            if (sensitiveDataConfiguration.getNodePropertyMessageFilters() != null && nodePropertyMessageFilters != sensitiveDataConfiguration.getNodePropertyMessageFilters()) {
                nodePropertyMessageFilters = sensitiveDataConfiguration.getNodePropertyMessageFilters();
                setMessageFilters(nodePropertyMessageFilters);
            }
        }
    }
}
