/*
 * Carries an allocation graph in one of two forms: the object itself, or a byte array together
 * with the length the data had before compression, with a flag telling the reader which form to
 * use. Each setter writes only its own field, so nothing here keeps the flag, the bytes and the
 * length consistent; whoever fills the object must set them together.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * The allocation graph of a process snapshot, sent either as is or compressed (compressedData holds the compressed serialized form of originalLength bytes).
 */
public class ProcessAllocationGraphData implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private ProcessAllocationGraph allocationGraph;
    private boolean compressed;
    private byte[] compressedData;
    /**
     * Defaults to 0 until set; being an int, it cannot describe more than Integer.MAX_VALUE bytes.
     */
    private int originalLength;

    public ProcessAllocationGraphData() {
    }

    public ProcessAllocationGraph getAllocationGraph() {
        return allocationGraph;
    }

    public void setAllocationGraph(ProcessAllocationGraph allocationGraph) {
        this.allocationGraph = allocationGraph;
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
        return "ProcessAllocationGraphData{" + "allocationGraph=" + allocationGraph + ", compressed=" + compressed + ", compressedData=" + java.util.Arrays.toString(compressedData) + ", originalLength=" + originalLength + "}";
    }
}
