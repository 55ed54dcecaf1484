package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Interceptor ids are array indexes. Ordinals 0 to Id.values().length-1 are fixed by the Id enum,
 * and a fixed number of extra slots after them are handed out and reclaimed at runtime.
 */
public class FastInterceptorClassRegistry extends InterceptorClassRegistry implements IFastInterceptorClassRegistry {
    /**
     * All id getters return enum ordinals, so each returned value is stable only as long as no
     * entry is inserted before, removed from, or reordered around that constant.
     */
    public static final int getHttpErrorCodeInterceptorId() {
        return Id.ServletHttpErrorCodeInterceptor.ordinal();
    }

    /**
     * This enum lists all known interceptors.
     * 
     * ** If you add a new interceptor, you MUST append it to the end ** of the list.
     * 
     * The position of an interceptor in this enum list is used as its ordinal (its fast interceptor id),
     * so the ordinals of existing entries must stay the same.
     * 
     * Internal (i.e. non-registered) interceptors are also part of this enum. 
     * They are used by the agent to denote a collection of 'special' FMIDs.
     * 
     * ** If you remove an interceptor, DO NOT remove its enum entry from the list. **
     * 
     * If this rule is not followed, the agent will not run correctly.
     */
    public static enum Id {
        TurboExitPointInterceptor,
        MongoDBLastDitchCleanupInterceptor,
        /**
         * This is a marker rather than an interceptor. shouldIgnoreReEntrantCheckOnBegin treats
         * every ordinal greater than this one as exempt from the reentrant check.
         */
        IgnoreReentrantCheckOnBeginMarker,
        FastBasicTestInterceptor,
        FastPerformanceTestInterceptor1,
        FastPerformanceTestInterceptor2,
        FastPerformanceTestInterceptor3,
        FastPriorityTestInterceptor1,
        FastPriorityTestInterceptor2,
        FastPriorityTestInterceptor3,
        FastPriorityTestInterceptor4,
        InlineTestInterceptor,
        FastTestInterceptor,
        FastNoReentrantCheckTestInterceptor,
        JBossOnStartInterceptor,
        GlueJavaToSOAPCallInterceptor,
        /**
         * This ordinal is cached once in onDemandCollectionCaptureInterceptorOrdinal and compared
         * in shouldNotDispatchFMID.
         */
        OnDemandCollectionCaptureInterceptor, // * order is shown for reference; DO NOT TOUCH!
        MemoryTrackerInterceptor,
        JDBCConnectInterceptor, // * DO NOT TOUCH!
        JDBCConnectionRollbackInteceptor,
        JDBCUpdateBatchInteceptor,
        JDBCPreparedStatementInterceptor, // * DO NOT TOUCH!
        DBCamIntegrationPreparedStatementInterceptor, // * DO NOT TOUCH!
        JDBCStatementInterceptor, // * DO NOT TOUCH!
        DBCamIntegrationStatementInterceptor, // * DO NOT TOUCH!
        JDBCGetConnectionInteceptor, // * DO NOT TOUCH!
        JDBCConnectionCommitInteceptor, // * order is shown for reference; DO NOT TOUCH!
        JDBCConnectionCloseInteceptor, // * order is shown for reference; DO NOT TOUCH!
        JDBCAddBatchInterceptor, // * order is shown for reference; DO NOT TOUCH!
        JDBCPreparedStatementBindInterceptor, // * order is shown for reference; DO NOT TOUCH!
        JDBCPreparedStatementNullBindInterceptor, // * order is shown for reference; DO NOT TOUCH!
        JDBCPreparedStatementCloseInterceptor, // * order is shown for reference; DO NOT TOUCH!
        JDBCPreparedStatementMappingInterceptor, // * order is shown for reference; DO NOT TOUCH!
        JDBCResultSetInterceptor, // * order is shown for reference; DO NOT TOUCH!
        JDBCResultSetCloseInterceptor, // * order is shown for reference; DO NOT TOUCH!
        PauseClockInterceptor, // * order is shown for reference; DO NOT TOUCH!
        CustomExitPointInterceptor, // * DO NOT TOUCH!
        CustomAsyncExitPointInterceptor,
        NoSnapshotExitPointInterceptor, // * DO NOT TOUCH!
        SOAPOutgoingInterceptor, // * order is shown for reference; DO NOT TOUCH!
        MapInitializationInterceptor, // *order is shown for reference; DO NOT TOUCH!
        CollectionInitializationInterceptor, // * order is shown for reference; DO NOT TOUCH!
        MapPutInterceptor, // * order is shown for reference; DO NOT TOUCH!
        CollectionAddInterceptor, // * order is shown for reference; DO NOT TOUCH!
        CustomClassNameMethodInterceptor, // * DO NOT TOUCH!
        ClassInstanceCreationInterceptor, // * DO NOT TOUCH!
        CustomMemoryStructureSetMethodInterceptor, // * order is shown for reference; DO NOT TOUCH!
        CustomMemoryStructureGetMethodInterceptor, // * order is shown for reference; DO NOT TOUCH!

        ServletHttpErrorCodeInterceptor, // * DO NOT TOUCH!
        PlayForScalaHttpErrorCodeInterceptor, // * DO NOT TOUCH!
        PlayForJavaHttpErrorCodeInterceptor, // * DO NOT TOUCH!
        ReactorNettyHttpErrorCodeInterceptor, // * DO NOT TOUCH!
        ReactorNettyHttp404ErrorCodeInterceptor, // * DO NOT TOUCH!
        PlayResponseInterceptor, // * DO NOT TOUCH!
        PlayNettyResponseInterceptor, // * DO NOT TOUCH!
        PlayAsyncEntryMarkerInterceptor, // * DO NOT TOUCH!
        PlayAsyncContextCompletionInterceptor, // * DO NOT TOUCH!
        PlayPre25AsyncContextCompletionInterceptor, // * DO NOT TOUCH!

        JDKLoggerInterceptor,
        SFL4JLoggerInterceptor,
        Log4jLoggerExceptionInterceptor,
        Log4jLoggerMessageInterceptor,
        CustomLoggerInterceptor, // * order is shown for reference; DO NOT TOUCH!
        CommonsLog4jLoggerExceptionInterceptor,
        CommonsLog4jLoggerMessageInterceptor,
        Log4jAppenderInterceptor,
        LogbackAppenderInterceptor,
        Log4j2AppenderInterceptor, // * DO NOT TOUCH!

