/*
 * Builds and installs the instrumentation rules that attach socket interceptors to JDK sockets and
 * streams, NIO socket channels, Kafka's channel and Netty's epoll stream channel. The constructor
 * binds the interceptor instances with the fast interceptor registry. applyRules then overrides
 * the system exclusion on the core socket classes, gathers eleven rules from the five rule
 * builders and hands them to a BCIRuleApplier under a lock. addOrRemoveRulesForSocket is the
 * on/off switch: it applies everything on the first enable, starts and finishes an empty new set
 * on disable, and keeps the current side in rulesApplied.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.SocketConstants.*;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.ORMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.SingleSpecifiedMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodFilterGenerator;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaConsumerSocketEventInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizSocketChannelMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizNettyStreamChannelWriteMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.events.SocketAcceptedInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.events.SocketClosedInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.events.SocketConnectedInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.streams.SocketEventStreamReadInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.streams.SocketEventStreamWriteInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class to apply the rules for socket instrumentation methods.
 */
@Singleton
public class NetVizSocketRuleApplier implements DoNotObfuscate {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.network.NetVizSocketRuleApplier");

	/**
	 * The six exact class names passed to the engine's overrideSystemExclude before rules are
	 * installed. They cover each class the stream, lifecycle and channel rules match by name, plus
	 * the channel implementation class.
	 */
	private static final String[] EXCLUDE_OVERRIDE_CLASS_NAMES =
			{ SOCKET_CLASS_NAME, SERVER_SOCKET_CLASS_NAME, SOCKET_INPUT_STREAM_CLASS_NAME,
					SOCKET_OUTPUT_STREAM_CLASS_NAME, SOCKET_CHANNEL_CLASS_NAME, SUN_NIO_CH_SOCKETCHANNELIMPL };

	/**
	 * Held as Lazy so the engine service is resolved only when overrides or rules are first
	 * applied, not when this singleton is constructed.
	 */
	private final Lazy<IBCIEngineService> bciEngine;

	/**
	 * Synchronized set holding each override this class has passed to the engine; entries are
	 * added here and never removed.
	 */
	private final Set<SystemExcludeOverride> setOfExcludeOverrides;

	/**
	 * Created by the first applyRules call and reused afterwards. addOrRemoveRulesForSocket
	 * dereferences it only once rulesApplied is true, and by then applyRules has created it.
	 */
	private BCIRuleApplier ruleApplier;

	/**
	 * True after an enable has applied the rules, false again after a disable, so repeated calls
	 * with the same flag do not reapply or re-clear.
	 */
	private boolean rulesApplied;

	/**
	 * Binds an instance of each of the eight interceptor classes the rules name, so the registry
	 * has an object to call. The read, accepted, closed and connected interceptors are constructed
	 * here. The write, NIO channel, Kafka and Netty interceptors come from the injector component
	 * and are bound only when LifeCycleManager returns one.
	 */
	@Inject
	public NetVizSocketRuleApplier(Lazy<IBCIEngineService> bciEngine) {
		this.setOfExcludeOverrides = Collections
				.synchronizedSet(new HashSet<SystemExcludeOverride>());
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketEventStreamReadInterceptor());

