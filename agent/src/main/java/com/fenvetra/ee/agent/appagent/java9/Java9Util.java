/*
 * Modules travel in and out of these methods typed as Object, so callers built without the module
 * types can still pass them along. getThisModule, getBaseModule, getModuleForClass and
 * locateModuleByName produce the values that the other methods take back. Every method that
 * changes a module ends in addExportsAndOpens or addReads. Those two check the argument types, the
 * instrumentation and Instrumentation.isModifiableModule, then make one redefineModule call. When
 * a check fails they return false and change nothing. toModuleMap narrows the Object-valued maps
 * to the Module-valued maps that redefineModule needs.
 */
package com.fenvetra.ee.agent.appagent.java9;

import java.lang.instrument.Instrumentation;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Module operations on the java.lang.Module API, done through
 * {@link Instrumentation#redefineModule}. {@link Java9UtilImpl} loads this class by name so that
 * nothing else refers to module types.
 */
public class Java9Util implements IJava9UtilBoot
{
    /**
     * May be null, in which case addExportsAndOpens and addReads return false without touching any
     * module.
     */
    private final Instrumentation instrumentation;

    public Java9Util(Instrumentation instrumentation)
    {
        this.instrumentation = instrumentation;
    }

    public Object getThisModule()
    {
        return Java9Util.class.getModule();
    }

    public Object getBaseModule()
    {
        // Object is defined in java.base, so this is the java.base module.
        return Object.class.getModule();
    }

    public Object getModuleForClass(Class<?> clazz)
    {
        // A null class yields null instead of throwing.
        return clazz == null ? null : clazz.getModule();
    }

    public boolean addExportsAndOpens(Object module, Map<String, Set<Object>> exports, Map<String, Set<Object>> opens)
    {
        // A non-Module argument or a missing instrumentation gives false instead of a
        // ClassCastException or NullPointerException.
        if (!(module instanceof Module) || instrumentation == null)
        {
            return false;
        }
        Module target = (Module) module;
        // redefineModule throws UnmodifiableModuleException for a module that cannot be changed,
        // and checking first turns that case into a false result.
        if (!instrumentation.isModifiableModule(target))
        {
            return false;
        }
        // Only exports and opens are added; extra reads, uses and provides are passed empty. Both
        // maps go through toModuleMap, so a null map acts as an empty one.
        instrumentation.redefineModule(target, Collections.<Module>emptySet(), toModuleMap(exports),
                toModuleMap(opens), Collections.<Class<?>>emptySet(), Collections.<Class<?>, java.util.List<Class<?>>>emptyMap());
        return true;
    }

    public boolean addReads(Object fromModule, Object toModule)
    {
        // Both ends must be modules, but only the reading side has to be modifiable.
        if (!(fromModule instanceof Module) || !(toModule instanceof Module) || instrumentation == null)
        {
            return false;
        }
        Module from = (Module) fromModule;
        if (!instrumentation.isModifiableModule(from))
        {
            return false;
        }
        // Adds exactly one read edge, from the first module to the second; exports, opens, uses
        // and provides stay empty.
        instrumentation.redefineModule(from, Collections.singleton((Module) toModule),
                Collections.<String, Set<Module>>emptyMap(), Collections.<String, Set<Module>>emptyMap(),
                Collections.<Class<?>>emptySet(), Collections.<Class<?>, java.util.List<Class<?>>>emptyMap());
        return true;
    }

    /**
     * The classes of a class loader not defined in a named layer belong to its unnamed module, which
     * exports everything; that module is made to read the required modules found by name.
     */
    public Object createModuleFromClassLoader(URLClassLoader classLoader, String moduleName, String[] requiredModules,
                                              String[] exports)
    {
        // No module is defined here: the result is the loader's existing unnamed module.
        Module module = classLoader.getUnnamedModule();
        if (requiredModules != null)
        {
            for (String required : requiredModules)
            {
                // Only the boot layer is searched, and a name not found there is skipped without
                // failing the call.
                Object requiredModule = locateModuleByName(required);
                if (requiredModule != null)
                {
                    addReads(module, requiredModule);
                }
            }
        }
        return module;
    }

    public void addReadsToClassModule(Object m1, Class<?> clazz)
    {
        // The direction is that the module of clazz gains a read of m1, not the reverse.
        addReads(clazz.getModule(), m1);
    }

    public void addOpensFromClass(Class<?> clazz, String pkg, Object module1)
    {
        Map<String, Set<Object>> opens = new HashMap<String, Set<Object>>();
        // Opens the one package to the one module; if clazz's module is not modifiable, nothing
        // changes.
        opens.put(pkg, Collections.singleton(module1));
        addExportsAndOpens(clazz.getModule(), Collections.<String, Set<Object>>emptyMap(), opens);
    }

    public void addExportsFromClass(Class<?> clazz, String pkg, Object modObject)
    {
        Map<String, Set<Object>> exports = new HashMap<String, Set<Object>>();
        // Exports the one package to the one module, through the same checks as
        // addExportsAndOpens.
        exports.put(pkg, Collections.singleton(modObject));
        addExportsAndOpens(clazz.getModule(), exports, Collections.<String, Set<Object>>emptyMap());
    }

    /**
     * Exports the packages to every unnamed module, which is where application and agent classes
     * loaded from the class path live.
     */
    public void addExportsToAll(Object modAsObject, String[] packages)
    {
        // A non-Module argument or a null package array returns without changing anything.
        if (!(modAsObject instanceof Module) || packages == null)
        {
            return;
        }
        Set<Object> targets = new HashSet<Object>();
        targets.add(ClassLoader.getSystemClassLoader().getUnnamedModule());
        // When the bootstrap loader loaded this class, getClassLoader returns null and the
        // platform loader's unnamed module is used instead. Being a HashSet, the targets collapse
        // to one entry when both loaders give the same module.
        targets.add(Java9Util.class.getClassLoader() == null ? ClassLoader.getPlatformClassLoader().getUnnamedModule()
                : Java9Util.class.getClassLoader().getUnnamedModule());
        Map<String, Set<Object>> exports = new HashMap<String, Set<Object>>();
        for (String pkg : packages)
        {
            // Every package maps to the same targets set.
            exports.put(pkg, targets);
        }
        addExportsAndOpens(modAsObject, exports, Collections.<String, Set<Object>>emptyMap());
    }

    public Object locateModuleByName(String moduleName)
    {
        // Modules in layers other than the boot layer are not found.
        Optional<Module> module = ModuleLayer.boot().findModule(moduleName);
        // An absent module becomes null, so callers test for null rather than handling an
        // Optional.
        return module.isPresent() ? module.get() : null;
    }

    public ClassLoader getPlatformClassLoader()
    {
        return ClassLoader.getPlatformClassLoader();
    }

    public String getModuleName(Object module)
    {
        // A non-Module argument, including null, gives null. An unnamed module also gives null,
        // because Module.getName returns null for it.
        return module instanceof Module ? ((Module) module).getName() : null;
    }

    private static Map<String, Set<Module>> toModuleMap(Map<String, Set<Object>> source)
    {
        Map<String, Set<Module>> result = new HashMap<String, Set<Module>>();
        // A null source gives an empty, mutable map.
        if (source == null)
        {
            return result;
        }
        for (Map.Entry<String, Set<Object>> entry : source.entrySet())
        {
            Set<Module> modules = new HashSet<Module>();
            // A null module set for a package becomes an empty set for that package.
            if (entry.getValue() != null)
            {
                for (Object o : entry.getValue())
                {
                    // Entries that are not modules are dropped; for example, {"p" -> {m, "x"}}
                    // becomes {"p" -> {m}}.
                    if (o instanceof Module)
                    {
                        modules.add((Module) o);
                    }
                }
            }
            result.put(entry.getKey(), modules);
        }
        return result;
    }
}
