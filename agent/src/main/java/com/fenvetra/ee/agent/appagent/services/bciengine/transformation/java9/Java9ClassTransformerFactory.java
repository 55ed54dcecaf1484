/*
 * Builds a ClassFileTransformer for Java 9 and later that wraps a given IByteCodeTransformer, and
 * hands the logger to the Java9TransformerFactory, which does the work. The result is null on
 * older runtimes or when creation throws, so callers must check for null.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.transformation.java9;

import com.fenvetra.ee.agent.appagent.services.bciengine.IByteCodeTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.IJava9TransformerFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.Java9TransformerFactory;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.instrument.ClassFileTransformer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Java9ClassTransformerFactory {

    /**
     * Injectable no-argument constructor; instances hold no state of their own.
     */
    @Inject
    public Java9ClassTransformerFactory() {
    }

    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.Java9ClassTransformerFactory");

    public ClassFileTransformer createJava9ByteCodeTransformer(IByteCodeTransformer originalByteCodeTransformer) {
        ClassFileTransformer classFileTransformer = null;
        // Below Java 9 no factory is created.
        if (JavaVersionUtil.isJava9orHigher()) {
            try {
                IJava9TransformerFactory transformerFactory = new Java9TransformerFactory(originalByteCodeTransformer);
                classFileTransformer = transformerFactory.createClassFileTransformer(logger);
            } catch (Exception e) {
                // The failure is logged with its exception and then swallowed, so null is
                // returned.
                logger.error(String.format("Exception '%s\" caught in createJava9ByteCodeTransformer()", e.toString()), e);
            }
        }
        return classFileTransformer;
    }

}
