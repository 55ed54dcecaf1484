/*
 * Progress of a config action: pending, in progress, success or failure.
 */
package com.appdynamics.netviz.api.dto.agentconfig;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
public enum NetVizAgentConfigActionState {
    PENDING,FAILURE, SUCCESS,  INPROGRESS;
}
