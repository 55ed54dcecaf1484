/*
 * Holds the exact strings the Axon support matches against: names of Axon Framework classes and
 * methods to instrument, names of the agent's own interceptors and their loggers, field and getter
 * paths read by reflection from bus connectors and messages, fallback labels, and configuration
 * keys. The shown code compares these values with class simple names, fully qualified names and
 * reflective lookups by plain string equality, so a changed value changes what gets matched.
 * Nothing here holds state beyond the constants.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

public final class AxonConstants {

	/**
	 * Returned by AxonExitPointDelegate.getName(); EXIT_DELEGATE_LOG_NAME names that delegate's
	 * logger.
	 */
	public static final String EXIT_DELEGATE = "AxonExitPointDelegate";
	public static final String EXIT_DELEGATE_LOG_NAME = "com.fenvetra.tm.axon.AxonExitPointDelegate";

	public static final String RULE_APPLIER_LOG_NAME = "com.fenvetra.tm.axon.AxonRuleApplier";

	/**
	 * Each interceptor variant has three strings: a short name, a qualified name and a logger
	 * name, with 31x and 24x kept apart.
	 */
	public static final String EXIT_INTERCEPTOR_31x = "Axon31xExitInterceptor";
	public static final String EXIT_INTERCEPTOR_NAME_31x = "com.fenvetra.Axon31xExitInterceptor";
	public static final String EXIT_INTERCEPTOR_LOG_NAME_31x = "com.fenvetra.tm.axon.Axon31xExitInterceptor";

	public static final String EXIT_INTERCEPTOR_24x = "Axon24xExitInterceptor";
	public static final String EXIT_INTERCEPTOR_NAME_24x = "com.fenvetra.Axon24xExitInterceptor";
	public static final String EXIT_INTERCEPTOR_LOG_NAME_24x = "com.fenvetra.tm.axon.Axon24xExitInterceptor";

	/**
	 * Qualified interface name and the method on it that carries outgoing commands.
	 */
	public static final String COMMAND_BUS_CONNECTOR_INTERFACE = "org.axonframework.commandhandling.distributed.CommandBusConnector";
	public static final String SEND_METHOD = "send";

	public static final String MEMBER_CLASS = "org.axonframework.commandhandling.distributed.Member";
	public static final String COMMAND_MESSAGE_INTERFACE = "org.axonframework.commandhandling.CommandMessage";

	public static final String COMMAND_CALLBACK = "org.axonframework.commandhandling.CommandCallback";

	public static final String ASYNCHRONOUS_COMMAND_BUS_CLASS = "org.axonframework.commandhandling.AsynchronousCommandBus";

	public static final String DISRUPTOR_COMMAND_BUS_CLASS = "org.axonframework.commandhandling.disruptor.DisruptorCommandBus";
	public static final String SIMPLE_COMMAND_BUS_CLASS = "org.axonframework.commandhandling.SimpleCommandBus";

	public static final String DISPATCH_METHOD = "dispatch";
	public static final String DO_DISPATCH_METHOD = "doDispatch";
	
	public static final String ASYNC_MESSAGE_HANDLER_INTERFACE = "org.axonframework.messaging.MessageHandler";
	public static final String AGGREGATE_ANNOTATION_COMMAND_HANDLER_31x = "org.axonframework.commandhandling.AggregateAnnotationCommandHandler";
	public static final String AGGREGATE_ANNOTATION_COMMAND_HANDLER_24x = "org.axonframework.commandhandling.annotation.AggregateAnnotationCommandHandler";
	public static final String UNIT_OF_WORK_INTERFACE = "org.axonframework.unitofwork.UnitOfWork";

	public static final String DISRUPTOR_UNIT_OF_WORK_CLASS = "org.axonframework.commandhandling.disruptor.DisruptorUnitOfWork";
	public static final String COMMAND_HANDLING_ENTRY_CLASS = "org.axonframework.commandhandling.disruptor.CommandHandlingEntry";
	
	public static final String EVENT_PUBLISHER_CLASS = "org.axonframework.commandhandling.disruptor.EventPublisher";
	/**
	 * Nested classes are written in binary form with '$', since that is how the JVM names a nested
	 * class, and a dotted form would not equal it.
	 */
	public static final String REPORT_RESULT_TASK_CLASS = "org.axonframework.commandhandling.disruptor.EventPublisher$ReportResultTask";
	
	public static final String RUN = "run";

	public static final String PROCESS_PUBLICATION_METHOD = "processPublication";
	
	
	public static final String VENDOR = "Axon";
	/**
	 * Placeholders AxonCurrentExitCall uses when no cluster name or connector type could be
	 * resolved, so its detail string and cache key still get built.
	 */
	public static final String UNKNOWN_BUS_CLUSTER_NAME = "UnknownBusClusterName";
	public static final String UNKNOWN_BUS_CONNECTOR_TYPE = "UnknownBusConnector";
	
	/**
	 * Compared with getClass().getSimpleName() of the intercepted connector, so only the simple
	 * class name has to match, not the package.
	 */
	public static final String AXON_JGROUPS_CONNECTOR_NAME = "JGroupsConnector";
	public static final String AXON_SPRING_CLOUD_CONNECTOR_NAME = "SpringHttpCommandBusConnector";
	/**
	 * Field read reflectively from a JGroups connector to get the cluster part of the bus name.
	 */
	public static final String AXON_JGROUPS_CONNECTOR_CLUSTER_FIELD = "clusterName";
	/**
	 * Dotted getter path used for member objects other than SimpleMember; AXON_JGROUPS_NAME is the
	 * single-step path used when the member's simple class name equals AXON_JGROUPS_SIMPLE_MEMBER.
	 */
	public static final String AXON_JGROUPS_MEMBER_NAME = "member.name"; 
	public static final String AXON_JGROUPS_NAME = "name"; 
	public static final String AXON_JGROUPS_SIMPLE_MEMBER = "SimpleMember"; 
	
	/**
	 * Dotted paths to message metadata; the 31x path passes through delegate first, while the 24x
	 * path reads metaData directly.
	 */
	public static final String AXON_MESSAGE_METADATA_GETTER_CHAIN_31x = "delegate.metaData";
	public static final String AXON_MESSAGE_METADATA_GETTER_CHAIN_24x = "metaData";
	public static final String AXON_MESSAGE_METADATA_VALUES_FIELD = "values";
	
	public static final String AXON_ENTRY_INTERCEPTOR_31x = "Axon31xEntryInterceptor";
	public static final String AXON_ENTRY_INTERCEPTOR_NAME_31x = "com.fenvetra.Axon31xEntryInterceptor";
	public static final String AXON_ENTRY_INTERCEPTOR_LOG_NAME_31x = "com.fenvetra.tm.axon.Axon31xEntryInterceptor";

	public static final String AXON_ENTRY_INTERCEPTOR_24x = "Axon24xEntryInterceptor";
	public static final String AXON_ENTRY_INTERCEPTOR_NAME_24x = "com.fenvetra.Axon24xEntryInterceptor";
	public static final String AXON_ENTRY_INTERCEPTOR_LOG_NAME_24x = "com.fenvetra.tm.axon.Axon24xEntryInterceptor";

	public static final String AXON_CONFIGURATION = "AxonConfiguration";
	public static final String AXON_CONFIGURATION_LOG_NAME = "com.fenvetra.tm.axon.AxonConfiguration";

	/**
	 * Configuration keys that switch entry and exit instrumentation on separately.
	 */
	public static final String AXON_ENTRY_ENABLED = "enable-axon-entry";
	public static final String AXON_EXIT_ENABLED = "enable-axon-exit";
	
	/**
	 * Nested handler classes whose handle method AxonEntryRules instruments with
	 * Axon31xEntryInterceptor; the 24x pair below differs only in the extra annotation package.
	 */
	public static final String AGGREGATE_CONSTRUCTOR_COMMAND_HANDLER_31x = "org.axonframework.commandhandling.AggregateAnnotationCommandHandler$AggregateConstructorCommandHandler";
	public static final String AGGREGATE_COMMAND_HANDLER_31x = "org.axonframework.commandhandling.AggregateAnnotationCommandHandler$AggregateCommandHandler";
	public static final String HANDLE_METHOD = "handle";

	public static final String AGGREGATE_CONSTRUCTOR_COMMAND_HANDLER_24x = "org.axonframework.commandhandling.annotation.AggregateAnnotationCommandHandler$AggregateConstructorCommandHandler";
	public static final String AGGREGATE_COMMAND_HANDLER_24x = "org.axonframework.commandhandling.annotation.AggregateAnnotationCommandHandler$AggregateCommandHandler";

	public static final String THIS = "this";
	public static final String PROCESSING_CONTEXT = "processingContext";
	public static final String MESSAGE = "message";
	public static final String COMMAND = "command";
	public static final String CALLBACK = "callback";
	/**
	 * Index of the intercepted parameter holding the target member; AxonCurrentExitCall checks it
	 * against the array length before reading it.
	 */
	public static final int PARAM_POSITION = 0;

	/**
	 * The single names above wrapped as getter-chain arrays, with the last chain going from
	 * processingContext to message; protected static in a final class makes them reachable only
	 * from this package.
	 */
	protected static final String[] THIS_GETTER_CHAIN = {THIS};
	protected static final String[] CALLBACK_GETTER_CHAIN = {CALLBACK};
	protected static final String[] COMMAND_GETTER_CHAIN = {COMMAND};
	protected static final String[] PROCESSING_CONTEXT_MESSAGE_GETTER_CHAIN = {PROCESSING_CONTEXT, MESSAGE};

}
