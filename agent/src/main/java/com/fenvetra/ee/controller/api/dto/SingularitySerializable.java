package com.fenvetra.ee.controller.api.dto;

import java.io.Serializable;

/**
 * Marker for data objects exchanged between an agent and its controller. Implementations are plain
 * serializable data holders with a no-argument constructor.
 */
public interface SingularitySerializable extends Serializable {
}
