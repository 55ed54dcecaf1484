package com.cisco.mtagent.instrumentation;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit;
import com.cisco.mtagent.boot.instrumentation.SpecializedInstrumentationHelper;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.config.AgentConfiguration;
import com.cisco.mtagent.utils.ClassUtils;
import com.cisco.mtagent.utils.MatchUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A transformer is called when a class is loaded, redefined, or retransformed. If the implementer returns 'bytes' then those bytes are used.
 */
public class InstrumentationTransforms implements ClassFileTransformer,
        SpecializedInstrumentationHelper.ClassDefinitionFakeRetransformCallback {

    private final AgentConfiguration agentConfiguration;
    private final MatchUtils matchUtils;
    private final ClassUtils classUtils;
    private final InstrumentMethod instrumentMethod;
    private final InstrumentClassReview instrumentClassReview;
    private final InstrumentClassCandidate instrumentClassCandidate;
    private final MethodEntryAndExit methodEntryAndExit;
    private final BootUtils bootUtils;
    private final Controller controller;

    // perf metrics for rule checks and retransforms etc..

    @Getter
    private volatile int classCheckTransforms; // attempts to retransform a class due to rule matches
    @Getter
    private volatile int instrumentedTransforms; // already instrumented classes that are being transformed again
    @Getter
    private volatile int transforms; // internal transform worker called
    @Getter
    private volatile int classTransforms; // allowed transform classes
    @Getter
    private boolean enableTransforms = true;
    @Getter
    private volatile int immediateRetransforms; // immediate retransforms on class load callback
    @Getter
    private volatile int immediateRetransformCallbacks; // class load callbacks received

    // Transforms are only allowed when the system property multi.tenant.agent.debug.allow.retransform is true; otherwise they stay disabled.
    private boolean canEnableTransforms=true;

    private final Logger logger;

    public final String AUTO_GENERATED_CLASS = "reflect/Generated";
    public final String PRIMITIVE_PREFIX = "["; // e.g. '[B' or '[L'
    public final String LAMBDA_CLASS = "$$Lambda$"; // lambda classes

    public List<String> excludeRetransformClassList = new ArrayList<String>();

    /**
     * Constructor
     *
     * @param matchUtils
     * @param classUtils
     * @param agentConfiguration
     * @param instrumentMethod
     * @param instrumentClassCandidate
     * @param instrumentClassReview
     * @param methodEntryAndExit
     * @param bootUtils
     * @param logger
     * @param controller
     */
    public InstrumentationTransforms(MatchUtils matchUtils,
                                     ClassUtils classUtils,
                                     AgentConfiguration agentConfiguration,
                                     InstrumentMethod instrumentMethod,
                                     InstrumentClassCandidate instrumentClassCandidate,
                                     InstrumentClassReview instrumentClassReview,
                                     MethodEntryAndExit methodEntryAndExit,
                                     BootUtils bootUtils,
                                     Logger logger,
                                     Controller controller) {
        this.matchUtils = matchUtils;
        this.classUtils = classUtils;
        this.agentConfiguration = agentConfiguration;
        this.instrumentMethod = instrumentMethod;
        this.instrumentClassReview = instrumentClassReview;
        this.instrumentClassCandidate = instrumentClassCandidate;
        this.methodEntryAndExit = methodEntryAndExit;
        this.bootUtils = bootUtils;
        this.logger = logger;
        this.controller = controller;
        // Transforms are disabled from the start and can never be enabled unless this property is
        // true; enableTransforms(boolean) checks this flag.
        canEnableTransforms = controller.isPropertyTrue("multi.tenant.agent.debug.allow.retransform");
        if (!canEnableTransforms)
            enableTransforms = false;

    }

    // fake retransform callback invoked when a class is created, used to retransform it right away if it matches a rule

    @Override
    public void classDefinitionFakeRetransformCallback(Class clazz, String name, Object bytes) {
        try {
            // The counters use ++ on volatile fields, which is not atomic; under concurrent class
            // loading they are approximate.
            immediateRetransformCallbacks++;
            if (retransformIfClassMatches(clazz)) {
                immediateRetransforms++;
                logger.log("Immediate retransform performed on class " + clazz.getName());
            }
        } catch (Throwable t) {
            logger.logError(true, "Error retransforming class " + clazz.getName() + " on Class Creation Callback..." + t);
        }
    }


    /**
     * Allows from external tools to turn on/off transforms system wide via controller commands.
     *
     * @param isEnabled
     */
    public void enableTransforms(boolean isEnabled) {
        if (!canEnableTransforms) {
            logger.log("Transforms cannot be enabled due to System Property....");
            return;
        }
        enableTransforms = isEnabled;
        logger.log(false, "Transforms are now " + (enableTransforms ? "enabled" : "disabled"));
    }


    /**
     * Looks at existing instrumented classes and retransforms them with transforms disabled to remove the instrumentation.
     *
     * @return How many classes were uninstrumented.
     */
    public int uninstrumentAll(boolean leaveTransformsEnabled, boolean bypassFromUnitTesting) {
        List<Class> uninstrumentClassList = new ArrayList<>();
        if (bypassFromUnitTesting) {
            return 0;
        }
        logger.log("The following classes will be uninstrumented:");
        for (String className : methodEntryAndExit.getInstrumentedClassHash().keySet()) {
            logger.log("Getting class for " + className + " to retransform and remove instrumentation...");
        }

        for (Class clazz : classUtils.getLoadedClasses()) {
            String key = methodEntryAndExit.getInstrumentedClassKey(clazz.getName(), clazz.getClassLoader());
            if (methodEntryAndExit.getInstrumentedClassHash().get(key) != null) {
                uninstrumentClassList.add(clazz);
            }
        }

        logger.log("Uninstrumenting " + uninstrumentClassList.size() + " classes...");
        // Cleared before the retransform loop so transform() refuses every class and returns null;
        // the JVM then rebuilds each class from its unmodified bytes, which removes the
        // instrumentation. Without it the rules would match again and re-instrument the class.
        boolean wasEnabled = enableTransforms;
        enableTransforms = false; // stop in transform hook
        // Retransform failures are ignored, so the returned count is the number of classes
        // attempted, not the number actually uninstrumented.
        for (Class clazz : uninstrumentClassList.toArray(new Class[0])) {
            try {
                logger.log(false, "Uninstrumenting class " + clazz.getName());
                controller.getInstrumentationHandle().retransformClasses(clazz);
            } catch (Exception e) { // hide it!
            }
        }

        // When leaveTransformsEnabled is false, transforms stay off after this call until
        // enableTransforms(true) is invoked, and that only works when the system property allowed
        // it in the constructor.
        if (leaveTransformsEnabled)
            enableTransforms = wasEnabled;

        return uninstrumentClassList.size();
    }


    /**
     * Retransforms all loaded classes whose name contains the specific string provided. Use '*' for all classes.
     *
     * @param matchingClass
     * @return How many classes were retransformed.
     */
    public int retransformMatchingClass(String matchingClass) {
        List<Class> retransformList = new ArrayList<>();

        for (Class clazz : classUtils.getLoadedClasses()) {
            // Plain substring match on the binary name, e.g. "Service" matches both
            // "a.b.MyService" and "a.b.ServiceImpl$1". A null matchingClass throws a
            // NullPointerException before any retransform.
            if (matchingClass.equals("*") || clazz.getName().contains(matchingClass)) {
                retransformList.add(clazz);
            }
        }

        for (Class clazz : retransformList) {
            try {
                controller.getInstrumentationHandle().retransformClasses(clazz);
            } catch (Throwable e) { // hide it!
            }
        }

        return retransformList.size();
    }


    /**
     * Excludes retransform of a given class. Expects exact class names
     *
     * @param className
     */
    public void setExcludeRetransformClass(boolean includeExclude, String className) {
        // Names must match exactly, since the check in allowTransformForThisClass uses contains on
        // the list. Adding a name twice is ignored.
        if (includeExclude) {
            if (!excludeRetransformClassList.contains(className))
                excludeRetransformClassList.add(className);
        } else
            excludeRetransformClassList.remove(className);
    }


    /**
     * This method is the first line of defense for avoiding infinite transforms and recursive transforms. The isRetransform parameter is
     * true when it is called from retransformIfClassMatches.
     *
     * @param isRetransform has this class been retransformed via callback?
     * @param className
     * @param loader
     * @return true if we allow transform to continue
     */
    public boolean allowTransformForThisClass(boolean isRetransform, String className, ClassLoader loader) {
        if (!enableTransforms)
            return false;

        if (className == null) {
            return false;
        }
        // omit our own instrumentation
        if (loader == this.getClass().getClassLoader()) {
            return false;
        }

        if (excludeRetransformClassList.contains(className))
            return false;

        // Array class names such as "[B" or "[Ljava.lang.String;" start with '['.
        if (className.startsWith(PRIMITIVE_PREFIX))
            return false; // ignore primitives e.g. [I,[B,[L etc

        //We allow it if isRetransform is false and agentConfiguration is true
        boolean isAnonymousOk = (agentConfiguration.isUseAnonymousClassTransform() && !isRetransform);
        if (!isAnonymousOk) {
            if (className.contains(LAMBDA_CLASS))
                return false;
        }
        if (className.contains(AUTO_GENERATED_CLASS))
            return false;

        // The bootstrap loader is null, so loader exclusion is skipped for JDK core classes; class
        // and thread exclusions still apply.
        return finalExcludeClassTransformCheck((loader != null ? loader.getClass().getName() : null), className);
    }


    /**
     * Pulled out from allowTransformForThisClass to allow unit testing.
     *
     * @param loaderClassName
     * @param className
     * @return true if the class is not excluded by loader, class name or current thread name
     */
    public boolean finalExcludeClassTransformCheck(String loaderClassName, String className) {
        // excluded class loaders
        if ((loaderClassName != null) && matchUtils.doesMatchBasic(false, loaderClassName, this.agentConfiguration.getExcludeTransformClassLoaderName())) {
            if (controller.isDebug()) {
                logger.logDebug(false, "NOT Transforming class " + className + " because it's an excluded loader..." + loaderClassName);
            }
            return false;

        }

        // look for our exclusion list
        if (matchUtils.doesMatchBasic(false, className, this.agentConfiguration.getExcludeTransformClasses())) {
            if (controller.isDebug()) {
                logger.logDebug(false, "NOT Transforming class " + className + " because it's an excluded class "+className);
            }
            return false;
        }

        // look for our internal agent threads...this is another way to stop executing in our own agent

        if (matchUtils.doesMatchBasic(false, Thread.currentThread().getName(), this.agentConfiguration.getExcludeTransformThreadName())) {
            if (controller.isDebug()) {
                logger.logDebug(false, "NOT Transforming class " + className + " because it's an agent Thread " + Thread.currentThread().getName());
            }
            return false;
        }

        return true;
    }

    /**
     * This is the main transform port, called whenever a class is loaded, redefined or retransformed.
     *
     * @param loader                     the defining loader of the class to be transformed, may be null for bootstrap classes
     * @param className                  the name of the class in the internal form of fully qualified class and interface names
     * @param classBeingRedefined        if this is triggered by a redefine or retransform, the class being redefined or retransformed; if this is a class
     *                                   load, null
     * @param protectionDomain           the protection domain of the class being defined or redefined
     * @param classfileBuffer            the input byte buffer in class file format - must not be modified
     * @return the buffer to use as the transform of the input
     */
    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {

        className = classUtils.convertClassName(className);

        // isRetransform is passed as false even for redefinitions, so lambda classes can pass here
        // when anonymous class transform is configured, unlike in retransformIfClassMatches.
        if (!allowTransformForThisClass(false, className, loader)) { // not a redefinition
            // the transform is not allowed, so any previous instrumentation of this class is dropped
            if (methodEntryAndExit.isClassInstrumented(className, loader)) {
                logger.log("Retransforming and uninstrumenting class " + className);
            }
            // Called on every refused class, not only instrumented ones, so that the
            // instrumentation registry and the class bytes stay in step after uninstrumentAll.
            methodEntryAndExit.unRegisterInstrumentedMethods(className, loader);
            return null;
        } else if (controller.isDebug())
            logger.logDebug(false, "Transforming class " + className + ", is retransform: " + (classBeingRedefined != null) + ", class version: " +
                                   classUtils.getClassVersion(classfileBuffer));

        // If the worker throws, the original buffer is returned rather than null; either way the
        // class keeps its unmodified bytes.
        byte[] returnBytes = classfileBuffer;


        try {
            returnBytes = _internalTransformForInitializedClasses(loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
        } catch (Throwable t) {
            // log the failure with its stack trace here rather than letting it escape the transform method
            logger.log(false,
                       "Error transforming class: " + t + ", for class " + className + " , existing class: " + classBeingRedefined +
                       ", \nStackTrace: " + logger.getStackTrace(t));
        }

        // new classes are recorded for later review unless initial transform is used

        if (classBeingRedefined == null && !agentConfiguration.isUseInitialTransform()) {
            instrumentClassReview.addRawNewClassFromTransform(className, loader);
        }
        return returnBytes;
    }

    /**
     * See the 'transform' method : this is the internal worker for processing class instrumentation transforms.
     *
     * @param loader
     * @param className
     * @param classBeingRedefined
     * @param protectionDomain
     * @param classfileBuffer
     * @return the modified class bytes, or null if the class was not modified
     */
    private byte[] _internalTransformForInitializedClasses(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {

        byte[] b = null;

        this.transforms++;

        List<InstrumentationRule> rulesList = null;

        // Mirrors the review check in transform(): a new class is only instrumented on load when
        // initial transform is configured.
        if (classBeingRedefined == null && !agentConfiguration.isUseInitialTransform()) { // we ignore new classes unless we are using initial transform flag
            if (controller.isDebug())
                logger.logDebug(false, "Not checking class " + className + " as it has not been retransformed");
            return null;
        }

        // check for class now
        this.classTransforms++;

        // we always unregister the class first so that if it is not instrumented again, no stale method mapping is left behind

        if (methodEntryAndExit.isClassInstrumented(className, loader)) {
            this.instrumentedTransforms++;
            logger.log("Warning: Class " + className + " is no longer instrumented as it is being retransformed...");
            methodEntryAndExit.unRegisterInstrumentedMethods(className, loader);
        }

        if (controller.isDebug())
            logger.logDebug(false, "Checking Class in transform to see if rule match - Evaluating retranformed class " + className + " is new "+(classBeingRedefined==null));

        // A null list means no rule matches the class; b then stays null and the JVM keeps the
        // bytes it passed in.
        rulesList = this.instrumentClassCandidate.getRulesMatchingClass(className, classBeingRedefined);
        if (rulesList != null) {                      // we do have a class match meaning we need to instrument this class.
            if (controller.isDebug())
                logger.logDebug(false, "Class " + className + " has matched rule and has been retransformed...looking for method match now...");
            b = instrumentMethod.modifyClassIfMethodMatches(className, classfileBuffer, rulesList, loader);
        }

        if (b != null) {
            // Put the class to file system if we have it!
            String modifiedDir = controller.getInstanceDir() + File.separator + "modified";
            File modifiedDirFile = new File(modifiedDir);
            if (!modifiedDirFile.exists())
                modifiedDirFile.mkdirs();
            // className has already been converted by classUtils.convertClassName; if it still
            // contains '/', the file lands in subfolders that mkdirs above did not create, the
            // write fails and only an error is logged, so instrumentation still goes ahead.
            File modClassFile = new File(modifiedDir + File.separator + className + ".class");
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(modClassFile);
                fos.write(b);
                fos.close();
            } catch (Exception e) {
                logger.logError(false, "Could not write class " + modClassFile + " to disk...");
            }

            // classBeingRedefined is null when initial transform instruments a class on first
            // load; a null location is reported as the JDK runtime.
            String location = bootUtils.getJarLocationFromClass(classBeingRedefined);
            if (location == null)
                location = "JDK Runtime";
            logger.log(false, "Instrumented and transformed class " + className + " found in " + location);
        }
        return b;
    }

    /**
     * Retransforms if required to perform a class and method instrumentation review
     *
     * @param cl
     * @return true if a retransform was attempted on this class for matching purposes
     */
    public boolean retransformIfClassMatches(Class cl) {
        try {
            List<InstrumentationRule> rulesList = null;
            // Passing true blocks lambda classes here whatever the configuration, because they are
            // only handled on their initial load.
            if (allowTransformForThisClass(true, cl.getName(), cl.getClassLoader())) {

                rulesList = this.instrumentClassCandidate.getRulesMatchingClass(cl.getName(), cl);
                if (rulesList != null) {
                    logger.log(false, "\n>>>>>>>>>> We have " + rulesList.size() + " class matches for " + cl.getName() + " gonna retransform it and check methods for a match...");

                    // the retransform calls back into transform
                    if (controller.isDebug())
                        logger.logDebug(false, "Now retransforming class "+cl.getName()+"to review the methods...");
                    this.classCheckTransforms++;
                    // This calls back into transform() on the same thread, which repeats the allow
                    // checks and the rule match before rewriting any bytes.
                    controller.getInstrumentationHandle().retransformClasses(cl);
                    return true;
                }
            }
            if (controller.isDebug())
                logger.logDebug(false, "Bypass retransform for class " + cl.getName() +", either not allowed or did not match...");
        } catch (Throwable t) {
            logger.logError(false, "Could not retransform class  " + cl.getName() + ", ERROR: " + t + "\n" + logger.getStackTrace(t));
            // A failed retransform leaves the class without a known instrumentation state, so its
            // method registrations are dropped.
            methodEntryAndExit.unRegisterInstrumentedMethods(cl.getName(), cl.getClassLoader());
        }
        return false;
    }
}
