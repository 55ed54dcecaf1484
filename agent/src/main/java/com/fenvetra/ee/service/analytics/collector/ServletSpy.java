package com.fenvetra.ee.service.analytics.collector;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.util.expression.eval.EvalException;
import com.fenvetra.ee.agent.util.expression.eval.ParsedExpression;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataConfig;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestParameter;
import com.fenvetra.ee.service.analytics.collector.limiter.CharSequenceLengthLimiter;
import com.fenvetra.ee.service.analytics.collector.limiter.CharSequenceSizeLimiter;
import com.fenvetra.ee.service.analytics.common.TypeConversionConfigContainer;
import com.fenvetra.ee.service.analytics.common.TypeConversionDetail;
import com.fenvetra.ee.service.analytics.common.TypeConversionUtil;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Generates a "httpData" object
 * <p/>
 * If no headers, cookies, parameters or session objects are gathered, they will be output as empty objects;
 * for sessionId, url and principal JSON 'null' values will be output.
 * Any piece of the whole generated json may not be present, depending on the configurations.
 *
 * <pre>
 * httpData:
 * {
 *   "cookies":{"cookie1":"value1",...,"cookieN":"valueN"},
 *   "headers":{"header1":"value1",...,"headerN":"valueN"},
 *   "parameters":{"paramName1":paramValue1,...,"paramNameN":paramValueN},
 *   "principal":"PrincipalValue",
 *   "sessionId":"sessionIdValue",
 *   "sessionObjects":{"object1":"value1",...,"objectN":"valueN"},
 *   "url":"urlValue",
 *   "uriPathSegments":{"segment0":"value0", .., "segmentN":"valueN"}
 * }
 * </pre>
 */
public class ServletSpy extends DynamicFieldSpy {

    private static final String PARAM_WILDCARD = "*";

    private final IADLogger logger;

    private final SensitiveDataScrubber dataScrubber;

    private final LinkedHashMap<String, String> paramsToGather; // Actual param name as the key;  Display name as the value
    private final LinkedHashMap<String, Object> cookiesToGather;
    private final LinkedHashMap<String, Object> headersToGather;
    private final LinkedHashMap<String, Object> sessionObjectsToGather;
    private final LinkedHashMap<String, Object> principalExtractionExpressions;

    private final TypeConversionConfigContainer typeConversionConfigContainer;

    private boolean gatherPrincipal;
    private boolean gatherUrl;
    private boolean gatherSessionId;

    // Max URI segment count property
    private static final String MAX_URI_SEGMENT_COUNT_PROPERTY = "appdynamics.analytics.servletSpy.maxUriSegmentCount";
    private static final int MAX_URI_SEGMENT_COUNT_DEFAULT = 20;
    /**
     * Read once at class load, so a change to the system property after that has no effect.
     */
    private static final int MAX_URI_SEGMENT_COUNT = Integer.getInteger(MAX_URI_SEGMENT_COUNT_PROPERTY, MAX_URI_SEGMENT_COUNT_DEFAULT);

    public ServletSpy(IADLogger logger, TypeConversionConfigContainer typeConversionConfigContainer, SensitiveDataScrubber dataScrubber) {
        this(logger, new CharSequenceLengthLimiter(), typeConversionConfigContainer, dataScrubber);
    }

    public ServletSpy(IADLogger logger, CharSequenceSizeLimiter charSequenceSizeLimiter, TypeConversionConfigContainer typeConversionConfigContainer, SensitiveDataScrubber dataScrubber) {
        super(charSequenceSizeLimiter);
        this.logger = logger;
        this.dataScrubber = dataScrubber;

        this.cookiesToGather = new LinkedHashMap<String, Object>();
        this.headersToGather = new LinkedHashMap<String, Object>();
        this.sessionObjectsToGather = new LinkedHashMap<String, Object>();
        this.principalExtractionExpressions = new LinkedHashMap<String, Object>();
        this.paramsToGather = new LinkedHashMap<String, String>();

        this.typeConversionConfigContainer = typeConversionConfigContainer;
    }

