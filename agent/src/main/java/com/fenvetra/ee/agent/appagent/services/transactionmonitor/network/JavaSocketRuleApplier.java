/*
 * Installs and removes bytecode rules that route socket traffic to interceptors. It covers
 * java.net.Socket stream getters, SocketInputStream reads, SocketOutputStream writes and
 * SocketChannel NIO reads and writes. The constructor binds the interceptor instances, and the two
 * get-stream interceptors receive this object. addOrRemoveRulesForSocket turns everything on by
 * calling applyRules() or off by installing an empty rule set. The package-private instrument
 * methods add read or write rules for other stream classes into the current set. The two
 * instrumented-class sets and the single BCIRuleApplier (guarded by this) are the shared state;
 * rules built for a class name are only applied once its name has been recorded in the matching
 * set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.SingleSpecifiedClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ALLByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.ORMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.SingleSpecifiedMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.SingleSpecifiedRuntimeFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.DefaultMappings;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodFilterGenerator;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.streams.SocketEventStreamReadInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.string.StringOperations;

import dagger.Lazy;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton that registers the socket interceptors and installs or removes their BCI rules. The
 * instrumented-class sets ensure each stream class gets its read or write rules defined at most
 * once while the rules are on.
 */
@Singleton
public class JavaSocketRuleApplier implements DoNotObfuscate
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.network.JavaSocketRuleApplier");

    /** List of classes to override System Excludes on. **/
    private static final String[] EXCLUDE_OVERRIDE_CLASS_NAMES = new String[]
            {"java.net.Socket","java.net.ServerSocket","java.net.SocketInputStream","java.net.SocketOutputStream","java.nio.channels.SocketChannel","sun.nio.ch.SocketChannelImpl"};

    /** Byte code class filter shared by all class method filters. **/
    private static final ALLByteCodeClassFilter byteCodeClassFilter = new ALLByteCodeClassFilter();

    /**
     * Class names whose read rules are already defined. Guarded by synchronizing on the set
     * itself. An entry is added before its rule is applied and is removed only when rules are
     * turned off.
     */
    private final Set<String> setOfInputStreamClassesInstrumented = new HashSet<String>();
    /**
     * Write-side counterpart of the read set, with the same locking and clearing rules, filled by
     * addWriteSocketOutputStreamInterceptorRules.
     */
    private final Set<String> setOfOutputStreamClassesInstrumented = new HashSet<String>();

    /**
     * Held as a Lazy so the engine is resolved on first get(), which happens in
     * applyExcludeOverride or when the rule applier is first created.
     */
    private final Lazy<IBCIEngineService> bciEngine;

    /**
     * Null until the first applyRules(Collection) call creates it under the lock on this; every
     * later batch reuses it, so all socket rules live in one rule set.
     */
    private BCIRuleApplier ruleApplier;

    /**
     * Records every override registered through applyExcludeOverride; synchronized because
     * applyRules() may run on different threads.
     */
    private final Set<SystemExcludeOverride> setOfExcludeOverrides = Collections.synchronizedSet(new HashSet<SystemExcludeOverride>());

    /**
     * Lets repeated calls of addOrRemoveRulesForSocket with the same flag do nothing: for example
     * true then true applies rules once, and false before any true does nothing.
     */
    private boolean rulesApplied;

    /**
     * Binds each interceptor instance at construction, before any rule exists, so that instances
     * are already registered when later rules name their classes.
     */
    @Inject public JavaSocketRuleApplier(InlineTemplateManager inlineTemplateManager, Lazy<IBCIEngineService> bciEngine)
    {
            // The get-stream interceptors take this applier rather than the template manager,
            // giving them access to the instrument methods below.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketGetInputStreamInterceptor(this));
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketGetOutputStreamInterceptor(this));
            // socket
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketInputStreamReadInterceptor(inlineTemplateManager));
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketOutputStreamWriteInterceptor(inlineTemplateManager));
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketOutputStreamWrite2Interceptor(inlineTemplateManager));
            // nio
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new NIOSocketReadLongInterceptor(inlineTemplateManager));
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new NIOSocketWriteIntInterceptor(inlineTemplateManager));
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new NIOSocketWriteLongInterceptor(inlineTemplateManager));
            // Socket Events
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketEventStreamReadInterceptor());
        // Only the Lazy wrapper is stored; the engine is not requested here.
        this.bciEngine = bciEngine;
    }


    /**
     * Registers one exact-name override for each of the six class names in
     * EXCLUDE_OVERRIDE_CLASS_NAMES.
     */
    private void applyExcludeOverrides()
    {
        for (String nextExcludeOverrideClass : EXCLUDE_OVERRIDE_CLASS_NAMES)
        {
            // EQUALS matching covers only the exact class name given, so each socket class needs
            // its own entry in the array.
            StringMatchBoot excludeDefinition = new StringMatchBoot(StringMatchBootType.EQUALS, nextExcludeOverrideClass);
            SystemExcludeOverride excludeOverride = new SystemExcludeOverride(excludeDefinition);

            applyExcludeOverride(excludeOverride);
        }
    }

    /**
     * Overrides must be registered before the rules are applied, or the socket classes would still
     * be excluded when the rules are matched. The read rule is null only if
     * java.net.SocketInputStream is still recorded; turning the rules off clears the record.
     */
    public void applyRules()
    {
        // Apply overrides to system excludes
        applyExcludeOverrides();

        // Rules are collected into one list so that they are applied as one batch inside a single
        // start/finish cycle of the rule applier.
        List<TransformationRule> rules = new ArrayList<TransformationRule>();
        rules.addAll(addGetInputStreamInterceptorRules());
        rules.addAll(addGetOutputStreamInterceptorRules());
        // Returns null when java.net.SocketInputStream is already recorded, and that null is added
        // to the list as is.
        rules.add(addReadSocketInputStreamInterceptorRules("java.net.SocketInputStream"));
        // Returns an empty collection instead of null when the class is already recorded, so
        // addAll adds nothing.
        rules.addAll(addWriteSocketOutputStreamInterceptorRules("java.net.SocketOutputStream"));
        rules.addAll(addNIOSocketRules());

        // On the first call this starts a new rule set; after that it modifies the current one.
        applyRules(rules);

        logger.info("Java Agent Socket stats collection BCI rules defined");
    }

    /**
     * Builds two rules for the no-argument getInputStream returning InputStream: one for
     * java.net.Socket itself and one for classes matched by superclass name.
     */
    private Collection<TransformationRule> addGetInputStreamInterceptorRules()
    {
        Collection<TransformationRule> rules = new ArrayList<TransformationRule>(2);
        String methodName = "getInputStream";
        String typeDescriptor = DefaultMappings.getTypeDescriptor("java.io.InputStream");
        // An empty parameter list means only the no-argument overload of getInputStream matches.
        String[] paramTypes = StringOperations.EMPTY_STRING_ARRAY;

        MethodSignature methodSignature =
                new MethodSignature(methodName, typeDescriptor, paramTypes);
        SingleSpecifiedMethodFilter methodFilter = new SingleSpecifiedMethodFilter(methodSignature);

        SingleSpecifiedRuntimeFilter runtimeClassFilter =
                new SingleSpecifiedRuntimeFilter(new StringMatchBoot(StringMatchBootType.EQUALS, "java.net.Socket"));

        // Converts the name to slash form, so "java.net.Socket" becomes "java/net/Socket", while
        // the runtime filter above keeps the dotted name.
        SingleSpecifiedClassFilter basicClassFilter = new SingleSpecifiedClassFilter("java.net.Socket".replace('.', '/'));

        // A method qualifies only when the class filters and the method filter all agree; the
        // byte-code filter is shared by every rule.
        ClassMethodFilter filter = new ClassMethodFilter(basicClassFilter, runtimeClassFilter, byteCodeClassFilter, methodFilter);

        TransformationRule rule = new TransformationRule(filter, SocketGetInputStreamInterceptor.class);
        rules.add(rule);

        // Second rule with the same method filter so that subclasses of Socket that override
        // getInputStream are also intercepted.
        filter = new MatchSuperClassNameFilter("java.net.Socket", methodFilter);
        rule = new TransformationRule(filter, SocketGetInputStreamInterceptor.class);
        rules.add(rule);

        logger.debug("Socket stats collection addGetInputStreamInterceptorRules()");
        return rules;
    }


    /**
     * Same two-rule layout as the getInputStream builder, using the no-argument getOutputStream
     * returning OutputStream and SocketGetOutputStreamInterceptor.
     */
    private Collection<TransformationRule> addGetOutputStreamInterceptorRules()
    {
        Collection<TransformationRule> rules = new ArrayList<TransformationRule>(2);
        String methodName = "getOutputStream";
        String typeDescriptor = DefaultMappings.getTypeDescriptor("java.io.OutputStream");
        String[] emptyStringArray = StringOperations.EMPTY_STRING_ARRAY;

        SingleSpecifiedMethodFilter methodFilter =
                new SingleSpecifiedMethodFilter(new MethodSignature(methodName, typeDescriptor, emptyStringArray));
        SingleSpecifiedClassFilter classFilter = new SingleSpecifiedClassFilter("java.net.Socket".replace('.', '/'));
        SingleSpecifiedRuntimeFilter runtimeClassFilter = new SingleSpecifiedRuntimeFilter(new StringMatchBoot(StringMatchBootType.EQUALS, "java.net.Socket"));

        ClassMethodFilter filter = new ClassMethodFilter(classFilter, runtimeClassFilter, byteCodeClassFilter, methodFilter);
        TransformationRule rule = new TransformationRule(filter, SocketGetOutputStreamInterceptor.class);
        rules.add(rule);

        filter = new MatchSuperClassNameFilter("java.net.Socket", methodFilter);
        rule = new TransformationRule(filter, SocketGetOutputStreamInterceptor.class);
        rules.add(rule);

        logger.debug("Socket stats collection addGetOutputStreamInterceptorRules()");
        return rules;
    }


    /**
     * @param className the name of the class whose read definitions are to be instrumented
     * @return The TransformationRule used to instrument the class with the specified name.
     *         null if the class has already been instrumented.
     */
    private TransformationRule addReadSocketInputStreamInterceptorRules(String className)
    {
        // Stays null when the class name is already recorded, which is how callers learn nothing
        // needs defining.
        TransformationRule rule = null;
        boolean shouldDefine = false;
        // Check and add happen under one lock, so when two threads race on the same name only one
        // gets shouldDefine true and builds a rule.
        synchronized(setOfInputStreamClassesInstrumented)
        {
            if (!setOfInputStreamClassesInstrumented.contains(className))
            {
                setOfInputStreamClassesInstrumented.add(className);
                shouldDefine = true;
            }
        }

        // The rule is built outside the lock; the name is recorded before the rule exists or is
        // applied.
        if (shouldDefine)
        {
            String methodName = "read";
            String returnType = "int";
            // MethodInfo takes source-style type names; convertToMethodSignature turns each into a
            // MethodSignature for the filter.
            String[] paramsTypes = new String[]{"byte[]", "int", "int"};
            MethodInfo methodInfo = new MethodInfo(methodName, returnType, paramsTypes);

            MethodSignature read1MethodSignature = MethodFilterGenerator.convertToMethodSignature(methodInfo);

            methodName = "read";
            returnType = "int";
            paramsTypes = new String[]{"byte[]"};
            methodInfo = new MethodInfo(methodName, returnType, paramsTypes);

            MethodSignature read2MethodSignature = MethodFilterGenerator.convertToMethodSignature(methodInfo);

            methodName = "read";
            returnType = "int";
            // Four-argument read overload, matched alongside the one- and three-argument forms.
            paramsTypes = new String[]{"byte[]", "int", "int", "int"};
            methodInfo = new MethodInfo(methodName, returnType, paramsTypes);

            MethodSignature read3MethodSignature = MethodFilterGenerator.convertToMethodSignature(methodInfo);

            // Nested OR filters: a method matches if it fits any one of the three read signatures,
            // and all three go to SocketInputStreamReadInterceptor.
            ORMethodFilter methodFilter =
                new ORMethodFilter(
                        new SingleSpecifiedMethodFilter(read1MethodSignature),
                        new ORMethodFilter(
                                new SingleSpecifiedMethodFilter(read2MethodSignature),
                                new SingleSpecifiedMethodFilter(read3MethodSignature)
                        )
                );

            // Class filters use the passed name, so the same code serves
            // java.net.SocketInputStream and any class reported by
            // instrumentSocketInputStreamClass.
            SingleSpecifiedClassFilter basicClassFilter = new SingleSpecifiedClassFilter(className.replace('.', '/'));
            SingleSpecifiedRuntimeFilter runtimeClassFilter = new SingleSpecifiedRuntimeFilter(new StringMatchBoot(StringMatchBootType.EQUALS, className));

            ClassMethodFilter filter = new ClassMethodFilter(basicClassFilter, runtimeClassFilter, byteCodeClassFilter, methodFilter);
            rule = new TransformationRule(filter, SocketInputStreamReadInterceptor.class);
        }

        logger.debug("Socket stats collection addReadSocketInputStreamInterceptorRules()");
        return rule;
    }


    /**
     * @param className the name of the class whose write definitions are to be instrumented
     * @return The TransformationRules used to instrument the class with the specified name.
     *         Empty collection if the class has already been instrumented.
     */
    private Collection<TransformationRule> addWriteSocketOutputStreamInterceptorRules(String className)
    {
        // Always returns a list, empty when the class name was already recorded, never null.
        Collection<TransformationRule> rules = new ArrayList<TransformationRule>(2);
        boolean shouldDefine = false;
        // Same record-then-build pattern as the read side, so each output class name yields rules
        // at most once while recorded.
        synchronized(setOfOutputStreamClassesInstrumented)
        {
            if (!setOfOutputStreamClassesInstrumented.contains(className))
            {
                setOfOutputStreamClassesInstrumented.add(className);
                shouldDefine = true;
            }
        }

        if (shouldDefine)
        {
            String returnType = "void";
            String methodName = "write";

            // Both write rules share these class filters and differ only in method filter and
            // interceptor.
            SingleSpecifiedClassFilter basicClassFilter = new SingleSpecifiedClassFilter(className.replace('.', '/'));
            SingleSpecifiedRuntimeFilter runtimeClassFilter = new SingleSpecifiedRuntimeFilter(new StringMatchBoot(StringMatchBootType.EQUALS, className));

            String[] paramsTypes = new String[]{"byte[]", "int", "int"};
            MethodInfo methodInfo = new MethodInfo(methodName, returnType, paramsTypes);

            MethodSignature methodSignature = MethodFilterGenerator.convertToMethodSignature(methodInfo);
            SingleSpecifiedMethodFilter methodFilter = new SingleSpecifiedMethodFilter(methodSignature);

            ClassMethodFilter filter = new ClassMethodFilter(basicClassFilter, runtimeClassFilter, byteCodeClassFilter, methodFilter);
            // The three-argument write(byte[], int, int) goes to
            // SocketOutputStreamWriteInterceptor.
            TransformationRule rule = new TransformationRule(filter, SocketOutputStreamWriteInterceptor.class);
            rules.add(rule);

            paramsTypes = new String[]{"byte[]"};
            methodInfo = new MethodInfo(methodName, returnType, paramsTypes);

            MethodSignature methodSignature1 = MethodFilterGenerator.convertToMethodSignature(methodInfo);
            SingleSpecifiedMethodFilter methodFilter1 = new SingleSpecifiedMethodFilter(methodSignature1);

            ClassMethodFilter filter1 = new ClassMethodFilter(basicClassFilter, runtimeClassFilter, byteCodeClassFilter, methodFilter1);
            // The single-argument write(byte[]) goes to a separate interceptor,
            // SocketOutputStreamWrite2Interceptor.
            TransformationRule rule1 = new TransformationRule(filter1, SocketOutputStreamWrite2Interceptor.class);
            rules.add(rule1);
        }

        logger.debug("Socket stats collection addWriteSocketOutputStreamInterceptorRules()");
        return rules;
    }


    /**
     * Add the rules for instrumenting NIO read/write operations
     * @return The TransformationRules used to instrument NIO.
     */
    private Collection<TransformationRule> addNIOSocketRules()
    {
        // Builds eight rules: four method groups on SocketChannel, each as one exact-class rule
        // and one superclass-name rule.
        Collection<TransformationRule> rules = new ArrayList<TransformationRule>(8);

        // read(ByteBuffer) returning int reuses SocketInputStreamReadInterceptor, the same
        // interceptor as the stream read overloads.
        MethodSignature methodSignature = MethodFilterGenerator.convertToMethodSignature(new MethodInfo("read", "int", new String[] {"java.nio.ByteBuffer"}));
        AMethodFilter methodFilter = new SingleSpecifiedMethodFilter(methodSignature);

        ClassMethodFilter filter =
                new ClassMethodFilter(new SingleSpecifiedClassFilter("java.nio.channels.SocketChannel".replace('.', '/')),
                                      new SingleSpecifiedRuntimeFilter(new StringMatchBoot(StringMatchBootType.EQUALS, "java.nio.channels.SocketChannel")),
                                      byteCodeClassFilter, methodFilter);
        TransformationRule rule = new TransformationRule(filter, SocketInputStreamReadInterceptor.class);
        rules.add(rule);

        filter = new MatchSuperClassNameFilter("java.nio.channels.SocketChannel", methodFilter);
        rule = new TransformationRule(filter, SocketInputStreamReadInterceptor.class);
        rules.add(rule);

        // Scattering reads return long, so they need their own interceptor; the OR filter matches
        // the one-argument and offset/length forms.
        methodSignature = MethodFilterGenerator.convertToMethodSignature(new MethodInfo("read", "long", new String[] {"java.nio.ByteBuffer[]"}));
        MethodSignature method2Signature = MethodFilterGenerator.convertToMethodSignature(new MethodInfo("read", "long", new String[]{"java.nio.ByteBuffer[]", "int", "int"}));
        methodFilter = new ORMethodFilter(new SingleSpecifiedMethodFilter(methodSignature), new SingleSpecifiedMethodFilter(method2Signature));


        filter = new ClassMethodFilter(new SingleSpecifiedClassFilter("java.nio.channels.SocketChannel".replace('.', '/')),
                                       new SingleSpecifiedRuntimeFilter(new StringMatchBoot(StringMatchBootType.EQUALS, "java.nio.channels.SocketChannel")),
                                       byteCodeClassFilter, methodFilter);
        rule = new TransformationRule(filter, NIOSocketReadLongInterceptor.class);
        rules.add(rule);

        filter = new MatchSuperClassNameFilter("java.nio.channels.SocketChannel", methodFilter);
        rule = new TransformationRule(filter, NIOSocketReadLongInterceptor.class);
        rules.add(rule);

        // write(ByteBuffer) returning int goes to NIOSocketWriteIntInterceptor.
        methodSignature = MethodFilterGenerator.convertToMethodSignature(new MethodInfo("write", "int", new String[] {"java.nio.ByteBuffer"}));
        methodFilter = new SingleSpecifiedMethodFilter(methodSignature);

        filter = new ClassMethodFilter(new SingleSpecifiedClassFilter("java.nio.channels.SocketChannel".replace('.', '/')),
                                       new SingleSpecifiedRuntimeFilter(new StringMatchBoot(StringMatchBootType.EQUALS, "java.nio.channels.SocketChannel")),
                                       byteCodeClassFilter, methodFilter);
        rule = new TransformationRule(filter, NIOSocketWriteIntInterceptor.class);
        rules.add(rule);

        filter = new MatchSuperClassNameFilter("java.nio.channels.SocketChannel", methodFilter);
        rule = new TransformationRule(filter, NIOSocketWriteIntInterceptor.class);
        rules.add(rule);

        // Gathering writes return long and are grouped in one OR filter like the scattering reads.
        methodSignature = MethodFilterGenerator.convertToMethodSignature(new MethodInfo("write", "long", new String[] {"java.nio.ByteBuffer[]"}));
        method2Signature = MethodFilterGenerator.convertToMethodSignature(new MethodInfo("write", "long", new String[]{"java.nio.ByteBuffer[]", "int", "int"}));
        methodFilter = new ORMethodFilter(new SingleSpecifiedMethodFilter(methodSignature), new SingleSpecifiedMethodFilter(method2Signature));

        filter = new ClassMethodFilter(new SingleSpecifiedClassFilter("java.nio.channels.SocketChannel".replace('.', '/')),
                                       new SingleSpecifiedRuntimeFilter(new StringMatchBoot(StringMatchBootType.EQUALS, "java.nio.channels.SocketChannel")),
                                       byteCodeClassFilter, methodFilter);
        rule = new TransformationRule(filter, NIOSocketWriteLongInterceptor.class);
        rules.add(rule);

        // Superclass-name rule for the gathering writes, as for each group above, so SocketChannel
        // subclasses that override these methods are also caught.
        filter = new MatchSuperClassNameFilter("java.nio.channels.SocketChannel", methodFilter);
        rule = new TransformationRule(filter, NIOSocketWriteLongInterceptor.class);
        rules.add(rule);

        logger.debug("Socket stats collection addNIOSocketRules()");
        return rules;
    }

    /**
     * Returns true only when every rule in the batch went through and finishApplyingNewSet
     * completed; no caller in this class reads the result.
     */
    private boolean applyRules(Collection<TransformationRule> rules)
    {
        boolean bReturn = false;
        try
        {
            // Locking on this keeps the start, apply and finish calls of one batch from
            // interleaving with another batch on the shared applier.
            synchronized (this)
            {
                boolean isNewRuleSet = false;
                // The first batch creates the applier and starts a fresh set; later batches modify
                // the current set, so rules from the instrument methods join the existing ones
                // instead of replacing them.
                if (ruleApplier == null)
                {
                    isNewRuleSet = true;
                    ruleApplier = new BCIRuleApplier(logger, bciEngine.get(), true);
                }

                if (isNewRuleSet)
                {
                    ruleApplier.startApplyingNewSet();
                }
                else
                {
                    ruleApplier.startModifyingCurrentSet();
                }

                for (TransformationRule rule : rules)
                {
                    ruleApplier.applyInterceptor(rule);
                }

                // The same finish call closes both a new set and a modified current set.
                ruleApplier.finishApplyingNewSet();
                bReturn = true;
            }
        }
        catch (UnableToRetransformException e)
        {
            // On failure the class names already recorded in the instrumented sets stay recorded,
            // so those classes are not defined again until the rules are turned off.
            e.sendError(logger, getClass().getSimpleName() + ".applyRules()");
        }

        logger.debug("Socket stats collection applyRules() for Java instrumentation");
        return bReturn;
    }

    /**
     * Only a change of state acts: enabling when off applies all rules, disabling when on removes
     * them and clears the records; other combinations return at once.
     */
    public void addOrRemoveRulesForSocket(boolean enabled)
    {
        if(!rulesApplied && enabled)
        {
            applyRules();
            // Set after applyRules() returns; that method reports retransform errors itself rather
            // than throwing them.
            rulesApplied = true;
        }
        else if(rulesApplied && !enabled)
        {
            try
            {
                // An empty new set replaces the current one, removing all socket rules. The
                // instrumented-class sets are cleared below, so every class is defined again
                // when rules are re-enabled.
                ruleApplier.startApplyingNewSet();
                ruleApplier.finishApplyingNewSet();
            }
            catch (UnableToRetransformException e)
            {
                e.sendError(logger, getClass().getSimpleName() + ".applyRules()");
            }
            // Each set is cleared under its own lock, the same lock the record-then-build methods
            // use.
            synchronized(setOfInputStreamClassesInstrumented)
            {
                setOfInputStreamClassesInstrumented.clear();
            }
            synchronized(setOfOutputStreamClassesInstrumented)
            {
                setOfOutputStreamClassesInstrumented.clear();
            }
            // Cleared last, after the empty set is installed and the records are cleared, so a
            // later enable rebuilds every rule.
            rulesApplied = false;
        }
    }


    /**
     * Registers the SystemExcludeOverride with the BCI engine's transformation
     * rule engine and records it.
     *
     * @param excludeOverride SystemExcludeOverride The 'excludeOverride'
     */
    private void applyExcludeOverride(SystemExcludeOverride excludeOverride)
    {
        // Calling get() here resolves the Lazy engine if this is its first use.
        bciEngine.get().geTransformationRuleEngine().overrideSystemExclude(excludeOverride);
        setOfExcludeOverrides.add(excludeOverride);
    }

    /**
     * @param inputStreamClass The class whose read definitions should be instrumented
     */
    void instrumentSocketInputStreamClass(Class<? extends InputStream> inputStreamClass)
    {
        // java.net.SocketInputStream is skipped because applyRules() already defines its read
        // rule.
        if (!inputStreamClass.getName().equals("java.net.SocketInputStream"))
        {
            boolean needToInstrument = false;
            // This check is only a quick filter; addReadSocketInputStreamInterceptorRules repeats
            // it under the same lock before recording the name.
            synchronized(setOfInputStreamClassesInstrumented)
            {
                needToInstrument = !setOfInputStreamClassesInstrumented.contains(inputStreamClass.getName());
            }

            if (needToInstrument)
            {
                List<TransformationRule> listOfRules = new ArrayList<TransformationRule>(1);
                TransformationRule rule = addReadSocketInputStreamInterceptorRules(inputStreamClass.getName());

                // Null means another thread recorded the same class between the check above and
                // the call.
                if (rule != null)
                {
                    listOfRules.add(rule);
                    // A one-rule batch; with an existing applier it is added to the current set.
                    applyRules(listOfRules);
                }
            }
        }
    }

    /**
     * @param outputStreamClass The class whose write definitions should be instrumented
     */
    void instrumentSocketOutputStreamClass(Class<? extends OutputStream> outputStreamClass)
    {
        // java.net.SocketOutputStream is skipped because applyRules() already defines its write
        // rules.
        if (!outputStreamClass.getName().equals("java.net.SocketOutputStream"))
        {
            boolean needToInstrument = false;
            synchronized(setOfOutputStreamClassesInstrumented)
            {
                // Quick filter only; the authoritative check-and-add is in
                // addWriteSocketOutputStreamInterceptorRules.
                needToInstrument = !setOfOutputStreamClassesInstrumented.contains(outputStreamClass.getName());
            }

            if (needToInstrument)
            {
                List<TransformationRule> listOfRules = new ArrayList<TransformationRule>(1);
                Collection<TransformationRule> rules = addWriteSocketOutputStreamInterceptorRules(outputStreamClass.getName());

                // The builder never returns null; when another thread already recorded the class
                // the collection is empty and applyRules runs with no rules.
                if (rules != null)
                {
                    listOfRules.addAll(rules);
                    applyRules(listOfRules);
                }
            }
        }
    }
}
