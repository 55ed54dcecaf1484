package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * Marker of the result objects a transient operation sends back to the controller.
 * In JSON an instance carries its class name (property "@class"), so the concrete type is
 * restored when it is read back.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public interface ITransientOperationResult extends SingularitySerializable {
}
