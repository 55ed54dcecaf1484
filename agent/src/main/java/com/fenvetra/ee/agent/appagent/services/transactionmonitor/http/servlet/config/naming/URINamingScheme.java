/*
 * Derives a transaction name from a request URI. getName first rejects empty URIs, static
 * resources, the listed internal paths and long URIs carrying a jsessionid. When isDotNet is false
 * it also rejects URIs that match a configured error page, reporting each such URI as an error;
 * every rejected URI gives null. Whatever remains goes to URIPrefixNamingScheme, either whole or
 * cut to the first or last N path segments according to the uri-length and segment-length
 * properties. When the prefix scheme returns no suffix, the cut prefix becomes the name, unless
 * the defer flag came back set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorPageConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class URINamingScheme extends AServletNamingScheme {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.URINamingScheme");

    /**
     * A rule that skips URIs containing a given string, applied only when the URI is at least
     * minLength characters long.
     */
    static class IgnoreContainedString
    {
        int minLength;
        String stringContainedInURI;

        IgnoreContainedString(int minLength, String stringContainedInURI)
        {
            this.minLength = minLength;
            this.stringContainedInURI = stringContainedInURI;
        }
    }

    private static String[] EMPTY_STRING_ARRAY = new String[0];
    
    /**
     * These three arrays are built once in the static block below; filterContent only reads them.
     */
    private static String[] IGNORED_FILE_EXTENSIONS;
    private static String[] IGNORED_URIS;
    static {
        IGNORED_FILE_EXTENSIONS = EMPTY_STRING_ARRAY;
        IGNORED_URIS = EMPTY_STRING_ARRAY;
        IGNORED_URIS_CONTAINING_STRINGS = new IgnoreContainedString[0];

        Set<String> ignoredExtensions = new HashSet<String>();
        ignoredExtensions.add(".gif");
        ignoredExtensions.add(".js");
        ignoredExtensions.add(".ico");
        ignoredExtensions.add(".css");
        ignoredExtensions.add(".jpg");
        ignoredExtensions.add(".png");
        ignoredExtensions.add(".jpeg");
        ignoredExtensions.add(".svg");
        ignoredExtensions.add(".eot");
        ignoredExtensions.add(".ttf");
        ignoredExtensions.add(".woff");
        ignoredExtensions.add(".woff2");
        // Array order follows HashSet iteration. That order does not affect the result, because
        // any single match rejects the URI.
        IGNORED_FILE_EXTENSIONS = CollectionHelper.collectionToArray(ignoredExtensions, new String[ignoredExtensions.size()]);

        Set<String> ignoredURIs = new HashSet<String>();
        ignoredURIs.add("/bea_wls_deployment_internal/");
        ignoredURIs.add("/bea_wls_cluster_internal/");
        IGNORED_URIS = CollectionHelper.collectionToArray(ignoredURIs, new String[ignoredURIs.size()]);

        Set<IgnoreContainedString> ignoredURIsContainingStrings = new HashSet<>();
        // Only URIs of 43 or more characters that contain ;jsessionid= are skipped; a shorter one
        // such as /a;jsessionid=x passes this rule.
        ignoredURIsContainingStrings.add(new IgnoreContainedString(43, ";jsessionid="));
        IGNORED_URIS_CONTAINING_STRINGS = CollectionHelper.collectionToArray(
                ignoredURIsContainingStrings, new IgnoreContainedString[ignoredURIsContainingStrings.size()]);
    }
    /**
     * Declared after the static block but without an initializer of its own, so the array assigned
     * there is kept. Adding an initializer here would overwrite that array, because static
     * initializers run in textual order.
     */
    private static IgnoreContainedString[] IGNORED_URIS_CONTAINING_STRINGS;

    private final ErrorMonitor errorMonitor;
    private final URIPrefixNamingScheme uriPrefixNamingScheme;
    private final AgentProperties agentProperties;

    /**
     * Takes the monitor from TransactionMonitoringService at construction time; a null monitor
     * turns off the error-page check.
     */
    public URINamingScheme()
    {
        this(TransactionMonitoringService.getTransactionMonitor());
    }

    public URINamingScheme(ITransactionMonitor txMonitor)
    {
        this(txMonitor, AgentProperties.getInstance());
    }

    public URINamingScheme(ITransactionMonitor txMonitor, AgentProperties agentProperties)
    {
        // A null monitor gives a null errorMonitor, which checkIfUriMatchErrorPage treats as
        // having no error pages.
        this.errorMonitor = txMonitor == null ? null : txMonitor.getErrorMonitor();
        this.agentProperties = agentProperties;
        // Each URI scheme owns its own prefix scheme, built with the same monitor and properties.
        this.uriPrefixNamingScheme = new URIPrefixNamingScheme(txMonitor, agentProperties);
    }
    
    @Override
    public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties)
    {
        ServletRequest servletRequest = (ServletRequest) matchPointPayload;
        String uri = servletRequest.getUri();
        // Delegates to the private overload with the request's URI and returns its result
        // unchanged, including null.
        final String suffix = getName(servletRequest, uri, properties);
        return (suffix);
    }

    public static final String URI_LENGTH = "uri-length";
    public static final String SEGMENT_LENGTH = "segment-length";
    
    private String getName(ServletRequest servletRequest, String uri, Map<String, String> properties)
    {
        if (StringOperations.isEmpty(uri))
        {
            return null;
        }
        // Static resources such as /img/logo.png, and paths under the listed internal prefixes,
        // give null, so they are never named.
        if (filterContent(uri))
        {
            return null;
        }
        // The error-page check runs only when isDotNet is false. A match is reported as an error
        // inside checkIfUriMatchErrorPage, and the URI then yields null.
        if (!agentProperties.isDotNet())
        { // look for a matching configured error page
            if(checkIfUriMatchErrorPage(uri))
            {
                return null;
            }
        }
        // With no properties, or with uri-length or segment-length missing or empty, the whole URI
        // goes to the prefix scheme with the flag true and no defer holder.
        if (properties==null || properties.isEmpty())
        {
            return uriPrefixNamingScheme.getSuffix(servletRequest, uri, true, properties,null);
        }
        // Properties are specified by user to break uri into segment
        // Get values set by user
        final String scheme = properties.get(URI_LENGTH);
        if (StringOperations.isEmpty(scheme))
        {
            return uriPrefixNamingScheme.getSuffix(servletRequest, uri, true,properties,null);
        }
        final String segment = properties.get(SEGMENT_LENGTH);
        if (StringOperations.isEmpty(segment))
        {
            return uriPrefixNamingScheme.getSuffix(servletRequest, uri, true,properties,null);
        }
        try
        {
            // A non-numeric segment-length throws NumberFormatException; the catch below handles
            // it and returns the whole URI.
            int noOfSegments = Integer.parseInt(segment);
            // A segment-length of zero makes the full URI the name and bypasses the prefix scheme.
            if (noOfSegments == 0)
            {
                return uri;
            }
            // Passed to getSuffix and read afterwards. If it comes back true and no suffix was
            // found, the result is null instead of the prefix.
            ADBoolean shouldDeferIdentification = new ADBoolean(false);
            String prefix = null;
            // uri-length must equal the name of FIRST_N_SEGMENTS or LAST_N_SEGMENTS. Any other
            // value leaves prefix null, and that null is still passed to getSuffix.
            if (scheme.equals(URISegmentSchemeHelper.getName(URISegmentScheme.FIRST_N_SEGMENTS)))
            {
                prefix = StringOperations.getFirstNSegmentName(uri, noOfSegments);
            }
            else if (scheme.equals(URISegmentSchemeHelper.getName(URISegmentScheme.LAST_N_SEGMENTS)))
            {
                prefix = StringOperations.getLastNSegmentName(uri, noOfSegments);
            }
            // Unlike the calls above, this one passes the cut prefix rather than the URI, and
            // passes the flag as false.
            final String suffix = uriPrefixNamingScheme.getSuffix(servletRequest, prefix, false, properties,shouldDeferIdentification);
            if (suffix != null)
            {
            	return suffix;
            }
            if (shouldDeferIdentification.get())
            {
            	return null;
            }
            
            //If the suffix is null, return the prefix
            return prefix;
            
        }
        catch (Exception e)
        {
            // Any failure in parsing, segmenting or getSuffix is logged as a warning, and the
            // unsegmented URI is used as the name.
            logger.warn("Exception while matching segment in URI Naming scheme for uri >" + uri + "<, properties >"
                    + properties, e);
            return uri;
        }
    }

    /**
     * Walks the configured error pages in order. For the first page that matches the URI and
     * yields a non-null error object, it reports that error and returns true. A match whose error
     * object is null is passed over and the loop continues.
     */
    public boolean checkIfUriMatchErrorPage(String uri) {
        if(errorMonitor != null) {
            final ErrorPageConfig[] errorPageConfigs = errorMonitor.getErrorPages();
            if(errorPageConfigs != null && errorPageConfigs.length > 0) {
                for (ErrorPageConfig errorPageConfig : errorPageConfigs) {
                    if (errorPageConfig != null && errorPageConfig.isMatch(uri)) {
                        final IErrorObject errorObject = ErrorObjectFactory.getErrorObject(errorPageConfig, uri);
                        if (errorObject != null) {
                            // Reporting is a side effect of naming: each call with a matching URI
                            // reports exactly one error before returning.
                            errorMonitor.reportError(errorObject);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the URI ends with an ignored extension, starts with an ignored path or
     * meets a contained-string rule. For example, /app/main.css and /bea_wls_cluster_internal/x
     * both return true.
     */
    public boolean filterContent(String uri)
    {
        final int ignored_file_extensionsLength = IGNORED_FILE_EXTENSIONS.length;
        for (int i = 0; i < ignored_file_extensionsLength; i++)
        {
            String extn = IGNORED_FILE_EXTENSIONS[i];
            // The match mode is chosen by isDotNet, which is read again on every comparison.
            if(StringRegexOperations.endsWith(uri, extn, agentProperties.isDotNet()))
                return true;
        }

        final int ignored_uri_length = IGNORED_URIS.length;
        for (int i = 0; i < ignored_uri_length; i++)
        {
            String ignoreURI = IGNORED_URIS[i];
            if(StringRegexOperations.startsWith(uri, ignoreURI, agentProperties.isDotNet()))
                return true;
        }

        for (final IgnoreContainedString nextToIgnore : IGNORED_URIS_CONTAINING_STRINGS)
        {
            // A plain case-sensitive substring check, unlike the extension and prefix checks
            // above, which go through StringRegexOperations.
            if (uri.length() >= nextToIgnore.minLength && uri.indexOf(nextToIgnore.stringContainedInURI) >= 0)
                return true;
        }
        return false;
    }
}
