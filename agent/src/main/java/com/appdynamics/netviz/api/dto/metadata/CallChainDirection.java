/*
 * Tells which side of a call chain a segment describes; every CallChainSegment constructor rejects
 * a null direction.
 */
package com.appdynamics.netviz.api.dto.metadata;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

@UiCodeGen
public enum CallChainDirection implements SingularitySerializable {
    ENTRY,
    EXIT
}
