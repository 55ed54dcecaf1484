/*
 * Holds a cookie's name, value, path, max age and secure flag, which are either given directly or
 * read lazily from a wrapped cookie object. When built from an object, getPath, getValue and
 * getSecure each fetch their field through RequestReflector on the first call and store it for
 * later calls. A failed read stores "", "" or FALSE instead, so it is not retried. The failure is
 * logged only when the exception's isCached returns false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

public class RequestCookie {
    static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.servlet.Cookie");
    private String path;
    private String name;
    private String value;
    /**
     * Stays -1 unless setMaxAge is called; it is never read from the wrapped object.
     */
    private int maxAge = -1;
    /**
     * Boxed so that null can mean "not yet read" for a lazily loaded cookie.
     */
    private Boolean secure;
    /**
     * The wrapped cookie, read through reflection; it is null for the constructors that take
     * explicit values, whose getters then just return the fields.
     */
    private Object cookieObject;

    public RequestCookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public RequestCookie(String name, String value, String path) {
        this.name = name;
        this.value = value;
        this.path = path;
    }

    /**
     * Only the name is stored here; value, path and secure are pulled from the cookie on demand.
     */
    public RequestCookie(String name, Object cookie) {
        this.name = name;
        cookieObject = cookie;
    }

    public String getPath() {
        // A path that is already set, including one set by setPath, is never overwritten by the
        // lazy read.
        if (this.path == null && cookieObject != null) {
            try {
                this.path = com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector
                        .getInstance().getCookiePath(cookieObject);
            } catch (ReflectionException e) {
                if (!e.isCached()) {
                    logger.error("Error getting cookie path",
                            e);
                }
                this.path = "";
            }
        }
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        if (this.value == null && cookieObject != null) {
            try {
                this.value = com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector
                        .getInstance().getCookieValue(cookieObject);
            } catch (ReflectionException e) {
                if (!e.isCached()) {
                    logger.error("Error getting cookie value",
                            e);
                }
                this.value = "";
            }
        }
        return this.value;

    }

    public void setValue(String value) {
        this.value = value;
    }


    public int getMaxAge() {
        return this.maxAge;
    }

    public Boolean getSecure() {
        if (secure == null && cookieObject != null) {
            try {
                // Secure goes through a static RequestReflector method, while path and value go
                // through getInstance().
                secure = com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector
                        .getCookieSecure(cookieObject);
            } catch (ReflectionException e) {
                if (!e.isCached()) {
                    logger.error("Error in cookie.getSecure()",
                            e);
                }
                secure = Boolean.FALSE;
            }
        }
        // Null only when there is no wrapped object and setSecure was never called.
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setMaxAge(int maxAgeInput) {
        this.maxAge = maxAgeInput;
    }


    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\nCookie --- ");
        // Reads the fields directly, so a lazily loaded value or path shows as null until its
        // getter has run.
        sb.append("Name->").append(name).append("  Value ->").append(value).append("  Path->").append(path);
        return sb.toString();
    }
}
