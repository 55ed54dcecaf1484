/*
 * Declares a package-private interface made only of no-argument accessors, through which code in
 * the kernel package reaches agent components: interceptors, decorators, rule appliers,
 * configuration holders, services and helpers, most of them from the transaction-monitor service
 * packages. The interface holds no state and no logic, and every method is abstract. An
 * implementing class therefore decides how each object is built, whether one instance is shared
 * across calls and whether a result may be null. No call order between accessors is declared here.
 * Because no method has a default body, adding or removing an accessor changes every implementing
 * class.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services.DataPipelineConfiguration;
import com.fenvetra.ee.agent.appagent.services.jmxservice.jvm.AgentResourceTracker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.ClassInstanceCreationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.dyanmodb.DynamoDBInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSRequestMessageAttributeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSSendMessageExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionBeginInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionCancellationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow.AsyncFlowSubscriptionEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax1ExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax4AsyncExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax4AsyncExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.Datastax4ExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax.DatastaxExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeapOptimisationConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseContextCloneInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.CommonEUMContextInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.JettyEUMContextInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.NoArgsEUMContextInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheAsyncHTTPTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTP4ClientDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTP4RequestDirectorDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.JDKHTTPTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.Java9HttpClientDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.Java9HttpRequestDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.TibcoBWServletTransportDriverTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry.MuleHTTPServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV8AsyncHttpExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV8AsyncHttpExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV8HttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV9AsyncHttpExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV9AsyncHttpExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV9HttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonErrorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyAsyncEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyAsyncEntryStartInterceptorV07x;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyAsyncEntryStartInterceptorV08x;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowAsyncEntryStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ApacheHttpNioInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.DispatcherServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.FilterInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.JRubyFilterInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautAsyncEntryCompletionChunkInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautAsyncEntryCompletionErrorInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautAsyncEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautAsyncHttpExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautSendAsyncHttpExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautSendHttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautStreamAsyncHttpExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut.MicronautStreamHttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.CommandEventUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.vertx4.VertxV4NettyHttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizSocketChannelMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizNettyStreamChannelWriteMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.streams.SocketEventStreamWriteInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpV3And4AsyncExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpV3And4ExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpV3AndV4AsyncExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpV3AndV4AsyncExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.RxJavaRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2.RxJava2ProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PlayConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s.Http4sExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming.BeanAndMethodNameNamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.mvc.SpringMVCNamingConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcAsyncEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry.GrpcEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcAsyncExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcAsyncExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcClientExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.GlassfishJerseySplitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRSIdentificationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.SunJerseyInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHTTPClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHTTPServerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm.WebMethodsTransactionDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2AsyncEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2ConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2.WSO2HttpRuleApplier;
import com.fenvetra.ee.agent.util.ThreadArrayCleanupDaemon;
import com.fenvetra.ee.agent.util.serialize.DeserializationWhitelistListener;
import com.fenvetra.ee.util.selfmonitoring.AgentSelfMonitoringManager;

/**
 * Has no access modifier, so only types in com.fenvetra.ee.agent.appagent.kernel can name it. Its
 * methods are still implicitly public and abstract, so an implementing class must declare each of
 * them public or it will not compile.
 */
interface ServiceComponentJavaOnly
{
    /**
     * Uses the get prefix, as several accessors further down do, while most others use the bare
     * component name. Both styles sit side by side here, so search for both forms when looking for
     * an accessor.
     */
    com.fenvetra.ee.agent.appagent.services.jmxservice.JMXService getJMXService();

    /**
     * Types in the import block are written by simple name, and the rest are fully qualified,
     * including this one from the kernel package itself. The choice affects only how the
     * declaration reads, not which class is returned.
     */
    com.fenvetra.ee.agent.appagent.kernel.InstrumentationSdkPluginManager getInstrumentationSdkPluginManager();

    /**
     * One of three Infinispan accessors; the entry and exit interceptors come later. The interface
     * keeps them as separate methods, so any link between this configuration and those
     * interceptors is made by the implementing class or its callers.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan.InfinispanConfiguration infinispanConfiguration();

    /**
     * Servlet-side types are spread through the interface: the filter, JRuby filter,
     * dispatcher-servlet, servlet error-code and Apache NIO accessors all come later. Several of
     * them share the http.servlet package with this one.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor servletInterceptor();

    /**
     * Producer half of the in-process activity accessors from common.activity; the consumer
     * interceptor and its configuration follow. Nothing here requires callers to fetch one before
     * the other.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor activityInProcessProducerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor activityInProcessConsumerInterceptor();

    /**
     * The only configuration object in the common.activity group, returned by its own accessor
     * rather than through the consumer interceptor. That lets a caller read it without touching
     * the interceptor.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerConfiguration activityInProcessConsumerConfiguration();

    /**
     * Comes from async.correlation, the same package as the task announcement, cancellation,
     * inconclusive-execution and thread-pool shutdown interceptors below. The flow-subscription
     * types in between come from the async.correlation.flow subpackage.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCaptureSuppressionInterceptor asyncCaptureSuppressionInterceptor();

    /**
     * Begin, cancellation and end flow-subscription interceptors are three separate accessors. The
     * interface does not bind them into one object, so any shared state between them lives in the
     * implementations.
     */
    AsyncFlowSubscriptionBeginInterceptor asyncFlowSubscriptionBeginInterceptor();

    AsyncFlowSubscriptionCancellationInterceptor asyncFlowSubscriptionCancellationInterceptor();

    AsyncFlowSubscriptionEndInterceptor asyncFlowSubscriptionEndInterceptor();

