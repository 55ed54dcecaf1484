/*
 * The real IJava9Util used on Java 9 or later. Each method passes its arguments unchanged to an
 * IJava9UtilBoot object and returns its result. That object is created once, in the constructor,
 * by loading a class by name and calling its public constructor with the Instrumentation. If this
 * fails, a warning is printed and the delegate stays null, so every later method call throws
 * NullPointerException.
 */
package com.fenvetra.ee.agent.appagent.java9;

import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.logging.SysOutLogger;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Set;

public class Java9UtilImpl implements IJava9Util {
    /**
     * A static logger that writes to Console.out and is used only for the delegate-loading
     * warning.
     */
    private static final ILogger logger = new SysOutLogger("com.fenvetra.Java9UtilImpl", Console.out());
    private static final String JAVA9_TRANSFORMER_FACTORY_CLASS_NAME = "com.fenvetra.ee.agent.appagent.services.bciengine.asm.Java9TransformerFactory";

    private final Instrumentation instrumentation;
    private final IJava9UtilBoot delegateToJava9UtilBoot;

    public Java9UtilImpl(Instrumentation instrumentation) {
        // The field must be set before locateJava9UtilBoot runs, because that method passes it to
        // the loaded constructor.
        this.instrumentation = instrumentation;
        this.delegateToJava9UtilBoot = locateJava9UtilBoot();
    }

    private IJava9UtilBoot locateJava9UtilBoot() {
        IJava9UtilBoot returnObject = null;
        try {
            // load Java9Util reflectively and instantiate it with the instrumentation
            Class java9UtilClass = Class.forName("com.fenvetra.ee.agent.appagent.java9.Java9Util");
            // Class.forName resolves through the class loader that defined Java9UtilImpl. The
            // loaded class needs a public constructor taking Instrumentation and must implement
            // IJava9UtilBoot, or the cast below fails.
            Constructor java9UtilConstructor = java9UtilClass.getConstructor(Instrumentation.class);
            returnObject = (IJava9UtilBoot) java9UtilConstructor.newInstance(instrumentation);
        } catch (Exception e) {
            logger.warn(String.format("Java agent fails to initialize under Java 9 because: %s", e.toString()), e);
        }
        // This is null after any caught failure.
        return returnObject;
    }

    @Override
    public Object getThisModule() {
        // This method and every method below dereference the delegate with no null check.
        return delegateToJava9UtilBoot.getThisModule();
    }

    @Override
    public Object getBaseModule() {
        return delegateToJava9UtilBoot.getBaseModule();
    }

    @Override
    public Object getModuleForClass(Class<?> clazz) {
        return delegateToJava9UtilBoot.getModuleForClass(clazz);
    }

    @Override
    public boolean addExportsAndOpens(Object module, Map<String, Set<Object>> exports, Map<String, Set<Object>> opens) {
        // The exports and opens maps are handed over as given; Java9PermissionObtainer passes an
        // empty exports map and a one-entry opens map.
        return delegateToJava9UtilBoot.addExportsAndOpens(module, exports, opens);
    }

    @Override
    public boolean addReads(Object fromModule, Object toModule) {
        // Java9PermissionObtainer calls this with its own module as fromModule, once per target
        // module.
        return delegateToJava9UtilBoot.addReads(fromModule, toModule);
    }

    @Override
    public Object createModuleFromClassLoader(URLClassLoader classLoader, String moduleName, String[] requiredModules, String[] exports) throws IOException, URISyntaxException {
        return delegateToJava9UtilBoot.createModuleFromClassLoader(classLoader, moduleName, requiredModules, exports);
    }

    @Override
    public void addReadsToClassModule(Object m1, Class<?> clazz) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        delegateToJava9UtilBoot.addReadsToClassModule(m1, clazz);
    }

    @Override
    public void addOpensFromClass(Class<?> clazz, String pkg, Object module1) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        delegateToJava9UtilBoot.addOpensFromClass(clazz, pkg, module1);
    }

    @Override
    public void addExportsFromClass(Class<?> clazz, String pkg, Object modObject) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        delegateToJava9UtilBoot.addExportsFromClass(clazz, pkg, modObject);
    }

    @Override
    public void addExportsToAll(Object modAsObject, String[] packages) {
        delegateToJava9UtilBoot.addExportsToAll(modAsObject, packages);
    }

    @Override
    public Object locateModuleByName(String moduleName) {
        return delegateToJava9UtilBoot.locateModuleByName(moduleName);
    }

    @Override
    public ClassLoader getPlatformClassLoader() {
        return delegateToJava9UtilBoot.getPlatformClassLoader();
    }

    @Override
    public String getModuleName(Object module) {
        // Returns whatever name the delegate reports, with no fallback if the module is null.
        return delegateToJava9UtilBoot.getModuleName(module);
    }

}
