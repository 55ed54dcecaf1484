package com.fenvetra.ee.service.analytics.collector;

import com.fenvetra.ee.controller.api.dto.SQLParameterType;
import com.fenvetra.ee.service.analytics.collector.limiter.CharSequenceLengthLimiter;
import com.fenvetra.ee.service.analytics.collector.limiter.CharSequenceSizeLimiter;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;

/**
 * Generate a SQL Data snapshot.  Example is shown after the JSON object<br/>
 * <br/>
 * <tt>
 * {"metricKey":{"key1":value1,"key2":value2,...,"keyN":valueN}}
 * <br/>
 *
 * {"sqlData":{"select":"select foo from bar","parameter_0":"BAR"}}
 * </tt>
 */
public class SQLDataSpy extends KeyValueSpy {

    public SQLDataSpy(Map<String, Object> accumulatedData, Object nullValueMarker) {
        this(accumulatedData, nullValueMarker, new CharSequenceLengthLimiter());
    }

    public SQLDataSpy(Map<String, Object> accumulatedData, Object nullValueMarker,
                      CharSequenceSizeLimiter charSequenceSizeLimiter) {
        super(accumulatedData, nullValueMarker, charSequenceSizeLimiter);
    }


    void accumulateSingleParameter(String parameterName, String value, SQLParameterType type) {
        Object val;

        // The marker is also matched by identity here, and a null becomes the marker so the key
        // stays in the output as null.
        if (value == null || value == nullValueMarker) {
            // Put it in as a null value...but don't remove the parameter
            val = nullValueMarker;
        } else if(type == SQLParameterType.INTEGER) {
            // Text that does not parse, such as "12abc", is kept as the raw string rather than
            // dropped.
            try {
                val = Integer.valueOf(value);
            } catch(NumberFormatException ignored) {
                val = value; //not a valid int. return as string value
            }
        } else if(type == SQLParameterType.FLOAT) {
            try {
                val = Float.valueOf(value);
            } catch(NumberFormatException ignored) {
                val = value; //not a valid float. return as string value
            }
        } else if(type == SQLParameterType.BOOLEAN) {
            // Only "true" or "false" in any case becomes a Boolean; "1" or "yes" stay strings.
            if(StringOperations.eqIgnoresCase(value, Boolean.TRUE.toString())) {
                val = Boolean.TRUE;
            } else if(StringOperations.eqIgnoresCase(value, Boolean.FALSE.toString())) {
                val = Boolean.FALSE;
            } else {
                val = value;//when invalid boolean, return as string
            }
        } else {
            // Fallback to the string representation
            val = value;
        }

        // A parameter name seen twice builds a JSON array for that key.
        populateAccumulatedData(parameterName, val);
    }


    void spy(StringBuilder sb) {
        buildJson(sb, "sqlData");
    }
}
