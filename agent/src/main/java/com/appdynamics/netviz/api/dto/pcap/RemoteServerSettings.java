/*
 * Describes a remote file-transfer target: host, port, path, credentials and a
 * FileTransferProtocolType; Lombok generates accessors plus equals and hashCode over all fields.
 */
package com.appdynamics.netviz.api.dto.pcap;

import com.appdynamics.netviz.api.dto.constants.FileTransferProtocolType;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@ToString(exclude = "remotePassword")
@UiCodeGen
@GenProto(protoFile = "NetVizControllerConfiguration.proto")
public class RemoteServerSettings implements SingularitySerializable
{
    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    @FieldPosition(2)
    private String host;

    /**
     * port is -1 after the no-arg constructor, until a setter or the full constructor assigns it.
     */
    @FieldPosition(3)
    private int port = -1;

    @FieldPosition(4)
    private String remotePath;

    @FieldPosition(5)
    private String remoteUsername;

    @FieldPosition(6)
    private String remotePassword;

    @FieldPosition(7)
    private FileTransferProtocolType selectedProtocol;

    /**
     * Assigns all six fields in declaration order; the protocol parameter is stored in
     * selectedProtocol.
     */
    public RemoteServerSettings(String host, int port, String remotePath, String remoteUsername, String remotePassword, FileTransferProtocolType protocol)
    {
        this.host = host;
        this.port = port;
        this.remotePath = remotePath;
        this.remoteUsername = remoteUsername;
        this.remotePassword = remotePassword;
        this.selectedProtocol = protocol;
    }
}