    /**
     * Build the JSON representation of the full 'httpData' object
     * <p/>
     * Example:
     * <p/>
     * "httpData":{"cookies":{...},"headers":{...},"parameters":{...},"principal":"PrincipalValue","sessionId":"sessionIdValue","sessionObjects":{...},"url":"urlValue","uriPathSegments":{"segment0":"value0","segmentN":"valueN"}}
     *
     * @param sb               StringBuilder to which the data will be appended
     * @param servletRequest   ServletRequest containing the updated data to output
     * @param gathererConfigs  Configuration object containing maps which will be scanned in order to collect relevant HTTP data to transmit to the backend.
     */
    void spy(StringBuilder sb, ServletRequest servletRequest, ArrayList<HTTPRequestDataGathererConfig> gathererConfigs) {
        // A null or empty argument writes nothing, not even the httpData key.
        if(sb == null || servletRequest == null || gathererConfigs == null || gathererConfigs.size() < 1) {
            return;
        }

        try {
            // The gather settings are merged into instance fields for this one call and reset in
            // the finally block, so one instance must not serve two requests at once.
            initHttpCollectorConfigs(gathererConfigs);
            String url = servletRequest.getUrl();
            String uri = servletRequest.getUri();
            String scrubbedUrl = dataScrubber.scrubURL(url);
            // The raw url is passed in as well as the uri.
            String scrubbedUri = dataScrubber.scrubURI(url, uri);

            //,"httpData":{ att1, att2, ...,attN }
            appendArrayElement(sb);
            sb.append("\"httpData\":{\n");

            // Ensure the attributes appear before the parameters
            appendCookies(sb, servletRequest);
            appendHeaders(sb, servletRequest);
            appendParameters(sb, servletRequest);
            appendPrincipal(sb, servletRequest);

            //"sessionId":"sessionIdValue",
            sb.append(",\"sessionId\":");
            // The key is always written; with session id gathering off the value is null.
            appendSizeLimitedNullable(sb, gatherSessionId ? servletRequest.getSessionID() : null);  //Gather session Id depending on httpConfiguration

            //"sessionObjects":{"object1":"value1",...,"objectN":"valueN"}
            appendSessionObjects(sb, servletRequest);

            //,"url":"urlValue"
            sb.append(",\"url\":");
            appendSizeLimitedNullable(sb, gatherUrl ? scrubbedUrl : null);

            // Add the uri path segments
            appendUriPathSegments(sb, scrubbedUri, MAX_URI_SEGMENT_COUNT);

            sb.append("\n}");
        } finally {
            // Runs even if building fails, so settings from this request never carry over to the
            // next.
            clearConfigs();
        }
    }

    /**
     * Populates the instance fields describing the HTTP Request data to be collected depending on the configuration passed
     *
     * @param gathererConfigs ArrayList containing the user configuration of the HTTP Requests of interest, plus instructions for
     *                        collection.
     */
    void initHttpCollectorConfigs(ArrayList<HTTPRequestDataGathererConfig> gathererConfigs) {
        //Order is not required in this case, as all configurations are merged into the instance fields
        for (int i = gathererConfigs.size() - 1; i >= 0; i--) {
            HTTPRequestDataGathererConfig config = gathererConfigs.get(i);
            // Slots are nulled as they are read, so the caller's list is emptied of configs by
            // this call.
            gathererConfigs.set(i, null);
            if (config != null) {
                HTTPRequestParameter[] httpParams = config.getRequestParameters();
                if (httpParams != null && httpParams.length > 0) {
                    for(int j = 0; j < httpParams.length; j++) {
                        HTTPRequestParameter httpParam = httpParams[j];
                        // A parameter with a null name throws here.
                        String paramName = httpParam.getName();
                        // For now, don't handle wildcard
                        if(!paramName.equals(PARAM_WILDCARD)) {
                            String displayName = httpParam.getDisplayName();
                            if (displayName == null || displayName.length() == 0) {
                                // Get the actual parameter name as the display name fallback
                                displayName = paramName;
                            }

                            // If two configs name the same parameter, the one earlier in the list
                            // wins, because the list is walked from the end.
                            paramsToGather.put(paramName, displayName);
                        }
                    }
                }

                addArrayToSet(config.getHeaders(), headersToGather);
                addArrayToSet(config.getCookieNames(), cookiesToGather);
                addArrayToSet(config.getSessionKeys(), sessionObjectsToGather);

                //userPrincipal info
                if (config.isGatherUserPrincipal()) {
                    gatherPrincipal = true;
                    if (StringOperations.isNotEmpty(config.getUserPrincipalEvalExpression())) {
                        // Only the key matters; as a LinkedHashMap key each expression is kept
                        // once, in first-seen order.
                        principalExtractionExpressions.put(config.getUserPrincipalEvalExpression(), null);
                    }
                }

                //url
                if (config.isGatherURL()) {
                    gatherUrl = true;
                }

                //session ID
                if (config.isGatherSessionId()) {
                    gatherSessionId = true;
                }
            }
        }
    }