        ThriftMessageWriteBeginInterceptor, // * DO NOT TOUCH!
        ThriftBinaryProtocolCorrelationWriterInterceptor, // * DO NOT TOUCH!
        ThriftExitPointInterceptor, // * DO NOT TOUCH!
        ThriftReadFieldBeginInterceptor, // * DO NOT TOUCH!
        ThriftBinaryProtocolCorrelationReaderInterceptor, // * DO NOT TOUCH!
        POJOInformationPointInterceptor, // * order is shown for reference; DO NOT TOUCH!
        POJODataGathererInterceptor, // * order is shown for reference; DO NOT TOUCH!
        CassandraGetExitPointInterceptor, // * order is shown for reference; DO NOT TOUCH!
        CassandraRemoveExitPointInterceptor, // * order is shown for reference; DO NOT TOUCH!
        CassandraInsertExitPointInterceptor, // * order is shown for reference; DO NOT TOUCH!
        CassandraGetSliceExitPointInterceptor, // * order is shown for reference; DO NOT TOUCH!
        CassandraGetCountExitPointInterceptor, // * order is shown for reference; DO NOT TOUCH!
        CassandraMultigetSliceExitPointInterceptor, // * order is shown for reference; DO NOT TOUCH!
        CassandraMultigetCountExitPointInterceptor, // * order is shown for reference; DO NOT TOUCH!
        CassandraGetRangeSlicesExitPointInterceptor, // * order is shown for reference; DO NOT TOUCH!
        CassandraGetIndexedSlicesExitPointInterceptor, // * order is shown for reference; DO NOT TOUCH!
        CassandraBatchMutateExitPointInterceptor, // * order is shown for reference; DO NOT TOUCH!
        CassandraGenericExitPointInterceptor, // * order is shown for reference; DO NOT TOUCH!

        /// It's important to keep CassandraSetKeyspaceInterceptor after all enabled bootstrapped CassandraExitPointInterceptors
        CassandraSetKeyspaceInterceptor, // * order is shown for reference; DO NOT TOUCH!
        CQLRemotingExitPointInterceptor, // * DO NOT TOUCH!
        CQLRemotingOutgoingCorrelationInterceptor, // * DO NOT TOUCH!
        CQLRemotingIncomingCorrelationInterceptor, // * DO NOT TOUCH!
        CQLRemotingTransactionContinuationInterceptor, // * DO NOT TOUCH!
        CQLRemotingResponseExitInterceptor, // * DO NOT TOUCH!
        CQLRemotingMessageMarkerInterceptor, // * DO NOT TOUCH!
        CQLRemotingHostAndPortGrabber, // * DO NOT TOUCH!
        Log4jLoggerInterceptor2, // * DO NOT TOUCH!
        JDBCIdentificationInterceptor, // * DO NOT TOUCH!
        FastProxyTransactionEntryPointInterceptor, // * DO NOT TOUCH!
        CustomOOTBExitPointInterceptor, // * DO NOT TOUCH!
        ForkingThreadInstanceTrackerInterceptor, // * DO NOT TOUCH!
        ForkingThreadRunTrackerInterceptor, // * DO NOT TOUCH!
        AsyncFlowSubscriptionBeginInterceptor, // * DO NOT TOUCH!
        AsyncFlowSubscriptionCancellationInterceptor, // * DO NOT TOUCH!
        AsyncFlowSubscriptionEndInterceptor, // * DO NOT TOUCH!
        AsyncTaskAnnouncementVersatileInterceptor, // * DO NOT TOUCH!
        AsyncTaskArg1AnnouncementInterceptor, // * DO NOT TOUCH!
        AsyncTaskCalleeAnnouncementInterceptor, // * DO NOT TOUCH!
        AsyncTaskExecutionInterceptor, // * DO NOT TOUCH!
        AsyncTaskInconclusiveExecutionInterceptor, // * DO NOT TOUCH!
        AsyncTaskArg1CancellationInterceptor, // * DO NOT TOUCH!
        AsyncTaskCalleeCancellationInterceptor, // * DO NOT TOUCH!
        RxJavaSubscriptionInterceptor, // * DO NOT TOUCH!
        ThreadPoolShutdownInterceptor, // * DO NOT TOUCH!
        AsyncCaptureSuppressionInterceptor, // * DO NOT TOUCH!
        AsyncHandOffIdentificationInterceptor, // * DO NOT TOUCH!
        AsyncHandOffExecutionInterceptor, // * DO NOT TOUCH!
        MuleESBReceiverInterceptor, // * DO NOT TOUCH!
        MuleESBDispatcherInterceptor, // * DO NOT TOUCH!
        MuleMessageADGUIDRelayInterceptor, // * DO NOT TOUCH!
        MuleMessageADGUIDCorrelationInterceptor, // * DO NOT TOUCH!
        MuleV38HTTPServerEntryInterceptor, // * DO NOT TOUCH!
        MuleV38HTTPServerEntryCompletionInterceptor, // * DO NOT TOUCH!
        MuleV41ConsumerInterceptor, // * DO NOT TOUCH!
        MuleV41ConsumePayloadInterceptor, // * DO NOT TOUCH!
        MuleV41ErrorIdentificationInterceptor, // * DO NOT TOUCH!
        MuleV41HttpErrorCodeInterceptor, // * DO NOT TOUCH!
        
        ReactorNettyAsyncEntryStartInterceptorV07x, // * DO NOT TOUCH!
        ReactorNettyAsyncEntryStartInterceptorV08x, // * DO NOT TOUCH!
        ReactorNettyAsyncEntryCompletionInterceptor, // * DO NOT TOUCH!
        UndertowAsyncEntryStartInterceptor, // * DO NOT TOUCH!
        UndertowAsyncEntryCompletionInterceptor, // * DO NOT TOUCH!
        UndertowHttpErrorCodeInterceptor, // * DO NOT TOUCH!

        WeblogicServletEntryInterceptor, // * DO NOT TOUCH!
        OSBServletEntryMarkerInterceptor, // * DO NOT TOUCH!
        OSBServletEntryCompletionInterceptor, // * DO NOT TOUCH!
        OSBWebServiceEntryInterceptor, // * DO NOT TOUCH!
        OSBWebServiceEntryMarkerInterceptor, // * DO NOT TOUCH!
        OSBSoapExitPointInterceptor, // * DO NOT TOUCH!
        OSBSoapExitStartInterceptor, // * DO NOT TOUCH!
        OSBSoapExitEndInterceptor, // * DO NOT TOUCH!
        OSBGenericExitInterceptor, // * DO NOT TOUCH!
        RabbitMqExitPointInterceptor, // * DO NOT TOUCH!
        RabbitMqClientCorrelationInterceptor, // * DO NOT TOUCH!
        RabbitMqConsumerInterceptor, // * DO NOT TOUCH!
        SpringAmqpConsumerInterceptor, // * DO NOT TOUCH!

        SQSExitPointInterceptor, // * DO NOT TOUCH!
        S3ExitInterceptor, // * DO NOT TOUCH!
        SQSSendMessageBatchExitInterceptor, // * DO NOT TOUCH!
        SQSRequestSingularityMessageAttributeInterceptor, // * DO NOT TOUCH!
        SQSEntryPoint, // * DO NOT TOUCH!
        SNSExitInterceptor, // * DO NOT TOUCH!
        
