/*
 * Reads the bytes of java/util/logging/Logger.class through this class's own loader. It parses
 * them with an ASM ClassReader and passes them into a ClassWriter, before the regular
 * transformations run.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.ClassReader;
import com.fenvetra.asm.org.objectweb.asm.ClassWriter;
import com.fenvetra.ee.agent.appagent.services.bciengine.IPreTransformer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the bytes of java/util/logging/Logger.class as a resource and runs them through a ClassReader and
 * ClassWriter ahead of the regular transformations.
 */
public class PreTransformer implements IPreTransformer {

    private static final String CLASS_TO_PRE_TRANSFORM = "java/util/logging/Logger.class";

    @Override
    public void preTransform() {
        try {
            ClassLoader classLoader = this.getClass().getClassLoader();
            // Reads the resource path with slashes, the form getResourceAsStream expects for a
            // class file.
            InputStream is = classLoader.getResourceAsStream(CLASS_TO_PRE_TRANSFORM);

            byte[] classBytes = convertToByteArray(is);
            ClassReader classReader = new ClassReader(classBytes);
            // Passing the reader to the writer lets it copy the constant pool. COMPUTE_MAXS
            // recomputes max stack and locals, and SKIP_FRAMES drops the existing stack map
            // frames.
            ClassWriter classWriter = new ClassWriter(classReader, ClassWriter.COMPUTE_MAXS);
            classReader.accept(classWriter, ClassReader.SKIP_FRAMES);

        } catch (Throwable t) {
            // Any Throwable, including a missing resource, is printed to stderr, so preTransform
            // never throws.
            t.printStackTrace(System.err);
        }
    }

    /**
     * Reads until the stream reports its end.
     */
    private static byte[] convertToByteArray(InputStream is) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(baos);
        try {
            byte[] bytes = new byte[4096];
            while (true) {
                int bytesRead = bis.read(bytes);
                // A negative count means end of stream. A count of 0 is skipped and the loop keeps
                // reading.
                if (bytesRead < 0) {
                    break;
                }
                if (bytesRead > 0) {
                    bos.write(bytes, 0, bytesRead);
                }
            }
        } finally {
            bis.close();
            // Closing the buffered stream flushes its remaining bytes into baos. Without this,
            // toByteArray could miss up to the last 4096 buffered bytes.
            bos.close();
        }

        byte[] classBytes = baos.toByteArray();
        return classBytes;
    }

}
