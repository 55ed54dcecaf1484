/*
 * Holds one virtual-page rule as an array of URL regular expressions plus a method string, with
 * equals, hashCode and toString built from both fields, so rules with the same contents compare
 * equal and hash alike.
 */
package com.fenvetra.ee.controller.api.brumuiconfig;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A browser agent rule for virtual pages: the URLs (regular expressions) and method it applies to.
 */
public class JSAgentVirtualPageRule implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * The setter keeps the caller's array reference, so later changes to that array also change
     * this rule's equality and hash.
     */
    private String[] regexUrls;
    private String method;

    public JSAgentVirtualPageRule() {
    }

    public String[] getRegexUrls() {
        return regexUrls;
    }

    public void setRegexUrls(String[] regexUrls) {
        this.regexUrls = regexUrls;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        JSAgentVirtualPageRule that = (JSAgentVirtualPageRule) o;
        return java.util.Arrays.equals(regexUrls, that.regexUrls)
                && java.util.Objects.equals(method, that.method);
    }

    @Override
    public int hashCode() {
        // With both fields null, Arrays.hashCode and Objects.hashCode give 0, so the result is
        // 17*31 = 527 and then 527*31 = 16337.
        int result = 17;
        result = 31 * result + java.util.Arrays.hashCode(regexUrls);
        result = 31 * result + java.util.Objects.hashCode(method);
        return result;
    }

    @Override
    public String toString() {
        return "JSAgentVirtualPageRule{" + "regexUrls=" + java.util.Arrays.toString(regexUrls) + ", method=" + method + "}";
    }
}