    /**
     * Returns the RxJava v1 type. The v2 producer and consumer interceptors and the RxJava rule
     * applier are declared near the end, under the reactive.rxjava.v2 and reactive.rxjava
     * packages.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v1.RxJavaSubscriptionInterceptor rxJavaSubscriptionInterceptor();

    /**
     * First of four helpers from the common and common.exitcall packages. Each returns its own
     * type and takes no input, so they hold no per-call arguments.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api.ApiHttpHelper apiHttpHelper();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentDataProcessorHelper currentSegmentDataProcessorHelper();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OpenTracingNotificationHandler openTracingNotificationHandler();

    /**
     * The method name says transaction naming, but the declared return type is ApiHttpEntryNaming.
     * Search by the type name when tracing its users or its implementation.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ApiHttpEntryNaming apiHttpTransactionNaming();

    /**
     * The announcement accessors differ by suffix: a versatile form, a first-argument form and a
     * callee form, with a first-argument cancellation interceptor after them. Each is a distinct
     * type, so a caller has to pick the accessor that matches the hook it installs.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskAnnouncementVersatileInterceptor asyncTaskAnnouncementVersatileInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskArg1AnnouncementInterceptor asyncTaskArg1AnnouncementInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskCalleeAnnouncementInterceptor asyncTaskCalleeAnnouncementInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskArg1CancellationInterceptor asyncTaskArg1CancellationInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskInconclusiveExecutionInterceptor asyncTaskInconclusiveExecutionInterceptor();

    /**
     * Last of the async.correlation group. Its type name refers to thread-pool shutdown, and it is
     * declared the same way as the task interceptors: a plain no-argument accessor.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ThreadPoolShutdownInterceptor threadPoolShutdownInterceptor();

    /**
     * The method name drops the Glassfish prefix that its return type
     * GlassfishJerseySplitInterceptor carries. The Sun Jersey variant two accessors later keeps
     * its vendor prefix in the name.
     */
    GlassfishJerseySplitInterceptor jerseySplitInterceptor();

    /**
     * JAX-RS types appear in several places: this identification interceptor, a configuration
     * accessor, and the entry-completion, async-marker and callable producer/consumer interceptors
     * further on. All come from webservices.jaxrs.
     */
    JaxRSIdentificationInterceptor jaxrsIdentificationInterceptor();

    SunJerseyInterceptor sunJerseyInterceptor();

    /**
     * Entry and exit interceptors for Infinispan come from grid.infinispan, like the configuration
     * accessor declared earlier.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan.InfinispanEntryInterceptor infinispanEntryInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan.InfinispanExitInterceptor infinispanExitInterceptor();

    /**
     * Its type comes from com.fenvetra.ee.util.selfmonitoring, outside the agent package tree that
     * most return types here belong to.
     */
    AgentSelfMonitoringManager agentSelfMonitoringManager();

    /**
     * Returns the ESB rule applier from the esb package. The Synapse, OSB and Mule types declared
     * later live in subpackages of esb.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.ESBRuleApplier esbRuleApplier();

    /**
     * Netty v3 group: rule applier, exit and entry interceptors, request reflector and SSL method
     * interceptor. The configuration, response reflector and channel-pipeline types in between
     * come from the version-neutral netty package.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3RuleApplier nettyV3RuleApplier();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3ExitInterceptor nettyV3ExitInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3EntryInterceptor nettyV3EntryInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration nettyConfiguration();

    /**
     * The method name has no version, but the return type is NettyV3HttpRequestReflector. The
     * response reflector two lines later returns the version-neutral NettyHttpResponseReflector,
     * so requests and responses are reached through different packages.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3HttpRequestReflector nettyHttpRequestReflector();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3SslMethodInterceptor nettyV3SslMethodInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector nettyHttpResponseReflector();

    /**
     * The pipeline producer and consumer interceptors belong to the shared netty package, not to
     * v3 or v4, so they are one pair of types for both version groups.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyChannelPipelineProducerInterceptor nettyChannelPipelineProducerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyChannelPipelineConsumerInterceptor nettyChannelPipelineConsumerInterceptor();

    /**
     * Netty v4 entry side: rule applier, entry and async-completion interceptors, producer,
     * consumer, error-code and completion-error interceptors. The exit side follows with its own
     * rule applier, which is a separate object.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4EntryRuleApplier nettyV4EntryRuleApplier();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4EntryInterceptor nettyV4EntryInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4AsyncEntryCompletionInterceptor nettyV4AsyncEntryCompletionInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ProducerInterceptor nettyV4ProducerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ConsumerInterceptor nettyV4ConsumerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ErrorCodeInterceptor nettyV4ErrorCodeInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4AsyncEntryCompletionErrorInterceptor nettyV4AsyncEntryCompletionErrorInterceptor();

    /**
     * The exit-side Netty v4 group has its own rule applier plus producer, consumer, synchronous,
     * start, end and marker interceptors. Start and end are separate accessors with no tie between
     * them in this interface.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitRuleApplier nettyV4ExitRuleApplier();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitProducerInterceptor nettyV4ExitProducerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitConsumerInterceptor nettyV4ExitConsumerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitInterceptor nettyV4ExitInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitStartInterceptor nettyV4ExitStartInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitEndInterceptor nettyV4ExitEndInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4ExitMarkerInterceptor nettyV4ExitMarkerInterceptor();

    /**
     * The generic marker interceptor comes from the shared netty package, while the v4 exit marker
     * just before it comes from netty.v4. Make sure a caller asks for the one it means.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyMarkerInterceptor nettyMarkerInterceptor();

    /**
     * The generic v4 entry interceptor is a different type from the plain v4 entry interceptor
     * declared earlier. The Micronaut Netty types that follow sit in the netty.v4.micronaut
     * subpackage.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.GenericNettyV4EntryInterceptor genericNettyV4EntryInterceptor();

    /**
     * These three Micronaut types are separate from the larger Micronaut group near the end, which
     * comes from the transactionmonitor.micronaut package and is imported by simple name.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautNettyHttpEntryInterceptor micronautNettyHttpEntryInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautExitProducerInterceptor micronautExitProducerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut.MicronautExitConsumerInterceptor micronautExitConsumerInterceptor();

    /**
     * Play types come from scala.play, except PlayConfiguration, which is imported from the parent
     * scala package.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.MessageReceivedEntryPointInterceptor messageReceivedEntryPointInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayAsyncContextCompletionInterceptor playAsyncContextCompletionInterceptor();

    /**
     * A separate type from the plain Play async completion interceptor above. Each has its own
     * accessor, so a caller chooses between them; the interface does not choose.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayPre25AsyncContextCompletionInterceptor playPre25AsyncContextCompletionInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayAsyncEntryMarkerInterceptor playAsyncEntryMarkerInterceptor();

    PlayConfiguration playConfiguration();

    /**
     * Play response and Play Netty response interceptors are two distinct types, both from
     * scala.play.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayResponseInterceptor playResponseInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.PlayNettyResponseInterceptor playNettyResponseInterceptor();

    /**
     * The Akka local-actor producer is declared here. Its consumer, data-collector and other Akka
     * types appear much later, in the Akka HTTP block.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaLocalActorProducerInterceptor akkaLocalActorProducerInterceptor();

    /**
     * The ForkJoin producer is declared here, but its consumer comes later in the interface, after
     * the web-service client accessors. Look in both places when changing the pair.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ForkJoinTaskProducer forkJoinTaskProducer();

    /**
     * The async Ribbon exit start and end interceptors come from http.correlation.ribbon. The
     * error interceptor after them uses the get prefix, while the Ribbon HTTP exit and consumer
     * accessors appear far later.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.AsyncRibbonExitPointStartInterceptor asyncRibbonExitPointStartInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.AsyncRibbonExitPointEndInterceptor asyncRibbonExitPointEndInterceptor();

    RibbonErrorInterceptor getRibbonErrorInterceptor();

    /**
     * Several get-prefixed service accessors follow: multi-agent manager, Kafka configuration and
     * prepared-statement bind interceptor. They share no package, only the naming style.
     */
    com.fenvetra.ee.agent.appagent.services.multiagentmanager.MultiAgentManagerService getMultiAgentManagerService();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConfiguration getKafkaConfiguration();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.PreparedStatementBindInterceptor getPreparedStatementBindInterceptor();

