package com.fenvetra.ee.util.dtoconvert;

import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.util.dtobootimpl.CallTypeBoot;

import java.util.Map;

/**
 * Converts the various versions of the CallType enum
 */
public abstract class CallTypeConverter extends ABootConverter {
    /**
     * Built once at class load; these are lookup tables keyed by constant name for each direction.
     */
    private final static Map<String, CallType> MAP_OF_CALL_TYPES = createMapFromEnum(CallType.values());
    private final static Map<String, CallTypeBoot> MAP_OF_BOOT_CALL_TYPES = createMapFromEnum(CallTypeBoot.values());

    /**
     * Converts from a boot strap version to a normal version
     *
     * @param callTypeBoot boot strap flavour of this enum
     * @return normal flavour of this enum
     */
    public static CallType convert(CallTypeBoot callTypeBoot) {
        // Names missing from CallType map to UNDEFINED; null input still returns null.
        return convertGeneric(callTypeBoot,MAP_OF_CALL_TYPES,CallType.UNDEFINED);
    }

    /**
     * Converts from a normal version to a boot strap version
     *
     * @param callType normal flavour of this enum
     * @return boot flavour of this enum
     */
    public static CallTypeBoot convert(CallType callType) {
        // Names missing from CallTypeBoot map to UNDEFINED; null input still returns null.
        return convertGeneric(callType,MAP_OF_BOOT_CALL_TYPES,CallTypeBoot.UNDEFINED);
    }
}
