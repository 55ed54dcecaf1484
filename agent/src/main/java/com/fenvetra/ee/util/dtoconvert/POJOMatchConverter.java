/*
 * Translates a POJOMatchType into the POJOMatchTypeBoot constant with the same name through the
 * shared name map. No fallback is passed, so a null input, or a name missing from the boot enum,
 * yields null.
 */
package com.fenvetra.ee.util.dtoconvert;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.dtobootimpl.POJOMatchTypeBoot;

import java.util.Map;

public abstract class POJOMatchConverter extends ABootConverter {
    private final static Map<String, POJOMatchTypeBoot> MAP_OF_MATCH_TYPE_BOOTS = createMapFromEnum(POJOMatchTypeBoot.values());
    private final static Map<String, POJOMatchType> MAP_OF_MATCH_TYPES = createMapFromEnum(POJOMatchType.values());

    public static POJOMatchTypeBoot getPOJOMatchTypeBoot (POJOMatchType pojoMatchType) {
        return convertGeneric(pojoMatchType,MAP_OF_MATCH_TYPE_BOOTS);
    }
}
