/*
 * Bundles the capture, storage and optional remote-server settings of one packet capture
 * configuration with a file name prefix, a remote-storage switch, and audit timestamps and user
 * names; Lombok supplies accessors, toString, constructors and equals and hashCode over every
 * field, timestamps included.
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
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@RequiredArgsConstructor
@AllArgsConstructor
@ToString
@UiCodeGen
@GenProto(protoFile = "NetVizControllerConfiguration.proto")
public class PacketCaptureSettings implements SingularitySerializable
{
    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    /**
     * pcapId stays -1 unless a setter or the all-args constructor assigns it.
     */
    @FieldPosition(2)
    private long pcapId = -1;

    @FieldPosition(3)
    @NonNull
    private CaptureSettings captureSettings;

    @FieldPosition(4)
    @NonNull
    private StorageSettings storageSettings;

    @FieldPosition(5)
    private RemoteServerSettings remoteServerSettings;

    @FieldPosition(6)
    private boolean remoteStorageEnabled;

    @FieldPosition(7)
    @NonNull
    private String fileNamePrefix;

    @FieldPosition(8)
    private long createdOn;

    @FieldPosition(9)
    private long modifiedOn;

    @FieldPosition(10)
    private String createdBy;

    @FieldPosition(11)
    private String modifiedBy;

    /**
     * Assigns only the four core fields directly, leaving pcapId at -1 and remoteServerSettings
     * and the audit fields at their defaults; unlike the generated required-args constructor it
     * also takes remoteStorageEnabled.
     */
    public PacketCaptureSettings(CaptureSettings captureSettings, StorageSettings storageSettings,
                                 boolean remoteStorageEnabled, String fileNamePrefix)
    {
        this.captureSettings = captureSettings;
        this.storageSettings = storageSettings;
        this.remoteStorageEnabled = remoteStorageEnabled;
        this.fileNamePrefix = fileNamePrefix;
    }
}
