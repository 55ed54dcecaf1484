/*
 * Registers three transformation rules that route sample methods to BCIEngineInitInterceptor, then
 * feeds the raw bytes of three sample classes straight into the engine's ClassFileTransformer, so
 * the rule matching and rewriting path runs without the JVM loading those classes. The constructor
 * binds the interceptor class in InterceptorClassRegistryBoot before either step. defineRules only
 * registers rules, and forceTransformation only hands bytes to the transformer, so which rules
 * apply during forceTransformation is whatever has been registered by then. Bytes are read through
 * this class's own loader, and each class is handled independently, so one failing read or
 * transform does not stop the others.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.init.ASuperClass;
import com.fenvetra.ee.agent.appagent.services.bciengine.init.IBCIEngineIntf;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.util.io.StreamUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.List;

/**
 * Package-private; it is built around an IBCIEngineService that supplies both the rule engine used
 * by defineRules and the transformer used by forceTransformation.
 */
class BCIEngineInitializer {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bci.BCIEngineInitializer");

    private static final String INTERFACE_NAME = IBCIEngineIntf.class.getName(); 
    
    private static final String SUPER_CLASS_NAME = ASuperClass.class.getName();
    
    /**
     * These three names are plain strings, so naming them here does not load the classes, unlike
     * INTERFACE_NAME and SUPER_CLASS_NAME, which come from class literals.
     */
    private static final String PLAIN_OLD_CLASS_NAME = "com.fenvetra.ee.agent.appagent.services.bciengine.init.PlainOldClass";
    private static final String EXTENDING_SUPER_CLASS_NAME = "com.fenvetra.ee.agent.appagent.services.bciengine.init.ExtendingSuperClass";
    private static final String IMPLEMENTING_INTERFACE_CLASS_NAME = "com.fenvetra.ee.agent.appagent.services.bciengine.init.ImplementingInterface";

    private static final String[] CLASSES_TO_TRANSFORM = {
        PLAIN_OLD_CLASS_NAME,
        EXTENDING_SUPER_CLASS_NAME,
        IMPLEMENTING_INTERFACE_CLASS_NAME
    };

    /**
     * Used whole by the interface rule; only the first entry, "sampleMethod", is used by the plain
     * class rule.
     */
    private static final String[] METHOD_NAMES = {"sampleMethod",
                                                  "sampleMethodReturningObject",
                                                  "sampleMethodTakingStringArgument"};
    
    /**
     * Same three methods as METHOD_NAMES, but with return types and, for the third, a single
     * String parameter, for the signature-based superclass rule.
     */
    private static final MethodInfo sampleMethodMethodInfo                 = new MethodInfo("sampleMethod", "void");
    private static final MethodInfo sampleMethodReturningObjectMethodInfo  = new MethodInfo("sampleMethodReturningObject", "java.lang.Object");
    private static final MethodInfo sampleMethodTakingStringArgumentMethodInfo  = new MethodInfo("sampleMethodTakingStringArgument", "java.lang.Object",
                                                                                                 new String[]{"java.lang.String"});
    
    private static final MethodInfo[] methodInfoArray = {sampleMethodMethodInfo,
                                                         sampleMethodReturningObjectMethodInfo,
                                                         sampleMethodTakingStringArgumentMethodInfo};
    
    
    private final IBCIEngineService bciEngine;
    private final ClassLoader classLoader;

    /**
     * Captures the loader that loaded this class; getClassBytes and forceTransformation both use
     * it later.
     */
    BCIEngineInitializer(IBCIEngineService bciEngine) {
        this.bciEngine = bciEngine;
        classLoader = this.getClass().getClassLoader();
        InterceptorClassRegistryBoot.bindClass(BCIEngineInitInterceptor.class.getName(), BCIEngineInitInterceptor.class);
    }

    void defineRules() {
        // Rule one: classes implementing IBCIEngineIntf, matched on any of the three method names.
        ClassMethodFilter classMethodFilter = new MatchInterfaceFilter(INTERFACE_NAME, METHOD_NAMES);
        TransformationRule rule = new TransformationRule(classMethodFilter, BCIEngineInitInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);

        List<MethodInfo> listOfMethodInfo = Arrays.asList(methodInfoArray);

        // Rule two: subclasses of ASuperClass, matched on name plus the signatures in
        // methodInfoArray.
        classMethodFilter = new MatchSuperClassNameFilter(SUPER_CLASS_NAME, listOfMethodInfo);
        rule = new TransformationRule(classMethodFilter, BCIEngineInitInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);

        // Rule three: only PlainOldClass, and within it only a method whose name equals
        // "sampleMethod" exactly.
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, METHOD_NAMES[0]);
        classMethodFilter = new MatchClassNameFilter(PLAIN_OLD_CLASS_NAME, methodNameMatcher);
        rule = new TransformationRule(classMethodFilter, BCIEngineInitInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);
    }
    
    void forceTransformation() {
        ClassFileTransformer transformer = bciEngine.getClassFileTransformer();
        ProtectionDomain protectionDomain = this.getClass().getProtectionDomain();
        // Has no URLs of its own, so any lookup through it goes to its parent, this class's
        // loader.
        URLClassLoader fakeClassLoader = new URLClassLoader(new URL[0], this.classLoader);
        
        String nextClass = null;
        byte[] classBytes = null;
        // Runs over all three sample class names in array order.
        for (int i = 0; i < CLASSES_TO_TRANSFORM.length; ++i) {
            nextClass = CLASSES_TO_TRANSFORM[i];
            classBytes = getClassBytes(nextClass);
            // A null here means the read failed and was already logged; that class is skipped and
            // the loop moves on.
            if (classBytes != null) {
                try {
                    // The transformer takes the JVM's internal name form, e.g.
                    // "com.fenvetra.ee.agent.appagent.services.bciengine.init.PlainOldClass"
                    // becomes
                    // "com/fenvetra/ee/agent/appagent/services/bciengine/init/PlainOldClass". A
                    // null classBeingRedefined presents this as a first definition, not a
                    // redefinition.
                    transformer.transform(fakeClassLoader, nextClass.replace('.', '/'), null, protectionDomain, classBytes);
                }
                catch (IllegalClassFormatException e) {
                    // Logged per class, so the remaining classes are still attempted.
                    logger.error(String.format("%s caught trying to transform class %s", e, nextClass), e);
                }
            }
        }
    }

    /**
     * Returns the class bytes, or null if reading threw IOException.
     */
    private byte[] getClassBytes(String className) {
        byte[] classBytes = null;
        ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // The thread's context loader is switched to this class's loader only for the read.
            Thread.currentThread().setContextClassLoader(classLoader);
            classBytes = StreamUtil.getClassBytes(classLoader, className);
        }
        catch (IOException e) {
            logger.error(String.format("%s caught trying to read class bytes for %s", e, className), e);
        }
        finally {
            // Restored in finally, so the caller's context loader comes back even when the read
            // throws.
            Thread.currentThread().setContextClassLoader(oldContextClassLoader);
        }

        return classBytes;
    }
}
