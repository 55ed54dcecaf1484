/*
 * Installs bytecode instrumentation rules for Thrift binary-protocol clients and servers and for
 * the Cassandra Thrift client and server classes, and tracks one runtime property that switches
 * Cassandra parameter capture. The constructor registers the object as a listener for that
 * property. start must then run before applyInterceptors, because it creates the four
 * BCIRuleApplier fields that the add methods use, one per rule group. Each add method opens a new
 * set on its applier, binds interceptor instances, builds filter-plus-interceptor
 * TransformationRules, applies them and finishes the set. An UnableToRetransformException skips
 * the rest of that one group, finishApplyingNewSet included, and is reported, while the later
 * groups still run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NewImplementationTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.SingleSpecifiedClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ALLByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ALLRuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ImplementsInterfaceDirectlyRuntimeFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift.boot.ThriftClientBasicFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift.boot.ThriftClientByteCodeFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift.boot.ThriftClientMethodFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift.boot.ThriftServerBasicFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift.boot.ThriftServerByteCodeFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift.boot.ThriftServerMethodFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraBatchMutateExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraGetCountExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraGetExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraGetIndexedSlicesExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraGetRangeSlicesExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraGetSliceExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraInsertExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraMultigetCountExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraMultigetSliceExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraRemoveExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraSetKeyspaceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

/**
 * Implements IServicePropertyListener only to receive the disable-cassandra-params-capture
 * property; all instrumentation work is driven by explicit calls to start and applyInterceptors.
 */
public class ThriftRuleApplier implements IServicePropertyListener
{

    public static final Short THRIFT_APPDYN_FIELD = Short.MIN_VALUE;

    public static final String UTF8 = "UTF-8";
    public static final String CASSANDRA_CLIENT = "org.apache.cassandra.thrift.Cassandra$Client";
    public static final String KEYSPACE = "Keyspace";
    /**
     * The same constant is used to register the listener and to filter callbacks in
     * servicePropertyChanged, so the subscribed key and the key that is acted on cannot drift
     * apart.
     */
    public static final String PROP_DISABLE_CASSANDRA_PARAMS_CAPTURE = "disable-cassandra-params-capture";

    /**
     * One logger is shared by all four rule appliers and by the error reporting in each add
     * method.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.thrift.ThriftRuleApplier");

    /**
     * Static and volatile, so a value written by the property callback is visible to any thread
     * that reads it, without locking. It starts as false, which means capture stays on until the
     * property sets it to true.
     */
    public static volatile boolean DISABLE_CASSANDRA_PARAMS_CAPTURE = false;

    /**
     * These four appliers stay null until start runs, so calling applyInterceptors first would
     * fail with a NullPointerException on the first of them.
     */
    private BCIRuleApplier thriftClientRuleApplier;
    private BCIRuleApplier thriftServerRuleApplier;
    private BCIRuleApplier cassandraClienRuleApplier;
    private BCIRuleApplier cassandraServerRuleApplier;

    /**
     * The listener is registered on the TransactionMonitoringService property set.
     * servicePropertyChanged touches only the static flag and the logger, so it does not need
     * start to have run.
     */
    public ThriftRuleApplier(IConfigManager configManager) {

        configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", PROP_DISABLE_CASSANDRA_PARAMS_CAPTURE, this);
    }

    /**
     * Builds a separate applier for each of the four groups so that each group's rule set is
     * started and finished on its own. Calling start again replaces all four with fresh appliers.
     */
    public void start(IBCIEngineService beService,
                      ITransactionSnapshotServiceBase txnMonitor,
                      TransactionMatchPointConfig config,
                      ServiceEndPointConfiguration serviceEndPointConfig)
    {
        this.thriftClientRuleApplier = new BCIRuleApplier(logger, beService);
        this.thriftServerRuleApplier = new BCIRuleApplier(logger, beService);
        this.cassandraClienRuleApplier = new BCIRuleApplier(logger, beService);
        this.cassandraServerRuleApplier = new BCIRuleApplier(logger, beService);
    }

    /**
     * Order matters for the last call: the Cassandra server rule weaves
     * ThriftEntryPointInterceptor, whose class is bound in the registry by addThriftServerRules,
     * which runs earlier here. Each call catches its own retransform failure, so a failure in one
     * group does not stop the groups after it.
     */
    public void applyInterceptors()
    {
        addThriftClientRules();
        addThriftServerRules();
        addCassandraClientRules();
        addCassandraServerRules();
    }