        KafkaProducerExitInterceptor, // * DO NOT TOUCH!
        KafkaConsumerExitInterceptor, // * DO NOT TOUCH!
        KafkaIteratorInterceptor, // * DO NOT TOUCH!
        KafkaIteratorHasNextInterceptor, // * DO NOT TOUCH!
        KafkaMarkerMethodInterceptor, // * DO NOT TOUCH!
        KafkaMDCInterceptor, // * DO NOT TOUCH!
        KafkaConsumerV9LowLevelMethodInterceptor, // * DO NOT TOUCH!
        KafkaConsumerV9LowLevelExitInterceptor, // * DO NOT TOUCH!
        KafkaEntryInterceptor, // * DO NOT TOUCH!
        KafkaConsumerSocketEventInterceptor,  // * DO NOT TOUCH!
        
        AxonExitInterceptor31x, // * DO NOT TOUCH!
        AxonExitInterceptor24x, // * DO NOT TOUCH!
        AxonEntryInterceptor31x, // * DO NOT TOUCH!
        AxonEntryInterceptor24x, // * DO NOT TOUCH!

        JdbcStatementIdInterceptor, // * DO NOT TOUCH!
        JdbcPreparedStatementIdInterceptor, // * DO NOT TOUCH!

        EUMGenericResponseDecoratorInterceptor, // * DO NOT TOUCH!
        EUMPageContextGetOutInterceptor, // * DO NOT TOUCH!
        EUMContentTypeWatchInterceptor,  // * DO NOT TOUCH!
        EUMHeaderReadInterceptor, // * DO NOT TOUCH!
        EUMJspServiceMarker, // * DO NOT TOUCH!
        ServletEUMContextInitInterceptor,  // * DO NOT TOUCH!
        JBossEUMContextInitInterceptor,  // * DO NOT TOUCH!
        JettyEUMContextInitInterceptor,  // * DO NOT TOUCH!
        NoArgsEUMContextInitInterceptor, // * DO NOT TOUCH!
        EUMManualHeaderOnBeginInterceptor, // * order is shown for reference; DO NOT TOUCH!
        EUMManualHeaderOnEndInterceptor, // * order is shown for reference; DO NOT TOUCH!
        EUMManualFooterOnBeginInterceptor, // * order is shown for reference; DO NOT TOUCH!
        EUMManualFooterOnEndInterceptor, // * order is shown for reference; DO NOT TOUCH!

        GrailsMarkerInterceptor, // * DO NOT TOUCH!

        AkkaExitPointInterceptor, // * DO NOT TOUCH!
        Akka210RemoteProtocolTransactionDecorator, // * DO NOT TOUCH!
        Akka210RemoteActorIncomingCorrelationInterceptor, // * DO NOT TOUCH!
        Akka220RemoteProtocolTransactionDecorator, // * DO NOT TOUCH!
        Akka220HeaderPropagationInterceptor, // * DO NOT TOUCH!
        Akka220RemoteActorIncomingCorrelationInterceptor, // * DO NOT TOUCH!
        AkkaMessageDeserializerInterceptor, // * DO NOT TOUCH!
        AkkaMarkerInterceptor, // * DO NOT TOUCH!
        PlayFrameworkEntryPointInterceptor, // * DO NOT TOUCH!
        PlayEntryPointInterceptor, // * DO NOT TOUCH!
        ScalaInstrumentationDisablingInterceptor, // * DO NOT TOUCH!
        AkkaProducerInterceptor, // * DO NOT TOUCH!
        AkkaLocalActorProducerInterceptor, // * DO NOT TOUCH!
        AkkaLocalActorProducerDataCollectorInterceptor, // * DO NOT TOUCH!
        AkkaLocalActorConsumerInterceptor, // * DO NOT TOUCH!
        AkkaConsumerInterceptor, // * DO NOT TOUCH!
        Play211ForkJoinTaskProducer, // * DO NOT TOUCH!
        Play211ForkJoinTaskConsumer, // * DO NOT TOUCH!
        AkkaInternalsHandoffInterceptor, // * DO NOT TOUCH!
        AkkaInternalsPickupInterceptor, // * DO NOT TOUCH!

