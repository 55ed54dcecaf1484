/*
 * Names a call from a source entity to a destination entity within one application. It is
 * serialized through the protobuf schema in NetVizControllerConfiguration.proto, with
 * @FieldPosition giving each field's position. Lombok @Data builds equals and hashCode over all
 * three fields, so two chains with the same endpoints and application id compare equal.
 */
package com.appdynamics.netviz.api.dto.metadata;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import lombok.Data;
import lombok.NonNull;

@UiCodeGen
@GenProto(protoFile = "NetVizControllerConfiguration.proto")
@Data
public class CallChain implements SingularitySerializable {

  @IgnoreProtoGen
  private static final long serialVersionUID = 1L;

  @FieldPosition(2)
  private @NonNull EntityDefinition sourceEntity;
  @FieldPosition(3)
  private @NonNull EntityDefinition destEntity;
  @FieldPosition(4)
  private long applicationId;

  public CallChain(EntityDefinition sourceEntity, EntityDefinition destinationEntity, long applicationId) {
    this.sourceEntity = sourceEntity;
    destEntity = destinationEntity;
    this.applicationId = applicationId;
  }
}