    /**
     * Vert.x HTTP group: entry start, marker, completion, in-process producer, exit, error-code,
     * status-code consumer and URI-tracking producer. The entry types come from vertx.http.entry
     * and the exit types from vertx.http.exit.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryStartInterceptor vertxHttpEntryStartInterceptor();

    /**
     * The method name leaves out Entry, which its return type VertxHttpEntryMarkerInterceptor
     * carries. A separate vertxMarkerInterceptor accessor returns another type from vertx.http.
     */
    VertxHttpEntryMarkerInterceptor vertxHttpMarkerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryCompletionInterceptor vertxHttpEntryCompletionInterceptor();

    /**
     * The method name has a lower-case p in producerInterceptor, unlike its return type. Overrides
     * and callers must match that exact spelling.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.Vertx36PlusInProcessProducerInterceptor vertx36PlusInProcessproducerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.VertxHttpExitInterceptor vertxHttpExitInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpErrorCodeInterceptor vertxHttpErrorCodeInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpStatusCodeConsumerInterceptor vertxHttpStatusCodeConsumerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpURITrackingProducerInterceptor vertxHttpUriTrackingProducerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxMarkerInterceptor vertxMarkerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.VertxClientConsumerInterceptor vertxClientConsumerInterceptor();

    /**
     * The message-entry interceptor comes from vertx.message. Its configuration is reached through
     * a get-prefixed accessor declared later, so the two are fetched separately.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageEntryInterceptor vertxMessageEntryInterceptor();

    /**
     * The Scala rule applier and the Play 2.11 ForkJoin consumer and producer come from the scala
     * package itself, not from scala.play.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ScalaRuleApplier scalaRuleApplier();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Play211ForkJoinTaskConsumer play211ForkJoinTaskConsumer();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Play211ForkJoinTaskProducer play211ForkJoinTaskProducer();

    /**
     * Two Kafka iterator interceptors, one for the iterator and one for its hasNext step, are
     * separate types. The other Kafka accessors are spread through the interface.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaIteratorInterceptor kafkaIteratorInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaIteratorHasNextInterceptor kafkaIteratorHasNextInterceptor();

    /**
     * The Akka HTTP exit side has a synchronous interceptor, an async start, a generic async end
     * and a separate Akka 2.5 async end. Both end types have their own accessors.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpExitInterceptor akkaHttpExitInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AsyncAkkaHttpExitStartInterceptor asyncAkkaHttpExitStartInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AsyncAkkaHttpExitEndInterceptor asyncAkkaHttpExitEndInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AsyncAkka25HttpExitEndInterceptor asyncAkka25HttpExitEndInterceptor();

    /**
     * An EUM context interceptor placed inside the Akka HTTP block. Its type comes from
     * eum.interceptors, like the common, Jetty and no-args EUM accessors near the end.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.JBossEUMContextInterceptor jBossEUMContextInterceptor();

    /**
     * The Akka HTTP response, stash, request-retriever and request-stash interceptors follow. They
     * are separate accessors, so fetching one does not fetch the others.
     */
    AkkaHttpErrorCodeInterceptor akkaHttpErrorCodeInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpResponseInterceptor akkaHttpResponseInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpStashInterceptor akkaHttpStashInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequestRetrieverInterceptor akkaHttpRequestRetrieverInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequestStashInterceptor akkaHttpRequestStashInterceptor();

    /**
     * The Akka HTTP stream entry start and completion types come from scala.akkahttp.stream. The
     * get-prefixed Akka HTTP start and completion accessors later return different types from
     * scala.akkahttp.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream.AkkaHttpStreamEntryStartInterceptor akkaHttpStreamEntryStartInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream.AkkaHttpStreamEntryCompletionInterceptor akkaHttpStreamEntryCompletionInterceptor();

    /**
     * Akka remoting and actor types from the scala package: local-actor consumer, 2.20 header
     * propagation, exit point, producer data collector, remote protocol decorator, remote incoming
     * correlation and message deserializer.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaLocalActorConsumerInterceptor akkaLocalActorConsumerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka220HeaderPropagationInterceptor akka220HeaderPropagationInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaExitPointInterceptor akkaExitPointInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaLocalActorProducerDataCollectorInterceptor akkaLocalActorProducerDataCollectorInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka220RemoteProtocolTransactionDecorator akka220RemoteProtocolTransactionDecorator();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.Akka220RemoteActorIncomingCorrelationInterceptor akka220RemoteActorIncomingCorrelationInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaMessageDeserializerInterceptor akkaMessageDeserializerInterceptor();

    /**
     * The Akka configuration is imported from scala.akka, a different package from the other Akka
     * types here.
     */
    AkkaConfiguration akkaConfiguration();

    /**
     * The heap optimisation configuration comes from transactionmonitor.common and is imported by
     * simple name.
     */
    HeapOptimisationConfiguration heapOptimisationConfiguration();

