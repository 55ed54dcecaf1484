/*
 * Collects the configuration property keys that the bytecode instrumentation engine works with,
 * together with the numeric defaults that go with some of them. Nothing here parses or looks
 * anything up: each field is a public static final String key or an int or long literal, and the
 * trailing comments give the value type a key expects. Keys come in two spellings, hyphenated and
 * dotted, and a lookup must use the exact text, because a dot and a hyphen never match each other.
 * Two settings appear twice, once as a dotted key and once as a hyphenated key, told apart by
 * SYSTEM or SERVICE in the field name.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * No constructor is declared, so Java supplies a public no-argument one, though the class has no
 * instance members. Every field is a constant initialised with a literal, so javac copies its
 * value into each class that uses it. After changing a value here, recompile those classes, or
 * they keep the old one.
 */
public class BCIEngineConstants {
    public static final String UNREGISTER_TRANSFORMER = "unregister-classfile-transformer"; // boolean
    /**
     * This is kept separate from the unregister key above. The two strings differ, so configuring
     * one has no effect on a lookup of the other.
     */
    public static final String DISABLE_TRANSFORMER = "disable-classfile-transformer"; // boolean
    /**
     * This boolean key concerns retransformation, the operation that IBCIEngineService offers
     * through retransformClass, retransformClassNames and retransformClassesForRule.
     */
    public static final String REGISTER_FOR_RETRANSFORM = "register-for-retransform"; // boolean
    /**
     * The JSON and XML rule switches are separate keys. IBCIEngineService reports each through its
     * own query, isJSONRulesDisabled and isXMLRulesDisabled, which are phrased in the opposite
     * sense to these enable keys.
     */
    public static final String ENABLE_JSON = "enable-json-bci-rules"; // boolean
    /**
     * Each rule format has its own switch, so either can be on without the other.
     */
    public static final String ENABLE_XML = "enable-xml-bci-rules"; // boolean
    /**
     * Unlike the boolean keys around it, this one carries a list as a single string. Splitting on
     * commas and turning the parts into an array is left to whatever reads the property.
     */
    public static final String EXCLUDE_INTERCEPTORS = "exclude-interceptors"; // String[] -
                                                                              // comma
                                                                              // separated
    public static final String PRINT_INSTRUCTIONS = "print-instructions"; // boolean
    /**
     * This boolean key and the analyzer switch below are independent strings for engine logging.
     */
    public static final String BCI_LOG_CONFIG = "bci-log-config"; // boolean
    /**
     * This is independent of BCI_LOG_CONFIG above; setting one does not set the other.
     */
    public static final String ENABLE_BCI_LOG_ANALYZER = "enable-bci-log-analyzer"; // boolean
    /**
     * This pairs with the batch-size key below, and IBCIEngineService exposes the two through
     * isEnableBatchRetransformation and getRetransformBatchSize.
     */
    public static final String ENABLE_BATCH_RETRANSFORMATION = "enable-batch-retransformation"; // boolean
    /**
     * This is an integer key. DEFAULT_RETRANSFORMATION_BATCH_SIZE further down holds 5, a separate
     * constant that nothing in this class ties to this key.
     */
    public static final String RETRANSFORMATION_BATCH_SIZE = "retransformation-batch-size"; // int
    /**
     * The field name and the key text differ. Java code refers to
     * CALL_INTERCEPTOR_WITH_PRIVILEGED_ACTION, while configuration must spell the key as
     * enable-interceptors-for-security.
     */
    public static final String CALL_INTERCEPTOR_WITH_PRIVILEGED_ACTION = "enable-interceptors-for-security"; // boolean
    /**
     * This is a boolean switch, and the int keys that follow are named for the pool size and
     * limits of that background work. DEFAULT_TRANSFORM_THREAD_POOL_SIZE further down holds 5 for
     * the pool size.
     */
    public static final String TRANSFORM_IN_BACKGROUND_THREAD = "transform-in-background-thread"; // boolean
                                                                                                  // -
                                                                                                  // if
                                                                                                  // background
                                                                                                  // threads
                                                                                                  // should
                                                                                                  // be
                                                                                                  // used
                                                                                                  // for
                                                                                                  // BCI
    public static final String TRANSFORM_THREAD_POOL_SIZE = "transform-thread-pool-size"; // int
                                                                                          // -
                                                                                          // pool
                                                                                          // size
                                                                                          // for
                                                                                          // BCI
                                                                                          // transformations
                                                                                          // in
                                                                                          // background
                                                                                          // thread.
    public static final String MAX_CONCURRENT_BACKGROUND_TRANSFORMS = "max-concurrent-background-transforms"; // int
    /**
     * Both time limits are noted in seconds. DEFAULT_TIME_TO_RUN_BACKGROUND_TRANSFORMS_IN_SECS is
     * 120 and the non-bootstrap default is 15, so by default the non-bootstrap limit is 15 / 120,
     * one eighth of the general one.
     */
    public static final String MAX_BACKGROUND_TRANSFORM_TIME = "background-transform-max-time"; // background
                                                                                                // transformation
                                                                                                // max
                                                                                                // time
                                                                                                // in
                                                                                                // seconds
                                                                                                // for
                                                                                                // each
                                                                                                // background
                                                                                                // thread.
    public static final String MAX_BACKGROUND_TRANSFORM_TIME_NON_BOOTSTRAP = "background-transform-max-time-non-bootstrap"; // background
                                                                                                                           // transformation
                                                                                                                           // max
                                                                                                                           // time
                                                                                                                           // in
                                                                                                                           // seconds
                                                                                                                           // for
                                                                                                                           // each
                                                                                                                           // background
                                                                                                                           // thread
                                                                                                                           // for
                                                                                                                           // non-bootstrap
                                                                                                                           // classes.
    public static final String MAX_TRANSFORMATIONS_PER_INTERCEPTOR = "max-transformation-per-interceptor";// int
                                                                                                          // -
                                                                                                          // the
                                                                                                          // maximum
                                                                                                          // number
                                                                                                          // of
                                                                                                          // transformations
                                                                                                          // per
                                                                                                          // interceptor
                                                                                                          // to
                                                                                                          // allow
    public static final String ENABLE_CLASS_MEMORY_CHECK_BEFORE_RETRANSFORM = "enable-class-memory-check-before-retransform"; // boolean
                                                                                                                               // -
                                                                                                                               // whether
                                                                                                                               // to
                                                                                                                               // enable
                                                                                                                               // checking
                                                                                                                               // memory
                                                                                                                               // before
                                                                                                                               // every
                                                                                                                               // class
                                                                                                                               // retransform
    public static final String CLASS_MEMORY_AVAILABLE_IN_MB_BEFORE_RETRANSFORM = "class-memory-available-in-mb-before-retransform";// int
                                                                                                                                   // property
                                                                                                                                   // to
                                                                                                                                   // set
                                                                                                                                   // the
                                                                                                                                   // minimum
                                                                                                                                   // memory
                                                                                                                                   // available
                                                                                                                                   // before
                                                                                                                                   // every
                                                                                                                                   // retransform
    public static final String DISABLE_CLASS_VERIFICATION = "disable-class-verification"; // boolean
                                                                                           // -
                                                                                           // whether
                                                                                           // class
                                                                                           // verification
                                                                                           // should
                                                                                           // be
                                                                                           // disabled.
    public static final String SHOULD_INLINE_PROP_NAME = "should-inline-interceptors"; // boolean
    /**
     * This holds one string, not an array. Unlike EXCLUDE_INTERCEPTORS, its noted type is String,
     * so any split into class names happens where the property is read.
     */
    public static final String ADDITIONAL_SERVLET_REQUEST_CLASSES = "additional-servlet-request-classes"; // String
                                                                                                           // comma
                                                                                                           // separated
                                                                                                           // list
                                                                                                           // of
                                                                                                           // additional
                                                                                                           // servlet
                                                                                                           // request
                                                                                                           // classes

