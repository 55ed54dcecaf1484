package com.fenvetra.ee.util.memory.calc;

import java.lang.management.ManagementFactory;
import java.util.List;

/**
 * Sizes in bytes used to estimate how much heap an object takes: references are 4 bytes on a
 * 32-bit JVM or a 64-bit one with compressed references, 8 otherwise; the object header is 8
 * bytes on 32-bit, 12 with compressed references and 16 without.
 */
public class MemorySizes
{
    /**
     * Set once in the constructor: 4 or 8 bytes.
     */
    private final int pointerSize;
    private final int classSize;

    public MemorySizes()
    {
        boolean is64 = is64Bit();
        boolean compressed = is64 && compressedReferences();
        // Example: a 64-bit JVM with compressed references gives 4-byte references and a 12-byte
        // header; without them, 8 and 16.
        this.pointerSize = is64 && !compressed ? 8 : 4;
        this.classSize = !is64 ? 8 : (compressed ? 12 : 16);
    }

    /**
     * Fixed sizes for callers in this package, with no look at the running JVM.
     */
    MemorySizes(int pointerSize, int classSize)
    {
        this.pointerSize = pointerSize;
        this.classSize = classSize;
    }

    private static boolean is64Bit()
    {
        String model = System.getProperty("sun.arch.data.model");
        if (model != null)
        {
            return model.contains("64");
        }
        // When the data model property is absent, any os.arch containing "64" counts as 64-bit.
        String arch = System.getProperty("os.arch", "");
        return arch.contains("64");
    }

    /**
     * Compressed references are on by default for heaps below 32 GB unless switched off with
     * -XX:-UseCompressedOops.
     */
    private static boolean compressedReferences()
    {
        try
        {
            // Any failure reading the JVM arguments falls through to the heap-size rule below.
            List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
            for (String a : args)
            {
                if (a.equals("-XX:-UseCompressedOops"))
                {
                    return false;
                }
            }
        }
        catch (Throwable t)
        {
            // default below
        }
        // Only an explicit -XX:-UseCompressedOops turns them off here; otherwise a max heap under
        // 32 GB (34359738368 bytes) counts as compressed.
        return Runtime.getRuntime().maxMemory() < 32L * 1024 * 1024 * 1024;
    }

    /** The size of a reference. */
    public int getPointerSize()
    {
        return pointerSize;
    }

    /** The size of an object header. */
    public int getClassSize()
    {
        return classSize;
    }

    /** The size of a field of this primitive type (a reference's for other types). */
    public int getPrimitiveFieldSize(Class<?> type)
    {
        if (type == long.class || type == double.class)
        {
            return 8;
        }
        if (type == int.class || type == float.class)
        {
            return 4;
        }
        if (type == short.class || type == char.class)
        {
            return 2;
        }
        if (type == byte.class || type == boolean.class)
        {
            return 1;
        }
        // Any non-primitive type, and void, falls through to the reference size.
        return pointerSize;
    }

    /** The size of one element of an array of this primitive type. */
    public int getPrimitiveArrayElementSize(Class<?> type)
    {
        return getPrimitiveFieldSize(type);
    }
}
