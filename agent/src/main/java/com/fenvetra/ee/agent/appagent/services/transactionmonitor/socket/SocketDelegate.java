/*
 * Registers a bytecode transformation rule that attaches SocketHostResolveInterceptor to
 * java.net.SocketOutputStream.socketWrite. The constructor binds the interceptor class in the
 * boot-level registry, and applyRules later builds a class-plus-method filter, lifts the engine's
 * system-class exclusion for that exact class name, and registers the rule with the transformation
 * rule engine. A second rule set, for the NIO SocketChannelImpl write methods, is built by
 * applyNIOSocketRules, which applyRules does not call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.socket;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

@Deprecated
public class SocketDelegate {
	
	/**
	 * Used both as the filter's class name and as the exact string in the system-exclude override,
	 * so the two must stay identical.
	 */
	public static final String SOCKET_OUTPUT_STREAM_CLASS = "java.net.SocketOutputStream";
	public static final String SOCKET_WRITE_METHOD = "socketWrite";
	
	public static final String SOCKET_CHANNEL_IMPL_CLASS = "sun.nio.ch.SocketChannelImpl";
	/**
	 * Type names are written as they appear in Java source (for example "byte[]" and
	 * "java.nio.ByteBuffer[]"), not as JVM descriptors.
	 */
	public static final String BYTE_ARRAY_PARAM = "byte[]";
	public static final String BYTE_BUFFER_PARAM = "java.nio.ByteBuffer";
    public static final String BYTE_BUFFER_ARRAY_PARAM = "java.nio.ByteBuffer[]";
	public static final String INT_PARAM = "int";
	public static final String LONG_PARAM = "long";
	public static final String VOID = "void";
	public static final String CHANNEL_WRITE_METHOD = "write";
    public static final String CHANNEL_WRITE_0_METHOD = "write0";
	
	/**
	 * The engine whose rule engine receives every filter, override and rule built here.
	 */
	private IBCIEngineService bciEngine;
	
	public SocketDelegate(IBCIEngineService bciEngine) {
		this.bciEngine = bciEngine;
		// Binds the interceptor's fully qualified name to its class in the boot registry each time
		// a delegate is constructed, before applyRules registers rules naming that class.
		InterceptorClassRegistryBoot.bindClass(SocketHostResolveInterceptor.class.getName(), SocketHostResolveInterceptor.class);
	}
	
	public void applyRules() {
        applySimpleSocketRules();
	}
	
	
	private void applySimpleSocketRules() {
		// Matches socketWrite(byte[], int, int) with VOID passed as MethodInfo's second argument,
		// on the class named exactly java.net.SocketOutputStream.
		MatchClassNameFilter socketWriteFilter = new MatchClassNameFilter(SOCKET_OUTPUT_STREAM_CLASS, getSocketIOMethodInfo(SOCKET_WRITE_METHOD, VOID));
		TransformationRule socketHostResolveRule = new TransformationRule(socketWriteFilter, SocketHostResolveInterceptor.class);
		// The override uses an EQUALS match, so only the exact name java.net.SocketOutputStream is
		// exempted from system exclusion; a different name, even one sharing this prefix, stays
		// excluded.
		bciEngine.geTransformationRuleEngine().overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, SOCKET_OUTPUT_STREAM_CLASS)));
		bciEngine.geTransformationRuleEngine().registerTransformationRule(socketHostResolveRule);
	}

	// Rules for the NIO SocketChannelImpl write methods; not applied by applyRules()
	private void applyNIOSocketRules() {
		// Describes write(ByteBuffer) with INT_PARAM as MethodInfo's second argument.
		MethodInfo channelWriteMethod = new MethodInfo(CHANNEL_WRITE_METHOD, INT_PARAM);
        channelWriteMethod.addParam(BYTE_BUFFER_PARAM);
		
		MatchClassNameFilter socketChannelWriteFilter = new MatchClassNameFilter(SOCKET_CHANNEL_IMPL_CLASS, channelWriteMethod);
		TransformationRule socketChannelWriteRule = new TransformationRule(socketChannelWriteFilter, SocketHostResolveInterceptor.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(socketChannelWriteRule);

        // Describes write0(ByteBuffer[]) with LONG_PARAM as MethodInfo's second argument; both NIO
        // rules reuse the same interceptor class.
        MethodInfo channelWrite0Method = new MethodInfo(CHANNEL_WRITE_0_METHOD, LONG_PARAM);
        channelWrite0Method.addParam(BYTE_BUFFER_ARRAY_PARAM);

        MatchClassNameFilter socketChannelWrite0Filter = new MatchClassNameFilter(SOCKET_CHANNEL_IMPL_CLASS, channelWrite0Method);
        TransformationRule socketChannelWrite0Rule = new TransformationRule(socketChannelWrite0Filter, SocketHostResolveInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(socketChannelWrite0Rule);
	}
	
	
    /**
     * The second argument goes to the MethodInfo constructor, not into the parameter list; the
     * parameter list is always byte[], int, int, appended in that order.
     */
    private MethodInfo getSocketIOMethodInfo(String methodName, String param) {
        MethodInfo socketWriteMethod = new MethodInfo(methodName, param);
        socketWriteMethod.addParam(BYTE_ARRAY_PARAM);
        socketWriteMethod.addParam(INT_PARAM);
        socketWriteMethod.addParam(INT_PARAM);
        return socketWriteMethod;
    }
	
	
}
