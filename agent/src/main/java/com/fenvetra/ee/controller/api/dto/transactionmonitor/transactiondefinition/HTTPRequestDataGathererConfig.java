/*
 * Holds the choices of what to collect from an HTTP request: lists of parameters, cookies, headers
 * and session keys to read, plus switches for the user principal, the URL and the session id. It
 * is a plain carrier whose fields are set and read back unchanged. Equality, hash and text cover
 * exactly the fields declared in this class.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * Collects HTTP request data: parameters, cookies, headers, session keys, the user principal (optionally through an expression), the URL and the session id.
 */
public class HTTPRequestDataGathererConfig extends ADataGathererConfig {

    private static final long serialVersionUID = 1L;

    /**
     * Array fields are stored and returned by reference, not copied, so edits made through a
     * returned array change this object and its hash.
     */
    private HTTPRequestParameter[] requestParameters;
    private String[] cookieNames;
    private String[] headers;
    private String[] sessionKeys;
    private boolean gatherUserPrincipal;
    /**
     * Kept alongside gatherUserPrincipal; nothing in this class checks that it is set when the
     * flag is on, or evaluates it.
     */
    private String userPrincipalEvalExpression;
    private boolean gatherURL;
    private boolean gatherSessionId;

    public HTTPRequestDataGathererConfig() {
    }

    public HTTPRequestParameter[] getRequestParameters() {
        return requestParameters;
    }

    public void setRequestParameters(HTTPRequestParameter[] requestParameters) {
        this.requestParameters = requestParameters;
    }

    public String[] getCookieNames() {
        return cookieNames;
    }

    public void setCookieNames(String[] cookieNames) {
        this.cookieNames = cookieNames;
    }

    public String[] getHeaders() {
        return headers;
    }

    public void setHeaders(String[] headers) {
        this.headers = headers;
    }

    public String[] getSessionKeys() {
        return sessionKeys;
    }

    public void setSessionKeys(String[] sessionKeys) {
        this.sessionKeys = sessionKeys;
    }

    public boolean isGatherUserPrincipal() {
        return gatherUserPrincipal;
    }

    public void setGatherUserPrincipal(boolean gatherUserPrincipal) {
        this.gatherUserPrincipal = gatherUserPrincipal;
    }

    public String getUserPrincipalEvalExpression() {
        return userPrincipalEvalExpression;
    }

    public void setUserPrincipalEvalExpression(String userPrincipalEvalExpression) {
        this.userPrincipalEvalExpression = userPrincipalEvalExpression;
    }

    public boolean isGatherURL() {
        return gatherURL;
    }

    public void setGatherURL(boolean gatherURL) {
        this.gatherURL = gatherURL;
    }

    public boolean isGatherSessionId() {
        return gatherSessionId;
    }

    public void setGatherSessionId(boolean gatherSessionId) {
        this.gatherSessionId = gatherSessionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so a different ADataGathererConfig subclass with the same arrays is
        // never equal.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        HTTPRequestDataGathererConfig that = (HTTPRequestDataGathererConfig) o;
        // Fields inherited from ADataGathererConfig are not compared here. Arrays are compared
        // element by element and in order, so headers {"Host","Accept"} and {"Accept","Host"}
        // differ; requestParameters elements compare through HTTPRequestParameter.equals.
        return java.util.Arrays.equals(requestParameters, that.requestParameters)
                && java.util.Arrays.equals(cookieNames, that.cookieNames)
                && java.util.Arrays.equals(headers, that.headers)
                && java.util.Arrays.equals(sessionKeys, that.sessionKeys)
                && gatherUserPrincipal == that.gatherUserPrincipal
                && java.util.Objects.equals(userPrincipalEvalExpression, that.userPrincipalEvalExpression)
                && gatherURL == that.gatherURL
                && gatherSessionId == that.gatherSessionId;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals in the same order, keeping equal configs on equal hashes;
        // a null array contributes 0.
        int result = 17;
        result = 31 * result + java.util.Arrays.hashCode(requestParameters);
        result = 31 * result + java.util.Arrays.hashCode(cookieNames);
        result = 31 * result + java.util.Arrays.hashCode(headers);
        result = 31 * result + java.util.Arrays.hashCode(sessionKeys);
        result = 31 * result + java.util.Objects.hashCode(gatherUserPrincipal);
        result = 31 * result + java.util.Objects.hashCode(userPrincipalEvalExpression);
        result = 31 * result + java.util.Objects.hashCode(gatherURL);
        result = 31 * result + java.util.Objects.hashCode(gatherSessionId);
        return result;
    }

    @Override
    public String toString() {
        // Array fields print their contents through Arrays.toString, or null when unset.
        return "HTTPRequestDataGathererConfig{" + "requestParameters=" + java.util.Arrays.toString(requestParameters) + ", cookieNames=" + java.util.Arrays.toString(cookieNames) + ", headers=" + java.util.Arrays.toString(headers) + ", sessionKeys=" + java.util.Arrays.toString(sessionKeys) + ", gatherUserPrincipal=" + gatherUserPrincipal + ", userPrincipalEvalExpression=" + userPrincipalEvalExpression + ", gatherURL=" + gatherURL + ", gatherSessionId=" + gatherSessionId + "}";
    }
}
