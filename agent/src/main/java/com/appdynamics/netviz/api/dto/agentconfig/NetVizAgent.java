/*
 * Describes one NetViz agent: host identity, install details, OS, IP addresses, DMM mode and
 * enabled state. Lombok generates the accessors, toString and three constructors, and a fourth is
 * written by hand. Identity rests on uniqueHostId alone.
 */
package com.appdynamics.netviz.api.dto.agentconfig;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Data
@NoArgsConstructor
@RequiredArgsConstructor
@EqualsAndHashCode(of = "uniqueHostId")
@AllArgsConstructor
@UiCodeGen
@GenProto(protoFile = "NetVizControllerConfiguration.proto")
public class NetVizAgent implements SingularitySerializable{

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;
    @FieldPosition(2)
    private long id = -1;
    @FieldPosition(3)
    @NonNull
    private String uniqueHostId;
    @FieldPosition(4)
    private long lastUpdateTimestamp;
    @FieldPosition(5)
    private String hostName;
    @FieldPosition(6)
    private String version;
    @FieldPosition(7)
    private String osName;
    @FieldPosition(8)
    private String osVersion;
    @FieldPosition(9)
    private long lastStart;
    @FieldPosition(10)
    private String installDir;
    @FieldPosition(11)
    private long installTime;
    @FieldPosition(12)
    private int processID;
    @FieldPosition(13)
    private List<String> ipAddresses;
    @FieldPosition(14)
    @NonNull
    private NetVizDMMMode netVizDmmMode;
    @FieldPosition(15)
    @NonNull
    private AgentState state;
    @FieldPosition(16)
    private String configurationSettings;

    /**
     * Fields not passed here keep their defaults: id is -1, installTime is 0, and hostName,
     * osName, osVersion, ipAddresses and configurationSettings are null.
     */
    public NetVizAgent(String uniqueHostId, long lastUpdateTimestamp, String version, long lastStart, String installDir, int processID, NetVizDMMMode dmmMode, AgentState state) {
        this.uniqueHostId = uniqueHostId;
        this.lastUpdateTimestamp = lastUpdateTimestamp;
        this.version = version;
        this.lastStart = lastStart;
        this.installDir = installDir;
        this.processID = processID;
        this.netVizDmmMode = dmmMode;
        this.state = state;
    }
}
