/*
 * Serializable settings bean holding an int space limit that defaults to -1 and a local path
 * string. Lombok generates the getters, setters, equals, hashCode and toString, plus a no-argument
 * constructor and an all-fields constructor. The annotations give the two fields positions 2 and 3
 * for generation into the named proto file.
 */
package com.appdynamics.netviz.api.dto.pcap;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@UiCodeGen
@GenProto(protoFile = "NetVizControllerConfiguration.proto")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StorageSettings implements SingularitySerializable {

  @IgnoreProtoGen
  private static final long serialVersionUID = 1L;

  @FieldPosition(2)
  private int maxAllocatedSpace = -1;

  @FieldPosition(3)
  private String localPath;
}
