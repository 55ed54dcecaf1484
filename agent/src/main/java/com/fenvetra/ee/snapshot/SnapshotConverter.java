package com.fenvetra.ee.snapshot;

import com.fenvetra.ee.rest.controller.request.AControllerRequest;
import com.fenvetra.ee.util.compress.CompressedObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Turns snapshot data (call graphs, allocation graphs) into the bytes sent to the controller: the
 * object written in the controller wire format (JSON of its fields), then gzip-compressed.
 */
public final class SnapshotConverter {

    private SnapshotConverter() {
    }

    /**
     * @throws IOException if the object cannot be written or compressed
     */
    public static CompressedObject convertToBinaryAndCompress(Object snapshotData) throws IOException {
        byte[] binary;
        try {
            binary = AControllerRequest.getMapper().writeValueAsBytes(snapshotData);
        } catch (RuntimeException e) {
            throw new IOException("Snapshot data cannot be written: " + e, e);
        }
        // Starts at a quarter of the uncompressed size, at least 64 bytes, and grows if the output
        // is larger.
        ByteArrayOutputStream compressed = new ByteArrayOutputStream(Math.max(64, binary.length / 4));
        GZIPOutputStream gzip = new GZIPOutputStream(compressed);
        try {
            gzip.write(binary);
        } finally {
            // Closing writes the gzip trailer; reading the bytes before close would give an
            // incomplete stream.
            gzip.close();
        }
        // The uncompressed length is kept alongside the compressed bytes.
        return new CompressedObject(compressed.toByteArray(), binary.length);
    }
}
