/*
 * Gathers user data key/value pairs for one transaction into the map held by KeyValueSpy and later
 * writes them under "userData". Keys with a configured type conversion are cast according to that
 * entry. All other values are normalized first: null becomes the null marker, strings, numbers and
 * booleans are kept as they are, arrays are rendered with ArrayUtils.arrayFriendlyToString, and
 * anything else becomes its toString.
 */
package com.fenvetra.ee.service.analytics.collector;

import com.fenvetra.ee.service.analytics.collector.limiter.CharSequenceLengthLimiter;
import com.fenvetra.ee.service.analytics.collector.limiter.CharSequenceSizeLimiter;
import com.fenvetra.ee.service.analytics.common.TypeConversionConfigContainer;
import com.fenvetra.ee.service.analytics.common.TypeConversionDetail;
import com.fenvetra.ee.service.analytics.common.TypeConversionUtil;
import com.fenvetra.ee.util.collections.ArrayUtils;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;

import java.util.Map;

public class UserDataSpy extends KeyValueSpy {

    private final TypeConversionConfigContainer typeConversionConfigContainer;

    public UserDataSpy(Map<String, Object> accumulatedData, Object nullValueMarker, TypeConversionConfigContainer typeConversionConfigContainer) {
        this(accumulatedData, nullValueMarker, new CharSequenceLengthLimiter(), typeConversionConfigContainer);
    }

    public UserDataSpy(Map<String, Object> accumulatedData, Object nullValueMarker, CharSequenceSizeLimiter sizeCtrl, TypeConversionConfigContainer typeConversionConfigContainer) {
        super(accumulatedData, nullValueMarker, sizeCtrl);
        this.typeConversionConfigContainer = typeConversionConfigContainer;
    }

    /**
     * The conversion entry is looked up by the exact key name on every call, and a matching entry
     * overrides the default normalization.
     */
    void accumulate(String name, Object value) {
        Map<String, TypeConversionDetail> userDataTypeMap = typeConversionConfigContainer.getUserDataTypeConversions();
        TypeConversionDetail typeConversionDetail = userDataTypeMap.get(name);
        if (typeConversionDetail != null) {
            appendTypeConvertedFieldIfEnabled(name, value, typeConversionDetail);
        } else {
            if (value == null || value == nullValueMarker) {
                value = nullValueMarker;
            } else if (value instanceof String) {
                //do nothing
            } else if (ReflectionUtilityCommon.isNumber(value)) {
                //do nothing
            } else if (value instanceof Boolean) {
                //do nothing
            } else if (ReflectionUtilityCommon.isArray(value.getClass())) {
                // Arrays are handled before the generic toString so their elements are rendered
                // instead of the array's type-and-hash text.
                value = ArrayUtils.arrayFriendlyToString(value);
            } else {
                value = value.toString();
            }
            populateAccumulatedData(name, value);
        }

    }

    /**
     * The key is always recorded: when conversion is disabled or castField returns null, the null
     * marker is stored instead of dropping the entry.
     */
    private void appendTypeConvertedFieldIfEnabled(String name, Object value, TypeConversionDetail typeDetail) {
        Object appendedValue = nullValueMarker;
        if (typeDetail.isEnabled()) {
            Object convertedValue = TypeConversionUtil.castField(name, value, typeDetail);
            if (convertedValue != null) {
                appendedValue = convertedValue;
            }
        }
        populateAccumulatedData(name, appendedValue);
    }

    void spy(StringBuilder sb) {
        // Emits everything accumulated so far under the "userData" key.
        buildJson(sb, "userData");
    }
}
