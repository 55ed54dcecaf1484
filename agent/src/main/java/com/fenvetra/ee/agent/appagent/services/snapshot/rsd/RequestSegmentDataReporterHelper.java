/*
 * Compresses the snapshot payloads carried by request segments and process snapshots. Each method
 * converts one payload to binary and compresses it through SnapshotConverter, wraps the bytes and
 * original length in a fresh DTO marked compressed, swaps that DTO into the owner, and returns the
 * compressed byte count.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.rsd;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessAllocationGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionSnapshotData;
import com.fenvetra.ee.snapshot.SnapshotConverter;
import com.fenvetra.ee.util.compress.CompressedObject;

import java.io.IOException;

/**
 * Helper methods that replace the snapshot data of RSDs and process snapshots with
 * compressed copies.
 *
 */
public class RequestSegmentDataReporterHelper {
    /**
     * If conversion throws IOException the RSD is left untouched, because the replacement happens
     * only after compression succeeds.
     */
    public static int compressTransactionSnapshotData(RequestSegmentData rsd) throws IOException {
        // Do compression
        CompressedObject compressedObject = SnapshotConverter.convertToBinaryAndCompress(rsd.getSnapshotData());

        // Replace un-compressed with compressed
        TransactionSnapshotData snapshotData = new TransactionSnapshotData();
        snapshotData.setCompressed(true);
        snapshotData.setCompressedData(compressedObject.getCompressedBytes());
        snapshotData.setOriginalLength(compressedObject.getOriginalLength());
        rsd.setSnapshotData(snapshotData);

        // Replace null exit call properties with an empty array
        SnapshotExitCall[] calls = rsd.getSnapshotExitCalls();
        // One shared empty array replaces null properties on every exit call that has none; calls
        // that already have properties keep them.
        NameValuePair[] nameValuePair = new NameValuePair[0];
        for (SnapshotExitCall call : calls) {
            if (call.getProperties() == null) {
                call.setProperties(nameValuePair);
            }
        }
        // Compressed size, not the original length stored in the DTO.
        return compressedObject.getCompressedLength();
    }


    /**
     * Same pattern for the call graph: only the snapshot data field is replaced and allocation
     * data is left as is.
     */
    public static int compressProcessCallGraphData(ProcessSnapshotData processSnapshotData)
            throws IOException {
        // Do compression
        CompressedObject compressedObject = SnapshotConverter.convertToBinaryAndCompress(processSnapshotData.getSnapshotData());

        // Set the compressed data
        ProcessCallGraphData newProcessCallGraphData = new ProcessCallGraphData();
        newProcessCallGraphData.setCompressed(true);
        newProcessCallGraphData.setCompressedData(compressedObject.getCompressedBytes());
        newProcessCallGraphData.setOriginalLength(compressedObject.getOriginalLength());

        processSnapshotData.setSnapshotData(newProcessCallGraphData);

        // Return the length of the compressed data
        return compressedObject.getCompressedLength();
    }


    /**
     * Compresses the allocation graph independently of the call graph, so a process snapshot with
     * both needs both calls; the returned value covers only this field.
     */
    public static int compressProcessAllocationGraphData(ProcessSnapshotData processSnapshotData)
            throws IOException {
        // Do compression
        CompressedObject compressedObject = SnapshotConverter.convertToBinaryAndCompress(
                processSnapshotData.getAllocationData());

        // Set the compressed data
        ProcessAllocationGraphData newProcessAllocGraphData = new ProcessAllocationGraphData();
        newProcessAllocGraphData.setCompressed(true);
        newProcessAllocGraphData.setCompressedData(compressedObject.getCompressedBytes());
        newProcessAllocGraphData.setOriginalLength(compressedObject.getOriginalLength());

        processSnapshotData.setAllocationData(newProcessAllocGraphData);

        // Return the length of the compressed data
        return compressedObject.getCompressedLength();
    }
}
