package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * Marker of the parameter objects a transient operation request carries from the controller.
 * In JSON an instance carries its class name (property "@class"), so the concrete type is
 * restored when it is read back.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public interface ITransientOperationParameters extends SingularitySerializable {
}
