/*
 * Installs byte-counting interceptors on JDK socket and file I/O classes. The constructor binds
 * each interceptor class in InterceptorClassRegistryBoot under its own fully qualified name.
 * applyRules then registers rules with the injected engine service, one rule per target class and
 * method shape, each pairing a class-name filter with the interceptor that reports that call.
 * Stream rules match byte-array signatures and channel rules match ByteBuffer and ByteBuffer[]
 * signatures. For each target class, an exact-name override of the engine's system exclusion is
 * also registered. Because the bindings happen in the constructor, they are in place before
 * applyRules can run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.resource.io;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.ArrayList;
import java.util.List;

public class InputOutputDelegate {

	/**
	 * Fully qualified names of the JDK classes whose methods are matched. Each name also serves as
	 * the exact match for that class's system-exclude override.
	 */
	public static final String SOCKET_OUTPUT_STREAM_CLASS = "java.net.SocketOutputStream";
	public static final String SOCKET_INPUT_STREAM_CLASS = "java.net.SocketInputStream";
	public static final String SOCKET_CHANNEL_IMPL_CLASS = "sun.nio.ch.SocketChannelImpl";
	public static final String FILE_OUTPUT_STREAM_CLASS = "java.io.FileOutputStream";
	public static final String FILE_INPUT_STREAM_CLASS = "java.io.FileInputStream";
	public static final String FILE_CHANNEL_IMPL_CLASS = "sun.nio.ch.FileChannelImpl";

	/**
	 * Method names matched in the target classes. Several share the value read or write and differ
	 * only in the class and signature they are paired with.
	 */
	public static final String SOCKET_WRITE_METHOD = "socketWrite";
	public static final String SOCKET_READ_METHOD = "read";
	public static final String SOCKET_CHANNEL_READ_METHOD = "read";
	public static final String SOCKET_CHANNEL_READ_0_METHOD = "read0";
	public static final String SOCKET_CHANNEL_WRITE_METHOD = "write";
	public static final String SOCKET_CHANNEL_WRITE_0_METHOD = "write0";
	public static final String CHANNEL_READ_METHOD = "read";
	public static final String CHANNEL_READ_0_METHOD = "read0";
	public static final String CHANNEL_WRITE_METHOD = "write";
	public static final String CHANNEL_WRITE_0_METHOD = "write0";
	public static final String FILE_READ_METHOD = "read";
	public static final String FILE_WRITE_METHOD = "write";

	/**
	 * Type names in the form MethodInfo takes them. They are used for parameters, and as the
	 * second constructor argument they give the return type.
	 */
	public static final String BYTE_ARRAY_PARAM = "byte[]";
	public static final String BYTE_BUFFER_PARAM = "java.nio.ByteBuffer";
	public static final String BYTE_BUFFER_ARRAY_PARAM = "java.nio.ByteBuffer[]";
	public static final String INT_PARAM = "int";
	public static final String LONG_PARAM = "long";

	public static final String VOID = "void";

	/**
	 * Engine service whose rule engine receives every override and rule; it is set once in the
	 * constructor.
	 */
	private IBCIEngineService bciEngine;

	/**
	 * Binds all eight interceptor classes, each under its own fully qualified name. These are the
	 * same classes the rules below register.
	 */
	public InputOutputDelegate(IBCIEngineService bciEngine) {
		this.bciEngine = bciEngine;

		InterceptorClassRegistryBoot.bindClass(
				SocketWriteInterceptor.class.getName(),
				SocketWriteInterceptor.class);
		InterceptorClassRegistryBoot.bindClass(
				SocketReadInterceptor.class.getName(),
				SocketReadInterceptor.class);
		InterceptorClassRegistryBoot.bindClass(
				DiskWriteInterceptor.class.getName(),
				DiskWriteInterceptor.class);
		InterceptorClassRegistryBoot.bindClass(
				DiskReadInterceptor.class.getName(),
				DiskReadInterceptor.class);
		
		InterceptorClassRegistryBoot.bindClass(
				SocketNIOWriteInterceptor.class.getName(),
				SocketNIOWriteInterceptor.class);
		InterceptorClassRegistryBoot.bindClass(
				SocketNIOReadInterceptor.class.getName(),
				SocketNIOReadInterceptor.class);
		InterceptorClassRegistryBoot.bindClass(
				DiskNIOWriteInterceptor.class.getName(),
				DiskNIOWriteInterceptor.class);
		InterceptorClassRegistryBoot.bindClass(
				DiskNIOReadInterceptor.class.getName(),
				DiskNIOReadInterceptor.class);

	}

	/**
	 * Registers the socket stream rules, then the file stream rules, then the channel rules.
	 * Calling it again calls every register method again, because nothing here records a previous
	 * run.
	 */
	public void applyRules() {
		applySimpleSocketRules();
		applySimpleFileRules();
		applyNIORules();
	}

	/**
	 * Matches SocketOutputStream.socketWrite(byte[], int, int) returning void, and
	 * SocketInputStream.read(byte[], int, int) returning int. The read's int result is what
	 * AReadInterceptor unboxes.
	 */
	private void applySimpleSocketRules() {
		// write
		MatchClassNameFilter socketWriteFilter = new MatchClassNameFilter(
				SOCKET_OUTPUT_STREAM_CLASS,
				getSocketIOMethodInfo(SOCKET_WRITE_METHOD, VOID));
		TransformationRule writeRule = new TransformationRule(socketWriteFilter,
				SocketWriteInterceptor.class);
		// An EQUALS match covers only this exact class name; it is registered before the rule for
		// the same class.
		bciEngine.geTransformationRuleEngine().overrideSystemExclude(
				new SystemExcludeOverride(new StringMatchBoot(
						StringMatchBootType.EQUALS, SOCKET_OUTPUT_STREAM_CLASS)));
		bciEngine.geTransformationRuleEngine().registerTransformationRule(
				writeRule);

		// read
		MatchClassNameFilter socketReadFilter = new MatchClassNameFilter(
				SOCKET_INPUT_STREAM_CLASS,
				getSocketIOMethodInfo(SOCKET_READ_METHOD, INT_PARAM));
		TransformationRule readRule = new TransformationRule(socketReadFilter,
				SocketReadInterceptor.class);
		bciEngine.geTransformationRuleEngine().overrideSystemExclude(
				new SystemExcludeOverride(new StringMatchBoot(
						StringMatchBootType.EQUALS, SOCKET_INPUT_STREAM_CLASS)));
		bciEngine.geTransformationRuleEngine().registerTransformationRule(
				readRule);

	}

	/**
	 * Same shape as the socket rules, except that each filter takes the two-signature list from
	 * getFileIOMethodInfo. So both write variants go to DiskWriteInterceptor, and both
	 * int-returning read variants go to DiskReadInterceptor.
	 */
	private void applySimpleFileRules() {
		// write
		MatchClassNameFilter fileWriteFilter = new MatchClassNameFilter(
				FILE_OUTPUT_STREAM_CLASS, getFileIOMethodInfo(FILE_WRITE_METHOD, VOID));
		TransformationRule writeRule = new TransformationRule(fileWriteFilter,
				DiskWriteInterceptor.class);
		bciEngine.geTransformationRuleEngine().overrideSystemExclude(
				new SystemExcludeOverride(new StringMatchBoot(
						StringMatchBootType.EQUALS, FILE_OUTPUT_STREAM_CLASS)));
		bciEngine.geTransformationRuleEngine().registerTransformationRule(
				writeRule);

		// read
		MatchClassNameFilter fileReadFilter = new MatchClassNameFilter(FILE_INPUT_STREAM_CLASS,
				getFileIOMethodInfo(FILE_READ_METHOD, INT_PARAM));
		TransformationRule readRule = new TransformationRule(fileReadFilter,
				DiskReadInterceptor.class);
		bciEngine.geTransformationRuleEngine().overrideSystemExclude(
				new SystemExcludeOverride(new StringMatchBoot(
						StringMatchBootType.EQUALS, FILE_INPUT_STREAM_CLASS)));
		bciEngine.geTransformationRuleEngine().registerTransformationRule(
				readRule);

	}

	/**
	 * Read rules are applied first. Only applyNIOReadRules registers the system-exclude overrides
	 * for SocketChannelImpl and FileChannelImpl; the write rules add none of their own.
	 */
	private void applyNIORules() {
		applyNIOReadRules();
		applyNIOWriteRules();
	}

	private void applyNIOReadRules() {
		// socket and file channel read
		MethodInfo channelReadMethod = new MethodInfo(CHANNEL_READ_METHOD, INT_PARAM);
		channelReadMethod.addParam(BYTE_BUFFER_PARAM);
		// socket
		MatchClassNameFilter socketChannelReadFilter = new MatchClassNameFilter(
				SOCKET_CHANNEL_IMPL_CLASS, channelReadMethod);
		TransformationRule socketChannelReadRule = new TransformationRule(
				socketChannelReadFilter, SocketNIOReadInterceptor.class);
		bciEngine.geTransformationRuleEngine().overrideSystemExclude(
				new SystemExcludeOverride(new StringMatchBoot(
						StringMatchBootType.EQUALS,
						SOCKET_CHANNEL_IMPL_CLASS)));
		bciEngine.geTransformationRuleEngine().registerTransformationRule(
				socketChannelReadRule);
		// disk
		MatchClassNameFilter fileChannelReadFilter = new MatchClassNameFilter(
				FILE_CHANNEL_IMPL_CLASS, channelReadMethod);
		TransformationRule fileChannelReadRule = new TransformationRule(
				fileChannelReadFilter, DiskNIOReadInterceptor.class);
		bciEngine.geTransformationRuleEngine().overrideSystemExclude(
				new SystemExcludeOverride(new StringMatchBoot(
						StringMatchBootType.EQUALS, FILE_CHANNEL_IMPL_CLASS)));
		bciEngine.geTransformationRuleEngine().registerTransformationRule(
				fileChannelReadRule);

		// socket and file channel read0
		MethodInfo channelRead0Method = new MethodInfo(CHANNEL_READ_0_METHOD, LONG_PARAM);
		channelRead0Method.addParam(BYTE_BUFFER_ARRAY_PARAM);
		// socket
		MatchClassNameFilter socketChannelRead0Filter = new MatchClassNameFilter(
				SOCKET_CHANNEL_IMPL_CLASS, channelRead0Method);
		TransformationRule socketChannelRead0Rule = new TransformationRule(
				socketChannelRead0Filter, SocketNIOReadInterceptor.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(
				socketChannelRead0Rule);
		// disk
		MatchClassNameFilter fileChannelRead0Filter = new MatchClassNameFilter(
				FILE_CHANNEL_IMPL_CLASS, channelRead0Method);
		TransformationRule fileChannelRead0Rule = new TransformationRule(
				fileChannelRead0Filter, DiskNIOReadInterceptor.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(
				fileChannelRead0Rule);
	}

	private void applyNIOWriteRules() {
		// socket and file channel write
		MethodInfo channelWriteMethod = new MethodInfo(CHANNEL_WRITE_METHOD, INT_PARAM);
		channelWriteMethod.addParam(BYTE_BUFFER_PARAM);
		// socket
		MatchClassNameFilter socketChannelWriteFilter = new MatchClassNameFilter(
				SOCKET_CHANNEL_IMPL_CLASS, channelWriteMethod);
		TransformationRule socketChannelWriteRule = new TransformationRule(
				socketChannelWriteFilter, SocketNIOWriteInterceptor.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(
				socketChannelWriteRule);
		// disk
		MatchClassNameFilter fileChannelWriteFilter = new MatchClassNameFilter(
				FILE_CHANNEL_IMPL_CLASS, channelWriteMethod);
		TransformationRule fileChannelWriteRule = new TransformationRule(
				fileChannelWriteFilter, DiskNIOWriteInterceptor.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(
				fileChannelWriteRule);

		// socket and file channel write0
		MethodInfo channelWrite0Method = new MethodInfo(CHANNEL_WRITE_0_METHOD, LONG_PARAM);
		channelWrite0Method.addParam(BYTE_BUFFER_ARRAY_PARAM);
		// socket
		MatchClassNameFilter socketChannelWrite0Filter = new MatchClassNameFilter(
				SOCKET_CHANNEL_IMPL_CLASS, channelWrite0Method);
		TransformationRule socketChannelWrite0Rule = new TransformationRule(
				socketChannelWrite0Filter, SocketNIOWriteInterceptor.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(
				socketChannelWrite0Rule);
		// disk
		MatchClassNameFilter fileChannelWrite0Filter = new MatchClassNameFilter(
				FILE_CHANNEL_IMPL_CLASS, channelWrite0Method);
		TransformationRule fileChannelWrite0Rule = new TransformationRule(
				fileChannelWrite0Filter, DiskNIOWriteInterceptor.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(
				fileChannelWrite0Rule);
	}

	/**
	 * Builds one (byte[], int, int) signature with the given method name and return type; it
	 * serves both the socket write rule and the socket read rule.
	 */
	private MethodInfo getSocketIOMethodInfo(String methodName, String param) {
		MethodInfo socketWriteMethod = new MethodInfo(methodName, param);
		socketWriteMethod.addParam(BYTE_ARRAY_PARAM);
		socketWriteMethod.addParam(INT_PARAM);
		socketWriteMethod.addParam(INT_PARAM);

		return socketWriteMethod;
	}

	/**
	 * Returns two signatures, (byte[]) and (byte[], int, int), in that order. AWriteInterceptor
	 * tells them apart by argument count, taking the array length for the first and the third
	 * argument for the second.
	 */
	private List<MethodInfo> getFileIOMethodInfo(String methodName, String param) {
		List<MethodInfo> methodInfoList = new ArrayList<MethodInfo>();
		MethodInfo fileIOMethodOne = new MethodInfo(methodName, param);
		fileIOMethodOne.addParam(BYTE_ARRAY_PARAM);
		methodInfoList.add(fileIOMethodOne);

		MethodInfo fileIOMethodTwo = new MethodInfo(methodName, param);
		fileIOMethodTwo.addParam(BYTE_ARRAY_PARAM);
		fileIOMethodTwo.addParam(INT_PARAM);
		fileIOMethodTwo.addParam(INT_PARAM);
		methodInfoList.add(fileIOMethodTwo);

		return methodInfoList;
	}

}
