/*
 * One captured URL reported as a result, together with the node it was seen on, the business
 * transaction id and a timestamp. It also carries the ids of the transient session and operation
 * it belongs to. All fields are set and read through plain accessors with no validation.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * A URL captured during discovery, with the node, the business transaction id and time.
 */
public class TransientBTURLDataItem implements ITransientOperationResult {

    private String url;
    private long nodeId;
    private long btId;
    private long timestamp;
    /**
     * These two ids link the item to its session and operation.
     * TransientOperationURLIntrospectionDataItem holds one of these objects in its urlDataItem
     * field, so a URL record can also travel inside an introspection result.
     */
    private String transientSessionId;
    private String transientSessionOpId;

    public TransientBTURLDataItem() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public long getBtId() {
        return btId;
    }

    public void setBtId(long btId) {
        this.btId = btId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getTransientSessionId() {
        return transientSessionId;
    }

    public void setTransientSessionId(String transientSessionId) {
        this.transientSessionId = transientSessionId;
    }

    public String getTransientSessionOpId() {
        return transientSessionOpId;
    }

    public void setTransientSessionOpId(String transientSessionOpId) {
        this.transientSessionOpId = transientSessionOpId;
    }

    @Override
    public String toString() {
        return "TransientBTURLDataItem{" + "url=" + url + ", nodeId=" + nodeId + ", btId=" + btId + ", timestamp=" + timestamp + ", transientSessionId=" + transientSessionId + ", transientSessionOpId=" + transientSessionOpId + "}";
    }
}
