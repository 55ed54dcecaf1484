/*
 * Builds a transaction name by appending a request-derived suffix to a segment prefix. The
 * "uri-suffix-scheme" property picks the source and "suffix-key" supplies its argument. getSuffix
 * dispatches on the scheme, and keyed lookups go through handleDelimitedSuffixKey, which splits
 * comma-separated keys and has getSuffixValues read each one. For a POST whose parameters the
 * application has not yet loaded, parameter-based naming is handed to ServletTransactionAcceptor
 * for deferred identification: null is returned and the caller's ADBoolean is raised instead. The
 * txMonitor field is shared state, fetched lazily from TransactionMonitoringService when the
 * constructor received null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.util.UriOperations;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.spi.IStringTokenizer;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class URIPrefixNamingScheme
{
    private static final IADLogger logger =  ADLoggerFactory.getLogger("com.fenvetra.URIPrefixNamingScheme");

    public static final String URI_SUFFIX_SCHEME = "uri-suffix-scheme";
    public static final String URI_SUFFIX_KEY = "suffix-key";

    /**
     * Property key for the separator passed to UriOperations.getSegments when a segment-number key
     * lists several segments.
     */
    private static final String DELIMITER = "delimiter";

    /**
     * Char form is used for the quick indexOf check and string form for the tokenizer; both must
     * stay the same comma.
     */
    private static final char SUFFIX_DELIM = ',';
    private static final String SUFFIX_DELIM_STR = ",";

    private static final String SUFFIX_SEPARATOR = ".";

    private static final String DEFER_NAMING_MARKER = "__defer naming__";
    /**
     * Sentinel returned by getSuffixValues and compared by reference, so its contents never end up
     * in a name.
     */
    private static final List<String> DEFER_NAMING_MARKER_LIST = new ArrayList<String>();

    /**
     * Not final: getSuffix and getSuffixValues replace a null monitor with the service's monitor
     * on first use.
     */
    private ITransactionMonitor txMonitor;

    private final AgentProperties agentProperties;

    static
    {
        DEFER_NAMING_MARKER_LIST.add(DEFER_NAMING_MARKER);
    }

    /**
     * Uses the AgentProperties singleton; the two-argument constructor lets a caller supply its
     * own.
     */
    public URIPrefixNamingScheme(ITransactionMonitor txMonitor)
    {
        this(txMonitor, AgentProperties.getInstance());
    }

    public URIPrefixNamingScheme(ITransactionMonitor txMonitor, AgentProperties agentProperties)
    {
        this.agentProperties = agentProperties;
        this.txMonitor = txMonitor;
    }

    /**
     * Returns the prefix unchanged whenever no usable scheme, request or suffix is available, and
     * null only when naming is deferred or a segment-number scheme without alwaysUsePrefix yields
     * no segment. Example: prefix "/shop" with scheme "method" on a GET gives "/shop.GET".
     */
    public String getSuffix(ServletRequest servletRequest, String segmentPrefix, boolean alwaysUsePrefix,
            Map<String, String> properties, ADBoolean shouldDeferIdentification)
    {
        if (properties == null)
        {
            return segmentPrefix;
        }

        String schemeStr = properties.get(URI_SUFFIX_SCHEME);
        String suffixKey = properties.get(URI_SUFFIX_KEY);

        if (StringOperations.isEmpty(schemeStr) || servletRequest == null)
        {
            return segmentPrefix;
        }

        // Lookup is exact and case-sensitive, so "Method" yields null and falls back to the
        // prefix.
        URISuffixScheme scheme = URISuffixSchemeHelper.getEnumValue(schemeStr);
        if (scheme == null)
        {
            logger.warn("Unknown URI scheme: "+ schemeStr);
            return segmentPrefix;
        }
        String suffix = null;
        switch (scheme)
        {
        case COOKIE_VALUE:
        case HEADER_VALUE:
        case SESSION_KEY:
        case ATTRIBUTE:
            // Several comma-separated keys yield their values joined with "."; keys with no value
            // contribute nothing.
            suffix = handleDelimitedSuffixKey(servletRequest, segmentPrefix, properties, scheme, suffixKey);
            break;
        case METHOD:
            suffix = servletRequest.getHttpMethod();
            break;
        case PARAM_VALUE:
            suffix = handleDelimitedSuffixKey(servletRequest, segmentPrefix, properties, scheme, suffixKey);
            // A null from the helper is read as deferral: the flag is raised and null returned
            // rather than the plain prefix.
            if (suffix == null)
            {
                if (shouldDeferIdentification != null)
                {
                    shouldDeferIdentification.set(true);
                }
                return null;
            }
            break;
        case REMOTE_ADDR:
            suffix = servletRequest.getRemoteAddr();
            break;
        case REMOTE_HOST:
            suffix = servletRequest.getHost();
            break;
        case REMOTE_USER:
            suffix = servletRequest.getRemoteUser();
            break;
        case FIRST_N_SEGMENTS:
        {
            // A missing or unparsable key becomes 0.
            int noOfSegments = StringOperations.safeParseInteger(suffixKey, 0);
            suffix = StringOperations.getFirstNSegmentName(servletRequest.getUri(), noOfSegments);
            break;
        }
        case LAST_N_SEGMENTS:
        {
            int segments = StringOperations.safeParseInteger(suffixKey, 0);
            suffix = StringOperations.getLastNSegmentName(servletRequest.getUri(), segments);
            break;
        }
        case URI_SEGMENT_NUMBER:
        {
            // A comma anywhere in the key selects the multi-segment path, e.g. "2,3" goes to
            // getSegments while "3" goes to getSegment with '/'.
            char[] chars = suffixKey.toCharArray();
            boolean multiple = false;
            for (char aChar : chars)
            {
                if (aChar == ',')
                {
                    multiple = true;
                    break;
                }
            }
            if (multiple)
            {
                suffix = UriOperations.getSegments(servletRequest.getUri(), suffixKey, properties.get(DELIMITER));
            }
            else
            {
                int segmentNumber = StringOperations.safeParseInteger(suffixKey, 0);
                // "0" or an unparsable key yields no suffix rather than a segment lookup.
                if (segmentNumber == 0)
                {
                    suffix = null;
                }
                else
                {
                    suffix = UriOperations.getSegment(servletRequest.getUri(), segmentNumber, '/');
                }
            }
            // Without alwaysUsePrefix the bare segment is the whole name, skipping the prefix join
            // below, and may be null.
            if (!alwaysUsePrefix)
            {
                return suffix;
            }
        }
            break;
        case CUSTOM_EXPRESSION:
            if (txMonitor == null)
            {
                txMonitor = TransactionMonitoringService.getTransactionMonitor();
            }
            // Only expressions that read parameters are deferred; other expressions resolve
            // immediately even on an unread POST.
            if (suffixKey.contains("getParameter") && shouldDeferReadingParameters(servletRequest, txMonitor))
            {
                setupDeferredTransactionIdentification(servletRequest, properties, segmentPrefix);
                if (shouldDeferIdentification != null)
                {
                    shouldDeferIdentification.set(true);
                }
                return null;
            }
            // Resolves property references in the expression against the request through
            // PropertiesCustom.
            suffix = StringOperations.resolvePropertiesIfAny(suffixKey, new PropertiesCustom(servletRequest));
            break;
        // Every current constant has its own case, so this branch only logs and returns the
        // prefix.
        default:
            logger.warn("Unknown URI scheme: "+ schemeStr);
            break;
        }

        if (!StringOperations.isEmpty(suffix))
        {
            return segmentPrefix + SUFFIX_SEPARATOR + suffix;
        }
        else
        {
            return segmentPrefix;
        }
    }

    /**
     * Example: key "a,b" with cookie values "x" and "y" gives "x.y". Keys are processed in order.
     */
    private String handleDelimitedSuffixKey(ServletRequest servletRequest,
            String segmentPrefix, Map<String, String> properties,
            URISuffixScheme scheme, String suffixKey)
    {
        List<String> suffixKeys = new ArrayList<String>();
        List<String> suffixValues = new ArrayList<String>();
        if (suffixKey.indexOf(SUFFIX_DELIM) == -1)
        {
            suffixKeys.add(suffixKey);
        }
        else
        {
            IStringTokenizer st = StringOperations.createStringTokenizer(suffixKey, SUFFIX_DELIM_STR);
            while(st.hasMoreTokens())
            {
                suffixKeys.add(st.nextToken());
            }
        }
        for(String key : suffixKeys)
        {
            List<String> values = getSuffixValues(servletRequest, segmentPrefix, properties, scheme, key);
            // identity check: the marker list signals that naming has been deferred
            if (values == DEFER_NAMING_MARKER_LIST)
            {
                // Values gathered from earlier keys are dropped, since the whole name will be
                // computed later.
                return null;
            }
            CollectionHelper.addAll(suffixValues, values);
        }
        return StringOperations.join(suffixValues, SUFFIX_SEPARATOR);
    }

    /**
     * Returns an empty list when the key has no value, which adds nothing to the joined suffix.
     */
    private List<String> getSuffixValues(ServletRequest servletRequest,
            String segmentPrefix, Map<String, String> properties,
            URISuffixScheme scheme, String suffixKey)
    {
        if (txMonitor == null)
        {
            txMonitor = TransactionMonitoringService.getTransactionMonitor();
        }
        List<String> values = new ArrayList<String>();

        switch (scheme)
        {
        case COOKIE_VALUE:

            String cookieValue = servletRequest.getCookieValue(suffixKey);
            if (cookieValue != null)
            {
                values.add(cookieValue);
            }
            break;

        case HEADER_VALUE:

            String headerValue = servletRequest.getHeader(suffixKey);
            if (headerValue != null)
            {
                values.add(servletRequest.getHeader(suffixKey));
            }
            break;

        case SESSION_KEY:

            String sessionObj = servletRequest.getSessionObject(suffixKey);
            if (sessionObj != null)
            {
                values.add(servletRequest.getSessionObject(suffixKey));
            }
            break;

        case ATTRIBUTE:

            String attributeValue = servletRequest.getAttribute(suffixKey);
            if (attributeValue != null)
            {
                values.add(servletRequest.getAttribute(suffixKey));
            }
            break;

        case PARAM_VALUE:

            // A key present in the query string is still read now, even when the POST body is
            // unread; deferral happens only if it is absent there.
            if (shouldDeferReadingParameters(servletRequest, txMonitor) &&
                    servletRequest.getParameterValuesFromQueryString(suffixKey) == null)
            {
                setupDeferredTransactionIdentification(servletRequest, properties, segmentPrefix);
                return DEFER_NAMING_MARKER_LIST;
            }

            // Every value of a repeated parameter is kept, so "?id=1&id=2" contributes "1.2" after
            // the join.
            String[] parameterValues = servletRequest.getParameterValues(suffixKey);
            if (parameterValues != null)
            {
                CollectionHelper.addAll(values, parameterValues);
            }
            break;

        default:
            break;
        }

        return values;
    }

    /**
     * All four conditions must hold: POST method, parameters not yet loaded by the application,
     * the old split-on-getParameter rule off, and a non-.NET agent.
     */
    public boolean shouldDeferReadingParameters(ServletRequest servletRequest, ITransactionMonitor txMonitor)
    {
        return ("POST".equals(servletRequest.getHttpMethod())  &&
                    !servletRequest.isAppHasLoadedParameters() &&
                    !txMonitor.isUseOldServletSplitOnGetParameterRule() &&
                    !agentProperties.isDotNet()) ;
    }

    /**
     * Wraps the naming properties in a new match rule so the acceptor can redo naming later,
     * routing transient and live-mode BT requests to their own deferral paths.
     */
    private void setupDeferredTransactionIdentification(ServletRequest servletRequest,
            Map<String, String> properties, String segmentPrefix)
    {
        ServletMatchRule dummyMatchRule = new ServletMatchRule();
        dummyMatchRule.setRuleProperties(NameValuePair.convertMap(properties));
        if (servletRequest.isTransientBTRequest())
        {
            ServletTransactionAcceptor.deferTransactionIdentificationForTransientBT(
                    txMonitor, dummyMatchRule, segmentPrefix, true, servletRequest);
        }
        else if (servletRequest.isLiveModeBTRequest())
        {
            ServletTransactionAcceptor.deferTransactionIdentificationForLiveModeBT(
                    txMonitor, dummyMatchRule, segmentPrefix, true, servletRequest);
        }
        else
        {
            ServletTransactionAcceptor.deferTransactionIdentification(
                    txMonitor, dummyMatchRule, segmentPrefix, true);
        }
    }
}
