/*
 * Central place where the BCI engine obtains its bytecode-handling objects: each public method
 * returns an interface type and hands off to a private ASM-named counterpart that builds the
 * ASM-based implementation. Callers depend only on the interfaces, and the concrete classes from
 * the asm packages are named in this one class. Apart from the class metadata manager, which is
 * fetched through ClassMetaDataManager.getInstance, each method builds a new object on every call
 * and passes its arguments straight to the constructor without checks.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.boot.heapcount.AHeapCounter;
import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.ByteCodeTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.ClassMetaDataManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.DeferredClassBCIHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MissingMethodGenerator;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.PreTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.attributes.ClassAttributeExtractor;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.heapcount.HeapCountTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.network.NIOSocketReadLongTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.network.NIOSocketWriteIntTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.network.NIOSocketWriteLongTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.network.SocketInputStreamReadTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.network.SocketOutputStreamWrite2Transformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.network.SocketOutputStreamWriteTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.IClassAttributeExtractor;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.IInlineTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IMissingMethodGenerator;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryLimitCheck;
import com.fenvetra.ee.agent.debug.spi.IAgentDebugEventSenderBase;
import com.fenvetra.ee.agent.util.classloader.BootStrapClassLoaderProxy;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.lang.instrument.Instrumentation;

public class ASMConsumerFactory {

    /**
     * The no-argument form fetches the metadata manager without supplying any dependencies;
     * whether it returns the same object as the four-argument form depends on
     * ClassMetaDataManager.getInstance.
     */
    public static IClassMetaDataManager getClassMetaDataManagerInstance() {
        return getASMClassMetaDataManagerInstance();
    }

    /**
     * Each private ASM method is the only place that names its concrete class, so changing an
     * implementation touches just that method while the public signature stays the same.
     */
    private static IClassMetaDataManager getASMClassMetaDataManagerInstance() {
        return ClassMetaDataManager.getInstance();
    }

    /**
     * Supplies the BCI engine, scheduler, Java 9 helper and bootstrap class loader proxy to
     * ClassMetaDataManager.getInstance, which decides how they are used.
     */
    public static IClassMetaDataManager getClassMetaDataManagerInstance(IBCIEngineService bciEngine, final IAgentScheduledThreadPoolExecutor agentScheduler, IJava9Util java9Util, BootStrapClassLoaderProxy bootStrapClassLoaderProxy) {
        return getASMClassMetaDataManagerInstance(bciEngine, agentScheduler, java9Util, bootStrapClassLoaderProxy);
    }

    /**
     * Arguments are forwarded in the order received.
     */
    private static IClassMetaDataManager getASMClassMetaDataManagerInstance(IBCIEngineService bciEngine, final IAgentScheduledThreadPoolExecutor agentScheduler, IJava9Util java9Util, BootStrapClassLoaderProxy bootStrapClassLoaderProxy) {
        return ClassMetaDataManager.getInstance(bciEngine, agentScheduler, java9Util, bootStrapClassLoaderProxy);
    }

    /**
     * Builds a fresh ByteCodeTransformer from the rule engine, BCI engine service, event handler,
     * environment, debug event sender, scheduler, Java 9 helper and loader proxy. Unlike the
     * metadata manager and deferred handler methods, it takes the concrete BCIEngineService class
     * rather than IBCIEngineService.
     */
    public static IByteCodeTransformer createNewByteCodeTransformer(TransformationRuleEngine ruleEngine, BCIEngineService bciEngineService, IAgentEventDataHandler agentEventHandler, IAgentEnvironment agentEnvironment, IAgentDebugEventSenderBase debugEventSender, IAgentScheduledThreadPoolExecutor agentScheduler, IJava9Util java9Util, BootStrapClassLoaderProxy bootStrapClassLoaderProxy) {
        return createNewASMByteCodeTransformer(ruleEngine, bciEngineService, agentEventHandler, agentEnvironment, debugEventSender, agentScheduler, java9Util, bootStrapClassLoaderProxy);
    }

    /**
     * Each call constructs a separate transformer, so any state it keeps is not shared between
     * callers.
     */
    private static IByteCodeTransformer createNewASMByteCodeTransformer(TransformationRuleEngine ruleEngine, BCIEngineService bciEngineService, IAgentEventDataHandler agentEventHandler, IAgentEnvironment agentEnvironment, IAgentDebugEventSenderBase debugEventSender, IAgentScheduledThreadPoolExecutor agentScheduler, IJava9Util java9Util, BootStrapClassLoaderProxy bootStrapClassLoaderProxy) {
        return new ByteCodeTransformer(ruleEngine, bciEngineService, agentEventHandler, agentEnvironment, debugEventSender, agentScheduler, java9Util, bootStrapClassLoaderProxy);
    }

    /**
     * Creates a DeferredClassBCIHandler bound to the JVM Instrumentation instance together with
     * the engine, the memory limit check and the scheduler.
     */
    public static IDeferredClassBCIHandler createNewDeferredClassBCIHandler(Instrumentation instrumentation, IBCIEngineService bciEngine, IMemoryLimitCheck memoryLimitCheck, final IAgentScheduledThreadPoolExecutor agentScheduler) {
        return createNewASMDeferredClassBCIHandler(instrumentation, bciEngine, memoryLimitCheck, agentScheduler);
    }

    /**
     * The handler receives the same scheduler type used by the metadata manager and byte code
     * transformer factories.
     */
    private static IDeferredClassBCIHandler createNewASMDeferredClassBCIHandler(Instrumentation instrumentation, IBCIEngineService bciEngine, IMemoryLimitCheck memoryLimitCheck, final IAgentScheduledThreadPoolExecutor agentScheduler) {
        return new DeferredClassBCIHandler(instrumentation, bciEngine, memoryLimitCheck, agentScheduler);
    }

    /**
     * The six socket transformer factories share one shape: each ties a new inline transformer to
     * the given AInlineTrackedMethodInterceptor and the InlineTemplateManager passed in.
     */
    public static IInlineTransformer createNIOSocketReadLongTransformer(AInlineTrackedMethodInterceptor interceptor, InlineTemplateManager inlineTemplateManager) {
        return createASMNIOSocketReadLongTransformer(interceptor, inlineTemplateManager);
    }

    /**
     * A new NIOSocketReadLongTransformer is built per call, so two interceptors never share one
     * transformer object through this method.
     */
    private static IInlineTransformer createASMNIOSocketReadLongTransformer(AInlineTrackedMethodInterceptor interceptor, InlineTemplateManager inlineTemplateManager) {
        return new NIOSocketReadLongTransformer(interceptor, inlineTemplateManager);
    }

    /**
     * Same shape as the read factory above, producing an NIOSocketWriteIntTransformer.
     */
    public static IInlineTransformer createNIOSocketWriteIntTransformer(AInlineTrackedMethodInterceptor interceptor, InlineTemplateManager inlineTemplateManager) {
        return createASMNIOSocketWriteIntTransformer(interceptor, inlineTemplateManager);
    }

    private static IInlineTransformer createASMNIOSocketWriteIntTransformer(AInlineTrackedMethodInterceptor interceptor, InlineTemplateManager inlineTemplateManager) {
        return new NIOSocketWriteIntTransformer(interceptor, inlineTemplateManager);
    }

    /**
     * Same shape, producing an NIOSocketWriteLongTransformer.
     */
    public static IInlineTransformer createNIOSocketWriteLongTransformer(AInlineTrackedMethodInterceptor interceptor, InlineTemplateManager inlineTemplateManager) {
        return createASMNIOSocketWriteLongTransformer(interceptor, inlineTemplateManager);
    }

    private static IInlineTransformer createASMNIOSocketWriteLongTransformer(AInlineTrackedMethodInterceptor interceptor, InlineTemplateManager inlineTemplateManager) {
        return new NIOSocketWriteLongTransformer(interceptor, inlineTemplateManager);
    }

    /**
     * The final modifier on inlineTemplateManager only stops reassignment inside the method and
     * has no effect on the caller.
     */
    public static IInlineTransformer createSocketInputStreamReadTransformer(AInlineTrackedMethodInterceptor interceptor, final InlineTemplateManager inlineTemplateManager) {
        return createASMSocketInputStreamReadTransformer(interceptor, inlineTemplateManager);
    }

    private static IInlineTransformer createASMSocketInputStreamReadTransformer(AInlineTrackedMethodInterceptor interceptor, final InlineTemplateManager inlineTemplateManager) {
        return new SocketInputStreamReadTransformer(interceptor, inlineTemplateManager);
    }

    /**
     * Same shape, producing a SocketOutputStreamWrite2Transformer.
     */
    public static IInlineTransformer createSocketOutputStreamWrite2Transformer(AInlineTrackedMethodInterceptor interceptor, InlineTemplateManager inlineTemplateManager) {
        return createASMSocketOutputStreamWrite2Transformer(interceptor, inlineTemplateManager);
    }

    private static IInlineTransformer createASMSocketOutputStreamWrite2Transformer(AInlineTrackedMethodInterceptor interceptor, InlineTemplateManager inlineTemplateManager) {
        return new SocketOutputStreamWrite2Transformer(interceptor, inlineTemplateManager);
    }

    /**
     * Same shape, producing a SocketOutputStreamWriteTransformer.
     */
    public static IInlineTransformer createSocketOutputStreamWriteTransformer(AInlineTrackedMethodInterceptor interceptor, InlineTemplateManager inlineTemplateManager) {
        return createASMSocketOutputStreamWriteTransformer(interceptor, inlineTemplateManager);
    }

    private static IInlineTransformer createASMSocketOutputStreamWriteTransformer(AInlineTrackedMethodInterceptor interceptor, InlineTemplateManager inlineTemplateManager) {
        return new SocketOutputStreamWriteTransformer(interceptor, inlineTemplateManager);
    }

    /**
     * Takes no arguments; each call yields an independent PreTransformer.
     */
    public static IPreTransformer createNewPreTransformer() {
        return createNewASMPreTransformer();
    }

    private static IPreTransformer createNewASMPreTransformer() {
        return new PreTransformer();
    }

    /**
     * The class name is handed to the ClassAttributeExtractor constructor, so callers obtain one
     * extractor per class name.
     */
    public static IClassAttributeExtractor createAttributeExtractor(String className) {
        return createASMAttributeExtractor(className);
    }

    private static IClassAttributeExtractor createASMAttributeExtractor(String className) {
        return new ClassAttributeExtractor(className);
    }

    /**
     * Pairs a class name with the interface it should implement and passes both to a new
     * MissingMethodGenerator.
     */
    public static IMissingMethodGenerator createMissingMethodGenerator(String className, Class<?> interfaceToImplement) {
        return createASMMissingMethodGenerator(className, interfaceToImplement);
    }

    private static IMissingMethodGenerator createASMMissingMethodGenerator(String className, Class<?> interfaceToImplement) {
        return new MissingMethodGenerator(className, interfaceToImplement);
    }

    /**
     * Unlike the socket factories, this one also takes an AHeapCounter.Mode, passed unchanged
     * between the interceptor and the template manager.
     */
    public static IInlineTransformer createHeapCountTransformer(AInlineTrackedMethodInterceptor interceptor, AHeapCounter.Mode mode, InlineTemplateManager inlineTemplateManager) {
        return createASMHeapCountTransformer(interceptor, mode, inlineTemplateManager);
    }

    private static IInlineTransformer createASMHeapCountTransformer(AInlineTrackedMethodInterceptor interceptor, AHeapCounter.Mode mode, InlineTemplateManager inlineTemplateManager) {
        return new HeapCountTransformer(interceptor, mode, inlineTemplateManager);
    }

}
