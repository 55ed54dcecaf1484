/*
 * Holds compressed bytes with the uncompressed length given by the caller, storing and returning
 * the array as passed; getCompressedLength counts a null array as 0.
 */
package com.fenvetra.ee.util.compress;

/**
 * Compressed bytes with the length of the data before compression.
 */
public class CompressedObject
{
    private final byte[] compressedBytes;
    private final int originalLength;

    public CompressedObject(byte[] compressedBytes, int originalLength)
    {
        this.compressedBytes = compressedBytes;
        this.originalLength = originalLength;
    }

    public byte[] getCompressedBytes()
    {
        return compressedBytes;
    }

    public int getOriginalLength()
    {
        return originalLength;
    }

    public int getCompressedLength()
    {
        return compressedBytes == null ? 0 : compressedBytes.length;
    }
}
