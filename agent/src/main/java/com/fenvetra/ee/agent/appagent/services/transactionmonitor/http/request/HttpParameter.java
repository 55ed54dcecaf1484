/*
 * Holds one request parameter's name and values and tests them against regex patterns or exact
 * strings. Pattern tests use find, so a hit anywhere counts; for example, the pattern "id" matches
 * the name "userid".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpParameter {

    private String name;
    private List<String> values = new ArrayList<String>(1);

    public HttpParameter(String name, String[] values) {
        this.name = name;
        // Arrays.asList wraps the given array as a fixed-size list and replaces the initial
        // ArrayList, so values cannot be added or removed afterwards.
        this.values = Arrays.asList(values);

    }

    /**
     * Returns true as soon as any value contains a match, and false when there are no values.
     */
    public boolean matchValue(Pattern valuePattern) {
        for (String paramValue : values) {
            Matcher matcher = valuePattern.matcher(paramValue);
            if (matcher.find()) {
                return true;
            }

        }
        return false;
    }

    public List<String> getValues() {
        return values;
    }

    public boolean matchName(Pattern namePattern) {
        Matcher matcher = namePattern.matcher(name);
        return matcher.find();
    }

    /**
     * Exact, case-sensitive equality against each value, unlike the regex overload.
     */
    public boolean matchValue(String valueRead) {
        return values.contains(valueRead);
    }


    public String getName() {
        return name;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\nHttp Parameter -");
        sb.append("Param Name").append(name);
        for (String value : values) {
            sb.append("-").append(value);
        }
        return sb.toString();
    }
}
