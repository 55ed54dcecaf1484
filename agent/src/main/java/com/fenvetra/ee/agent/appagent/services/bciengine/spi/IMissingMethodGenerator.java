/*
 * Produces generated class bytes for a class loader, or generates and defines them there in one
 * call.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public interface IMissingMethodGenerator {
    void generateMissingMethodsAndDefine(ClassLoader classLoader);

    byte[] generateClass(ClassLoader classLoader);
}