        EUMGrailsAttributeBindInterceptor, // * DO NOT TOUCH!
        EUMVelocityAttributeBindInterceptor, // * DO NOT TOUCH!
        CustomCorrelationOutgoingInterceptor, // * order is shown for reference; DO NOT TOUCH!
        CustomCorrelationIncomingInterceptor, // * order is shown for reference; DO NOT TOUCH!
        CustomXMLExitInterceptor, // * DO NOT TOUCH!
        BaseServletInterceptor, // * order is shown for reference; DO NOT TOUCH!
        MuleHTTPServerCorrelationInterceptor,
        Mule34HTTPServerCorrelationInterceptor, // * DO NOT TOUCH!
        Struts2ResultInterceptor, // * order is shown for reference; DO NOT TOUCH!
        JMSEntryMarkerInterceptor, // * DO NOT TOUCH!
        WMQEntryMarkerInterceptor, // * DO NOT TOUCH!
        DumpStackInterceptor, // * order is shown for reference; DO NOT TOUCH!
        ClassLoaderInterceptor, // * order is shown for reference; DO NOT TOUCH!
        InitialContextInterceptor, // * order is shown for reference; DO NOT TOUCH!
        ThrowableInterceptor, // * order is shown for reference; DO NOT TOUCH!
        NamingManagerInterceptor, // * order is shown for reference; DO NOT TOUCH!
        LoopReportInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        UninstrumentedClassInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        ExitMarkerInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        LiveModeIntrospectionInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        MemoryTrackerMethodInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        MemoryTrackerClassInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        MemoryMonitorConstructorInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        ObjectMonitorMethodInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        SocketReadInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        DiskReadInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        DiskWriteInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        SocketWriteInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        DiskNIOWriteInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        DiskNIOReadInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        SocketNIOWriteInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        SocketNIOReadInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        WLSIIOPServerCorrelationInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        JBossJRMPServerCorrelationInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        JBossRemotingServerCorrelationInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        JBossRemoting3ServerCorrelationInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        JBossRemoting5ServerCorrelationInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        WASIIOPServerCorrelationInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        WebMethodsServerCorrelationInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        WLSRMIClientCorrelationInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        SpringRMIClientCorrelationInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        ServletInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        JettyHandlerInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        WebObjectsEntryInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        SpringControllerInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        MessageListenerInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        SpringBeanInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        ActionInvocationInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        SpringRMIEntryPointInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        FilterInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        JRubyFilterInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        ColdFusionBootstrapServletInterceptor,
        StrutsActionInterceptor,
        AnnotatedControllerInterceptor,
        StrutsActionProxyInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        CustomReceiverInterceptor,
        CustomCorrelationMarkerInterceptor,// * order is shown for reference; DO NOT TOUCH!
        MuleEntryPointInterceptor,
        SOAPIncomingInterceptor,
        EJBInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        WLSEJBInterceptor, // fast ID order is shown for reference; DO NOT TOUCH!
        WASJAXRPCServiceInterceptor,
        WLSJAXRPCServiceInterceptor,
        Axis2ServiceInterceptor,
        CXFServiceInterceptor,
        JAXWSRIServiceInterceptor,
        AxisServiceInterceptor,
        JBossWSEntryInterceptor,
        JBossWSServiceInterceptor,
        JAXWSServiceInterceptor,
        WASJAXWSServiceInterceptor,
        XFireServiceInterceptor,
        ThriftEntryPointInterceptor,
        DispatcherServletInterceptor,
        POJOEntryPointInterceptor,
        /**
         * Instrumentation point selected to provide SEP with an own instance reference.
         */
        SepDiscoveryEntryPointInterceptor,
        /**
         * We use a non-standard naming convention to dynamically resolve bean-related classes:
         * BeanName.JavaClass.MethodName
         * where BeanName and JavaClass are preceded by R or D based on whether we want to resolve (R) interceptors
         * registered to the provided bean&class or just dispatch the identified bean&class id to the ids. We use
         * , to demarcate multiple values
         */
        BeanResolveInterceptor,
        ActivityConsumerPOJOEntryPointInterceptor,
        LocalPOJOEntryPointInterceptor,
        AsyncJerseyClientExitPointInterceptor,
        AsyncJerseyClientExitStartInterceptor,
        AsyncJerseyClientExitEndInterceptor,
        SunJerseyInterceptor,
        GlassfishJerseyInterceptor,
        JaxRSIdentificationInterceptor,
        JaxRsAsyncEntryMarkerInterceptor,
        JaxRsEntryCompletionInterceptor,
        JaxRsCallableProducerInterceptor,
        JaxRsCallableConsumerInterceptor,
        TurboPOJOIdentifier,
        TibcoHttpEntryPointInterceptor,
        TibcoSoapEntryPointInterceptor,
        GenericTransactionMethodSplitter,
        DOM4JXPathEvaluator,
        DocumentParseInterceptor,
        BindingUnmarshalInterceptor,
        JSONBindingInterceptor,
        SpringWs20DocumentParseInterceptor,
        HTTPResponseTimeInterceptor,
        ApacheHTTP4TransactionDecorator,
        ApacheHTTP43TransactionDecorator,
        ApacheHTTPAsyncClientDecorator,
        ApacheHTTPAsyncClientStartInterceptor,
        ApacheHTTPAsyncClientEndInterceptor,
        ApacheHTTPAsyncClientConsumerInterceptor,
        JDKHTTPTransactionDecorator,
        GlueHTTPCorrelationInterceptor,
        AxisHTTPCorrelationInterceptor,
        WebMethodsHTTPClientInterceptor,
        WLSHTTPCorrelationInterceptor,
        Oc4JHTTPCorrelationInterceptor,
        ApacheAsyncHTTPTransactionDecorator,
        ApacheHTTPTransactionDecorator,
        JRubyHttpCorrelationInterceptor,
        TibcoBWServletTransportDriverTransactionDecorator,
        OkHttpTransactionDecorator,
        OkHttpResponseTimeInterceptor,
        OkHttpV3And4ExitPointInterceptor,
        OkHttpV3And4AsyncExitPointInterceptor,
        OkHttpV3AndV4AsyncExitStartInterceptor,
        OkHttpV3AndV4AsyncExitEndInterceptor,
        HTTPGetInputStreamInterceptor,
        WebMethodsTransactionDecorator,
        HTTPClientDefaultInterceptor,
        HTTPClientGetInterceptor,
        LeafSamplingInterceptor,

        ActivityProducerInterceptor,
        ActivityConsumerInterceptor,
        ActivityMarkerInterceptor,
        ActivityProducerExitInterceptor,
        ActivityProcessingLoopInterceptor,
        ActivityProducerMultiExitInterceptor,
        ActivityConsumerReadStartInterceptor,
        ActivityConsumerReadInitInterceptor,
        ActivityConsumerInProcessTransactionContinuationInterceptor,
        ActivityProducerOutgoingCorrelationInterceptor,
        ActivityProducerInProcessCorrelationInterceptor,
        ActivityLoopEntryInterceptor,
        
        DebugInterceptor,

        SpringWSInterceptor,
        SpringWSInterceptorPost2dot0,

        SpringRESTClientInterceptor,

        CleanupInterceptor,

        CastorClassDescriptorResolverInterceptor,

        SpringIntegrationMessageChannelExitInterceptor, // * do not touch!
        SpringIntegrationMessageHandlerEntryInterceptor, // * do not touch!
        SpringIntegrationReceiveEntryEnclosingMarkerInterceptor, // * do not touch!
        SpringIntegrationReceiveEntryInterceptor, // * do not touch!
        SpringIntegrationReceiveLoopEntryInterceptor, // * do not touch!
        ServleRequestInterceptor, // * do not touch!
        SpringBatchInterceptor, // * order is shown for reference; DO NOT TOUCH!

        InfinispanExitInterceptor,
        InfinispanEntryInterceptor, // * DO NOT TOUCH!

        NettyV3EntryInterceptor,
        NettyV3ExitInterceptor,
        NettyChannelPipelineProducerInterceptor,
        NettyChannelPipelineConsumerInterceptor,
        NettyMarkerInterceptor,
        NettySSLInterceptor, // * DO NOT TOUCH!

        NettyV4EntryInterceptor, // * DO NOT TOUCH!
        NettyV4AsyncEntryCompletionInterceptor, // * DO NOT TOUCH!
        NettyV4AsyncEntryCompletionErrorInterceptor, // * DO NOT TOUCH!
        NettyV4ErrorCodeInterceptor, // * DO NOT TOUCH!
        NettyV4ProducerInterceptor, // * DO NOT TOUCH!
        NettyV4ConsumerInterceptor, // * DO NOT TOUCH!

        NettyV4ExitProducerInterceptor, // * DO NOT TOUCH!
        NettyV4ExitConnectChannelProducerInterceptor, // * DO NOT TOUCH!
        NettyV4ExitConsumerInterceptor, // * DO NOT TOUCH!
        NettyV4ExitInterceptor, // * DO NOT TOUCH!
        NettyV4ExitStartInterceptor, // * DO NOT TOUCH!
        NettyV4ExitEndInterceptor, // * DO NOT TOUCH!
        NettyV4ExitMarkerInterceptor, // * DO NOT TOUCH!
        GenericNettyV4EntryInterceptor, // * DO NOT TOUCH!

