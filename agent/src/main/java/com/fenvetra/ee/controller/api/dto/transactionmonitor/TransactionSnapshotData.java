/*
 * Carries a snapshot's call graph in one of two forms: the CallGraph object itself, or, when
 * compressed is set, a compressed byte array together with originalLength. Each setter sets its
 * field on its own, so compressed is what tells a reader which form is filled.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * The call graph of a transaction snapshot, sent either as is or compressed (compressedData holds the compressed serialized form of originalLength bytes).
 */
public class TransactionSnapshotData implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private CallGraph callGraph;
    private boolean compressed;
    private byte[] compressedData;
    private int originalLength;

    public TransactionSnapshotData() {
    }

    public CallGraph getCallGraph() {
        return callGraph;
    }

    public void setCallGraph(CallGraph callGraph) {
        this.callGraph = callGraph;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public byte[] getCompressedData() {
        return compressedData;
    }

    public void setCompressedData(byte[] compressedData) {
        this.compressedData = compressedData;
    }

    public int getOriginalLength() {
        return originalLength;
    }

    public void setOriginalLength(int originalLength) {
        this.originalLength = originalLength;
    }

    @Override
    public String toString() {
        // Arrays.toString lists every byte of compressedData, so this text grows with the payload
        // and can get long for large snapshots.
        return "TransactionSnapshotData{" + "callGraph=" + callGraph + ", compressed=" + compressed + ", compressedData=" + java.util.Arrays.toString(compressedData) + ", originalLength=" + originalLength + "}";
    }
}
