/*
 * Holds the Akka class, method and member names the stream rules match on. The three start-class
 * names end in "$$anon$" and are used as prefixes, so every numbered anonymous stage class of Map,
 * MapAsync and MapAsyncUnordered matches. The end class names one exact class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream;

public class AkkaHttpStreamRuleApplierConstants {
	public static final String AKKA_HTTP_STREAM_MAP_ASYNC_UNORDERED_START_CLASS = "akka.stream.impl.fusing.MapAsyncUnordered$$anon$";
	public static final String AKKA_HTTP_STREAM_MAP_ASYNC_START_CLASS = "akka.stream.impl.fusing.MapAsync$$anon$";
	public static final String AKKA_HTTP_STREAM_MAP_START_CLASS = "akka.stream.impl.fusing.Map$$anon$";
	public static final String AKKA_HTTP_STREAM_END_CLASS =  "akka.http.impl.engine.rendering.HttpResponseRendererFactory$HttpResponseRenderer$$anon$1";
	public static final String ON_PUSH_METHOD = "onPush";
	/**
	 * Written in its JVM-level form, with "$" separators. It is compared with EQUALS, so it must
	 * match the bytecode method name character for character.
	 */
	public static final String RENDER_METHOD = "akka$http$impl$engine$rendering$HttpResponseRendererFactory$HttpResponseRenderer$$anon$$render";
	public static final String RESPONSE = "response";
	public static final String INTERPRETER = "_interpreter";
	public static final String SLOT = "slot";
	public static final String PORT_TO_CONN = "portToConn";
	public static final String ORIGINAL_STAGE = "originalStage";
	public static final String INVOKED_FUNCTION = "f";

	public static final String OUTGOING_CONNECTION = "OutgoingConnection";
}
