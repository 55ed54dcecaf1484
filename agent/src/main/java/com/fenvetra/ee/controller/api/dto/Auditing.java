package com.fenvetra.ee.controller.api.dto;

import java.util.Map;

/**
 * A configuration object whose state can be recorded in an audit trail: toAuditMap gives its
 * audited properties by name.
 */
public interface Auditing {

    /**
     * Keys become event property names; values are compared with equals.
     */
    Map<String, Object> toAuditMap();
}