        MicronautNettyHttpEntryInterceptor,
        MicronautExitProducerInterceptor,
        MicronautExitConsumerInterceptor,
        MicronautHttpEntryInterceptor,
        MicronautSendAsyncHttpExitStartInterceptor,
        MicronautStreamAsyncHttpExitStartInterceptor,
        MicronautAsyncHttpExitEndInterceptor,
        MicronautSendHttpExitInterceptor,
        MicronautStreamHttpExitInterceptor,
        MicronautHttpEntryCompletionInterceptor,
        MicronautHttpEntryCompletionChunkInterceptor,
        MicronautAsyncEntryCompletionErrorInterceptor,
        MicronautHttpErrorCodeInterceptor,

        VertxMarkerInterceptor,
        VertxHttpEntryInterceptor,
        Vertx36PlusInProcessProducerInterceptor,
        VertxHttpInProcessConsumerInterceptor,
        VertxHttpExitInterceptor,
        VertxHttpErrorCodeInterceptor,
        VertxMessageEntryInterceptor,
        VertxMessageExitInterceptor,
        VertxHttpUriTrackingProducerInterceptor,
        VertxHttpStatusCodeConsumerInterceptor,
        VertxClientConsumerInterceptor,
        VertxHttpEntryStartInterceptor,
        VertxHttpEntryMarkerInterceptor,
        Vertx36PlustHttpEntryMarkerInterceptor,
        VertxHttpEntryCompletionInterceptor,
        VertxV4NettyHttpEntryInterceptor,
        AsyncVertxHttpExitPointStartInterceptor,
        AsyncVertxHttpExitPointEndInterceptor,

        ApacheHttpNioInterceptor, // * do not touch!

        SynapseCallbackExecutionInterceptor, // * order is shown for reference!
        SynapseCallbackIdentificationInterceptor, // * order is shown for reference!
        SynapseCallbackReceiveInterceptor, // * order is shown for reference!
        SynapseContextCloneInterceptor, // * order is shown for reference!
        SynapseHttpCorrelationInterceptor, // * order is shown for reference!
        SynapseHttpDecorator, // * order is shown for reference!
        SynpaseHttpInterceptor, // * order is shown for reference!
        SynapseHttpNioDecorator, // * order is shown for reference!
        SynapseServerWorkerCorrelationInterceptor, // * order is shown for reference!
        SynapseWebServiceInterceptor, // * order is shown for reference!

        SocketGetInputStreamInterceptor, // order shown for reference
        SocketGetOutputStreamInterceptor, // order shown for reference
        SocketInputStreamReadInterceptor, // order shown for reference
        SocketOutputStreamWriteInterceptor, // order shown for reference
        SocketOutputStreamWrite2Interceptor, // order shown for reference
        NIOSocketReadLongInterceptor, // order shown for reference
        NIOSocketWriteIntInterceptor, // order shown for reference
        NIOSocketWriteLongInterceptor, // order shown for reference
        SocketEventStreamReadInterceptor, // order shown for reference
        SocketEventStreamWriteInterceptor, // order shown for reference
        
        NetVizSocketChannelMethodInterceptor, /* DO NOT TOUCH! */
        NetvizNettyStreamChannelWriteMethodInterceptor, /* DO NOT TOUCH! */

        JRMPExitPointInterceptor,

        CompletionListenerInterceptor,

        WebSocketReceiveInterceptor,
        WebSocketExitInterceptor,
        WebSocketOnOpenInterceptor,
        WebSocketMessageHandlerAddInterceptor,
        WebSocketMessageHandlerRemoveInterceptor,
        WebSocketOnCloseInterceptor,

        WebMethodsHTTPServerInterceptor,
        WebMethodsHttpErrorCodeInterceptor,
        GlassfishLifecycleEventInterceptor,
        SLF4JLoggerExceptionInterceptor,
        Log4j2LoggerMessageInterceptor,
        SLF4JLoggerMessageInterceptor,

        LogbackFormattedMessageMarkerInterceptor,
        LogbackFormattedMessageInterceptor,
        Log4j2LoggerExceptionInterceptor,
        
        ShutdownInterceptor,
        
        JRubyNetHttpExitInterceptor,

        SelfServiceSocketListenerInterceptor,
        SelfServiceSocketBindInterceptor,
        Tibco5SelfServiceAppnodeInterceptor,
        Tibco6SelfServiceAppnodeInterceptor,
         
        NingAsyncHttpExitInterceptor,
        NingAsyncHttpExitStartInterceptor,
        NingAsyncHttpExitEndInterceptor,

        AsyncTransactionEndDemarcator,
        ETELatencyDemarcatorInterceptor,

        AAsyncExitPointStartInterceptor,
        AAsyncExitPointEndInterceptor,

        AsyncRibbonExitPointStartInterceptor,
        AsyncRibbonExitPointEndInterceptor,
        RibbonHttpExitInterceptor,
        RibbonHttpErrorInterceptor,
        RibbonConsumerInterceptor,

        JettyV9HttpExitInterceptor,
        JettyV9AsyncHttpExitStartInterceptor,
        JettyV9AsyncHttpExitEndInterceptor,

        JettyV8HttpExitInterceptor,
        JettyV8AsyncHttpExitStartInterceptor,
        JettyV8AsyncHttpExitEndInterceptor,

        WebClientExitInterceptor,
        WebClientExitStartInterceptor,
        WebClientExitEndInterceptor,
        WebClientConsumerInterceptor,

        ReactiveStreamsProducerInterceptor,
        ReactiveStreamsConsumerInterceptor,
        RxJava2ProducerInterceptor,
        RxJava2ConsumerInterceptor,

        JoltExitInterceptor,

        DynamoDBInterceptor,

        SprayEntryStartInterceptor,
        SprayEntryCompletionInterceptor,
        SprayErrorCodeInterceptor,

        SprayExitPointInterceptor,
        AsyncSprayExitStartInterceptor,
        AsyncSprayExitEndInterceptor,

        AkkaHttpStreamEntryStartInterceptor,
        AkkaHttpStreamEntryCompletionInterceptor,

        AkkaHttpEntryStartInterceptor,
        AkkaHttpSingleNodeCompletionInterceptor,
        AkkaHttpStashInterceptor,
        AkkaHttpRequestRetrieverInterceptor,
        AkkaHttpResponseInterceptor,
        AkkaHttpMultiNodeCompletionInterceptor,

        AkkaHttpExitInterceptor,
        AsyncAkkaHttpExitStartInterceptor,
        AsyncAkkaHttpExitEndInterceptor,
        AsyncAkka25HttpExitEndInterceptor,

        AkkaHttpErrorCodeInterceptor,
        AkkaHttpRequestStashInterceptor,

        WebMethodsBrokerExit,
        WebMethodsBrokerEntry,

        BCIEngineInitInterceptor,

        MongoDBAddCommandListenerInterceptor,
        MongoDBCommandSucceededListenerInterceptor,
        MongoDBCommandFailedListenerInterceptor,

