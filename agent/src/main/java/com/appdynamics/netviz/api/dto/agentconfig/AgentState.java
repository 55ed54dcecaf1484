/*
 * Two-value agent state, enabled or disabled, used by agent records, configurations and config
 * actions.
 */
package com.appdynamics.netviz.api.dto.agentconfig;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

@UiCodeGen
public enum AgentState  implements SingularitySerializable {

    ENABLED,DISABLED
}
