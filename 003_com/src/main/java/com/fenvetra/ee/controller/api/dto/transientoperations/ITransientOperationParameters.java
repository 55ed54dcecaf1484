package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * Marker of the parameter objects a transient operation request carries from the controller.
 */
public interface ITransientOperationParameters extends SingularitySerializable {
}
