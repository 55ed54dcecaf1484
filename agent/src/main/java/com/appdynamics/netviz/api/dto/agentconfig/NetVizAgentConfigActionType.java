/*
 * Kinds of config action: state change, DMM change, packet capture trigger or settings,
 * registration response, delete.
 */
package com.appdynamics.netviz.api.dto.agentconfig;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

@UiCodeGen
public enum NetVizAgentConfigActionType  implements SingularitySerializable {
    STATECHANGE,DMMCHANGE,PCAP_TRIGGER,PCAP_SETTINGS,REGISTRATION_RESPONSE,DELETE
}