    /**
     * JMS accessors: exit point, message configuration, message listener, completion listener,
     * exit point with destination and WMQ put exit. A Tibco SOAP entry interceptor sits among
     * them.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSExitPointInterceptor jmsExitPointInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JMSMessageConfiguration jmsMessageConfiguration();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.MessageListenerInterceptor messageListenerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.CompletionListenerInterceptor completionListenerInterceptor();

    /**
     * Its type comes from webservices.tibco, not jms. Its position among the JMS accessors has no
     * effect on how it is obtained.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco.TibcoSoapEntryPointInterceptor tibcoSoapEntryPointInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSExitPointWithDestinationInterceptor jmsExitPointWithDestinationInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQPutExitPointInterceptor wmqPutExitPointInterceptor();

    /**
     * The Kafka consumer group holds a v9 low-level method interceptor, a consumer exit
     * interceptor and a v9 low-level exit interceptor, each with its own type.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerV9LowLevelMethodInterceptor kafkaConsumerV9LowLevelMethodInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerExitInterceptor kafkaConsumerExitInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerV9LowLevelExitInterceptor kafkaConsumerV9LowLevelExitInterceptor();

    /**
     * The Axon configuration and Axon rule applier come from one package but are separate objects.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.AxonConfiguration axonConfiguration();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.AxonRuleApplier axonRuleApplier();

    /**
     * Web-service client and server interceptors follow: Axis2 service, RPC client and worker
     * correlation; Axis client; Synapse web service and HTTP correlation; CXF client; JAX-WS RI
     * client and service; OC4J client and HTTP correlation.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2ServiceInterceptor axis2ServiceInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2RPCClientInterceptor axis2RPCClientInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.Axis2WorkerCorrelationInterceptor axis2WorkerCorrelationInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.AxisClientInterceptor axisClientInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseWebServiceInterceptor synapseWebServiceInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpCorrelationInterceptor synapseHttpCorrelationInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf.CXFClientInterceptor cxfClientInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRIClientInterceptor jaxWSRIClientInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri.JAXWSRIServiceInterceptor jaxWSRIServiceInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j.Oc4JWSClientInterceptor oc4JWSClientInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j.Oc4JHTTPCorrelationInterceptor oc4JHTTPCorrelationInterceptor();

    /**
     * The HTTP correlation decorators and interceptors come from http.correlation. Some are
     * imported by simple name and some are written fully qualified, which only changes how they
     * read here.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPClientDefaultInterceptor httpClientDefaultInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPClientGetInterceptor httpClientGetInterceptor();

    /**
     * The Apache HTTP 4 client and request-director decorators are separate types from the generic
     * Apache HTTP decorator and the async Apache decorator declared right after them.
     */
    ApacheHTTP4ClientDecorator apacheHTTP4ClientDecorator();

    ApacheHTTP4RequestDirectorDecorator apacheHTTP4RequestDirectorDecorator();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPTransactionDecorator apacheHTTPTransactionDecorator();

    ApacheAsyncHTTPTransactionDecorator apacheAsyncHTTPTransactionDecorator();

    /**
     * The Java 9 HTTP client and request decorators come from http.correlation. The Java 11 async
     * client interceptors near the end come from a separate java11 package.
     */
    Java9HttpClientDecorator java9HttpClientDecorator();

    Java9HttpRequestDecorator java9HttpRequestDecorator();

    JDKHTTPTransactionDecorator jdkHTTPTransactionDecorator();

    /**
     * The JRuby HTTP correlation interceptor comes from http.correlation, while the JRuby
     * Net::HTTP exit interceptor two accessors later comes from the jruby package.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.JRubyHttpCorrelationInterceptor jRubyHttpCorrelationInterceptor();

    TibcoBWServletTransportDriverTransactionDecorator tibcoBWServletTransportDriverTransactionDecorator();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.jruby.JRubyHttpNetExitInterceptor jRubyHttpNetExitInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.AxisHTTPCorrelationInterceptor axisHTTPCorrelationInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.glue.GlueHTTPCorrelationInterceptor glueHTTPCorrelationInterceptor();

    /**
     * Spring web-service client and post-2.0 Spring WS types come from webservices.spring,
     * followed by WebSphere, WebLogic and XFire client interceptors from their own subpackages.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWebServiceClientInterceptor springWebServiceClientInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWSInterceptorPost2dot0 springWSInterceptorPost2dot0();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc.WAS61JAXRPCClientInterceptor was61JAXRPCClientInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc.WLSJAXRPCClientInterceptor wlsJAXRPCClientInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire.XFireClientInterceptor xFireClientInterceptor();

    /**
     * Counterpart of the ForkJoin producer declared much earlier. Both come from the scala
     * package.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ForkJoinTaskConsumer forkJoinTaskConsumer();

    /**
     * The Vert.x HTTP configuration uses the get prefix, as does the Vert.x message entry
     * configuration after it.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration getVertxHttpConfiguration();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageEntryConfiguration getVertxMessageEntryConfiguration();

    /**
     * The transformation limiter configuration and inline retransformation helper come from the
     * bciengine packages. The bounded collection config manager between them comes from
     * com.fenvetra.ee.agent.util.bounded.collections.
     */
    com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationLimiterConfig getTransformationLimiterConfig();

    com.fenvetra.ee.agent.util.bounded.collections.BoundedCollectionConfigManager getBoundedCollectionConfigManager();

    com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineRetransformationHelper getInlineRetransformationHelper();

    /**
     * The Kafka marker method interceptor is declared apart from the other Kafka accessors; search
     * by type name to find all of them.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaMarkerMethodInterceptor kafkaMarkerMethodInterceptor();

    /**
     * Mule accessors split by version: v38 entry and completion from esb.mule.v38.http.entry, then
     * v41 consumer, consume-payload, error identification and error code from
     * esb.mule.v41.http.entry.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry.MuleV38HTTPServerEntryInterceptor muleV38HTTPServerEntryInterceptor();

    /**
     * The method name drops Server, which its return type
     * MuleV38HTTPServerEntryCompletionInterceptor carries. Search by the type when tracing it.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry.MuleV38HTTPServerEntryCompletionInterceptor muleV38HTTPEntryCompletionInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ConsumerInterceptor muleV41ConsumerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ConsumePayloadInterceptor muleV41ConsumePayloadInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41ErrorIdentificationInterceptor muleV41ErrorIdentificationInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry.MuleV41HttpErrorCodeInterceptor muleV41HttpErrorCodeInterceptor();

    /**
     * Reactor Netty entry start comes in V08x and V07x types, each with its own accessor, and both
     * come before the shared completion interceptor. Choosing between them is left to callers.
     */
    ReactorNettyAsyncEntryStartInterceptorV08x reactorNettyAsyncEntryStartInterceptorV08x();

