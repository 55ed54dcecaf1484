package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.services.bciengine.templates.IHttpServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.ISocketEventRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServletRequest extends AMatchPointPayload implements ISocketEventRequest {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ServletRequest");

    protected String className;

    private String servletName;

    protected String uri;

    private String url;

    protected String httpMethod;

    private String host;

    private int port;

    protected String sessionID;

    private String userPrincipal;

    private List<RequestCookie> cookies;

    private Set<String> httpParamNames;

    private String remoteUser;

    private String pathInfo;

    private String contextPath;

    private String queryString;

    private String servletPath;

    private int contentLength = 0;

    private String localAddr;

    private int localPort;

    private String remoteAddr;

    private int remotePort;

    protected String envClassName;  //Not the invoked object class name

    protected Class invokedObjectClass;

    protected Object invokedObject;

    protected Object requestObject;

    public boolean jRubyRequest;

    public boolean coldFusionRequest;

    public static final String SERVLET_URI = "Servlet URI";

    public static final String HTTP_PARAMETERS = "HTTP Parameters";

    public static final String COOKIES = "Cookies";

    public static final String HEADERS = "Headers";

    public static final String SESSION_OBJECTS = "Session String Objects";

    private static final Set<String> EMPTY_STRING_SET = CollectionHelper.emptySerializableSet();

    private boolean appHasLoadedParameters;

    /**
     * Pairs are applied in this order by editQueryStringValue; the order decides how nested
     * escapes decode.
     */
    public static String[][] URL_REPLACE_STRINGS = {
            {"%20", " "},
            {"%25", "%"},
            {"%22", "\""},
            {"%5C", "\\"},
            {"%3A", ":"},
            {"%2F", "/"},
            {"%3C", "<"},
            {"%3E", ">"},
            {"%23", "#"},
            {"%7B", "{"},
            {"%7D", "}"},
            {"%7C", "|"},
            {"%5E", "^"},
            {"%7E", "~"},
            {"%5B", "["},
            {"%5D", "]"},
            {"%60", "`"},
            {"%3B", ";"},
            {"%3F", "?"},
            {"%40", "@"},
            {"%3D", "="},
            {"%26", "&"},
            {"%24", "$"},
            {"%2B", "+"}
    };

    protected Map<String, String[]> mapOfParameterValuesFromQueryString;
    // Entity references (other than &amp;) that are decoded when splitting a query string.
    private static final Map<String, Character> entityRefMap = getEntityRefMap();

    private static Map<String, Character> getEntityRefMap() {
        Map<String, Character> entityRefMap = new HashMap<String, Character>();
        entityRefMap.put("lt", '<');
        entityRefMap.put("gt", '>');
        entityRefMap.put("quot", '"');
        entityRefMap.put("apos", '\'');
        return entityRefMap;
    }

    private WrappedServletRequestParamSafetyTester paramParsedSafetyTester;

    private boolean transientBTRequest = false;

    private boolean liveModeBTRequest = false;

    protected IHttpRequestReflector requestReflector;

    protected IHttpResponseReflector responseReflector;

    private final ITransactionMonitor txMonitor;

    /**
     * Reflection-based request reflector that is restored on reset when an interface accessor was in use for the
     * previous request.
     */
    private final IHttpRequestReflector statelessRequestReflector;

    public ServletRequest() {
        this(RequestReflector.getInstance(), TransactionMonitoringService.getTransactionMonitor());
    }

    /**
     * statelessRequestReflector is captured here so reset can restore it after init installed a
     * ServletRequestIntfAccessor.
     */
    public ServletRequest(final IHttpRequestReflector requestReflector, final ITransactionMonitor txMonitor) {
        this.requestReflector = requestReflector;
        this.txMonitor = txMonitor;
        responseReflector = ResponseReflector.getInstance();
        statelessRequestReflector = RequestReflector.getInstance();
    }

    public ServletRequest init(Object httpRequest, Object invokedObject, String envClassName,
                               IHttpRequestReflector requestReflector, IHttpResponseReflector responseReflector) {
        this.requestReflector = requestReflector;
        this.responseReflector = responseReflector;
        return init(httpRequest, invokedObject, envClassName);
    }

    /**
     * invokedObject must not be null; its class is read immediately.
     */
    public ServletRequest init(Object httpRequest, Object invokedObject, String envClassName) {
        this.invokedObjectClass = invokedObject.getClass();
        this.invokedObject = invokedObject;
        requestObject = httpRequest;
        this.envClassName = envClassName;
        paramParsedSafetyTester = new WrappedServletRequestParamSafetyTester(requestObject);
        // Requests implementing IHttpServletRequest are read through a direct accessor instead of
        // reflection. reset puts the reflection reflector back so the next request does not keep
        // this accessor.
        final boolean dontUseReflection = requestObject instanceof com.fenvetra.ee.agent.appagent.services.bciengine.templates.IHttpServletRequest;
        if (dontUseReflection) {
            final IHttpServletRequest servletRequestImpl = (IHttpServletRequest) requestObject;
            requestReflector = new ServletRequestIntfAccessor(servletRequestImpl, logger);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Object %s %s an instance of IHttpServletRequest", requestObject, dontUseReflection ? "is" : "is not"));
        }
        return this;
    }

    @Override
    public void reset() {
        super.reset();
        className = null;
        servletName = null;
        uri = null;
        url = null;
        httpMethod = null;
        host = null;
        port = 0;
        sessionID = null;
        userPrincipal = null;
        cookies = null;
        httpParamNames = null;
        remoteUser = null;
        pathInfo = null;
        contextPath = null;
        queryString = null;
        servletPath = null;
        contentLength = 0;
        localAddr = null;
        localPort = 0;
        remoteAddr = null;
        remotePort = 0;
        envClassName = null;
        invokedObjectClass = null;
        invokedObject = null;
        requestObject = null;
        // Only the per-request accessor is swapped out. A reflector given through the
        // five-argument init is kept, and so is responseReflector.
        if (requestReflector instanceof ServletRequestIntfAccessor) {
            requestReflector = statelessRequestReflector;
        }
        jRubyRequest = false;
        coldFusionRequest = false;
        mapOfParameterValuesFromQueryString = null;
        appHasLoadedParameters = false;
        paramParsedSafetyTester = null;
        transientBTRequest = false;
        liveModeBTRequest = false;
    }

    public IHttpRequestReflector getRequestReflector() {
        return requestReflector;
    }

    public IHttpResponseReflector getResponseReflector() {
        return responseReflector;
    }

    /**
     * Returns the simple class name for this servlet
     *
     * @return String the servlet's simple class name
     */
    public String getSimpleClassName() {
        // Empty string when no invoked object is set; this result is not cached.
        if (invokedObject != null) {
            return requestReflector.getSimpleClassName(invokedObject);
        }
        return "";
    }

    /**
     * Returns the full class name for this servlet
     *
     * @return String the full servlet class name
     */
    public String getClassName() {
        // Cached once found. A null result is looked up again on the next call.
        if (invokedObject != null && className == null) {
            className = requestReflector.getClassName(invokedObject);
        }
        return className;
    }

    public Object getRequest() {
        return requestObject;
    }

    public String getServletName() {
        String uri = getUri();
        // A ".jsp" URI is named by its last path segment, for example "/app/pages/view.jsp" gives
        // "view.jsp". This value is not cached in servletName.
        if (StringOperations.isNotEmpty(uri) && uri.endsWith(".jsp")) {
            return uri.substring(uri.lastIndexOf('/') + 1);
        } else {
            if (servletName == null) {
                servletName = requestReflector.getServletName(invokedObject);
            }
            return servletName;
        }
    }

    public String getHttpMethod() {
        if (httpMethod == null) {
            httpMethod = requestReflector.getHTTPMethod(requestObject);
        }
        return httpMethod;
    }

    /**
     * Returns the URI of this request, read once from the underlying request and cached.
     */
    public String getUri() {
        if (uri == null) {
            uri = requestReflector.getURI(requestObject);
        }
        return uri;
    }

    /**
     * Returns the URL of this request, read once from the underlying request and cached.
     */
    public String getUrl() {
        if (url == null) {
            url = requestReflector.getURL(requestObject);
        }
        return url;
    }

    public String getSessionID() {
        if (sessionID == null) {
            sessionID = requestReflector.getSessionID(requestObject);
        }
        return sessionID;
    }

    /**
     * Returns the user principal associated with the request, read once from the underlying request and cached.
     */
    public String getUserPrincipal() {
        if (userPrincipal == null) {
            userPrincipal = requestReflector.getUserPrincipal(requestObject);
        }
        return userPrincipal;
    }

    public String getHost() {
        if (host == null) {
            host = requestReflector.getHost(requestObject);
        }
        return host;
    }

    public int getPort() {
        // 0 means not yet read, so a port that really is 0 is looked up again on every call. The
        // same holds for the local and remote ports below.
        if (port == 0) {
            port = requestReflector.getPort(requestObject);
        }
        return port;
    }

    public int getContentLength() {
        // Zero and negative lengths are both treated as not known and are read again on each call.
        if (contentLength == 0 || contentLength < 0) {
            contentLength = requestReflector.getContentLength(requestObject);
        }
        return contentLength;
    }

    public String[] getParameterValues(String name) {
        String[] returnList = null;
        // For a POST whose parameters the application has not read yet, asking the container for
        // parameters would make it read the form body. The values are therefore taken from the
        // query string, unless the monitor's old split rule is switched on.
        if (isMethodPOST() && isAppHasLoadedParameters() == false && !txMonitor.isUseOldServletSplitOnGetParameterRule()) {
            returnList = getParameterValuesFromQueryString(name);
        } else {
            // only ask the request for values of parameters it is known to have
            final Set<String> params = getHttpParamNames();
            // The container is asked only for names it already reported, so an unknown name
            // returns null without a lookup.
            if (params != null && params.contains(name)) {
                returnList = requestReflector.getParameterValues(requestObject, name);
            }
        }
        return returnList;
    }

    /**
     * Returns the request parameters mapped to their values.
     *
     * @return Map of parameter names to their values
     */
    public Map<String, String[]> getParameterMap() {
        // Same POST rule as getParameterValues. On that path the result is null when there is no
        // query string.
        if (isMethodPOST() && isAppHasLoadedParameters() == false && !txMonitor.isUseOldServletSplitOnGetParameterRule()) {
            return getParameterMapFromQueryString();
        } else {
            return requestReflector.getParamMap(requestObject);
        }
    }

    /**
     * Returns the name of the authenticated user, or null if there is no authenticated user.
     *
     * @return name of the authenticated user, or null if there is no authenticated user
     */
    public String getRemoteUser() {
        if (remoteUser == null) {
            remoteUser = requestReflector.getRemoteUser(requestObject);
        }
        return remoteUser;
    }

    /**
     * Returns the internet Protocol (IP) address of the interface on which the request was received.
     */
    public String getLocalAddr() {
        if (localAddr == null) {
            localAddr = requestReflector.getLocalAddr(requestObject);
        }
        return localAddr;
    }

    /**
     * Returns the internet Protocol (IP) port number of the interface on which the request was received.
     */
    public int getLocalPort() {
        if (localPort == 0) {
            localPort = requestReflector.getLocalPort(requestObject);
        }
        return localPort;
    }

    /**
     * Returns the Internet Protocol (IP) address of the client that sent the request
     */
    public String getRemoteAddr() {
        if (remoteAddr == null) {
            remoteAddr = requestReflector.getRemoteAddr(requestObject);
        }
        return remoteAddr;
    }

    /**
     * Returns the Internet Protocol (IP) source port of the client from which the request originated
     */
    public int getRemotePort() {
        if (remotePort == 0) {
            remotePort = requestReflector.getRemotePort(requestObject);
        }
        return remotePort;
    }

    /**
     * Creates a {@link SocketEvent} for this request object
     */
    @Override
    public SocketEvent getSocketEvent() {
        String localHost = getLocalAddr();
        int localPort = getLocalPort();
        String remoteHost = getRemoteAddr();
        int remotePort = getRemotePort();

        // This passes the className field as it stands; it is null unless getClassName has already
        // run for this request.
        SocketEvent socketEvent = new SocketEvent("entry", localHost, localPort, remoteHost, remotePort,
                className);
        return socketEvent;
    }

    /**
     * Returns the portion of the request URI that indicates the context of the request.
     *
     * @return String a String specifying the portion of the request URI that indicates the context of the request
     */
    public String getContextPath() {
        if (contextPath == null) {
            contextPath = requestReflector.getContextPath(requestObject);
        }
        return contextPath;
    }

    /**
     * Returns the query string that is contained in the request URL after the path.
     *
     * @return String containing the query string
     */
    public String getQueryString() {
        if (queryString == null) {
            queryString = requestReflector.getQueryString(requestObject);
        }
        return queryString;
    }

    /**
     * Returns the servlet path of this request, read once from the underlying request and cached.
     */
    public String getServletPath() {
        if (servletPath == null) {
            servletPath = requestReflector.getServletPath(requestObject);
        }
        return servletPath;
    }

    public List<RequestCookie> getCookies() {
        if (cookies == null) {
            // A null from the reflector becomes an empty list, so getCookieValue can always
            // iterate.
            cookies = requestReflector.getCookies(requestObject);
            if (cookies == null) {
                cookies = CollectionHelper.emptySerializableList();
            }
        }
        return cookies;
    }

    /**
     * The first cookie with a matching name wins; null means no cookie has that name.
     */
    public String getCookieValue(String cookieName) {
        List<RequestCookie> cookies = getCookies();
        for (RequestCookie cookie : cookies) {
            if (cookie.getName().equals(cookieName)) {
                return cookie.getValue();
            }
        }
        return null;
    }

    public String getEnvClassName() {
        return this.envClassName;
    }

    public Object getInvokedObject() {
        return this.invokedObject;
    }

    public String getInvokedObjectClassName() {
        // Empty string, not null, when init has not run since the last reset.
        if (this.invokedObjectClass != null) {
            return ReflectionUtilityCommon.getName(this.invokedObjectClass);
        }
        return "";
    }

    public Class getInvokedObjectClass() {
        return this.invokedObjectClass;
    }

    /**
     * Returns the value of the specified request header as a String.
     *
     * @param headerName - a String specifying the header name
     * @return the header value
     */
    public String getHeader(String headerName) {
        return requestReflector.getHeader(requestObject, headerName);
    }

    /**
     * Returns all the values of the specified request header as an Enumeration of String objects.
     *
     * @param headerName - a String specifying the header name
     * @return Enumeration - an Enumeration containing the header values.
     */
    public Enumeration<String> getHeaders(String headerName) {
        return requestReflector.getHeaders(requestObject, headerName);
    }

    /**
     * Returns the names of all the headers found in the Servlet Request object.
     *
     * @return List of all the header names found in the headers of this servlet request object
     */
    public List<String> getHeaderNames() {
        return requestReflector.getHeaderNames(requestObject);
    }

    public String getSessionObject(String sessionKey) {
        return requestReflector.getSessionObject(requestObject, sessionKey);
    }

    public String getAttribute(String attrKey) {
        return requestReflector.getAttribute(requestObject, attrKey);
    }

    public String getSessionObjectIfString(String sessionKey) {
        return requestReflector.getSessionObjectIfString(requestObject, sessionKey);
    }

    public Enumeration<String> getAllSessionKeysAsEnum() {
        return requestReflector.getAllSessionKeysAsEnum(requestObject);
    }

    public Set<String> getHttpParamNames() {
        // EMPTY_STRING_SET marks a result from the query-string path that had nothing in it. It is
        // looked up again on each call, so real names are picked up once the application has
        // loaded its parameters.
        if (httpParamNames == null || httpParamNames == EMPTY_STRING_SET) {
            if (isMethodPOST() && !isAppHasLoadedParameters() && !txMonitor.isUseOldServletSplitOnGetParameterRule()) {
                httpParamNames = getHttpParamNamesFromQueryString();
            } else {
                httpParamNames = requestReflector.getParamNames(requestObject);
            }
        }
        return httpParamNames;
    }

    public boolean isjRubyRequest() {
        return jRubyRequest;
    }

    public void setjRubyRequest(boolean jRubyRequest) {
        this.jRubyRequest = jRubyRequest;
    }

    public boolean isColdFusionRequest() {
        return coldFusionRequest;
    }

    public void setColdFusionRequest(boolean coldFusionRequest) {
        this.coldFusionRequest = coldFusionRequest;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(ReflectionUtilityCommon.getClassSimpleName(this.getClass()) + " [");
        // Building the text calls the lazy getters, so it may query the underlying request and
        // fill the caches.
        sb.append("\nHttp Method - ").append(getHttpMethod());
        sb.append(", Class Name -").append(getClassName());
        sb.append(", URI -").append(getUri());
        sb.append(", Invoked Obj Class -").append(getInvokedObjectClassName());
        sb.append(", Env Obj Class -").append(getEnvClassName());
        sb.append("\n]");
        return sb.toString();
    }

    /**
     * Sets an attribute on the underlying request.
     *
     * @param name
     * @param value
     */
    public void setAttribute(String name, Object value) {
        requestReflector.setAttribute(requestObject, name, value);
    }

    public boolean isAppHasLoadedParameters() {
        // Once true, this stays true until reset or setAppHasLoadedParameters(false). While false,
        // the tester is asked again on each call. init must have run first, since reset nulls the
        // tester.
        if (!appHasLoadedParameters) {
            appHasLoadedParameters = paramParsedSafetyTester.haveParametersBeenParsed();
        }
        return appHasLoadedParameters;
    }

    public void setAppHasLoadedParameters(boolean appHasLoadedParameters) {
        this.appHasLoadedParameters = appHasLoadedParameters;
    }

    public String[] getParameterValuesFromQueryString(String name) {
        createMapOfParametersFromQueryString();
        if (mapOfParameterValuesFromQueryString != null) {
            return mapOfParameterValuesFromQueryString.get(name);
        } else {
            return null;
        }
    }

    public Map<String, String[]> getParameterMapFromQueryString() {
        // Non-POST requests return null here, even when a query string exists.
        if (isMethodPOST()) {
            createMapOfParametersFromQueryString();
            return mapOfParameterValuesFromQueryString;
        } else {
            return null;
        }
    }

    private Set<String> getHttpParamNamesFromQueryString() {
        // The shared empty set is returned, not a new one, so callers must not modify it.
        Set<String> returnSet = EMPTY_STRING_SET;
        if (isMethodPOST()) {
            createMapOfParametersFromQueryString();
            if (mapOfParameterValuesFromQueryString != null) {
                returnSet = new HashSet<String>(mapOfParameterValuesFromQueryString.keySet());
            }
        }
        return returnSet;
    }

    public boolean isTransientBTRequest() {
        return transientBTRequest;
    }

    public void setTransientBTRequest(boolean transientBTRequest) {
        this.transientBTRequest = transientBTRequest;
    }

    public boolean isLiveModeBTRequest() {
        return liveModeBTRequest;
    }

    public void setLiveModeBTRequest(boolean liveModeBTRequest) {
        this.liveModeBTRequest = liveModeBTRequest;
    }

    private boolean isMethodPOST() {
        return "POST".equals(getHttpMethod());
    }

    /**
     * Synchronized and built in a local map, so a concurrent caller sees either null or the
     * finished map, never a half-filled one. The result is computed once per request until reset
     * clears it.
     */
    synchronized protected void createMapOfParametersFromQueryString() {
        if (mapOfParameterValuesFromQueryString == null) {
            HashMap<String, String[]> l_mapOfParameterValuesFromQueryString = null;
            String queryString = getQueryString();
            // With no query string the field stays null, so later calls re-run this check and
            // callers get null for names, values and the map.
            if (queryString != null) {
                l_mapOfParameterValuesFromQueryString = new HashMap<String, String[]>();
                String[] keyAndValues = splitQueryString(queryString);
                for (String nextKeyAndValue : keyAndValues) {
                    String[] keyValueArray = StringRegexOperations.split(nextKeyAndValue, "=");
                    // Only fragments that split into exactly one name and one value are kept;
                    // other fragments are dropped silently.
                    if (keyValueArray.length == 2) {
                        String[] listOfValues = l_mapOfParameterValuesFromQueryString.get(keyValueArray[0]);
                        String value = editQueryStringValue(keyValueArray[1]);
                        // A repeated name keeps every value in query-string order. For example,
                        // "a=1&a=2" maps "a" to ["1", "2"].
                        if (listOfValues == null) {
                            // if no list add this pair
                            l_mapOfParameterValuesFromQueryString.put(keyValueArray[0], new String[]{value});
                        } else {
                            // othwise the list exists so lets create a new list
                            String[] newArray = new String[listOfValues.length + 1];
                            // copy old array to new array
                            System.arraycopy(listOfValues, 0, newArray, 0, listOfValues.length);
                            // add the new value to the end of the array
                            newArray[newArray.length - 1] = value;
                            // put new array in hashmap
                            l_mapOfParameterValuesFromQueryString.put(keyValueArray[0], newArray);
                        }
                    }
                }
            }
            mapOfParameterValuesFromQueryString = l_mapOfParameterValuesFromQueryString;
        }
    }

    /**
     * Splits the query String on ampersands, skips escaped ampersands (&amp;amp;), and de-escapes the entity
     * references lt, gt, quot and apos.
     *
     * @param originalString
     * @return index 0 ... n String array of unescaped keys and values each separated by an '='
     */
    public static String[] splitQueryString(String originalString) {
        // Worked example: "a=1&lt;x&b=2" yields ["a=1<x", "b=2"], because "&lt;" is folded into
        // the current field instead of ending it. "a=1&amp;b=2" yields ["a=1", "b=2"], and "a=1&"
        // yields ["a=1"]. A leading "&" yields an empty first field, and an empty input yields an
        // empty array.
        List<String> listOfFields = new ArrayList<String>();
        StringBuilder sb = new StringBuilder(originalString);
        int offsetOfNextAmp;
        StringBuilder stringBeingBuilt = null;
        // Each pass consumes the text up to and including the next '&' from sb, so the loop ends
        // once sb holds no more ampersands.
        while ((offsetOfNextAmp = StringOperations.builderIndexOf(sb, "&")) >= 0) {
            if (stringBeingBuilt == null) {
                stringBeingBuilt = new StringBuilder();
            }
            // An offset of 0 means two ampersands in a row or a leading one; nothing is appended,
            // so the field stays empty.
            if (offsetOfNextAmp > 0) {
                stringBeingBuilt.append(StringOperations.builderSubstr(sb, offsetOfNextAmp));
            }
            // drop the consumed text together with the ampersand
            sb.delete(0, offsetOfNextAmp + 1);
            // A trailing '&' leaves nothing to inspect; the field in progress is still added after
            // the loop.
            if (sb.length() == 0) {
                break;
            }
            // check for an entity reference following the ampersand
            char entityRefChar = 0;
            int indexOfSemiColon = StringOperations.builderIndexOf(sb, ";");
            // Only a ';' at offsets 1 to 4 counts as an entity reference, which is just wide
            // enough for "quot" and "apos". A longer name is left in the text as ordinary field
            // content.
            if ((indexOfSemiColon > 0) && (indexOfSemiColon <= 4)) {
                String entityRef = StringOperations.builderSubstr(sb, indexOfSemiColon);
                // check for escaped ampersand
                if (entityRef.equals("amp")) {
                    // "&amp;" is removed from the text, but entityRefChar stays 0, so the field in
                    // progress still ends here.
                    sb.delete(0, indexOfSemiColon + 1);
                } else {
                    entityRefChar = ServletRequest.getEntityRefChar(entityRef);
                    // A 0 result means the name is not in entityRefMap. The text after '&' is then
                    // kept and begins the next field.
                    if (entityRefChar > 0) {
                        sb.delete(0, indexOfSemiColon + 1);
                    }
                }
            }
            // A decoded entity continues the current field; anything else closes it and starts a
            // new one.
            if (entityRefChar > 0) {
                stringBeingBuilt.append(entityRefChar);
            } else {
                listOfFields.add(stringBeingBuilt.toString());
                stringBeingBuilt = null;
            }
        }
        // No more ampersands: whatever remains, together with any field in progress, is the last field.
        if (sb.length() > 0) {
            if (stringBeingBuilt == null) {
                stringBeingBuilt = new StringBuilder();
            }
            stringBeingBuilt.append(sb);
        }
        if (stringBeingBuilt != null) {
            listOfFields.add(stringBeingBuilt.toString());
        }
        return (String[]) CollectionHelper.collectionToArray(listOfFields, new String[listOfFields.size()]);
    }

    private static char getEntityRefChar(final String entityRefString) {
        char returnChar = 0;
        Character foundEntityRef = entityRefMap.get(entityRefString);
        if (foundEntityRef != null) {
            returnChar = foundEntityRef.charValue();
        }
        return returnChar;
    }

    /**
     * The replacements run in table order, each over the whole value, so nothing is decoded twice.
     * For example, "%2520" becomes "%20": "%20" is handled before "%25" turns "%25" into "%". Only
     * the upper-case hex forms in the table are matched, and '+' is not turned into a space.
     */
    private String editQueryStringValue(final String originalValue) {
        String returnValue = originalValue;
        for (String[] nextReplaceStrings : URL_REPLACE_STRINGS) {
            returnValue = StringRegexOperations.replaceAll(returnValue, nextReplaceStrings[0], nextReplaceStrings[1]);
        }
        return returnValue;
    }
}
