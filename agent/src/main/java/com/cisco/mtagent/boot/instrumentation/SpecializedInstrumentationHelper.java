package com.cisco.mtagent.boot.instrumentation;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;
import com.cisco.mtagent.boot.utils.BootUtils;

import java.lang.instrument.ClassDefinition;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.security.AccessControlException;

@BootUtils.Generated
public class SpecializedInstrumentationHelper {

    private final ReflectionUtils reflectionUtils;

    private final Controller controller;
    
    private final Logger logger;
    
   
    public SpecializedInstrumentationHelper(ReflectionUtils reflectionUtils, Controller controller, Logger logger) {
        this.controller = controller;
        this.logger = logger;
        this.reflectionUtils = reflectionUtils;
    }

    /**
     * Transforms and redefines an anonymous class; before Java 9 the wrapped define method is invoked
     * first to create the class.
     * @param clazz Native class
     * @param args Arguments from defineAnonymousClass()
     * @param inst 'this'
     * @param className class name
     * @param method method name (defineAnonymousClass in this case)
     * @return the class (also when its transform fails), or null if it could not be defined
     */
     public Class hookedDefineAnonymousClassToTransform(Class clazz, Object []args, Object inst, String className, String method) {
         Class definedClass = null;
         try {
             // Invoke the native method to create the Class
             if (!controller.isJava9Plus())
                 clazz = definedClass = (Class)executeWrappedMethod(args, inst, method);

             if (controller.isDebug()) logger.logDebug(false, "New Anonymous class discovered: " + clazz.getName());
             if (clazz == null) {
                 throw new Exception("Problem executing wrapped method " + className + "." + method);
             }
             byte[] newBytes = controller.getTransformer().transform(clazz.getClassLoader(), clazz.getName(), clazz, clazz.getProtectionDomain(), (byte[])args[1]);
             // If the transform did not modify anything, just return the class
             if (newBytes != null) {
                 ClassDefinition definition = new ClassDefinition(clazz, newBytes);
                 controller.getInstrumentationHandle().redefineClasses(definition);
             }
             return clazz;
         } catch (Throwable t) {
             logger.log(false, "Exception in hookedDefineAnonymousClassToTransform, cannot redefine " + (clazz == null ? "null" : clazz.getName()) + ", Error: " + t);
         }
         return definedClass;
     }

    private Object executeWrappedMethod(Object []args, Object inst, String method) throws Exception {
        return reflectionUtils.executeMethod(method, inst.getClass(), inst, new Class[] { Class.class, byte[].class,
                Object[].class }, args);
    }

    private ClassDefinitionFakeRetransformCallback classDefinitionFakeRetransformCallback = null;

    public void setClassDefinitionFakeRetransform(ClassDefinitionFakeRetransformCallback inClassDefinitionFakeRetransformCallback) {
        classDefinitionFakeRetransformCallback = inClassDefinitionFakeRetransformCallback;
    }

    /**
     * Passes a class defined through a hooked class loader call to the registered retransform callback.
     * @param clazz the class just defined
     * @param name the class name
     * @param bytes the class bytes
     */
     public void classDefinitionFakeRetransformCallFromClassLoader(Object clazz, Object name, Object bytes) {
         try {
             if (!isImmediateClass((String)name)) return;
             classCallbacks++;
             if (controller.isDebug()) logger.logDebug(false, "New defineClass callback class discovered: " + ((Class)clazz).getName());
             classDefinitionFakeRetransformCallback.classDefinitionFakeRetransformCallback((Class)clazz, (String)name, bytes);
         } catch (AccessControlException ac) {
             logger.logError(true, "WARNING: Security Exception while instrumenting anonymous class " + name);
         }
     }
  
    // Classes (or "@regex" patterns) of immediate rules, with how many rules name each
    private final Map<String, Integer> immediateClassMap = new ConcurrentHashMap<String, Integer>();
    private volatile long classCallbacks;

    /**
     * Adds (immediate true) or keeps out a rule's class from the immediate list; the first
     * immediate class enables the class loader hook through hookMethod on hookTarget.
     */
    public void addOrRemoveImmediateClassList(String className, boolean immediate, Method hookMethod, Object hookTarget) throws Exception {
        if (!immediate) return;
        immediateClassMap.merge(className, 1, Integer::sum);
        if (immediateClassMap.size() == 1 && immediateClassMap.get(className) == 1) {
            hookMethod.setAccessible(true);
            hookMethod.invoke(hookTarget);
        }
    }

    public boolean isImmediateClass(String className) {
        if (className == null) return false;
        String name = className.replace('/', '.');
        for (String entry : immediateClassMap.keySet()) {
            if (entry.startsWith("@") ? Pattern.matches(entry.substring(1), name) : entry.equals(name)) return true;
        }
        return false;
    }

    public long getClassCallbacks() {
        return classCallbacks;
    }

    public interface ClassDefinitionFakeRetransformCallback {
        void classDefinitionFakeRetransformCallback(Class clazz, String name, Object bytes);
    }

}