    public static final String DISABLE_RETRANSFORMATION = "bciengine-disable-retransformation"; // boolean
                                                                                                // -
                                                                                                // if
                                                                                                // retransformation
                                                                                                // is
                                                                                                // disabled.
    public static final int ASM_API = 589824;

    /**
     * This is a dotted key, unlike the hyphenated background keys above.
     * DEFAULT_MAX_TIME_TO_WAIT_FOR_BACKGROUND_TRANSFORMS is 5000 with a comment of 5 seconds,
     * which makes it milliseconds, whereas the per-thread limits above are noted in seconds.
     */
    public static final String MAX_TIME_FOR_BACKGROUND_TRANSFORMATIONS = "max.background.transformation.time"; // transformation
                                                                                                               // timeout

    // Enable/Disable detail collection
    public static final String INFO_PROVIDER_DETAIL = "bciengine-info-provider-detail"; // boolean
    // This is prefix, as real property must match it.
    public static final String EXCLUDE_CLASSES_LOADED_FROM_CLASSLOADER_PROP_NAME_PREFIX = "exclude.classes.from.class.loader."; // comma-delimited
                                                                                                                                // list
                                                                                                                                // of
                                                                                                                                // class
                                                                                                                                // loader
                                                                                                                                // names
    // used to indicate which URL class loaders need to use getResourceAsStream
    // instead of getResource to get the class file as using getResource returns
    // URL based on spec that can't support protocols like vfs://