        NoHostAvailableInterceptor,
        MongoDBCommandStartListenerInterceptor,
        MongoDBAsyncExitInterceptor,
        MongoDBAsyncExitStartInterceptor,
        MongoDBAsyncExitEndInterceptor,

        MongoDBStorePayloadInterceptor,
        MongoDBProducerInterceptor,
        MongoDBConsumerInterceptor,
        MongoDBAsyncConnectionErrorInterceptor,

        SlowHeapCountInterceptor,
        FastHeapCountInterceptor,
        HeapCountTraceInterceptor,

        DatastaxExitPointInterceptor,
        CQLErrorInterceptor,
        Datastax1ExitPointInterceptor,

        Datastax4ExitPointInterceptor,
        Datastax4AsyncExitStartInterceptor,
        Datastax4AsyncExitEndInterceptor,

        // internal use only; not bound to any actual interceptors
        EntryDispatch,
        ExitDispatch,
        DataCollectorDispatch,
        InfoPointDispatch,
        GenericDispatch,

        AsyncExitStartDispatch,
        AsyncExitEndDispatch,
        AsyncExitInProcessProducer,
        AsyncExitInProcessConsumer,
        SocketAcceptedInterceptor,
        SocketClosedInterceptor,
        GlassfishJerseySplitInterceptor,
        SocketConnectedInterceptor,
        MidDataCollectorDispatch,

        JMSExitPointInterceptor,
        JMSExitPointWithDestinationInterceptor,
        MQGetExitPointInterceptor,
        WMQGetEntryExitInterceptor,
        WMQPutExitPointInterceptor,

        Java9HttpRequestDecarator,
        Java9HttpClientDecarator,

        Axis2RPCClientInterceptor,
        AxisClientInterceptor,
        Axis2WorkerCorrelationInterceptor,
        CXFClientInterceptor,
        JAXWSRIClientInterceptor,
        Oc4JWSClientInterceptor,
        SpringWebServiceClientInterceptor,
        WAS61JAXRPCClientInterceptor,
        WLSJAXRPCClientInterceptor,
        XFireClientInterceptor,

        IbmBpmUserTaskStartEntryInterceptor,
        IbmBpmUserTaskEndEntryInterceptor,
        IbmBpmUserTaskServiceMarkerInterceptor,
        IbmBpmUserTaskServiceActivityHolderInterceptor,
        IbmBpmUserTaskServiceEntryInterceptor,
        IbmBpmUserTaskCoachReqResHolderInterceptor,
        IbmBpmUserTaskCoachEntryInterceptor,
        IbmBpmSystemTaskEntryInterceptor,
        IbmBpmUserTaskStartProducerInterceptor,
        IbmBpmUserTaskServiceProducerInterceptor,
        IbmBpmUserTaskServiceConsumerInterceptor,
        IbmBpmUserTaskCoachConsumerInterceptor,
        IbmBpmUserTaskEndConsumerInterceptor,

        ThreadPoolExecuteInterceptor,
        ThreadPoolAfterExecuteInterceptor,
        ThreadPoolBeforeExecuteInterceptor,
        JNDILookupInterceptor,

        ObjectPoolLeaseInterceptor,
        ObjectPoolLeaseCompletedInterceptor,
        ObjectPoolReleaseInterceptor,

        Servlet3AsyncEntryMarkerInterceptor,
        Servlet3AsyncContextCompletionInterceptor,
        Servlet3AsyncDispatchProducerInterceptor,
        Servlet3AsyncDispatchConsumerInterceptor,
        JettyHandlerDispatchConsumerInterceptor,

        AnalyticsAutoDataCollectionInterceptor,

        Java11AsyncClientExitInterceptor,
        Java11AsyncClientExitStartInterceptor,
        Java11AsyncClientExitEndInterceptor,

        DaplKafkaProducerInterceptor,
        DaplKafkaProducerRecordInterceptor,
        DaplKafkaConsumerInterceptor,
        DaplKafkaConsumerLagInterceptor,
        DaplKafkaStreamsInterceptor,
        DaplKafkaStreamsProcessorInterceptor,
        DaplKafkaStreamsContextInterceptor,
        DaplKafkaStreamsConsumerRecordInterceptor,

        GrpcEntryInterceptor,
        GrpcAsyncEntryMarkerInterceptor,
        GrpcAsyncEntryCompletionInterceptor,
        GrpcClientExitInterceptor,
        GrpcAsyncExitStartInterceptor,
        GrpcAsyncExitEndInterceptor,

        Http4sExitInterceptor,
        Http4sExitStartInterceptor,
        Http4sExitEndInterceptor,

        CouchbaseExitInterceptor,
        CouchbaseExitStartInterceptor,
        CouchbaseExitEndInterceptor,

        Wso2HttpEntryInterceptor,
        Wso2AsyncEntryCompletionInterceptor,
        Wso2HttpErrorCodeInterceptor,
        Wso2ConsumerInterceptor,
        Wso2HttpExitInterceptor,

        Wso2HttpExitStartInterceptor,
        Wso2HttpExitEndInterceptor,

    }

    // A few of the interceptors are also queried dynamically at runtime
    // We capture their ordinals first so that we do not query them
    // every time
    static final int onDemandCollectionCaptureInterceptorOrdinal = Id.OnDemandCollectionCaptureInterceptor.ordinal();

    // This system property can be used to reserve extra FastInterceptorId slots in the registry.
    private static final int DEFAULT_NUM_EXTRA_SLOTS = 10;
    private static final String NUM_EXTRA_SLOTS_PROP_NAME = "appdynamics.num.extra.fast.interceptor.slots";
    /**
     * This is read once during class initialization, before the instances array below is sized,
     * and the field order makes that happen. A negative property value makes the array allocations
     * throw NegativeArraySizeException, and that failure prevents the class from loading.
     */
    private static final int numExtraInterceptorSlots = getNumExtraInterceptorSlots();

    /**
     * Returns the number of extra fast interceptor slots specified by the property appdynamics.num.extra.fast.interceptor.slots.
     * If the property is not specified or if its not a valid integer, returns a default value.
     * 
     * @return the number of extra interceptor slots
     */
    private static final int getNumExtraInterceptorSlots() {
        int numExtraSlots = DEFAULT_NUM_EXTRA_SLOTS;
        String numExtraSlotsString = "";

        // Only NumberFormatException is caught. An empty or non-numeric value falls back to 10,
        // while an absent property also gives 10 but without a warning.
        try {
            numExtraSlotsString = System.getProperty(NUM_EXTRA_SLOTS_PROP_NAME);
            if (numExtraSlotsString != null) {
                numExtraSlots = Integer.parseInt(numExtraSlotsString);
            }
        } catch (NumberFormatException e) {
            // For an absent property, the placeholder value is replaced by null before parsing
            // could fail. This means the logged value is always the text that failed to parse.
            logger.warn("Invalid value " + numExtraSlotsString + " for property " + NUM_EXTRA_SLOTS_PROP_NAME
                    + ".  Default value " + Integer.toString(DEFAULT_NUM_EXTRA_SLOTS) + " is used", e);
        }
        return numExtraSlots;
    }