    ReactorNettyAsyncEntryStartInterceptorV07x reactorNettyAsyncEntryStartInterceptorV07x();

    ReactorNettyAsyncEntryCompletionInterceptor reactorNettyAsyncEntryCompletionInterceptor();

    /**
     * The Reactor Netty error-code and 404 error-code interceptors are separate types, followed by
     * a Reactor Netty exit rule applier from the same package.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyHttpErrorCodeInterceptor reactorNettyHttpErrorCodeInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyHttp404ErrorCodeInterceptor reactorNettyHttp404ErrorCodeInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty.ReactorNettyExitRuleApplier reactorNettyExitRuleApplier();

    /**
     * The Undertow entry start, completion and error-code types come from
     * webflux.reactor.undertow.
     */
    UndertowAsyncEntryStartInterceptor undertowAsyncEntryStartInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowAsyncEntryCompletionInterceptor undertowAsyncEntryCompletionInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow.UndertowHttpErrorCodeInterceptor undertowHttpErrorCodeInterceptor();

    /**
     * The async Vert.x HTTP exit start and end interceptors come from vertx.http.exit, like the
     * synchronous Vert.x exit interceptor declared earlier.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.AsyncVertxHttpExitPointStartInterceptor asyncVertxHttpExitPointStartInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.AsyncVertxHttpExitPointEndInterceptor asyncVertxHttpExitPointEndInterceptor();

    /**
     * Its type comes from the appagent.java9 package and is reached with the get prefix.
     */
    com.fenvetra.ee.agent.appagent.java9.Java9PermissionObtainer getJava9PermissionObtainer();

    /**
     * More http.correlation types: response time, Spring REST client from webservices.spring,
     * get-input-stream, and the Apache async client decorator with its start, end and consumer
     * interceptors.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPResponseTimeInterceptor httpResponseTimeInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringRESTClientInterceptor springRESTClientInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPGetInputStreamInterceptor httpGetInputStreamInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientDecorator apacheHTTPAsyncClientDecorator();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientStartInterceptor apacheHTTPAsyncClientStartInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientEndInterceptor apacheHTTPAsyncClientEndInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ApacheHTTPAsyncClientConsumerInterceptor apacheHTTPAsyncClientConsumerInterceptor();

    /**
     * Ning async HTTP group: rule applier, exit, exit start and exit end, each a separate accessor
     * from http.correlation.ning.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning.NingAsyncHttpRuleApplier ningAsyncHttpRuleApplier();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning.NingAsyncHttpExitInterceptor ningAsyncHttpExitInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning.NingAsyncHttpExitStartInterceptor ningAsyncHttpExitStartInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning.NingAsyncHttpExitEndInterceptor ningAsyncHttpExitEndInterceptor();

    /**
     * Spring WebClient group: rule applier, exit, exit start, exit end, consumer and
     * configuration, all from webflux.webclient.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientSpringRuleApplier webClientSpringRuleApplier();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientExitInterceptor webClientExitInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientExitStartInterceptor webClientExitStartInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientExitEndInterceptor webClientExitEndInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientConsumerInterceptor webClientConsumerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient.WebClientConfiguration webClientConfiguration();

    /**
     * The method name says Async, but the return type JettyV8HttpExitInterceptor does not, while
     * the V9 counterpart below is named jettyV9HttpExitInterceptor. Match the exact method name
     * when overriding or calling it.
     */
    JettyV8HttpExitInterceptor jettyV8AsyncHttpExitInterceptor();

    JettyV8AsyncHttpExitStartInterceptor jettyV8AsyncHttpExitStartInterceptor();

    JettyV8AsyncHttpExitEndInterceptor jettyV8AsyncHttpExitEndInterceptor();

    /**
     * The Jetty V9 exit, async start and async end interceptors mirror the V8 trio. Each version
     * has its own types, so changes to one version do not carry over to the other.
     */
    JettyV9HttpExitInterceptor jettyV9HttpExitInterceptor();

    JettyV9AsyncHttpExitStartInterceptor jettyV9AsyncHttpExitStartInterceptor();

    JettyV9AsyncHttpExitEndInterceptor jettyV9AsyncHttpExitEndInterceptor();

    /**
     * The reactive-streams producer and consumer interceptors come from reactive.reactivestreams.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams.ReactiveStreamsProducerInterceptor reactiveStreamsProducerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams.ReactiveStreamsConsumerInterceptor reactiveStreamsConsumerInterceptor();

    /**
     * The Mule correlation rule applier and Mule message GUID configuration come from
     * esb.mule.correlation.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleCorrelationRuleApplier muleCorrelationRuleApplier();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleMessageGUIDConfiguration muleMessageGUIDConfiguration();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsConfiguration getJaxRsConfiguration();

    /**
     * The method name ends in Manager, but the declared return type is
     * AsyncInstrumentationStrategy from transactionmonitor.common.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy asyncInstrStrategyManager();

    /**
     * Spring naming accessors: bean-and-method naming scheme, Spring MVC naming configuration and
     * Spring bean transaction acceptor, from the spring packages.
     */
    BeanAndMethodNameNamingScheme beanAndMethodNameNamingScheme();

    SpringMVCNamingConfiguration springMVCNamingConfiguration();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.SpringBeanTransactionAcceptor springBeanTransactionAcceptor();

    /**
     * The WMQ entry marker and get entry/exit interceptors come from jms, like the WMQ put exit
     * interceptor declared earlier.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQEntryMarkerInterceptor wmqEntryMarkerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.WMQGetEntryExitInterceptor wmqGetEntryExitInterceptor();

    /**
     * Get-prefixed accessors for the turbo exit property listener, agent resource tracker and
     * WebMethods transaction decorator, each from a different package.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.TurboExitPropertyListener getTurboExitPropertyListener();

    AgentResourceTracker getAgentResourceTracker();

    WebMethodsTransactionDecorator getWebMethodsTransactionDecorator();

    /**
     * Declared like every other accessor despite its verb-like name: it takes no arguments and
     * returns a ServiceConfigListenersInitializer. Nothing here says whether calling it has side
     * effects or whether it may be called more than once.
     */
    com.fenvetra.ee.agent.appagent.kernel.config.ServiceConfigListenersInitializer initServiceConfigListeners();

