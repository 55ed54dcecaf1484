package com.appdynamics.netviz.api.dto.pcap;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The capture part of a packet capture setting (field 3 of PacketCaptureSettings). Nothing in the
 * agent reads its contents, so it carries no fields of its own.
 */
@UiCodeGen
@GenProto(protoFile = "NetVizControllerConfiguration.proto")
@Data
@NoArgsConstructor
public class CaptureSettings implements SingularitySerializable {

  /**
   * Excluded from the generated proto message; it only versions Java serialization.
   */
  @IgnoreProtoGen
  private static final long serialVersionUID = 1L;
}
