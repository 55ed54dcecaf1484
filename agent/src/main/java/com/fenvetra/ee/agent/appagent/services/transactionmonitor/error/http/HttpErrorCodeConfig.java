/*
 * Describes an HTTP status range treated as an error, with a message, a disabled flag and a
 * URL-capture setting. It also holds built-in defaults: exact entries for 401, 404 and 500 that
 * always capture URLs, plus a catch-all for 400 to 505 that follows a global default.
 * getStaticErrorCode resolves a status against those defaults, and single-code configs carry a
 * prebuilt HttpErrorCodeObject.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import java.util.HashMap;
import java.util.Map;

public class HttpErrorCodeConfig {

    public enum CaptureURLSettings {
        CAPTURE_URL_TRUE , CAPTURE_URL_FALSE , CAPTURE_URL_USE_DEFAULT
    }

    /**
     * Shared by every config that uses CAPTURE_URL_USE_DEFAULT: when set to true, those configs
     * stop capturing URLs, while the explicit TRUE and FALSE settings ignore it.
     */
    private static boolean DEFAULT_DONT_CAPTURE_URL = false;

    private static HttpErrorCodeConfig HTTP_ERROR_CODE_401 = new HttpErrorCodeConfig ("Unauthorized", 401, 401, false, HttpErrorCodeConfig.CaptureURLSettings.CAPTURE_URL_TRUE);
    private static HttpErrorCodeConfig HTTP_ERROR_CODE_404 = new HttpErrorCodeConfig ("Page Not Found", 404, 404, false, HttpErrorCodeConfig.CaptureURLSettings.CAPTURE_URL_TRUE);
    private static HttpErrorCodeConfig HTTP_ERROR_CODE_500 =  new HttpErrorCodeConfig ("Internal Server Error", 500, 500, false, HttpErrorCodeConfig.CaptureURLSettings.CAPTURE_URL_TRUE);
    /**
     * Catch-all for codes 400 to 505; because its bounds differ, it has no prebuilt
     * HttpErrorCodeObject.
     */
    private static HttpErrorCodeConfig HTTP_ERROR_CODE_ERROR = new HttpErrorCodeConfig("HTTP Error Code", 400, 505, false, HttpErrorCodeConfig.CaptureURLSettings.CAPTURE_URL_USE_DEFAULT);

    private static final Map<Integer, HttpErrorCodeConfig> staticErrorCodeMap = new HashMap<Integer,HttpErrorCodeConfig>();
    static
    {
        staticErrorCodeMap.put(401, HTTP_ERROR_CODE_401);
        staticErrorCodeMap.put(404, HTTP_ERROR_CODE_404);
        staticErrorCodeMap.put(500, HTTP_ERROR_CODE_500);
    }

    public static HttpErrorCodeConfig getStaticErrorCode(int errorCode)
    {
        // Exact codes win over the range: 404 returns the 404 config, 403 falls through to the
        // catch-all, and 302 or 600 return null.
        HttpErrorCodeConfig config = staticErrorCodeMap.get(errorCode);
        if (config != null)
        {
            return config;
        }
        else if (errorCode >= 400 && errorCode <= 505)
        {
            return HTTP_ERROR_CODE_ERROR;
        }
        return null;
    }

    public static HttpErrorCodeConfig getStaticErrorRange( ) {
        return HTTP_ERROR_CODE_ERROR ;
    }

    public static boolean isCapturingErrorURLs() {
        boolean bReturn = false;
        // Checks only the three exact-code configs in the map, not the catch-all. The assignment
        // inside the condition keeps the first true value and stops the loop, so with the configs
        // above this returns true.
        for (HttpErrorCodeConfig config : staticErrorCodeMap.values())
        {
            if (bReturn = config.isCaptureURL()) {
                break;
            }
        }
        return bReturn;
    }

    public static boolean getDefaultDontCaptureURL() {
        return DEFAULT_DONT_CAPTURE_URL;
    }

    public static void setDefaultDontCaptureURL(boolean defaultDontCaptureURL) {
        DEFAULT_DONT_CAPTURE_URL = defaultDontCaptureURL;
    }


    private final String errorMessage;
    private final int lowerBound;
    private final int upperBound;
    private final boolean disabled;
    private final CaptureURLSettings captureURL;
    private HttpErrorCodeObject httpErrorCodeObject;

    public HttpErrorCodeConfig(String errorMessage, int lowerBound, int upperBound, boolean disabled) {
        this(errorMessage, lowerBound, upperBound, disabled, HttpErrorCodeConfig.CaptureURLSettings.CAPTURE_URL_USE_DEFAULT);
    }

    public HttpErrorCodeConfig(String errorMessage, int lowerBound, int upperBound, boolean disabled, HttpErrorCodeConfig.CaptureURLSettings captureURL) {
        this.errorMessage = errorMessage;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.disabled = disabled;
        this.captureURL = captureURL;
        // Only a single-code config gets an HttpErrorCodeObject named by its code, such as "404";
        // for a range such as 400 to 505, getHttpErrorCodeObject returns null.
        if (lowerBound == upperBound) {
            httpErrorCodeObject = new HttpErrorCodeObject(this, String.valueOf(lowerBound));
        }
    }

    public boolean isError(int httpCode) {
        // Both bounds are inclusive, so a config for 400 to 505 accepts 400 and 505 but not 506.
        return (lowerBound <= httpCode && httpCode <= upperBound);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getLowerBound() {
        return lowerBound;
    }

    public int getUpperBound() {
        return upperBound;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public HttpErrorCodeObject getHttpErrorCodeObject() {
        return httpErrorCodeObject;
    }

    public boolean isCaptureURL() {
        switch (captureURL)
        {
            case CAPTURE_URL_TRUE : return true;
            case CAPTURE_URL_FALSE : return false;
            // The global default is read on every call, so changing it takes effect at once for
            // existing configs.
            case CAPTURE_URL_USE_DEFAULT : return !DEFAULT_DONT_CAPTURE_URL;
            default: return false;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("HttpErrorCodeConfig");
        sb.append("[errorMessage='").append(errorMessage).append('\'');
        sb.append(", lowerBound=").append(lowerBound);
        sb.append(", upperBound=").append(upperBound);
        sb.append(", disabled=").append(disabled);
        sb.append(", captureURL=").append(captureURL);
        sb.append(']');
        return sb.toString();
    }
}