    /**
     * An array which lists all the available interceptor instances.
     *
     * *** WARNING *** The ordering of the 'instances' array MUST NOT CHANGE at runtime!
     */
    private static final IFastMethodInterceptor[] instances = new IFastMethodInterceptor[Id.values().length
            + numExtraInterceptorSlots];

    /**
     * A mapping from interceptor class names to interceptor IDs. This is used to perform quick lookups.
     */
    private static final Map<String, Integer> interceptorClassToIdMap = new ConcurrentHashMap<String, Integer>();

    /**
     * Maintains the state of slots at indices Id.values().length to instances.length.
     * We allow these slots to be reused if the interceptors occupying the slots are unbound
     * 
     * @see #unbindFastInterceptorInstance(IFastMethodInterceptor)
     */
    private final boolean[] extraSlotAllocated = new boolean[numExtraInterceptorSlots];

    /**
     * We store the instance passed to {@link #bindFastInterceptorInstance(IFastMethodInterceptor)} in the corresponding interceptor id.
     * An already bound instance of the same class is kept.
     */
    public final void bindFastInterceptorInstance(IFastMethodInterceptor instance) {
        // An instance already bound under the same id and class is kept, and this call does
        // nothing in that case.
        bindFastInterceptorInstance(instance, false);
    }

    /**
     * Binds the instance to its interceptor id, replacing an already bound instance of the same class
     * only if requested.
     * 
     * @param instance the interceptor to bind
     * @param doReplace whether an already bound instance of the same class is replaced
     */
    public final void bindFastInterceptorInstance(IFastMethodInterceptor instance, boolean doReplace) {
        int fastInterceptorId = instance.getInterceptorId();
        try {
            // When a slot is already taken, a different class claiming the same id is rejected
            // with a RuntimeException. The same class is kept unless doReplace is set, and in that
            // case the existing map and name-cache registration is also left as it is.
            if (instances[fastInterceptorId] != null) {
                // Classes are compared by name, not by identity. The same class loaded by two
                // class loaders therefore counts as a match and may be replaced, not rejected.
                if (!instance.getClass().getName().equals(instances[fastInterceptorId].getClass().getName())) {
                    throw new RuntimeException("Interceptor classes using the same id [" + fastInterceptorId + "] ["
                            + instance.getClass().getName() + "] and " + "[" + instances[fastInterceptorId].getClass().getName() + "]");
                }
                
                if (!doReplace) {
                    return;
                }
            }
            // The slot is written before the class-name map, so a lookup by name that succeeds
            // always finds an instance in the array. The check-then-write above holds no lock, so
            // two concurrent binds to one id can both pass the check.
            instances[fastInterceptorId] = instance;
            
            @SuppressWarnings("unchecked")
            Class<? extends AFastMethodInterceptor> interceptorClass = (Class<? extends AFastMethodInterceptor>) instance.getClass();
            interceptorClassToIdMap.put(interceptorClass.getName(), fastInterceptorId);

            // MAJOR ASSUMPTION HERE: The instance is our own instance of the interceptor class so for
            // now we cast it. This may need to be refactored if we ever figure out a legit use-case where
            // someone may need to bind a custom interceptor to an existing AFastMethodInterceptor-s id.
            initNameCache((AFastMethodInterceptor) instance);
        } catch (IndexOutOfBoundsException e) {
            logger.warn("Error during bindFastInterceptorInstance() for interceptor " + instance.toString() + ": "
                    + e.toString(), e);
        }
    }

    /**
     * Returns the fast interceptor instance for a given interceptor id
     * 
     * @param fastInterceptorId
     * @return the fast interceptor instance or null if one is not found
     */
    @Override
    public final IFastMethodInterceptor getFastInterceptorInstance(int fastInterceptorId) {
        // This is a plain array read. A free slot yields null, and an id outside 0 to
        // instances.length-1 throws ArrayIndexOutOfBoundsException.
        return instances[fastInterceptorId];
    }

    /**
     * <p>
     * Returns <code>true</code> if a fast interceptor exists with the given
     * class name.
     * </p>
     * 
     * @param interceptorClassName
     *            the name of the interceptor class
     * @return <code>true</code> if a fast interceptor exists with the given
     *         name
     */
    public final boolean isRegistered(String interceptorClassName) {
        // A name counts as registered only after a successful bind, and it stops counting once it
        // is unbound.
        return interceptorClassToIdMap.containsKey(interceptorClassName);
    }

    /**
     * Returns the fast interceptor ID for the given class name
     * 
     * @param interceptorClassName
     * @return the bound interceptor id
     */
    public final static int getFastInterceptorId(String interceptorClassName) {
        // This lookup reflects only what has been bound. A name that is not bound, or that was
        // unbound, raises IllegalArgumentException rather than returning a sentinel.
        Integer id = interceptorClassToIdMap.get(interceptorClassName);
        if (id == null) {
            throw new IllegalArgumentException("Fast Interceptor " + interceptorClassName + " not bound.");
        }
        return id.intValue();
    }

    @SuppressWarnings("unchecked")
    public final Class<? extends IFastMethodInterceptor> getFastClass(String className) {
        Integer id = interceptorClassToIdMap.get(className);
        // Between the map lookup and this read, a concurrent unbind can null the slot, and the
        // getClass call then throws NullPointerException. A class name that is not bound returns
        // null.
        return (id != null) ? (Class<? extends IFastMethodInterceptor>) getFastInterceptorInstance(id.intValue()).getClass() : null;
    }

    /**
     * Returns an unused interceptor id.
     * @returns -1 if there are no unused interceptor ids.
     */
    public final int getNewInterceptorId() {
        // A value of -1 means every extra slot is taken. The count comes from
        // appdynamics.num.extra.fast.interceptor.slots and is fixed at class load.
        int returnInterceptorId = -1;
        // This lock serializes allocation and release of the extra-slot flags. It does not guard
        // the instances array or the class-to-id map.
        synchronized (extraSlotAllocated) {
            for (int i = 0; i < extraSlotAllocated.length; i++) {
                if (!extraSlotAllocated[i]) {
                    extraSlotAllocated[i] = true;
                    // Extra ids start right after the last enum ordinal. For example, with N enum
                    // entries and the default 10 extra slots, ids N through N+9 are handed out,
                    // lowest free first.
                    returnInterceptorId = Id.values().length + i;
                    break;
                }
            }
        }
        return returnInterceptorId;
    }

