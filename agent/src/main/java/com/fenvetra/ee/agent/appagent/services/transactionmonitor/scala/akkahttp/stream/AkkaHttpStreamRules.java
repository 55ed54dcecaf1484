/*
 * Builds the four transformation rules for Akka HTTP streams. Three rules send the onPush method
 * of anonymous stage classes under MapAsyncUnordered, MapAsync and Map to the entry start
 * interceptor. The fourth sends the response renderer's render method to the entry completion
 * interceptor. Each filter pairs a class-name matcher with an exact method-name matcher. Every
 * call builds fresh rules and a new RuleSet.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream;

import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

public class AkkaHttpStreamRules implements IRules {
	@Override
	public RuleSet getRuleSet() {
		// The initial capacity is a sizing hint for the four rules added below.
		Set<TransformationRule> rules = new HashSet<>(4);

		MatchClassNameFilter classNameFilter;
		StringMatchBoot classNameMatcher;

		// A prefix match, so "akka.stream.impl.fusing.MapAsyncUnordered$$anon$1" and "...$$anon$2"
		// both match, while the method must be exactly "onPush".
		classNameMatcher = new StringMatchBoot(StringMatchBootType.STARTSWITH, AkkaHttpStreamRuleApplierConstants.AKKA_HTTP_STREAM_MAP_ASYNC_UNORDERED_START_CLASS);
		classNameFilter = new MatchClassNameFilter(classNameMatcher, new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpStreamRuleApplierConstants.ON_PUSH_METHOD));

		TransformationRule rule = new TransformationRule(classNameFilter, AkkaHttpStreamEntryStartInterceptor.class);
		rules.add(rule);


		classNameMatcher = new StringMatchBoot(StringMatchBootType.STARTSWITH, AkkaHttpStreamRuleApplierConstants.AKKA_HTTP_STREAM_MAP_ASYNC_START_CLASS);
		classNameFilter = new MatchClassNameFilter(classNameMatcher, new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpStreamRuleApplierConstants.ON_PUSH_METHOD));

		rule = new TransformationRule(classNameFilter, AkkaHttpStreamEntryStartInterceptor.class);
		rules.add(rule);


		// The prefix includes "$" right after "Map", so "akka.stream.impl.fusing.MapAsync$$anon$1"
		// does not match it: the character after "Map" there is "A", not "$".
		classNameMatcher = new StringMatchBoot(StringMatchBootType.STARTSWITH, AkkaHttpStreamRuleApplierConstants.AKKA_HTTP_STREAM_MAP_START_CLASS);
		classNameFilter = new MatchClassNameFilter(classNameMatcher, new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpStreamRuleApplierConstants.ON_PUSH_METHOD));

		rule = new TransformationRule(classNameFilter, AkkaHttpStreamEntryStartInterceptor.class);
		rules.add(rule);


		// EQUALS, unlike the start rules, so only the single class ending in "$$anon$1" gets the
		// completion interceptor.
		classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpStreamRuleApplierConstants.AKKA_HTTP_STREAM_END_CLASS);
		classNameFilter = new MatchClassNameFilter(classNameMatcher, new StringMatchBoot(StringMatchBootType.EQUALS, AkkaHttpStreamRuleApplierConstants.RENDER_METHOD));

		rule = new TransformationRule(classNameFilter, AkkaHttpStreamEntryCompletionInterceptor.class);
		rules.add(rule);

		return new RuleSet("Akka Http Stream rules", rules);
	}
}
