/*
 * Describes an event raised when a business transaction exceeds its response-time threshold. It
 * records the observed response time as a number, the warning and critical thresholds as strings,
 * request context, and name/value arrays for user data, HTTP parameters, cookies and errors, plus
 * SQL statement details. The full constructor routes every value through the setters, so Map
 * arguments are converted with NameValuePair.convertMap and the observed time is parsed leniently.
 * The NameValuePair[] constructor instead passes the raw pairs to EventDetails and leaves these
 * fields unset.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.List;
import java.util.Map;

@UiCodeGen
@TSCodeGen(exclude = true)
public class BTResponseTimeViolationEventDetails extends EventDetails {
    private static final long serialVersionUID = 1L;
    /**
     * Starts at 0 and keeps its previous value when the string setter receives input it cannot
     * parse.
     */
    private long observedRT;
    private String warningThreshold;
    private String criticalThreshold;
    private String url;
    private String sessionID;
    private String userPrincipal;
    private NameValuePair[] userData;
    private NameValuePair[] httpParams;
    private NameValuePair[] cookies;
    private NameValuePair[] errorDetails;
    /**
     * Starts as an empty array and the setter ignores null, so the getter never returns null.
     */
    private SQLStatementDetails[] sqlStatementDetails = new SQLStatementDetails[0];

    public BTResponseTimeViolationEventDetails() {
        // do nothing
    }

    public BTResponseTimeViolationEventDetails(NameValuePair[] eventDetails) {
        super(eventDetails);
    }

    /**
     * The SQL statement list must be non-null, because its size is read directly; the Map
     * arguments are passed straight to NameValuePair.convertMap.
     */
    public BTResponseTimeViolationEventDetails(String observedRT, String warningThreshold, String criticalThreshold, String url, String sessionID, String userPrincipal, Map<String, String> httpParams, Map<String, String> cookies, Map<String, String> userData, List<SQLStatementDetails> queries, Map<String, String> errors) {
        setObservedRT(observedRT);
        setWarningThreshold(warningThreshold);
        setCriticalThreshold(criticalThreshold);
        setUrl(url);
        setSessionID(sessionID);
        setUserPrincipal(userPrincipal);
        setHttpParams(httpParams);
        setCookies(cookies);
        setUserData(userData);
        // A null queries list throws NullPointerException here, before the error details are set.
        setSqlStatementDetails(CollectionHelper.collectionToArray(queries, new SQLStatementDetails[queries.size()]));
        setErrorDetails(errors);
    }

    public long getObservedRT() {
        return observedRT;
    }

    public void setObservedRT(long observedRT) {
        this.observedRT = observedRT;
    }

    /**
     * Example: "250" stores 250, while null, "" or "abc" keep the current value, which is 0 on a
     * new object.
     */
    public void setObservedRT(String observedRT) {
        this.observedRT = safeParseLong(observedRT, this.observedRT);
    }

    public String getWarningThreshold() {
        return warningThreshold;
    }

    public void setWarningThreshold(String warningThreshold) {
        this.warningThreshold = warningThreshold;
    }

    public String getCriticalThreshold() {
        return criticalThreshold;
    }

    public void setCriticalThreshold(String criticalThreshold) {
        this.criticalThreshold = criticalThreshold;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public NameValuePair[] getUserData() {
        return userData;
    }

    public void setUserData(NameValuePair[] userData) {
        this.userData = userData;
    }

    public void setUserData(Map<String, String> userData) {
        this.userData = NameValuePair.convertMap(userData);
    }

    public SQLStatementDetails[] getSqlStatementDetails() {
        return sqlStatementDetails;
    }

    /**
     * A null argument leaves the current array in place instead of clearing it.
     */
    public void setSqlStatementDetails(SQLStatementDetails[] sqlStatementDetails) {
        if (sqlStatementDetails != null) {
            this.sqlStatementDetails = sqlStatementDetails;
        }
    }

    /**
     * @return the sessionID
     */
    public String getSessionID() {
        return sessionID;
    }

    /**
     * @param sessionID the sessionID to set
     */
    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    /**
     * @return the userPrincipal
     */
    public String getUserPrincipal() {
        return userPrincipal;
    }

    /**
     * @param userPrincipal the userPrincipal to set
     */
    public void setUserPrincipal(String userPrincipal) {
        this.userPrincipal = userPrincipal;
    }

    /**
     * @return the httpParams
     */
    public NameValuePair[] getHttpParams() {
        return httpParams;
    }

    /**
     * @param httpParams the httpParams to set
     */
    public void setHttpParams(NameValuePair[] httpParams) {
        this.httpParams = httpParams;
    }

    public void setHttpParams(Map<String, String> httpParams) {
        this.httpParams = NameValuePair.convertMap(httpParams);
    }

    /**
     * @return the cookies
     */
    public NameValuePair[] getCookies() {
        return cookies;
    }

    /**
     * @param cookies the cookies to set
     */
    public void setCookies(NameValuePair[] cookies) {
        this.cookies = cookies;
    }

    public void setCookies(Map<String, String> cookies) {
        this.cookies = NameValuePair.convertMap(cookies);
    }

    public NameValuePair[] getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(NameValuePair[] errors) {
        this.errorDetails = errors;
    }

    public void setErrorDetails(Map<String, String> errors) {
        this.errorDetails = NameValuePair.convertMap(errors);
    }

    /**
     * Returns defaultLong for null or empty input and for anything Long.parseLong rejects, for
     * example "12.5" or "9223372036854775808", which overflows a long.
     */
    private long safeParseLong(String str, long defaultLong) {
        if (str == null || str.length() == 0) {
            return defaultLong;
        }
        try {
            return Long.parseLong(str);
        } catch (Exception e) {
            // unparsable input falls back to the default
        }
        return defaultLong;
    }
}