    /**
     * Marks the corresponding extra slot to be available for reassignment.
     * 
     * @param interceptor
     */
    public final void unbindFastInterceptorInstance(IFastMethodInterceptor interceptor) {
        int interceptorId = interceptor.getInterceptorId();
        // Ids outside the array are ignored silently, including the -1 returned by
        // getNewInterceptorId when no slot was free.
        if (interceptorId < 0 || interceptorId >= instances.length) {
            return;
        }

        IFastMethodInterceptor testInterceptor = instances[interceptorId];
        // An unbind is ignored unless this exact class currently owns the slot. An interceptor
        // reporting a stale or foreign id therefore cannot evict a different interceptor or free
        // its slot.
        if (testInterceptor == null || testInterceptor.getClass() != interceptor.getClass()) {
            return;
        }
 
        // The slot is cleared before the allocation flag is released. This way getNewInterceptorId
        // can never hand out an extra slot that still holds the previous instance.
        instances[interceptorId] = null;
        
        synchronized (extraSlotAllocated) {
            try {
                // Fixed enum slots lie below Id.values().length, so subtracting gives a negative
                // index there and an IndexOutOfBoundsException, which is only logged. At that
                // point the instance and its map and name-cache entries have already been cleared
                // or are still cleared below, so unbinding a fixed id frees it without touching
                // the extra-slot flags.
                extraSlotAllocated[interceptorId - Id.values().length] = false;
            } catch (IndexOutOfBoundsException e) {
                logger.warn("Error during unbindFastInterceptorInstance(): " + e.toString(), e);
            }
        }
        interceptorClassToIdMap.remove(interceptor.getClass().getName());
        // The cast requires an AMethodInterceptor. By this point the slot, the extra-slot flag and
        // the map entry are already cleared, so a failure here leaves only the name cache stale.
        removeFromNameCache(((AMethodInterceptor) interceptor).getClass(), (AMethodInterceptor) interceptor);
    }

    public final int getFastNoReentrantCheckTestInterceptorOrdinal() {
        return Id.FastNoReentrantCheckTestInterceptor.ordinal();
    }

    public final int getOnDemandCollectionCaptureInterceptorOrdinal() {
        return onDemandCollectionCaptureInterceptorOrdinal;
    }

    public static final int getPojoDgInterceptorId() {
        return Id.POJODataGathererInterceptor.ordinal();
    }

    public static final int getInfoPointInterceptorId() {
        return Id.POJOInformationPointInterceptor.ordinal();
    }

    public static final int getCustomExitPointInterceptorId() {
        return Id.CustomExitPointInterceptor.ordinal();
    }

    public static final int getCustomAsyncExitPointInterceptorId() {
        return Id.CustomAsyncExitPointInterceptor.ordinal();
    }
    
    public static final int getDumpStackInterceptorId() {
        return Id.DumpStackInterceptor.ordinal();
    }
    
    public static final int getActivityConsumerInProcessTransactionContinuationInterceptorId() {
        return Id.ActivityConsumerInProcessTransactionContinuationInterceptor.ordinal();
    }
    
    public static final int getActivityConsumerPOJOEntryPointInterceptorId() {
        return Id.ActivityConsumerPOJOEntryPointInterceptor.ordinal();
    }

    public static final int getActivityConsumerReadInitInterceptorId() {
        return Id.ActivityConsumerReadInitInterceptor.ordinal();
    }
    
    public static final int getActivityConsumerReadStartInterceptorId() {
        return Id.ActivityConsumerReadStartInterceptor.ordinal();
    }
    
    public static final int getActivityLoopEntryInterceptorId() {
        return Id.ActivityLoopEntryInterceptor.ordinal();
    }

    public final int getActivityMarkerInterceptorId() {
        return Id.ActivityMarkerInterceptor.ordinal();
    }
    
    public final int getActivityProcessingLoopInterceptorId() {
        return Id.ActivityProcessingLoopInterceptor.ordinal();
    }

    public final int getActivityProducerInProcessCorrelationInterceptorId() {
        return Id.ActivityProducerInProcessCorrelationInterceptor.ordinal();
    }
    
    public final int getActivityProducerInterceptorId() {
        return Id.ActivityProducerInterceptor.ordinal();
    }    

    public final int getActivityProducerMultiExitInterceptorId() {
        return Id.ActivityProducerMultiExitInterceptor.ordinal();
    }

    public final int getActivityProducerOutgoingCorrelationInterceptorId() {
        return Id.ActivityProducerOutgoingCorrelationInterceptor.ordinal();
    }

    /**
     * Collection capture starts out disabled, so shouldNotDispatchFMID suppresses the collection
     * capture id until this flag is cleared or an activity trace is running.
     */
    public static volatile boolean disableCollectionCaptureInstrumentation = true;
    /**
     * The running-trace count is kept as a short, so its range is -32768 to 32767. The getter
     * widens it to int, and the increment narrows it back to short.
     */
    public static volatile short activityTracesThatAreRunning = 0;

    public final boolean isDisableCollectionCaptureInstrumentation() {
        return disableCollectionCaptureInstrumentation;
    }
    public final int getActivityTracesThatAreRunning() {
        return activityTracesThatAreRunning;
    }

    public final int getMemoryTrackerInterceptorOrdinal() {
        return Id.MemoryTrackerInterceptor.ordinal();
    }

    public final int incrementActivityTracesThatAreRunning(int incrBy) {
        // This is a read-modify-write on a volatile short, so concurrent callers can lose updates.
        // The result is narrowed back to short, so a count pushed past 32767 wraps to a negative
        // value; once the count is negative or unbalanced it no longer returns to 0, and
        // shouldNotDispatchFMID then keeps letting collection capture dispatch.
        return activityTracesThatAreRunning += incrBy;
    }

    public final void setDisableCollectionCaptureInstrumentation(boolean disable) {
        FastInterceptorClassRegistry.disableCollectionCaptureInstrumentation = disable;
    }

    public final static int getETELatencyDemarcatorInterceptorId() {
        return Id.ETELatencyDemarcatorInterceptor.ordinal();
    }

    @Override
    public final boolean shouldNotDispatchFMID(int fastInterceptorId) {
        // Dispatch for the on-demand collection capture id is suppressed only while capture is
        // disabled and no activity trace is running. Either enabling capture or having at least
        // one running trace lets it through, and every other id is always dispatched.
        if (fastInterceptorId == onDemandCollectionCaptureInterceptorOrdinal
                && disableCollectionCaptureInstrumentation && activityTracesThatAreRunning == 0) {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean shouldIgnoreReEntrantCheckOnBegin(int fastInterceptorId) {
        // Every id ordered after IgnoreReentrantCheckOnBeginMarker skips the reentrant check on
        // begin, and only TurboExitPointInterceptor and MongoDBLastDitchCleanupInterceptor sit
        // before it. Inserting an entry above the marker would shift every later ordinal and move
        // ids across this boundary, so new entries belong at the end of the enum.
        if( fastInterceptorId > Id.IgnoreReentrantCheckOnBeginMarker.ordinal()) {
            return true;
        }
        return false;
    }
}