    /**
     * Clears the instance fields which describe which data to collect from the http request.
     */
    void clearConfigs() {
        this.paramsToGather.clear();
        this.cookiesToGather.clear();
        this.headersToGather.clear();
        this.sessionObjectsToGather.clear();
        this.principalExtractionExpressions.clear();
        this.gatherPrincipal = false;
        this.gatherUrl = false;
        this.gatherSessionId = false;
    }

    /**
     * Builds out the JSON representation of the headers
     * <p/>
     * Example: "headers":{"header1":"value1",...,"headerN":"valueN"}
     *
     * @param sb StringBuilder to which the data will be appended
     * @param sr ServletRequest containing the data to output
     * @return StringBuilder updated
     */
    StringBuilder appendHeaders(StringBuilder sb, ServletRequest sr) {
        sb.append(",\"headers\":");

        int i = 0;
        sb.append('{');
        if (headersToGather.size() > 0) {
            for (String headerName : headersToGather.keySet()) {
                if (i > 0) {
                    sb.append(',');
                }
                String headerValue = sr.getHeader(headerName);
                //"headerName":"headerValue"
                appendNullable(sb, headerName);
                sb.append(':');
                appendSizeLimitedNullable(sb, dataScrubber.getScrubbedDataValue(headerName, headerValue, SensitiveDataConfig.Type.HTTP_HEADERS));
                ++i;
            }
        }
        sb.append('}');

        return sb;
    }

    /**
     * Builds out the JSON representation of the session objects
     * <p/>
     * "sessionObjects":{"object1":"value1",...,"objectN":"valueN"}
     *
     * @param sb StringBuilder to which the data will be appended
     * @param sr ServletRequest containing the data to output
     * @return StringBuilder updated
     */
    StringBuilder appendSessionObjects(StringBuilder sb, ServletRequest sr) {
        sb.append(",\"sessionObjects\":");

        int i = 0;
        sb.append('{');
        if (sessionObjectsToGather.size() > 0) {
            for (String sessionKey : sessionObjectsToGather.keySet()) {
                if (i > 0) {
                    sb.append(',');
                }

                String sessionValue = sr.getSessionObject(sessionKey);
                //generates = "object1":"value1"
                appendNullable(sb, sessionKey);
                sb.append(':');
                appendSizeLimitedNullable(sb, sessionValue);
                i++;
            }
        }
        sb.append('}');

        return sb;
    }

    /**
     * Builds out the JSON representation of the http parameters.
     * This could be POST parameters or Query Parameters
     * <p/>
     * "parameters":{"param1":param1Value,"param2":param2Value,...,"paramN":paramNValue}
     *
     * @param sb StringBuilder to which the data will be appended
     * @param sr ServletRequest containing the data to output
     * @return StringBuilder updated
     */
    StringBuilder appendParameters(StringBuilder sb, ServletRequest sr) {
        sb.append(",\"parameters\":");

        sb.append('{');
        appendParameters(paramsToGather, sb, sr); // formatted display name : value
        sb.append('}');

        return sb;
    }

    /**
     * Builds out the JSON representation of the cookies
     * <p/>
     * "cookies":{"cookie1":"value1",...,"cookieN":"valueN"}
     *
     * @param sb StringBuilder to which the data will be appended
     * @param sr ServletRequest containing the data to output
     * @return StringBuilder updated
     */
    StringBuilder appendCookies(StringBuilder sb, ServletRequest sr) {
        sb.append("\"cookies\":");

        int i = 0;
        sb.append('{');
        if (cookiesToGather.size() > 0) {
            Collection<RequestCookie> cookies = sr.getCookies();
            if (cookies != null && cookies.size() > 0) {
                for (RequestCookie c : cookies) {
                    String cookieName = c.getName();
                    // Output follows the request's cookie order, not the configured order; a
                    // cookie sent twice under one name is written twice.
                    if (cookiesToGather.containsKey(cookieName)) {
                        if (i > 0) {
                            sb.append(',');
                        }

                        //"cookieName":"cookieValue"
                        appendNullable(sb, cookieName);
                        sb.append(':');
                        appendSizeLimitedNullable(sb, dataScrubber.getScrubbedDataValue(cookieName, c.getValue(), SensitiveDataConfig.Type.HTTP_COOKIES));
                        i++;
                    }
                }
            }
        }
        sb.append('}');
        return sb;
    }

