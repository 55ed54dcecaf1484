/*
 * Records one captured request of a business transaction so it can be sent back as a result. It
 * holds which transaction (name and id), which node, when, and under which operation id, plus the
 * request's host, URL, parameters, cookies and headers. It is a plain mutable bean. The setters
 * store the three maps by reference and the getters hand them back as is, so later changes by
 * whoever passed a map in show up here.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

import java.util.Map;

/**
 * A request captured for a discovered business transaction: URL, host, HTTP parameters, headers and cookies.
 */
public class TransientBTSnapshot implements ITransientOperationResult {

    private String btName;
    private long btID;
    private String host;
    private String url;
    /**
     * Each of the three maps holds one string value per name. A request that repeats a parameter,
     * cookie or header name can keep only one value for that name in this form.
     */
    private Map<String,String> httpParams;
    private Map<String,String> cookies;
    private Map<String,String> httpHeaders;
    private long nodeID;
    private long timestamp;
    private String opID;

    public TransientBTSnapshot() {
    }

    public String getBtName() {
        return btName;
    }

    public void setBtName(String btName) {
        this.btName = btName;
    }

    public long getBtID() {
        return btID;
    }

    public void setBtID(long btID) {
        this.btID = btID;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String,String> getHttpParams() {
        return httpParams;
    }

    public void setHttpParams(Map<String,String> httpParams) {
        this.httpParams = httpParams;
    }

    public Map<String,String> getCookies() {
        return cookies;
    }

    public void setCookies(Map<String,String> cookies) {
        this.cookies = cookies;
    }

    public Map<String,String> getHttpHeaders() {
        return httpHeaders;
    }

    public void setHttpHeaders(Map<String,String> httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    public long getNodeID() {
        return nodeID;
    }

    public void setNodeID(long nodeID) {
        this.nodeID = nodeID;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getOpID() {
        return opID;
    }

    public void setOpID(String opID) {
        this.opID = opID;
    }

    @Override
    public String toString() {
        // Prints the full maps, cookies and headers included, so any logged instance carries those
        // request values in the log text.
        return "TransientBTSnapshot{" + "btName=" + btName + ", btID=" + btID + ", host=" + host + ", url=" + url + ", httpParams=" + httpParams + ", cookies=" + cookies + ", httpHeaders=" + httpHeaders + ", nodeID=" + nodeID + ", timestamp=" + timestamp + ", opID=" + opID + "}";
    }
}