    /**
     * IBM BPM group: rule applier, user-task and system-task naming configurations, user-task
     * in-process correlation configuration and data collector configuration, from ibmbpm and its
     * rest and pojo subpackages.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmRuleApplier ibmBpmRuleApplier();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskBTNamingConfiguration ibmBpmUserTaskBtNamingConfiguration();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.pojo.IbmBpmSystemTaskBTNamingConfiguration ibmBpmSystemTaskBtNamingConfiguration();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskBTInProcessCorrelationConfiguration ibmBpmUserTaskBTInProcessCorrelationConfiguration();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmDataCollectorConfiguration ibmBpmDataCollectorConfiguration();

    /**
     * These three accessors are named for JAX-RS Rx, but they return AsyncJerseyClient exit point,
     * start and end types from the jerseyclient package. Search by type name when tracing them.
     */
    AsyncJerseyClientExitPointInterceptor getJaxRsRxExitPointInterceptor();

    AsyncJerseyClientExitStartInterceptor getJaxRsRxExitStartInterceptor();

    AsyncJerseyClientExitEndInterceptor getJaxRsRxExitEndInterceptor();

    /**
     * The Spring Batch rule applier comes from spring.batch. Get-prefixed services follow: agent
     * resource monitoring, reflection utility, resource monitor and metric handler.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch.SpringBatchRuleApplier springBatchRuleApplier();

    com.fenvetra.ee.agent.appagent.services.monitor.AgentResourceMonitoringService getAgentResourceMonitoringService();

    com.fenvetra.ee.util.reflect.AgentReflectionUtility getAgentReflectionUtility();

    com.fenvetra.ee.agent.appagent.services.resources.ResourceMonitorService getResourceMonitorService();

    com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler getMetricHandler();

    /**
     * The async payload context map and async transaction utility both come from async2.
     */
    AsyncPayloadContextMap getAsyncPayloadContextMap();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil getAsyncTransactionUtil();

    /**
     * The socket event stream write interceptor and NetViz socket channel interceptor are separate
     * from the NetViz Netty stream write interceptor declared later.
     */
    SocketEventStreamWriteInterceptor socketEventStreamWriteInterceptor();

    NetVizSocketChannelMethodInterceptor netvizSocketChannelMethodInterceptor();

    /**
     * The method names and return types differ here: getAkkaHttpStartInterceptor returns
     * AkkaHttpEntryStartInterceptor, the multi-node accessor returns
     * AkkaHttpMultiNodeCompletionInterceptor, and getAkkaHttpCompletionInterceptor returns the
     * single-node type.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpEntryStartInterceptor getAkkaHttpStartInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpMultiNodeCompletionInterceptor getAkkaAsyncMultiNodeHttpCompletionInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpSingleNodeCompletionInterceptor getAkkaHttpCompletionInterceptor();

    /**
     * The method name is shorter than its return type MuleMessageADGUIDCorrelationInterceptor.
     * Search by the type when tracing it.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation.MuleMessageADGUIDCorrelationInterceptor getMuleCorrelationInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonHttpExitInterceptor getRibbonHttpExitInterceptor();

    /**
     * The get-prefixed Ribbon HTTP exit, async exit registrar and Servlet 3 rule applier come from
     * three different packages.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar getAsyncExitADDRegistrar();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3RuleApplier getServlet3RuleApplier();

    /**
     * Spray group: entry start, exit, error code and entry completion, then async exit start and
     * end, all from scala.sprayio. A servlet error-code interceptor sits among them.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayEntryStartInterceptor sprayEntryStartInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayExitInterceptor sprayExitInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayErrorCodeInterceptor sprayErrorCodeInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.SprayEntryCompletionInterceptor sprayEntryCompletionInterceptor();

    /**
     * Its type comes from http.servlet, not sprayio. Its position in the list does not link it to
     * the Spray accessors around it.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletHttpErrorCodeInterceptor servletHttpErrorCodeInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.AsyncSprayExitStartInterceptor asyncSprayExitStartInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio.AsyncSprayExitEndInterceptor asyncSprayExitEndInterceptor();

    /**
     * Get-prefixed JDBC reflector, then the Kafka consumer socket event and Kafka MDC
     * interceptors, then the get-prefixed MQ host resolver from jms.host.wmq.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCReflector getJdbcReflector();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerSocketEventInterceptor kafkaConsumerSocketEventInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaMDCInterceptor kafkaMDCInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.wmq.MQHostResolver getMQHostResolver();

    /**
     * JAX-RS async types: entry completion, async entry marker and callable producer and consumer,
     * each from webservices.jaxrs.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsEntryCompletionInterceptor jaxRsEntryCompletionInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsAsyncEntryMarkerInterceptor jaxRsAsyncEntryMarkerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsCallableProducerInterceptor jaxRsCallableProducerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsCallableConsumerInterceptor jaxRsCallableConsumerInterceptor();

    /**
     * OSB SOAP exit point, start and end types from esb.osb, followed by WebLogic introspector and
     * HTTP correlation types from webservices.weblogic.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBSoapExitPointInterceptor osbSoapExitPointInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBSoapExitStartInterceptor osbSoapExitStartInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBSoapExitEndInterceptor osbSoapExitEndInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.WeblogicIntrospector weblogicIntrospector();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.WLSHTTPCorrelationInterceptor wlsHTTPCorrelationInterceptor();

    /**
     * A utility type from com.fenvetra.ee.agent.util placed among the OSB and WebLogic accessors.
     * Its position has no effect on how it is obtained.
     */
    ThreadArrayCleanupDaemon getThreadArrayCleanupDaemon();

    /**
     * The WebLogic servlet entry interceptor comes from esb.osb, not from webservices.weblogic
     * like the WebLogic types just before it.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.WeblogicServletEntryInterceptor weblogicServletEntryInterceptor();

    /**
     * The WebMethods HTTP client interceptor is declared here, and the other WebMethods accessors
     * appear near the end with the get prefix.
     */
    WebMethodsHTTPClientInterceptor webMethodsHTTPClientInterceptor();

    /**
     * OSB rule applier, servlet entry marker and completion, web-service entry and marker, and
     * generic exit configuration, all from esb.osb.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBRuleApplier osbRuleApplier();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBServletEntryMarkerInterceptor osbServletEntryMarkerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBServletEntryCompletionInterceptor osbServletEntryCompletionInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBWebServiceEntryInterceptor osbWebServiceEntryInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBWebServiceEntryMarkerInterceptor osbWebServiceEntryMarkerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBGenericExitConfiguration osbGenericExitConfiguration();

    /**
     * The method names and types differ: java11ExitInterceptor returns
     * Java11AsyncClientExitInterceptor, and the two start and end accessors put async before
     * Java11 while their types put it after.
     */
    Java11AsyncClientExitInterceptor java11ExitInterceptor();

