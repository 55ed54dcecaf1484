/*
 * The three DMM modes an agent, configuration or action can carry: KPI, diagnostic and advanced.
 */
package com.appdynamics.netviz.api.dto.agentconfig;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

@UiCodeGen
public enum NetVizDMMMode  implements SingularitySerializable {
    KPI,DIAGNOSTIC,ADVANCED
}
