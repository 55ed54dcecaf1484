/*
 * Converts StringMatch objects, and their match-type enums, between the API and boot forms. The
 * public entry points first translate the match type by enum name. They then pass the object and
 * the translated type to StringMatchConverterHelper, which builds the result.
 */
package com.fenvetra.ee.util.dtoconvert;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.Map;

/**
 * Converts the various versions of StringMatch and its match type enum
 */
public abstract class StringMatchConverter extends ABootConverter {
    private final static Map<String, StringMatchBootType> MAP_OF_STRING_MATCH_BOOT_TYPES = createMapFromEnum(StringMatchBootType.values());
    private final static Map<String, StringMatchType> MAP_OF_STRING_MATCH_TYPES = createMapFromEnum(StringMatchType.values());

    public static StringMatchBoot convertToStringMatchBoot(StringMatch stringMatch) {
        // getMatchType is called before the helper checks for ALWAYS_MATCH. A null stringMatch
        // therefore throws NullPointerException here, and the sentinel's type is translated and
        // then discarded.
        return StringMatchConverterHelper.convertToStringMatchBoot(stringMatch,getStringMatchBootType(stringMatch.getMatchType()));
    }
    public static StringMatch convertToStringMatch(StringMatchBoot stringMatchBoot) {
        return StringMatchConverterHelper.convertToStringMatch(stringMatchBoot,getStringMatchType(stringMatchBoot.getMatchType()));
    }

    public static StringMatchBootType getStringMatchBootType(StringMatchType stringMatchType) {
        // No fallback value is given, so a null type, or a name missing from the target enum,
        // gives null.
        return convertGeneric(stringMatchType, MAP_OF_STRING_MATCH_BOOT_TYPES);
    }

    public static StringMatchType getStringMatchType(StringMatchBootType stringMatchBootType) {
        return convertGeneric(stringMatchBootType, MAP_OF_STRING_MATCH_TYPES);
    }
}