    /**
     * Builds out the JSON representation of the uri path segments
     * <p/>
     * "uriPathSegments":{"segment0":"value0", .., "segmentN":"valueN"}
     *
     * @param sb StringBuilder to which the data will be appended
     * @param uri String derived from the servlet request
     * @param segmentLimit The max number of path segments to include in a snapshot
     *
     * @return StringBuilder updated
     */
    StringBuilder appendUriPathSegments(StringBuilder sb, String uri, int segmentLimit) {
        // Append an attribute to the httpData object start the attribute list
        sb.append(",\"uriPathSegments\":{");

        // Return right away if uri is empty
        if(!gatherUrl || uri == null || uri.length() == 0 || (uri.length() == 1 && uri.charAt(0) =='/')) {
            sb.append('}');
            return sb;
        }

        boolean isFirst = true;
        int currentPathSegment = 0;

        // Keep track of the start and end index for each path segment which will be traversed
        int startIndexInclusive = -1, endIndexExclusive = -1;

        // Need to process the uri string character by character to find index boundaries
        // It's faster than String split() in this case
        for(int i = 0; i < uri.length(); i++) {
            char c = uri.charAt(i);

            // Cut to stringBuilder on '/'
            if(c == '/') {
                // Skip a '/' at the beginning or end
                if(i == 0 || i == uri.length() -1) {
                    // A leading or trailing '/' opens no segment, so "/a/b/" gives only segment0
                    // "a" and segment1 "b".
                    continue;
                }

                if(isFirst) {
                    isFirst = false;
                } else {
                    sb.append(",");
                }

                // Output the key
                sb.append("\"segment").append(currentPathSegment).append("\":");

                // Now output the path segment
                if(startIndexInclusive != -1) {
                    abbreviateAndAppendNullable(sb, uri, startIndexInclusive, endIndexExclusive);

                    // Reset the indexes after the segment value has been added
                    startIndexInclusive = -1;
                    endIndexExclusive = -1;
                } else {
                    // A '/' with no text since the last one, as in "/a//b", gives an empty-string
                    // segment.
                    sb.append("\"\"");
                }

                // Increment the currently traversed segment
                currentPathSegment++;

                // Break if the position is greater than or equal to the limit
                if(currentPathSegment >= segmentLimit) break;
            } else {
                if(startIndexInclusive == -1) {
                    startIndexInclusive = i;
                    endIndexExclusive = (i+1);
                } else {
                    endIndexExclusive++;
                }
            }
        }

        // Handle the end
        if(startIndexInclusive != -1) {
            if(!isFirst) {
                sb.append(",");
            }

            // Output the key
            sb.append("\"segment").append(currentPathSegment).append("\":");
            abbreviateAndAppendNullable(sb, uri, startIndexInclusive, endIndexExclusive);
        }

        // Close the object and return
        sb.append('}');
        return sb;
    }

    /**
     * Builds out the JSON representation of the user principal.
     *
     * @param sb StringBuilder to which the data will be appended
     * @param sr ServletRequest containing the data to output
     * @return StringBuilder updated
     */
    StringBuilder appendPrincipal(StringBuilder sb, ServletRequest sr) {
        sb.append(",\"principal\":");
        if (gatherPrincipal) {
            //If there is any eval expression, try them. Get the request form the servlet request, and execute over it
            if (sr.getRequest() != null) {
                // Expressions are tried in insertion order; the first one with a non-empty result
                // is used.
                for (String principalExtractionExpr : principalExtractionExpressions.keySet()) {
                    try {
                        ParsedExpression pe = ParsedExpression.getParsedExpression(principalExtractionExpr);
                        // A null result from evaluate is treated as no value and the next
                        // expression is tried.
                        Object evaluated = pe.evaluate(sr.getRequest());
                        String principal = evaluated == null ? null : evaluated.toString();
                        if (StringOperations.isNotEmpty(principal)) {
                            //eval expression executed and has any valid content.
                            appendSizeLimitedNullable(sb, principal);
                            return sb;
                        }
                    } catch (EvalException e) {
                        logger.warn("Error encountered attempting to evaluate principal extraction expression", e);
                    }
                }
            }

            // Falls back to the container principal when no expression gives a value or there is
            // no underlying request.
            appendSizeLimitedNullable(sb, sr.getUserPrincipal());
        } else {
            appendSizeLimitedNullable(sb, null); //generated output = 'principal':null
        }
        return sb;
    }