    public static final String FORCE_USE_GETRESOURCEASSTREAM_PROP_NAME = "force.use.get.resource.as.stream.class.loaders";

    /**
     * This is the counterpart to the force key above and lists URL class loaders that avoid
     * getResourceAsStream. IBCIEngineService has two getters that return a Set<String> of class
     * loader class names, one for each list.
     */
    public static final String AVOID_USE_GETRESOURCEASSTREAM_PROP_NAME = "avoid.use.get.resource.as.stream.class.loaders";

    // Enable/Disable BCI info metrics collection
    public static final String ENABLE_BCI_METRICS = "enable-bci-metrics";

    // Switch to determine whether background transformation should be allowed in glassfish
    public static final String DO_BACKGROUND_TRANSFORM_ON_GLASSFISH = "appdynamics.allow.background.transform.on.glassfish";

    // Default pool size
    public static final int DEFAULT_TRANSFORM_THREAD_POOL_SIZE = 5;

    // Default batch size for retransformation
    public static final int DEFAULT_RETRANSFORMATION_BATCH_SIZE = 5;

    // Default time to run
    public static final int DEFAULT_TIME_TO_RUN_BACKGROUND_TRANSFORMS_IN_SECS = 120;

    // Default time to run for non-bootstrap classes
    public static final int DEFAULT_TIME_TO_RUN_NON_BOOTSTRAP_BACKGROUND_TRANSFORMS_IN_SECS = 15;

    // Default max time to wait for background transformations to finish
    public static final long DEFAULT_MAX_TIME_TO_WAIT_FOR_BACKGROUND_TRANSFORMS = 5000; // 5 seconds

    // How many times we will attempt to retransform a given class before we move on
    // this is a fail-safe to prevent indefinite retry.
    public static final int RETRANSFORM_ATTEMPT_LIMIT_PER_CLASS = 5;

    /*
     * The property controlling the "unreachable throw" test.
     */
    public static final String ENABLE_UNREACHABLE_THROW_PROP_NAME = "enable-unreachable-throw-test";

    /**
     * The dotted keys from here on share a common prefix.
     * IBCIEngineService.isClassLookAheadEnabledForClass, which takes a fully qualified dotted
     * class name, is the per-class query that goes with this lookahead switch.
     */
    public static final String BCI_CLASS_LOOKAHEAD_PROPERTY = "appdynamics.bciengine.class.lookahead";
    /**
     * No type comment goes with this or the following dotted keys, so the expected value format
     * must be taken from the code that reads them.
     */
    public static final String DUMP_CALL_STACK_ON_LOAD_PROP = "appdynamics.bciengine.dump.call.stack.on.load";

