/*
 * Opens an instrumentation SDK extension jar, checks it against the configured trust store, and
 * turns its plugin classes into instances stored in an InstrumentationSdkPluginContainer.
 * processSdkJar first asks the SDKJarValidator from the load arbiter whether the jar may be
 * loaded, then reads an optional Plugin-Classes manifest list that limits which classes are
 * considered. Each remaining .class entry is loaded through a new DynamicServiceClassLoader,
 * matched against the eight plugin base types, created by initializeSDKPlugin and added to the
 * matching container list. The boolean result says whether the container holds any plugin
 * afterwards.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.instrumentation.sdk.ASDKPlugin;
import com.appdynamics.instrumentation.sdk.Rule;
import com.appdynamics.instrumentation.sdk.template.ADataCollector;
import com.appdynamics.instrumentation.sdk.template.AEntry;
import com.appdynamics.instrumentation.sdk.template.AExit;
import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.template.AInfoPoint;
import com.appdynamics.instrumentation.sdk.template.AMidDataCollector;
import com.appdynamics.instrumentation.sdk.template.async.AAsyncExitEnd;
import com.appdynamics.instrumentation.sdk.template.async.AAsyncExitStart;
import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.instrumentationsdk.signing.SDKJarLoadArbiter;
import com.fenvetra.ee.agent.appagent.services.instrumentationsdk.signing.SDKJarValidator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.IOException;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.inject.Inject;

public class InstrumentationSdkPluginJarProcessor {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.instrumentation.sdk.InstrumentationSdkPluginJarProcessor");
    /**
     * Manifest main attribute holding comma-separated class names; when present it acts as an
     * allow list for the classes in the jar.
     */
    private static final String PLUGIN_CLASSES_MANIFEST_ATTRIBUTE = "Plugin-Classes";

    private static final String CLASS_FILE_EXTENSION = ".class";
    /**
     * Length of ".class", six characters, cut from entry names to get the class name.
     */
    private static final int CLASS_FILE_EXTENSION_LENGTH = CLASS_FILE_EXTENSION.length();
    private final SDKJarLoadArbiter sdkJarLoadArbiter;
    // the config manager used to validate the jar is from a trusted publisher
    private IConfigManager configManager;
    /**
     * May be null; processSdkJar sets a module on the class loader only when it is not.
     */
    private final IJava9Util java9Util;

    @Inject
    public InstrumentationSdkPluginJarProcessor(
            IConfigManager configManager,
            IJava9Util java9Util,
            SDKJarLoadArbiter sdkJarLoadArbiter) {
        this.sdkJarLoadArbiter = sdkJarLoadArbiter;
        this.configManager = configManager;
        this.java9Util = java9Util;
    }

    /**
     * Returns false without touching the container when the jar fails the keystore or validity
     * check. After that no single bad class stops the scan: load and reflection errors are logged
     * and that class is skipped. The container is not cleared first, so the result is true
     * whenever it holds plugins, including ones added by earlier calls with the same container.
     */
    public boolean processSdkJar(JarFile sdkJar, InstrumentationSdkPluginContainer container) {
        // Each call builds its own loader with this class's loader as parent; the jar is added to
        // it only once validation has passed.
        DynamicServiceClassLoader sdkPluginClassLoader = new DynamicServiceClassLoader(this.getClass().getClassLoader(), logger, java9Util);

        KeyStore keyStore = configManager.getTrustStore();
        SDKJarValidator validator = sdkJarLoadArbiter.getValidator();
        // With validation required and no trust store, the jar is refused outright; when
        // validation is not required, a null keystore is passed on to isValid below.
        if (validator.requireSDKExtensionJarValidation() && keyStore == null) {
            logger.warn("No keystore configured! Refusing to load " + sdkJar.getName());
            return false;
        }
        if (!validator.isValid(keyStore, sdkJar)) {
            logger.warn("SDK jar is invalid! Refusing to load " + sdkJar.getName());
            return false;
        }

        String sdkPluginJar = sdkJar.getName();

        // The loader gets the jar's path as returned by JarFile.getName, before the manifest is
        // read.
        sdkPluginClassLoader.addJarFile(sdkPluginJar);
        // Stays null when there is no manifest, no Plugin-Classes attribute, or reading the
        // manifest throws; null means every class in the jar is considered.
        Set<String> pluginClassesSet = null;
        try {
            // check for manifest list of classes to use
            Manifest manifest = sdkJar.getManifest();
            if (manifest != null) {
                String pluginClasses = manifest.getMainAttributes().getValue(PLUGIN_CLASSES_MANIFEST_ATTRIBUTE);
                if (pluginClasses != null) {
                    pluginClassesSet = new HashSet<String>();
                    // A present but blank attribute leaves an empty set, which filters out every
                    // class, so no plugin is loaded from this jar.
                    if (StringOperations.isEmptyAfterTrim(pluginClasses)) {
                        logger.warn("Plugin-Classes manifest attribute was empty, not applying any plugins");
                    } else {
                        // Example: "com.a.Foo, ,com.b.Bar " splits into three parts; trimming
                        // gives com.a.Foo, a blank part that is skipped, and com.b.Bar, so the set
                        // holds two names.
                        for (String className : pluginClasses.split(",")) {
                            String trimmedClassName = className.trim();
                            if (!StringOperations.isEmpty(trimmedClassName)) {
                                logger.info(String.format("Adding class %s to whitelist for jar %s", trimmedClassName, sdkJar.getName()));
                                pluginClassesSet.add(trimmedClassName);
                            } else if (logger.isDebugEnabled()) {
                                logger.debug("Skipping empty classname in Plugin-Classes manifest attribute");
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            logger.error("Hit exception when retrieving manifest of isdk jar: " + sdkJar.getName(), e);
        }
        // Entries are visited in the jar's own order, which is the order plugins land in the
        // container lists.
        Enumeration<JarEntry> entryList = sdkJar.entries();
        while (entryList.hasMoreElements()) {
            JarEntry jarEntry = entryList.nextElement();
            String name = jarEntry.getName();
            if (name.endsWith(CLASS_FILE_EXTENSION)) {
                // Example: the entry com/a/Foo.class becomes com.a.Foo.class and then com.a.Foo
                // once the six-character suffix is cut; a nested class entry keeps its $ part, as
                // in com.a.Foo$Bar.
                name = name.replace("/", ".");

                String parsedClassName = name.substring(0, name.length() - CLASS_FILE_EXTENSION_LENGTH);
                // check for manifest entry
                if (pluginClassesSet != null && !pluginClassesSet.contains(parsedClassName)) {
                    continue;
                }
                Class clazz = null;
                try {
                    // ClassNotFoundException is the only loading failure caught here; the class is
                    // skipped and the scan moves on.
                    clazz = sdkPluginClassLoader.loadClass(parsedClassName);
                    logger.info("Loaded ISDK plugin class: " + parsedClassName + " from jar: " + sdkJar.getName());
                } catch (ClassNotFoundException e) {
                    logger.warn("Unable to load class with name " + parsedClassName, e);
                    continue;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Found and loaded a class file in the jar: "
                            + clazz.getName());
                }
                // The loader's service module is set again for each loaded class, so after the
                // loop it holds the module of the last class loaded.
                if (java9Util != null) {
                    sdkPluginClassLoader.setServiceModule(java9Util.getModuleForClass(clazz));
                }
                try {
                    // The checks run in a fixed order and the first match wins, so a class
                    // extending more than one base type goes into one list only; a class matching
                    // none, such as a helper class, is loaded but never instantiated.
                    if (ReflectionUtility.extendsFromClass(clazz, AEntry.class)) {
                        logger.debugParams("Found AEntry class: {}", clazz.getName());
                        ASDKPlugin entry = initializeSDKPlugin(clazz);
                        container.addEntry((AEntry) entry);
                    } else if (ReflectionUtility.extendsFromClass(clazz, AExit.class)) {
                        logger.debugParams("Found AExit class: {}", clazz.getName());
                        ASDKPlugin exit = initializeSDKPlugin(clazz);
                        container.addExit((AExit) exit);
                    } else if (ReflectionUtility.extendsFromClass(clazz, ADataCollector.class)) {
                        logger.debugParams("Found ADataCollector class: {}", clazz.getName());
                        ADataCollector dataCollector = (ADataCollector) initializeSDKPlugin(clazz);
                        container.addDataCollector(dataCollector);
                    } else if (ReflectionUtility.extendsFromClass(clazz, AInfoPoint.class)) {
                        logger.debugParams("Found AInfoPoint class: {}", clazz.getName());
                        AInfoPoint infoPoint = (AInfoPoint) initializeSDKPlugin(clazz);
                        container.addInfoPoint(infoPoint);
                    } else if (ReflectionUtility.extendsFromClass(clazz, AGenericInterceptor.class)) {
                        logger.debugParams("Found AGenericInterceptor class: {}", clazz.getName());
                        AGenericInterceptor genericInterceptor = (AGenericInterceptor) initializeSDKPlugin(clazz);
                        container.addGenericInterceptor(genericInterceptor);
                    } else if (ReflectionUtility.extendsFromClass(clazz, AMidDataCollector.class)) {
                        logger.debugParams("Found AMidDataCollector class: {}", clazz.getName());
                        AMidDataCollector midDataCollector = (AMidDataCollector) initializeSDKPlugin(clazz);
                        container.addMidDataCollector(midDataCollector);
                    } else if (ReflectionUtility.extendsFromClass(clazz, AAsyncExitStart.class)) {
                        logger.debugParams("Found AAsyncExitStart class: {}", clazz.getName());
                        AAsyncExitStart asyncExitStart = (AAsyncExitStart) initializeSDKPlugin(clazz);
                        container.addAsyncExitStart(asyncExitStart);
                    } else if (ReflectionUtility.extendsFromClass(clazz, AAsyncExitEnd.class)) {
                        logger.debugParams("Found AAsyncExitEnd class: {}", clazz.getName());
                        AAsyncExitEnd asyncExitEnd = (AAsyncExitEnd) initializeSDKPlugin(clazz);
                        container.addAsyncExitEnd(asyncExitEnd);
                    }
                } catch (ReflectionException e) {
                    logger.warn("Hit ReflectionException when loading "
                            + clazz.getName(), e);
                }
            }
        }

        // Looks at all eight lists of the container, not only what this jar added.
        return !container.getEntries().isEmpty() ||
                !container.getExits().isEmpty() ||
                !container.getDataCollectors().isEmpty() ||
                !container.getInfoPoints().isEmpty() ||
                !container.getGenericInterceptors().isEmpty() ||
                !container.getMidDataCollectors().isEmpty() ||
                !container.getAsyncExitEnds().isEmpty() ||
                !container.getAsyncExitStarts().isEmpty();
    }

    /**
     * Creates the plugin through ReflectionUtility with empty parameter-type and argument arrays,
     * that is through a constructor taking no arguments, then reads its rules. Null or empty rules
     * only cause a warning; the plugin is still returned and the caller still adds it.
     */
    @SuppressWarnings({"unchecked"})
    private static ASDKPlugin initializeSDKPlugin(Class interceptorClass) throws ReflectionException {
        ASDKPlugin plugin = (ASDKPlugin) ReflectionUtility.newInstance(interceptorClass,
                new Class[0], new Object[0]);

        List<Rule> rules =  (List<Rule>) plugin.getRules();
        if (rules == null || rules.isEmpty()) {
            logger.warn("Plugin class " + interceptorClass.getName() + " loaded but has no Rules defined");
        }

        return plugin;
    }

    /**
     * Only processSdkJar reads this field, once per call when it fetches the trust store, so the
     * new manager applies from the next call.
     */
    public void setConfigManager(IConfigManager configManager) {
        this.configManager = configManager;
    }
}
