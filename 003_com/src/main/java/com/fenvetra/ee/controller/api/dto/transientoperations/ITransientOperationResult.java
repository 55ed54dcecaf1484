package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * Marker of the result objects a transient operation sends back to the controller.
 */
public interface ITransientOperationResult extends SingularitySerializable {
}
