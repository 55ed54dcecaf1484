package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A rule that selects the requests of one entry point type (servlet, POJO, JMS, ...) for a custom
 * business transaction, an exclude or a service endpoint. When several custom rules match, the one
 * with the highest priority wins; a disabled rule matches nothing.
 * In JSON an instance carries its class name (property "@class"), so the concrete type is
 * restored when it is read back.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public interface IMatchPointRule extends SingularitySerializable {

    /**
     * A rule that returns false here matches nothing, whatever its priority.
     */
    boolean isEnabled();

    /**
     * When several custom rules match, higher values win. Nothing here limits the range.
     */
    int getPriority();
}