    Java11AsyncClientExitStartInterceptor asyncJava11ExitStartInterceptor();

    Java11AsyncClientExitEndInterceptor asyncJava11ExitEndInterceptor();

    /**
     * Its type comes from com.fenvetra.ee.agent.util.serialize, outside the transaction-monitor
     * tree.
     */
    DeserializationWhitelistListener deserializationWhitelistListener();

    /**
     * MongoDB command-listener types: add listener, command start, succeeded, failed and
     * last-ditch cleanup interceptors from the mongodb package.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBAddCommandListenerInterceptor mongoDBAddCommandListenerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBCommandStartListenerInterceptor mongoDBCommandStartListenerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBCommandSucceededListenerInterceptor mongoDBCommandSucceededListenerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBCommandFailedListenerInterceptor mongoDBCommandFailedListenerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBLastDitchCleanupInterceptor mongoDBLastDitchCleanupInterceptor();

    /**
     * MongoDB async types: connection error, exit end, exit start, exit, store payload, producer
     * and consumer from mongodb.async, followed by the configuration and command event util from
     * mongodb.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncConnectionErrorInterceptor mongoDBAsyncConnectionErrorInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncExitEndInterceptor mongoDBAsyncExitEndInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncExitStartInterceptor mongoDBAsyncExitStartInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBAsyncExitInterceptor mongoDBAsyncExitInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBStorePayloadInterceptor mongoDBStorePayloadInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBProducerInterceptor mongoDBProducerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async.MongoDBConsumerInterceptor mongoDBConsumerInterceptor();

    MongoDBConfiguration getMongoDBConfiguration();

    CommandEventUtil getMongoCommandEventUtil();

    /**
     * The NetViz Netty stream channel write interceptor is separate from the NetViz socket channel
     * interceptor declared earlier.
     */
    NetvizNettyStreamChannelWriteMethodInterceptor netvizNettyStreamChannelWriteMethodInterceptor();

    /**
     * Micronaut group from transactionmonitor.micronaut: entry, send and stream async exit starts,
     * a shared async exit end, send and stream synchronous exits, and three entry completion
     * variants.
     */
    MicronautHttpEntryInterceptor micronautHttpEntryInterceptor();

    MicronautSendAsyncHttpExitStartInterceptor micronautSendAsyncHttpExitStartInterceptor();

    MicronautStreamAsyncHttpExitStartInterceptor micronautStreamAsyncHttpExitStartInterceptor();

    MicronautAsyncHttpExitEndInterceptor micronautAsyncHttpExitEndInterceptor();

    MicronautSendHttpExitInterceptor micronautSendHttpExitInterceptor();

    MicronautStreamHttpExitInterceptor micronautStreamHttpExitInterceptor();

    MicronautAsyncEntryCompletionInterceptor micronautAsyncEntryCompletionInterceptor();

    MicronautAsyncEntryCompletionChunkInterceptor micronautAsyncEntryCompletionChunkInterceptor();

    MicronautAsyncEntryCompletionErrorInterceptor micronautAsyncEntryCompletionErrorInterceptor();

    /**
     * The Micronaut error code interceptor and rule applier end the group; the rule applier is
     * separate from the interceptors it sits beside.
     */
    MicronautHttpErrorCodeInterceptor micronautHttpErrorCodeInterceptor();

    MicronautHttpRuleApplier micronautHttpRuleApplier();

    /**
     * The service endpoint registry comes from serviceendpoints and uses the get prefix.
     */
    ServiceEndpointRegistry getServiceEndpointRegistry();

    /**
     * OkHttp group: response time, transaction decorator, synchronous and async exit points, async
     * exit start and end, client rules and rule applier.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpResponseTimeInterceptor okHttpResponseTimeInterceptor();

    OkHttpTransactionDecorator okHttpTransactionDecorator();

    /**
     * The type names spell the version pair differently: V3And4 in the exit point types and
     * V3AndV4 in the async start and end types. Overrides and imports must match each spelling
     * exactly.
     */
    OkHttpV3And4ExitPointInterceptor okHttpV3And4ExitPointInterceptor();

    OkHttpV3And4AsyncExitPointInterceptor okHttpV3And4AsyncExitPointInterceptor();

    OkHttpV3AndV4AsyncExitStartInterceptor okHttpV3AndV4AsyncExitStartInterceptor();

    OkHttpV3AndV4AsyncExitEndInterceptor okHttpV3AndV4AsyncExitEndInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpClientRules okHttpClientRules();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OkHttpRuleApplier okHttpRuleApplier();

    /**
     * The only accessor here whose type comes from the objectmonitor service packages.
     */
    ClassInstanceCreationInterceptor classInstanceCreationInterceptor();

    /**
     * The RxJava rule applier and v2 producer are imported, while the v2 consumer is written fully
     * qualified; all three are plain accessors.
     */
    RxJavaRuleApplier rxJavaRuleApplier();

    RxJava2ProducerInterceptor rxJava2ProducerInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2.RxJava2ConsumerInterceptor rxJava2ConsumerInterceptor();

    /**
     * The DynamoDB interceptor is imported from the amazon package tree, like the SQS accessors
     * near the end.
     */
    DynamoDBInterceptor dynamoDBInterceptor();

    /**
     * Datastax exit point types: unversioned, 1 and 4 synchronous, plus async start and end, which
     * exist only for version 4.
     */
    DatastaxExitPointInterceptor datastaxExitPointInterceptor();

    Datastax1ExitPointInterceptor datastax1ExitPointInterceptor();

    Datastax4ExitPointInterceptor datastax4ExitPointInterceptor();

    Datastax4AsyncExitStartInterceptor datastax4AsyncExitStartInterceptor();

    Datastax4AsyncExitEndInterceptor datastax4AsyncExitEndInterceptor();

    /**
     * EUM context interceptors: common, Jetty and no-args, from eum.interceptors, which is also
     * where the JBoss EUM accessor declared earlier comes from.
     */
    CommonEUMContextInterceptor commonEUMContextInterceptor();

    JettyEUMContextInterceptor jettyEUMContextInterceptor();

    NoArgsEUMContextInterceptor noArgsEUMContextInterceptor();

