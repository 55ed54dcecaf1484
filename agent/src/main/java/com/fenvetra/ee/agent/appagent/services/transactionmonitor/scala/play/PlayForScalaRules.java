/*
 * Builds the Play for Scala rule set, where each rule pairs a class name with a method-name match
 * and names the interceptor class to install there. The rules cover both the Netty and the Akka
 * HTTP server paths. They mark request entry points, the point where the action runs, and result
 * conversion, where the async context is completed. They also cover response creation, where the
 * response interceptors run. The set is labelled "Play for Scala" and handed to a RuleSetApplier.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

public class PlayForScalaRules implements IRules {
    /**
     * Context label given to the RuleSet.
     */
    private static final String RULE_CONTEXT_PLAY_FOR_SCALA = "Play for Scala";

    @Override
    public RuleSet getRuleSet() {
        // A HashSet, so the order in which rules are added carries no meaning.
        Set<TransformationRule> rules = new HashSet<>();
        rules.add(create("play.core.server.netty.PlayDefaultUpstreamHandler", "messageReceived", StringMatchBootType.EQUALS, MessageReceivedEntryPointInterceptor.class));
        rules.add(create("play.core.server.netty.PlayRequestHandler", "handle", StringMatchBootType.EQUALS, MessageReceivedEntryPointInterceptor.class));
        rules.add(create("play.core.server.netty.PlayDefaultUpstreamHandler", "play$core$server$netty$PlayDefaultUpstreamHandler$$handleAction$1", StringMatchBootType.EQUALS, PlayAsyncEntryMarkerInterceptor.class));
        rules.add(create("play.core.server.netty.PlayRequestHandler", "play$core$server$netty$PlayRequestHandler$$handleAction", StringMatchBootType.EQUALS, PlayAsyncEntryMarkerInterceptor.class));
        rules.add(create("play.core.server.netty.NettyModelConversion", "convertResult", StringMatchBootType.EQUALS, PlayAsyncContextCompletionInterceptor.class));
        rules.add(create("play.core.server.common.ServerResultUtils$", "determineResultStreaming", StringMatchBootType.EQUALS, PlayAsyncContextCompletionInterceptor.class));
        rules.add(create("play.core.server.netty.NettyResultStreamer$", "sendResult", StringMatchBootType.EQUALS, PlayPre25AsyncContextCompletionInterceptor.class));

        // "<init>" is the JVM name for constructors, so this rule and the io.netty one intercept
        // construction of Netty 3 and Netty 4 HTTP response objects.
        rules.add(create("org.jboss.netty.handler.codec.http.DefaultHttpResponse", "<init>", StringMatchBootType.EQUALS, PlayNettyResponseInterceptor.class));
        rules.add(create("play.core.server.netty.NettyResultStreamer$", "createNettyResponse", StringMatchBootType.EQUALS, PlayNettyResponseInterceptor.class));
        rules.add(create("io.netty.handler.codec.http.DefaultFullHttpResponse", "<init>", StringMatchBootType.EQUALS, PlayNettyResponseInterceptor.class));
        // CONTAINS matches any method whose name includes the text, so generated variants of the
        // method name match too.
        rules.add(create("play.core.server.netty.NettyModelConversion", "createStreamedResponse", StringMatchBootType.CONTAINS, PlayNettyResponseInterceptor.class));
        rules.add(create("play.core.server.netty.NettyModelConversion", "createChunkedResponse", StringMatchBootType.CONTAINS, PlayNettyResponseInterceptor.class));
        //Akka specific
        rules.add(create("play.core.server.AkkaHttpServer", "handleRequest", StringMatchBootType.ENDSWITH, MessageReceivedEntryPointInterceptor.class));
        rules.add(create("play.core.server.AkkaHttpServer", "executeAction", StringMatchBootType.EQUALS, PlayAsyncEntryMarkerInterceptor.class));
        rules.add(create("play.core.server.AkkaHttpServer", "runAction", StringMatchBootType.EQUALS, PlayAsyncEntryMarkerInterceptor.class));
        // The same target is listed twice with different interceptors, so both run on
        // prepareCookies.
        rules.add(create("play.core.server.common.ServerResultUtils", "prepareCookies", StringMatchBootType.EQUALS, PlayAsyncContextCompletionInterceptor.class));
        rules.add(create("play.core.server.common.ServerResultUtils", "prepareCookies", StringMatchBootType.EQUALS, PlayResponseInterceptor.class));

        return new RuleSet(RULE_CONTEXT_PLAY_FOR_SCALA, rules);
    }

    /**
     * Wraps the method match in a class-name filter and pairs that filter with the interceptor
     * class.
     */
    private TransformationRule create(String className, String methodName, StringMatchBootType matchBootType, Class<? extends AMethodInterceptor> interceptor) {
        ClassMethodFilter classNameFilter = new MatchClassNameFilter(className, new StringMatchBoot(matchBootType, methodName));
        // The raw Class cast lets the AMethodInterceptor-bounded type pass to the
        // TransformationRule constructor.
        return new TransformationRule(classNameFilter, (Class) interceptor);
    }
}
