/*
 * Carries one IP address record with its optional FQDN and properties, the associated
 * EntityDefinition, timestamps and an application id; Lombok generates its accessors, equals,
 * hashCode, toString and three constructors.
 */
package com.appdynamics.netviz.api.dto.metadata;

import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Data
@GenProto(protoFile = "NetVizControllerConfiguration.proto")
@NoArgsConstructor
@RequiredArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(exclude = {"createdOn", "modifiedOn"})
@ToString(exclude = {"createdOn", "modifiedOn"})
public class NetVizIPMetadata implements SingularitySerializable
{
    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    @FieldPosition(2)
    private long id = -1;

    // With @NonNull, the setter and the generated constructors throw NullPointerException on null,
    // and the required-args constructor takes just ip and entity.
    @FieldPosition(3)
    @NonNull
    private String ip;

    @FieldPosition(4)
    private String fqdn;

    @FieldPosition(5)
    private NetVizIPMetadataProperties properties;

    @FieldPosition(6)
    @NonNull
    private EntityDefinition entity;

    @FieldPosition(7)
    private long createdOn;

    @FieldPosition(8)
    private long modifiedOn;

    @FieldPosition(9)
    private long applicationId;
}
