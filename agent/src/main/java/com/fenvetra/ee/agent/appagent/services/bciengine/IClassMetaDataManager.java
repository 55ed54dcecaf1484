package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import java.util.Set;

public interface IClassMetaDataManager
{




    /**
     * System property name read by implementations of this interface.
     */
    String NO_GET_RESOURCE_CLASS_LOADERS_PROP_NAME = "appdynamics.no.get.resource.class.loaders";

    boolean isDoneASURLClassLoader(ClassLoader classLoaderInput);

    /**
     * The original bytes may be used to read metadata without loading further classes.
     */
    IClassMetaData getClassMetaData(Class<?> clazz, byte[] originalClassBuffer);

    IClassMetaData getClassMetaData(String fullyQualifiedClassPath, byte[] originalClassBuffer, ClassLoader classLoader);

    /**
     * Interfaces can be loaded by a completely different class loader than the class that implements the interface.
     * We therefore need to fetch the metadata using the IClassMetaData when using direct reflection.
     */
    IClassMetaData getClassMetaDataIntf(String interfaceClazz, ClassLoader classLoader);


    /**
     * mustParseClassBytes forces metadata to be read from class bytes rather than reflection.
     */
    IClassMetaData getClassMetaData(String fullyQualifiedClassPath, ClassLoader loader, boolean mustParseClassBytes);

    void setTraceMode(boolean traceMode);

    IClassMetaData getClassMetaData(Object obj, ClassLoader classLoader);

    Set<String> getClassesLocatedInTraceMode();

    boolean isDoneClassLoaderPresent(ClassLoader classLoader);

    IBCIEngineService getBciEngine();
}