    /**
     * The field name says EXCLUDE while the key text says disable; both refer to this one string.
     */
    public static final String EXCLUDE_EARLY_RULE_APPLIERS_PROPERTY = "appdynamics.bciengine.disable.early.rule.appliers";

    /**
     * By name this relates to IBCIEngineInfoProvider, which the service hands out through
     * getInfoProvider.
     */
    public static final String DISABLE_INFO_PROVIDER_MBEAN_PROPERTY = "appdynamics.bciengine.disable.info.provider.mbean";

    /**
     * This is not a property key but a HotSpot command-line option. In -XX:-Name syntax the minus
     * after the colon turns the named option off.
     */
    public static final String USE_SPLIT_VERIFIER_ARG = "-XX:-UseSplitVerifier";

    public static final String DISABLE_GLASSFISH_CLASSLOADER_SUPPRESSION = "appdynamics.disable.glassfish.classloader.suppression";

    /**
     * This is the key for a cap whose default is MAX_CLASSES_LIMIT_ON_CLASSMETHOD_SERVICE_DEFAULT,
     * 1000. IBCIEngineService.getMaxLimitOnNoOfClassesReported returns the class cap.
     */
    public static final String MAX_CLASSES_LIMIT_ON_CLASSMETHOD_SERVICE_PROPERTY_NAME = "classmethodservice.max.no.of.classes.reported";

    /**
     * This is the key for the method cap, whose default is 300 two lines down. The service reports
     * the cap through getMaxLimitOnNoOfMethodsReported.
     */
    public static final String MAX_METHODS_LIMIT_ON_CLASSMETHOD_SERVICE_PROPERTY_NAME = "classmethodservice.max.no.of.methods.reported";

    public static final int MAX_CLASSES_LIMIT_ON_CLASSMETHOD_SERVICE_DEFAULT = 1000;

    public static final int MAX_METHODS_LIMIT_ON_CLASSMETHOD_SERVICE_DEFAULT = 300;

    /**
     * DefaultTransformationLimiter uses this as its starting maxTransformationPerInterceptor,
     * until setMaxTransformationPerInterceptor replaces it. checkApply throws
     * TransformationLimitExceededException once an interceptor's recorded count is at least the
     * cap. For example, after transformationApplied has run 500 times for one interceptor class,
     * the next check sees 500 >= 500 and throws. An interceptor with no recorded use is never
     * blocked, even with a cap of 0.
     */
    public static final int MAX_TRANSFORMATIONS_PER_INTERCEPTOR_DEFAULT = 500;

    /**
     * Both the key and the field say enable. IBCIEngineService has
     * isAgentClassesTransformationEnabled to check the setting and
     * setAgentClassesTransformationEnabled to change it.
     */
    public static final String ENABLE_AGENT_CLASSES_TRANSFORM_ENABLED = "appdynamics.bciengine.enable.agent.transformation";

    /**
     * These are two spellings of one setting: a dotted system-property key here and a hyphenated
     * service-property key on the next line. IBCIEngineService.isClassLoaderReaderDisabled is the
     * service query with the matching name.
     */
    public static final String DISABLE_CLASSLOADER_READER_SYSTEM_PROPERTY_NAME = "disable.classloader.reader";
    public static final String DISABLE_CLASSLOADER_READER_SERVICE_PROPERTY_NAME = "disable-classloader-reader";

    /**
     * This uses the same dotted and hyphenated split as the class loader reader pair above, here
     * for excluding non-class types from transformation.
     */
    public static final String EXCLUDE_NONCLASSTYPE_CHECK_FOR_TRANSFORMATION_SYSTEM_PROPERTY_NAME = "exclude.nonclasstype.for.transformation";
    public static final String EXCLUDE_NONCLASSTYPE_CHECK_FOR_TRANSFORMATION_SERVICE_PROPERTY_NAME = "exclude-nonclasstype-for-transformation";
}
