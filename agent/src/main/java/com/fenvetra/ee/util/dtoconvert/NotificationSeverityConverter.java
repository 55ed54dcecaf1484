package com.fenvetra.ee.util.dtoconvert;

import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.util.dtobootimpl.NotificationSeverityBoot;

import java.util.Map;

/**
 * Converts the various versions of the NotificationSeverity enum
 */
public abstract class NotificationSeverityConverter extends ABootConverter {
    private final static Map<String, NotificationSeverity> MAP_OF_NOTIFICATION_SEVERITIES =  createMapFromEnum(NotificationSeverity.values());
    private final static Map<String, NotificationSeverityBoot> MAP_OF_BOOT_NOTIFICATION_SEVERITIES =  createMapFromEnum(NotificationSeverityBoot.values());

    /**
     * Converts from a boot strap version to a normal version
     *
     * @param notificationSeverityBoot boot strap flavour of this enum
     * @return normal flavour of this enum
     */
    public static NotificationSeverity convert(NotificationSeverityBoot notificationSeverityBoot) {
        // No fallback: a boot severity name without a matching NotificationSeverity yields null.
        return convertGeneric(notificationSeverityBoot,MAP_OF_NOTIFICATION_SEVERITIES);
    }

    /**
     * Converts from a normal version to a boot strap version
     *
     * @param notificationSeverity normal flavour of this enum
     * @return boot flavour of this enum
     */
    public static NotificationSeverityBoot convert(NotificationSeverity notificationSeverity) {
        // Names missing from the boot enum become UNKNOWN, so this direction never returns null
        // for a non-null input.
        return convertGeneric(notificationSeverity,MAP_OF_BOOT_NOTIFICATION_SEVERITIES, NotificationSeverityBoot.UNKNOWN);
    }
}
