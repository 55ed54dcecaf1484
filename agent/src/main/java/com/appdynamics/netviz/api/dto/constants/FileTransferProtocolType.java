/*
 * Names file transfer protocols for UI code generation; SCP is the only constant.
 */
package com.appdynamics.netviz.api.dto.constants;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
public enum FileTransferProtocolType {
  SCP
}
