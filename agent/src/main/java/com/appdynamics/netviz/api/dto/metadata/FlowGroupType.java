/*
 * Marks whether a flow group is mapped or unmapped.
 */
package com.appdynamics.netviz.api.dto.metadata;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
public enum FlowGroupType {
    UNMAPPED,
    MAPPED
}