    private void appendParameters(LinkedHashMap<String, String> paramsToGather, StringBuilder sb, ServletRequest sr) {
        int i = 0;

        if (paramsToGather != null && paramsToGather.size() > 0) {
            Map<String, TypeConversionDetail> paramTypeMap = typeConversionConfigContainer.getHttpParamTypeConversions();
            // The url is read once here, not on every parameter, and used for scrubbing.
            String url = sr.getUrl(); //Avoid extracting the url everytime...
            for (String paramName : paramsToGather.keySet()) {
                String[] paramValues = sr.getParameterValues(paramName);
                if (paramValues == null) {
                    // Collect any query string params if they weren't included as "real" query params of the request
                    paramValues = sr.getParameterValuesFromQueryString(paramName);
                }

                if (i > 0) {
                    sb.append(',');
                }

                // The display name is used as the key in the output
                String displayName = paramsToGather.get(paramName);

                //generates = 'param1Name':'param1Value', 'param2Name':'param2Value'
                appendNullable(sb, displayName);
                sb.append(':');

                if (paramValues != null && paramValues.length > 0) {
                    String[] scrubbedParamValues = dataScrubber.getOriginalOrScrubbedParamValues(url, paramName, paramValues);

                    int paramValueSize = scrubbedParamValues.length;

                    // Conversion rules are looked up by display name, not by the request parameter
                    // name.
                    TypeConversionDetail paramTypeConversionDetail = paramTypeMap.get(displayName);

                    if (paramValueSize == 1) {
                        //Generated output = paramName: paramValue
                        appendTypeConvertedFieldIfExistsAndEnabled(sb, displayName, scrubbedParamValues[0], paramTypeConversionDetail);
                    } else if (paramValueSize > 1) {
                        sb.append('[');
                        int position = 0;
                        //Generated output = paramName: [paramValue1, paramValue2]
                        for (String paramValue : scrubbedParamValues) {
                            // Null entries are skipped without a placeholder, so the array can be
                            // shorter than the number of values.
                            if (paramValue != null) {
                                if (position > 0) {
                                    sb.append(',');
                                }

                                // Perform any type conversion if exists
                                appendTypeConvertedFieldIfExistsAndEnabled(sb, displayName, paramValue, paramTypeConversionDetail);
                                position++;
                            }
                        }

                        sb.append(']');
                    }
                } else {
                    // Put null in as indication of a key with no values
                    appendSizeLimitedNullable(sb, null);
                }
                i++;
            }
        }
    }

    /**
     * Adds the array to the list provided
     */
    private <T> void addArrayToSet(T[] array, LinkedHashMap<T, Object> set) {
        if (set != null && array != null && array.length > 0) {
            for (int i = 0; i < array.length; i++) {
                set.put(array[i], null);
            }
        }
    }

    /**
     * Appends the value to the string builder as the appropriate type based on the type conversion info
     */
    private void appendTypeConvertedFieldIfExistsAndEnabled(StringBuilder sb, String paramName, String paramValue, TypeConversionDetail paramTypeConversionDetail) {
        Object val = null;
        if (paramTypeConversionDetail != null) {
            if (paramTypeConversionDetail.isEnabled()) {
                Object possibleVal = TypeConversionUtil.castField(paramName, paramValue, paramTypeConversionDetail);
                // With conversion enabled, a failed cast leaves val null and writes JSON null
                // rather than the string; a disabled rule writes the string.
                if (possibleVal != null) {
                    val = possibleVal;
                }
            } else {
                val = paramValue;
            }
        } else {
            // Fallback to the basic string value
            val = paramValue;
        }

        appendSizeLimitedNullable(sb, val);
    }
}
