/*
 * Describes one network flow by source and destination address, destination port, protocol,
 * mapping type and owning application, with a persistence id and two timestamps carried alongside.
 * Lombok generates the accessors, three constructors, equality and toString. Equality ignores the
 * id and both timestamps, so two flows with the same addressing compare equal as set members or
 * map keys elsewhere in this package. displayString renders the addressing as one compact label.
 */
package com.appdynamics.netviz.api.dto.metadata;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import java.text.MessageFormat;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@UiCodeGen
@GenProto(protoFile = "NetVizControllerConfiguration.proto")
@Data
@NoArgsConstructor
@RequiredArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(exclude = {"id", "createdOn", "modifiedOn"})
@ToString(exclude = {"createdOn", "modifiedOn"})
public class FlowGroup implements SingularitySerializable{

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    @FieldPosition(2)
    private long id = -1;

    @FieldPosition(3)
    @NonNull
    private String srcIP;

    @FieldPosition(4)
    @NonNull
    private String destIP;

    @FieldPosition(5)
    private long destPort;

    @FieldPosition(6)
    @NonNull
    private String protocol;

    @FieldPosition(7)
    private FlowGroupType flowGroupType;

    @FieldPosition(8)
    private long createdOn;

    @FieldPosition(9)
    private long modifiedOn;

    @FieldPosition(10)
    private long applicationId;

    // Unlike the Lombok required-args constructor, this one does not null-check the three strings,
    // and it leaves flowGroupType null and id at -1.
    public FlowGroup(String srcIP, String destIP, long destPort, String protocol, long applicationId) {
        this.srcIP = srcIP;
        this.destIP = destIP;
        this.destPort = destPort;
        this.protocol = protocol;
        this.applicationId = applicationId;
    }

    public String displayString(){
        String protocol = getProtocol();
        // IP protocol number 6 is TCP
        if(protocol.equals("6")) {
            protocol = "TCP";
        }
        return MessageFormat.format("src-{0};dst-{1};dport-{2};proto-{3}", getSrcIP(), getDestIP(), String.valueOf(getDestPort()), protocol);
    }
}