    /**
     * The filter and JRuby filter interceptors come from http.servlet.
     */
    FilterInterceptor filterInterceptor();

    JRubyFilterInterceptor jRubyFilterInterceptor();

    /**
     * Its type comes from kernel.dynamicservice.services, a subpackage of this interface's own
     * package.
     */
    DataPipelineConfiguration dataPipelineConfiguration();

    /**
     * gRPC group: entry, async entry marker and completion, client exit, async exit start and end,
     * and a rule applier, split across webservices.grpc and its entry and exit subpackages.
     */
    GrpcEntryInterceptor grpcEntryInterceptor();

    GrpcAsyncEntryMarkerInterceptor grpcAsyncEntryMarkerInterceptor();

    GrpcAsyncEntryCompletionInterceptor grpcAsyncEntryCompletionInterceptor();

    GrpcClientExitInterceptor grpcClientExitInterceptor();

    GrpcAsyncExitStartInterceptor grpcAsyncExitStartInterceptor();

    GrpcAsyncExitEndInterceptor grpcAsyncExitEndInterceptor();

    GrpcRuleApplier grpcRuleApplier();

    /**
     * The method names capitalise the S in http4S while the types use Http4s. Overrides and calls
     * must use the method spelling.
     */
    Http4sExitRuleApplier http4SExitRuleApplier();

    Http4sExitInterceptor http4SExitInterceptor();

    Http4sExitStartInterceptor http4SExitStartInterceptor();

    Http4sExitEndInterceptor http4SExitEndInterceptor();

    /**
     * The trace context configuration comes from common.tracing and uses the get prefix.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration getTraceContextConfiguration();

    /**
     * Get-prefixed server-side correlation accessors for Synapse, Mule and Mule 3.4, then Apache
     * HTTP NIO, dispatcher servlet and Tibco HTTP entry.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseServerWorkerCorrelationInterceptor getSynapseServerWorkerCorrelationInterceptor();

    MuleHTTPServerCorrelationInterceptor getMuleHttpServerCorrelationInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry.Mule34HttpServerCorrelationInterceptor getMule34HttpServerCorrelationInterceptor();

    ApacheHttpNioInterceptor getApacheHttpNioInterceptor();

    /**
     * The method name says Dispatch, but the return type is DispatcherServletInterceptor. Search
     * by either form when tracing it.
     */
    DispatcherServletInterceptor getDispatchServletInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco.TibcoHttpEntryPointInterceptor getTibcoHttpEntryPointInterceptor();

    /**
     * Synapse HTTP decorator, HTTP interceptor, HTTP NIO decorator and context clone interceptor,
     * each reached through its own get accessor.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpDecorator getSynapseHttpDecorator();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpInterceptor getSynapseHttpInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpNioDecorator getSynapseHttpNioDecorator();

    SynapseContextCloneInterceptor getSynapseContextCloneInterceptor();

    /**
     * WebMethods server correlation, HTTP server and HTTP error code interceptors are
     * get-prefixed, unlike the WebMethods HTTP client accessor declared earlier.
     */
    WebMethodsServerCorrelationInterceptor getWebMethodsServerCorrelationInterceptor();

    WebMethodsHTTPServerInterceptor getWebMethodsHTTPServerInterceptor();

    WebMethodsHttpErrorCodeInterceptor getWebMethodsHttpErrorCodeInterceptor();

    /**
     * SOAP incoming, WebMethods broker entry, Spring Integration handler and receive entries, and
     * RabbitMQ client correlation and exit point, all get-prefixed.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.soap.SOAPIncomingInterceptor getSOAPIncomingInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods.BrokerEntry getBrokerEntry();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration.SpringIntegrationMessageHandlerEntryInterceptor getSpringIntegrationMessageHandlerEntryInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration.SpringIntegrationReceiveEntryInterceptor getSpringIntegrationReceiveEntryInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqClientCorrelationInterceptor getRabbitMqClientCorrelationInterceptor();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqExitPointInterceptor getRabbitMqExitPointInterceptor();

    /**
     * The SQS accessors return the batch send exit, request message attribute and send message
     * exit types, each as a separate object.
     */
    com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSSendMessageBatchExitInterceptor getSQSSendMessageBatchExitInterceptor();

    SQSRequestMessageAttributeInterceptor getSQSRequestMessageAttributeInterceptor();

    SQSSendMessageExitInterceptor getSQSSendMessageExitInterceptor();

    /**
     * Couchbase exit, exit start and exit end are separate accessors from the couchbase package.
     */
    CouchbaseExitInterceptor couchbaseExitInterceptor();

    CouchbaseExitStartInterceptor couchbaseExitStartInterceptor();

    CouchbaseExitEndInterceptor couchbaseExitEndInterceptor();

    /**
     * WSO2 group: entry, entry completion, error code, consumer and rule applier, then exit, exit
     * start and exit end after a Vert.x 4 accessor.
     */
    WSO2HttpEntryInterceptor wso2HttpEntryInterceptor();

    /**
     * The method name says HttpEntryCompletion, but the return type is
     * WSO2AsyncEntryCompletionInterceptor. Search by the type when tracing it.
     */
    WSO2AsyncEntryCompletionInterceptor wso2HttpEntryCompletionInterceptor();

    WSO2HttpErrorCodeInterceptor wso2HttpErrorCodeInterceptor();

    WSO2ConsumerInterceptor wso2ConsumerInterceptor();

    WSO2HttpRuleApplier wso2HttpRuleApplier();

    /**
     * A Vert.x 4 Netty entry interceptor from netty.v4.vertx4 placed inside the WSO2 group. Its
     * position has no effect on how it is obtained.
     */
    VertxV4NettyHttpEntryInterceptor vertx4NettyHttpEntryInterceptor();

    WSO2HttpExitInterceptor wso2HttpExitInterceptor();

    WSO2HttpExitStartInterceptor wso2HttpExitStartInterceptor();

    WSO2HttpExitEndInterceptor wso2HttpExitEndInterceptor();

    /**
     * The Ribbon consumer interceptor is declared apart from the other Ribbon accessors.
     */
    RibbonConsumerInterceptor ribbonConsumerInterceptor();

    /**
     * Its type comes from com.fenvetra.ee.agent.util.scrub, outside the transaction-monitor
     * packages.
     */
    com.fenvetra.ee.agent.util.scrub.SensitiveDataConfiguration sensitiveDataConfiguration();
}
