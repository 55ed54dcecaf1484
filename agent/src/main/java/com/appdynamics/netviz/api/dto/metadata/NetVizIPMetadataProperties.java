/*
 * Holds a single boolean option that NetVizIPMetadata reaches through its properties field; Lombok
 * supplies accessors, equality and both constructors.
 */
package com.appdynamics.netviz.api.dto.metadata;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@GenProto(protoFile = "NetVizControllerConfiguration.proto")
public class NetVizIPMetadataProperties implements SingularitySerializable
{
    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    /**
     * As a primitive, flag is false after the no-arg constructor, and Lombok names its getter
     * isFlag.
     */
    @FieldPosition(2)
    private boolean flag;
}
