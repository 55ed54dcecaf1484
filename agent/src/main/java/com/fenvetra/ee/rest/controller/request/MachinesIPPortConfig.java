package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host/port resolution data from the controller: per tier id, per unresolved backend id, the
 * nodes (hosts and ports) that backend resolves to; also the node name the controller picked
 * for this agent when names are reused.
 */
public class MachinesIPPortConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private long timestamp;
    private String nodeName;
    /**
     * The outer key is the tier id and the inner key the unresolved backend id. The map starts
     * empty and keeps insertion order.
     */
    private Map<Long, Map<Long, NodeResolutionInfo[]>> componentIdVsUnresolvedIdVsResolutionInfo =
            new LinkedHashMap<Long, Map<Long, NodeResolutionInfo[]>>();

    public MachinesIPPortConfig() {
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Null unless set from outside this class; there is no setter here.
     */
    public String getNodeName() {
        return nodeName;
    }

    public Map<Long, Map<Long, NodeResolutionInfo[]>> getComponentIdVsUnresolvedIdVsResolutionInfo() {
        return componentIdVsUnresolvedIdVsResolutionInfo;
    }
}