    /**
     * Client side of plain Thrift: three rules on the binary protocol and on generated client
     * classes, all applied as one set on thriftClientRuleApplier.
     */
    private void addThriftClientRules()
    {
        try {
            thriftClientRuleApplier.startApplyingNewSet();

            // initialize the interceptors
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ThriftMessageWriteBeginInterceptor());
            // Each interceptor instance is bound before any rule that names its class is applied,
            // so the registry already holds it when the rules take effect.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ThriftBinaryProtocolClientCorrelationInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ThriftExitPointInterceptor());

            // Intercept writeMessageBegin(TMessage) on the binary protocol
            final MethodInfo methodInfo = new MethodInfo("writeMessageBegin", new String[]{"org.apache.thrift.protocol.TMessage"});
            // Matching uses a MethodInfo with the parameter type list, so only writeMessageBegin
            // taking a TMessage matches on TBinaryProtocol. This is the one client rule here that
            // is not marked with setBCIFixerExclude.
            final MatchClassNameFilter fastMatchMatcher =
                    new MatchClassNameFilter("org.apache.thrift.protocol.TBinaryProtocol", methodInfo);
            final TransformationRule weaveIn = new TransformationRule(fastMatchMatcher, ThriftMessageWriteBeginInterceptor.class);
            thriftClientRuleApplier.applyInterceptor(weaveIn);

            // Client-side correlation on writeFieldStop
            final MethodInfo methodInfoTwo = new MethodInfo("writeFieldStop", new String[0]);
            final MatchClassNameFilter fastMatchMatcherTwo =
                    new MatchClassNameFilter("org.apache.thrift.protocol.TBinaryProtocol", methodInfoTwo);
            final TransformationRule weaveInTwo =
                new TransformationRule(fastMatchMatcherTwo, ThriftBinaryProtocolClientCorrelationInterceptor.class);
            weaveInTwo.setBCIFixerExclude();
            thriftClientRuleApplier.applyInterceptor(weaveInTwo);

            // The class-method filter selects generated Thrift client classes; the woven
            // ThriftExitPointInterceptor applies to the methods its method filter accepts.
            final ClassMethodFilter classMethodFilter = createThriftClientClassMethodFilter();
            final TransformationRule weaveInClsMethd =
                new TransformationRule(classMethodFilter, ThriftExitPointInterceptor.class);
            weaveInClsMethd.setBCIFixerExclude();
            thriftClientRuleApplier.applyInterceptor(weaveInClsMethd);

            // Closes the set opened at the top; it is skipped if any earlier step in this method
            // throws UnableToRetransformException.
            thriftClientRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            // The location string is the runtime simple class name plus the method, e.g.
            // "ThriftRuleApplier.addThriftClientRules()" for an instance of this class itself.
            e.sendError(logger, this.getClass().getSimpleName() + ".addThriftClientRules()");
        }
    }

    /**
     * Treats ten CassandraServer methods as Thrift entry points by weaving
     * ThriftEntryPointInterceptor. This method binds nothing itself and relies on
     * addThriftServerRules having bound that interceptor class first.
     */
    private void addCassandraServerRules()
    {
        try {
            cassandraServerRuleApplier.startApplyingNewSet();

            // Cassandra server methods treated as Thrift entry points
            String[] methodNames = new String[]{"get",
                    "remove",
                    "insert",
                    "get_slice",
                    "get_count",
                    "multiget_slice",
                    "multiget_count",
                    "get_range_slices",
                    "get_indexed_slices",
                    "batch_mutate"};

            // The methods are given as bare names without parameter types, unlike the MethodInfo
            // rules, so matching here is by name alone.
            final MatchClassNameFilter fastMatchMatcher =
                    new MatchClassNameFilter("org.apache.cassandra.thrift.CassandraServer", methodNames);
            final TransformationRule weaveIn = new TransformationRule(fastMatchMatcher, ThriftEntryPointInterceptor.class);
            weaveIn.setBCIFixerExclude();
            cassandraServerRuleApplier.applyInterceptor(weaveIn);

            cassandraServerRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".addCassandraServerRules()");
        }
    }

    /**
     * Builds eleven method rules on Cassandra$Client plus one class-level rule on TField, all in
     * one set. Each block binds its own interceptor, matches exactly one method name and weaves
     * it. The braces keep fastMatchMatcher and weaveIn local, so the next block can reuse the
     * names.
     */
    private void addCassandraClientRules()
    {
        try {
            cassandraClienRuleApplier.startApplyingNewSet();

            {
                // To instrument another client method, copy a block: bind a new interceptor
                // instance, give the method name, and pass the same interceptor class to the rule.
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraGetExitPointInterceptor());

                // The class name literal repeated in every block has the same value as
                // CASSANDRA_CLIENT, so a change to one must be made in the other too.
                final MatchClassNameFilter fastMatchMatcher =
                        new MatchClassNameFilter("org.apache.cassandra.thrift.Cassandra$Client", new String[]{"get"});
                final TransformationRule weaveIn = new TransformationRule(fastMatchMatcher, CassandraGetExitPointInterceptor.class);
                weaveIn.setBCIFixerExclude();
                cassandraClienRuleApplier.applyInterceptor(weaveIn);
            }

            {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraRemoveExitPointInterceptor());

                final MatchClassNameFilter fastMatchMatcher =
                        new MatchClassNameFilter("org.apache.cassandra.thrift.Cassandra$Client", new String[]{"remove"});
                final TransformationRule weaveIn = new TransformationRule(fastMatchMatcher, CassandraRemoveExitPointInterceptor.class);
                weaveIn.setBCIFixerExclude();
                cassandraClienRuleApplier.applyInterceptor(weaveIn);
            }

            {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraInsertExitPointInterceptor());

                final MatchClassNameFilter fastMatchMatcher =
                        new MatchClassNameFilter("org.apache.cassandra.thrift.Cassandra$Client", new String[]{"insert"});
                final TransformationRule weaveIn = new TransformationRule(fastMatchMatcher, CassandraInsertExitPointInterceptor.class);
                weaveIn.setBCIFixerExclude();
                cassandraClienRuleApplier.applyInterceptor(weaveIn);
            }

            {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraGetSliceExitPointInterceptor());

                final MatchClassNameFilter fastMatchMatcher =
                        new MatchClassNameFilter("org.apache.cassandra.thrift.Cassandra$Client", new String[]{"get_slice"});
                final TransformationRule weaveIn = new TransformationRule(fastMatchMatcher, CassandraGetSliceExitPointInterceptor.class);
                weaveIn.setBCIFixerExclude();
                cassandraClienRuleApplier.applyInterceptor(weaveIn);
            }

            {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraGetCountExitPointInterceptor());

                final MatchClassNameFilter fastMatchMatcher =
                        new MatchClassNameFilter("org.apache.cassandra.thrift.Cassandra$Client", new String[]{"get_count"});
                final TransformationRule weaveIn = new TransformationRule(fastMatchMatcher, CassandraGetCountExitPointInterceptor.class);
                weaveIn.setBCIFixerExclude();
                cassandraClienRuleApplier.applyInterceptor(weaveIn);
            }

            {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraMultigetSliceExitPointInterceptor());

                final MatchClassNameFilter fastMatchMatcher =
                        new MatchClassNameFilter("org.apache.cassandra.thrift.Cassandra$Client", new String[]{"multiget_slice"});
                final TransformationRule weaveIn = new TransformationRule(fastMatchMatcher, CassandraMultigetSliceExitPointInterceptor.class);
                weaveIn.setBCIFixerExclude();
                cassandraClienRuleApplier.applyInterceptor(weaveIn);
            }

            {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraMultigetCountExitPointInterceptor());

                final MatchClassNameFilter fastMatchMatcher =
                        new MatchClassNameFilter("org.apache.cassandra.thrift.Cassandra$Client", new String[]{"multiget_count"});
                final TransformationRule weaveIn = new TransformationRule(fastMatchMatcher, CassandraMultigetCountExitPointInterceptor.class);
                weaveIn.setBCIFixerExclude();
                cassandraClienRuleApplier.applyInterceptor(weaveIn);
            }

            {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraGetRangeSlicesExitPointInterceptor());

                final MatchClassNameFilter fastMatchMatcher =
                        new MatchClassNameFilter("org.apache.cassandra.thrift.Cassandra$Client", new String[]{"get_range_slices"});
                final TransformationRule weaveIn = new TransformationRule(fastMatchMatcher, CassandraGetRangeSlicesExitPointInterceptor.class);
                weaveIn.setBCIFixerExclude();
                cassandraClienRuleApplier.applyInterceptor(weaveIn);
            }

            {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraGetIndexedSlicesExitPointInterceptor());

                final MatchClassNameFilter fastMatchMatcher =
                        new MatchClassNameFilter("org.apache.cassandra.thrift.Cassandra$Client", new String[]{"get_indexed_slices"});
                final TransformationRule weaveIn = new TransformationRule(fastMatchMatcher, CassandraGetIndexedSlicesExitPointInterceptor.class);
                weaveIn.setBCIFixerExclude();
                cassandraClienRuleApplier.applyInterceptor(weaveIn);
            }

            {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraBatchMutateExitPointInterceptor());

                final MatchClassNameFilter fastMatchMatcher =
                        new MatchClassNameFilter("org.apache.cassandra.thrift.Cassandra$Client", new String[]{"batch_mutate"});
                final TransformationRule weaveIn = new TransformationRule(fastMatchMatcher, CassandraBatchMutateExitPointInterceptor.class);
                weaveIn.setBCIFixerExclude();
                cassandraClienRuleApplier.applyInterceptor(weaveIn);
            }

            {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraSetKeyspaceInterceptor());

                // Unlike the blocks above, set_keyspace is matched by a full signature taking one
                // String, and its rule is not marked with setBCIFixerExclude.
                final MethodInfo methodInfo = new MethodInfo("set_keyspace", new String[]{"java.lang.String"});
                final MatchClassNameFilter fastMatchMatcher =
                        new MatchClassNameFilter("org.apache.cassandra.thrift.Cassandra$Client", methodInfo);
                final TransformationRule weaveIn = new TransformationRule(fastMatchMatcher, CassandraSetKeyspaceInterceptor.class);
                cassandraClienRuleApplier.applyInterceptor(weaveIn);
            }

            // Make TField implement IThriftProtocolTField via its template
            {
                // Adds IThriftProtocolTField to TField using the template class; the two arrays
                // are positional, so the first interface goes with the first template. The class
                // filter takes the slash-separated internal name, not the dotted form the other
                // rules use, and the runtime and bytecode filters accept every class. Because this
                // rule sits in the Cassandra client set, a failure earlier in the set also skips
                // it.
                final NewImplementationTransformationRule tfieldRule =
                        new NewImplementationTransformationRule(new SingleSpecifiedClassFilter("org/apache/thrift/protocol/TField"),
                                new ALLRuntimeClassFilter(),
                                new ALLByteCodeClassFilter(),
                                new String[]{"com.fenvetra.ee.agent.appagent.boot.intf.IThriftProtocolTField"},
                                new String[]{"com.fenvetra.ee.agent.appagent.services.bciengine.templates.ThriftProtocolTFieldTemplate"});
                cassandraClienRuleApplier.applyInterceptor(tfieldRule);
            }

            // Finishes the Cassandra client set; it runs only if all twelve rules above were
            // applied without an exception.
            cassandraClienRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".addCassandraClientRules()");
        }
    }

    /**
     * Logs every callback, including those for other property names; only the matching name
     * changes the flag.
     */
    public void servicePropertyChanged(String serviceID, String name, String value) {
        logger.info("Property " + name + ", Value " + value);
        if(PROP_DISABLE_CASSANDRA_PARAMS_CAPTURE.equals(name)) {
            // Boolean.parseBoolean returns true only for "true" in any letter case. "yes", "1", an
            // empty string or null all give false, which turns parameter capture back on.
            DISABLE_CASSANDRA_PARAMS_CAPTURE = Boolean.parseBoolean(value);
        }
    }

    /**
     * Server side of plain Thrift: readFieldBegin and readBinary on TBinaryProtocol, plus
     * entry-point weaving on generated server classes, applied as one set.
     */
    private void addThriftServerRules()
    {
        try {
            thriftServerRuleApplier.startApplyingNewSet();

            // initialize the interceptors
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ThriftReadFieldBeginInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ThriftBinaryProtocolServerCorrelationInterceptor());
            // ThriftEntryPointInterceptor is bound by class name in InterceptorClassRegistryBoot,
            // not as a fast interceptor instance. addCassandraServerRules uses this same binding
            // for its rule.
            InterceptorClassRegistryBoot.bindClass(ThriftEntryPointInterceptor.class.getName(), ThriftEntryPointInterceptor.class);


            // Intercept readFieldBegin on the binary protocol
            final MethodInfo methodInfo = new MethodInfo("readFieldBegin", new String[0]);
            final MatchClassNameFilter fastMatchMatcher =
                    new MatchClassNameFilter("org.apache.thrift.protocol.TBinaryProtocol", methodInfo);
            final TransformationRule weaveIn = new TransformationRule(fastMatchMatcher, ThriftReadFieldBeginInterceptor.class);
            weaveIn.setBCIFixerExclude();
            thriftServerRuleApplier.applyInterceptor(weaveIn);

            // Server-side correlation on readBinary
            final MethodInfo methodInfoTwo = new MethodInfo("readBinary", new String[0]);
            final MatchClassNameFilter fastMatchMatcherTwo =
                    new MatchClassNameFilter("org.apache.thrift.protocol.TBinaryProtocol", methodInfoTwo);
            final TransformationRule weaveInTwo =
                new TransformationRule(fastMatchMatcherTwo, ThriftBinaryProtocolServerCorrelationInterceptor.class);
            weaveInTwo.setBCIFixerExclude();
            thriftServerRuleApplier.applyInterceptor(weaveInTwo);

            // Server counterpart of the client class-method filter; the same
            // ThriftEntryPointInterceptor class is woven into the selected server methods.
            final ClassMethodFilter classMethodFilter = createThriftServerClassMethodFilter();
            final TransformationRule weaveInClsMethd =
                new TransformationRule(classMethodFilter, ThriftEntryPointInterceptor.class);
            weaveInClsMethd.setBCIFixerExclude();
            thriftServerRuleApplier.applyInterceptor(weaveInClsMethd);

            // Closes the server set; it is skipped if any step above throws
            // UnableToRetransformException.
            thriftServerRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".addThriftServerRules()");
        }
    }

    /**
     * Combines four filters into one ClassMethodFilter. The runtime filter is the only part shared
     * with the server side: it needs the class to implement an interface whose name ends with
     * "$Iface", the binary-name form of an interface that Thrift generates inside a service class,
     * e.g. Calculator$Iface. Each call builds new filter instances.
     */
    private ClassMethodFilter createThriftClientClassMethodFilter() {
        final ABasicClassFilter basicClassFilter = createThriftClientBasicFilter();
        final ARuntimeClassFilter runtimeClassFilter =
            new ImplementsInterfaceDirectlyRuntimeFilter(new StringMatchBoot(StringMatchBootType.ENDSWITH, "$Iface"));
        final AByteCodeClassFilter byteCodeClassFilter = createThriftClientByteCodeFilter();
        final AMethodFilter methodFilter = createThriftClientMethodFilter();
        return new ClassMethodFilter(basicClassFilter, runtimeClassFilter, byteCodeClassFilter, methodFilter);
    }

    /**
     * These small factories return fresh client-side basic, bytecode and method filters for
     * createThriftClientClassMethodFilter.
     */
    private ABasicClassFilter createThriftClientBasicFilter() {
        return new ThriftClientBasicFilter();
    }

    private AByteCodeClassFilter createThriftClientByteCodeFilter() {
        return new ThriftClientByteCodeFilter();
    }

    private AMethodFilter createThriftClientMethodFilter() {
        return new ThriftClientMethodFilter();
    }

    /**
     * Mirrors the client builder, with server-side basic, bytecode and method filters and the same
     * "$Iface" runtime filter.
     */
    private ClassMethodFilter createThriftServerClassMethodFilter() {
        final ABasicClassFilter basicClassFilter = createThriftServerBasicFilter();
        final ARuntimeClassFilter runtimeClassFilter =
            new ImplementsInterfaceDirectlyRuntimeFilter(new StringMatchBoot(StringMatchBootType.ENDSWITH, "$Iface"));
        final AByteCodeClassFilter byteCodeClassFilter = createThriftServerByteCodeFilter();
        final AMethodFilter methodFilter = createThriftServerMethodFilter();
        return new ClassMethodFilter(basicClassFilter, runtimeClassFilter, byteCodeClassFilter, methodFilter);
    }

    /**
     * These small factories return fresh server-side basic, bytecode and method filters for
     * createThriftServerClassMethodFilter.
     */
    private ABasicClassFilter createThriftServerBasicFilter() {
        return new ThriftServerBasicFilter();
    }

    private AByteCodeClassFilter createThriftServerByteCodeFilter() {
        return new ThriftServerByteCodeFilter();
    }

    private AMethodFilter createThriftServerMethodFilter() {
        return new ThriftServerMethodFilter();
    }
}