		ServiceComponent serviceComponent = LifeCycleManager.getInjector();
		if (serviceComponent != null) {
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(serviceComponent.socketEventStreamWriteInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(serviceComponent.netvizSocketChannelMethodInterceptor());
			FastInterceptorClassRegistryBoot
					.bindFastInterceptorInstance(serviceComponent.kafkaConsumerSocketEventInterceptor());
			FastInterceptorClassRegistryBoot
					.bindFastInterceptorInstance(serviceComponent.netvizNettyStreamChannelWriteMethodInterceptor());
		}
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketAcceptedInterceptor());
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketClosedInterceptor());
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SocketConnectedInterceptor());
		this.bciEngine = bciEngine;
	}

	/**
	 * Each name is wrapped in an EQUALS match, so the override is for that one class name. For
	 * example, "java.net.Socket" does not also cover "java.net.SocketInputStream". Each override
	 * goes to the engine and into setOfExcludeOverrides.
	 */
	private void applyExcludeOverrides() {
		for (String nextExcludeOverrideClass : EXCLUDE_OVERRIDE_CLASS_NAMES) {
			StringMatchBoot excludeDefinition = new StringMatchBoot(StringMatchBootType.EQUALS, nextExcludeOverrideClass);
			SystemExcludeOverride excludeOverride = new SystemExcludeOverride(excludeDefinition);
			this.applyExcludeOverride(excludeOverride);
		}
	}

	/**
	 * The exclusion overrides are sent before any rule, so they are already in place when the
	 * rules reach the engine. The total is eleven rules: two NIO, four stream, three lifecycle,
	 * one Kafka and one Netty. Every call also sends the six overrides again.
	 */
	public void applyRules() {
		applyExcludeOverrides();
		List<TransformationRule> rules = new ArrayList<TransformationRule>();
		rules.addAll(addNIOSocketRules());
		rules.addAll(createSocketStreamNPMRules());
		rules.addAll(createSocketEventLifeCycleNPMRules());
		rules.addAll(addKafkaSocketRules());
		rules.addAll(addNettySocketRules());

		applyRules(rules);
		logger.info("NetViz Socket stats collection BCI rules defined");
	}

	/**
	 * One rule: the doWrite method of Netty's epoll stream channel, matched by exact class name,
	 * goes to the Netty write interceptor.
	 */
	List<TransformationRule> addNettySocketRules() {
		List<TransformationRule> rules = new ArrayList<TransformationRule>();
		StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, DO_WRITE_METHOD);
		MatchClassNameFilter classNameFilter = new MatchClassNameFilter(ABSTRACT_EPOLL_STREAM_CHANNEL_CLASS, methodNameMatcher);
		TransformationRule rule = new TransformationRule(classNameFilter, NetvizNettyStreamChannelWriteMethodInterceptor.class);
		rules.add(rule);
		return rules;
	}

	/**
	 * Four rules. Write on the socket output stream and read on the socket input stream come
	 * first, then read and write on SocketChannel by its own name. Reads go to the read
	 * interceptor and writes to the write interceptor.
	 */
	List<TransformationRule> createSocketStreamNPMRules() {
		List<TransformationRule> rules = new ArrayList<>();
		StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, WRITE);
		MatchClassNameFilter classNameFilter = new MatchClassNameFilter(SOCKET_OUTPUT_STREAM_CLASS_NAME, methodNameMatcher);
		TransformationRule rule = new TransformationRule(classNameFilter, SocketEventStreamWriteInterceptor.class);
		rules.add(rule);

		methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, READ);
		classNameFilter = new MatchClassNameFilter(SOCKET_INPUT_STREAM_CLASS_NAME, methodNameMatcher);
		rule = new TransformationRule(classNameFilter, SocketEventStreamReadInterceptor.class);
		rules.add(rule);

		methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, READ);
		classNameFilter = new MatchClassNameFilter(SOCKET_CHANNEL_CLASS_NAME, methodNameMatcher);
		rule = new TransformationRule(classNameFilter, SocketEventStreamReadInterceptor.class);
		rules.add(rule);

		methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, WRITE);
		classNameFilter = new MatchClassNameFilter(SOCKET_CHANNEL_CLASS_NAME, methodNameMatcher);
		rule = new TransformationRule(classNameFilter, SocketEventStreamWriteInterceptor.class);
		rules.add(rule);

		return rules;
	}

	/**
	 * Three rules: Socket.connect, ServerSocket.accept and Socket.close, each matched by method
	 * name only, with no parameter types given.
	 */
	List<TransformationRule> createSocketEventLifeCycleNPMRules() {
		List<TransformationRule> rules = new ArrayList<TransformationRule>();

		StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, CONNECT);
		ClassMethodFilter classMethodFilter = new MatchClassNameFilter(SOCKET_CLASS_NAME, methodNameMatcher);

		TransformationRule rule = new TransformationRule(classMethodFilter, SocketConnectedInterceptor.class);
		rules.add(rule);

		methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, ACCEPT);
		classMethodFilter = new MatchClassNameFilter(SERVER_SOCKET_CLASS_NAME, methodNameMatcher);
		rule = new TransformationRule(classMethodFilter, SocketAcceptedInterceptor.class);
		rules.add(rule);

		methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, CLOSE);
		classMethodFilter = new MatchClassNameFilter(SOCKET_CLASS_NAME, methodNameMatcher);
		rule = new TransformationRule(classMethodFilter, SocketClosedInterceptor.class);
		rules.add(rule);

		return rules;
	}

	/**
	 * Creates collection of rules required to monitor java.nio.channels.SocketChannel implementations.
	 */
	Collection<TransformationRule> addNIOSocketRules() {
		Collection<TransformationRule> rules = new ArrayList<>(2);

		// Rule for write method when the first parameter is a java.nio.ByteBuffer
		MethodSignature methodSignature = MethodFilterGenerator.convertToMethodSignature(new MethodInfo(WRITE, INT_TYPE,
				new String[] { JAVA_NIO_BYTE_BUFFER }));
		AMethodFilter methodFilter = new SingleSpecifiedMethodFilter(methodSignature);
		// Matched by superclass name, so classes extending SocketChannel are selected rather than
		// SocketChannel by its own name. The signature pins the return type and parameters, int
		// write(ByteBuffer), so other write overloads do not match this rule.
		ClassMethodFilter filter = new MatchSuperClassNameFilter(SOCKET_CHANNEL_CLASS_NAME, methodFilter);
		TransformationRule rule = new TransformationRule(filter, NetVizSocketChannelMethodInterceptor.class);
		rules.add(rule);

		// Rule for write method taking a java.nio.ByteBuffer[] followed by two int parameters
		methodSignature = MethodFilterGenerator
				.convertToMethodSignature(new MethodInfo(WRITE, LONG, new String[] { JAVA_NIO_BYTE_BUFFER_ARRAY, INT_TYPE, INT_TYPE }));
		methodFilter = new ORMethodFilter(new SingleSpecifiedMethodFilter(methodSignature),
				new SingleSpecifiedMethodFilter(methodSignature));
		filter = new MatchSuperClassNameFilter(SOCKET_CHANNEL_CLASS_NAME, methodFilter);
		rule = new TransformationRule(filter, NetVizSocketChannelMethodInterceptor.class);
		rules.add(rule);

		logger.debug("Socket stats collection addNIOSocketRulesForJavaAgent()");

		return rules;
	}

	/**
	 * One rule: the send method of Kafka's channel class, given through the method-name array form
	 * of MatchClassNameFilter.
	 */
	Collection<TransformationRule> addKafkaSocketRules() {
		Collection<TransformationRule> rules = new ArrayList<TransformationRule>(1);

		MatchClassNameFilter classNameFilter = new MatchClassNameFilter(KAFKA_CONSUMER_SOCKET_CHANNEL,
				new String[] { KAFKA_CONSUMER_SOCKET_CHANNEL_METHOD });
		TransformationRule rule = new TransformationRule(classNameFilter, KafkaConsumerSocketEventInterceptor.class);
		rules.add(rule);

		return rules;
	}

	/**
	 * Add the instrumentation rules
	 * 
	 * @param rules
	 * @return true if instrumentaion succeeded
	 */
	private boolean applyRules(Collection<TransformationRule> rules) {
		// Returns true only when every rule reached the applier and the set finished without
		// UnableToRetransformException. On that exception the error goes out through sendError and
		// false is returned. Locking on this serialises callers around the shared ruleApplier.
		boolean result = false;
		try {
			synchronized (this) {
				boolean isNewRuleSet = false;

				// On the first call the applier is created with the engine, now resolved, and a
				// new set is opened. Later calls start modifying the current set instead.
				if (this.ruleApplier == null) {
					isNewRuleSet = true;
					this.ruleApplier = new BCIRuleApplier(logger, bciEngine.get(), true);
				}

				if (isNewRuleSet) {
					this.ruleApplier.startApplyingNewSet();
				} else {
					this.ruleApplier.startModifyingCurrentSet();
				}

				for (TransformationRule rule : rules) {
					this.ruleApplier.applyInterceptor(rule);
				}

				// The same finish call closes both a newly started set and a modified one.
				this.ruleApplier.finishApplyingNewSet();
				result = true;
			}
		} catch (UnableToRetransformException e) {
			e.sendError(logger, this.getClass().getSimpleName() + ".applyRules()");
		}

		logger.debug("Socket stats collection applyRules() for NetViz instrumentation");

		return result;
	}

	/**
	 * Acts only on a change of state. Enabling while off runs the full applyRules. Disabling while
	 * on starts a new set and finishes it with no interceptors added. Any other pair does nothing,
	 * so the calls true, true, false, false apply once and clear once. rulesApplied is updated
	 * even when the engine reports a failure.
	 */
	public void addOrRemoveRulesForSocket(boolean enabled) {
		if (!rulesApplied && enabled) {
			applyRules();
			rulesApplied = true;
		} else if (rulesApplied && !enabled) {
			try {
				ruleApplier.startApplyingNewSet();
				ruleApplier.finishApplyingNewSet();
			} catch (UnableToRetransformException e) {
				e.sendError(logger, this.getClass().getSimpleName() + ".applyRules()");
			}
			rulesApplied = false;
		}
	}

	/**
	 * The override is registered with the engine's rule engine first and only then recorded
	 * locally.
	 */
	private void applyExcludeOverride(SystemExcludeOverride excludeOverride) {
		this.bciEngine.get().geTransformationRuleEngine().overrideSystemExclude(excludeOverride);
		this.setOfExcludeOverrides.add(excludeOverride);
	}
}
