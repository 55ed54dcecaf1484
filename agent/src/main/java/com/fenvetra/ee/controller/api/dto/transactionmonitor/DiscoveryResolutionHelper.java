package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import java.util.Locale;

/**
 * Reads the discovery resolution of an entry point (how fine grained discovered names are, e.g.
 * "class" or "method") from configuration text.
 */
public final class DiscoveryResolutionHelper {

    private DiscoveryResolutionHelper() {
    }

    /**
     * The value upper case with '-' and ' ' as '_'; null or blank gives null.
     */
    public static String getEnumValue(String value) {
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        // Locale.ENGLISH keeps the upper-casing independent of the default locale. " per-method x
        // " gives "PER_METHOD_X", and each space becomes its own '_'.
        return value.trim().toUpperCase(Locale.ENGLISH).replace('-', '_').replace(' ', '_');
    }
}
