/*
 * Holds regular expressions that match young and full collection lines in Java 6 GC logs, and
 * turns them into XML filter rules wrapped in LanguageRule objects. Each pattern gets an optional
 * date and uptime prefix and has its angle brackets escaped by preprocess. It is then set as the
 * pattern attribute of a FILTER node, and the nodes are wrapped in one AND or OR node inside a
 * nodes document. Every getRule call rebuilds this XML from the current field values, so changes
 * to the public non-final pattern fields also change rules already handed out.
 */
package com.fenvetra.ee.agent.appagent.stream.source.log.gc;

import com.fenvetra.ee.agent.appagent.parser.rule.LanguageRule;

/**
 * This class contains the format of the rules for filtering/parsing GC log entries.
 * <p/>
 * We separate the following categories 
 * <li/> <ul> Regex formats used for parsing step</ul>
 * <li/> <ul> Regex formats represented as rules used for filtering </ul> 
 * <li/> <ul> Rules, complete definitions to be used for filtering</ul>
 * 
 */
public class GCConfigConstants
{
	/**
	 * Optional prefix of dash-separated date digits, a colon-separated time with a fraction and a
	 * numeric offset, then ": ". The trailing ? lets lines without it still match.
	 */
	private static String REGEX_DATE_STAMP = "(?:\\d+\\-\\d+\\-\\d+T\\d+\\:\\d+\\:\\d+\\.\\d+\\-\\d+: )?";
	/**
	 * Optional decimal value such as "12.345: ", also made optional by the trailing ?.
	 */
	private static String REGEX_TIME_SINCE_JVM = "(?:\\d+\\.\\d+: )?";
	/**
	 * The date part comes first, so a line may carry both prefixes, either one or neither, but
	 * only in this order.
	 */
	private static String REGEX_DATE_TIME_STAMP = REGEX_DATE_STAMP + REGEX_TIME_SINCE_JVM;
	
	/**
	 * Used as the id attribute of FILTER nodes, one id per collector pattern in the fixed rules
	 * below.
	 */
	private static final String PARALLELOLD_YOUNG_GC_ID = "ParallelOldGC_Young";
	private static final String SERIAL_YOUNG_GC_ID = "SerialGC_Young";
	private static final String CMS_YOUNG_GC_ID = "CMSGC_Young";
	private static final String CMSPARNEW_YOUNG_GC_ID = "CMSPARNEW_Young";
	
	private static final String PARALLELOLD_OLD_GC_ID = "ParallelOldGC_Old";
	private static final String PARALLEL_OLD_GC_ID = "ParallelGC_Old";
	private static final String SERIAL_OLD_GC_ID = "SerialGC_Old";
	
    public static final String CUSTOM_FULL_GC_ID = "FullGC";
    public static final String CUSTOM_YOUNG_GC_ID = "YoungGC";
	
	/**
	 * The first %s takes the node id and the second the pattern. The pattern must already be
	 * escaped because it sits inside a double-quoted attribute.
	 */
	private static final String NODE_FORMAT = "<node type=\"FILTER\" id=\"%s\" pattern=\"%s\" />";
	/**
	 * The single %s receives the concatenated FILTER nodes, which become children of one AND node.
	 */
	private static final String CONJUNCTION_RULE_FORMAT = "<?xml version=\"1.0\"?><nodes><node type=\"AND\" id=\"AND\" >%s</node></nodes>";
	/**
	 * Same layout as the AND format, but the nodes become children of one OR node.
	 */
	private static final String DISJUNCTION_RULE_FORMAT = "<?xml version=\"1.0\"?><nodes><node type=\"OR\" id=\"OR\" >%s</node></nodes>";
	
	/**
	 * Sizes carry a K, M or G suffix. In "[GC [PSYoungGen: 1024K->128K(2048K)]
	 * 4096K->3200K(8192K), 0.0123 secs]" the es labels mark 1024K and 128K, total marks 4096K and
	 * 3200K, time-unit marks secs, and the capacities in parentheses are not captured.
	 */
	public static String REGEX_SUNJDK6_PARALLELGC_YOUNG =  "" + REGEX_DATE_TIME_STAMP + "\\[GC \\[PSYoungGen: (?<es-start>\\d+[KMG])\\-\\>(?<es-end>\\d+[KMG])\\(\\d+[KMG]\\)\\] (?<total-start>\\d+[KMG])\\-\\>(?<total-end>\\d+[KMG])\\(\\d+[KMG]\\), \\d+.\\d+ (?<time-unit>(secs|mins))\\]";
	/**
	 * The Full GC form adds og groups for PSOldGen and perm groups for PSPermGen. It differs from
	 * the parallel old pattern only in expecting PSOldGen instead of ParOldGen.
	 */
	public static String REGEX_SUNJDK6_PARALLELGC_OLD = "" + REGEX_DATE_TIME_STAMP + "\\[Full GC \\[PSYoungGen: (?<es-start>\\d+[KMG])\\-\\>(?<es-end>\\d+[KMG])\\(\\d+[KMG]\\)\\] \\[PSOldGen: (?<og-start>\\d+[KMG])\\-\\>(?<og-end>\\d+[KMG])\\(\\d+[KMG]\\)\\] (?<total-start>\\d+[KMG])\\-\\>(?<total-end>\\d+[KMG])\\(\\d+[KMG]\\) \\[PSPermGen: (?<perm-start>\\d+[KMG])\\-\\>(?<perm-end>\\d+[KMG])\\(\\d+[KMG]\\)\\], \\d+.\\d+ (?<time-unit>(secs|mins))\\]";
	public static String REGEX_SUNJDK6_PARALLELOLDGC_YOUNG = "" + REGEX_DATE_TIME_STAMP + "\\[GC \\[PSYoungGen: (?<es-start>\\d+[KMG])\\-\\>(?<es-end>\\d+[KMG])\\(\\d+[KMG]\\)\\] (?<total-start>\\d+[KMG])\\-\\>(?<total-end>\\d+[KMG])\\(\\d+[KMG]\\), \\d+.\\d+ (?<time-unit>(secs|mins))\\]";
	public static String REGEX_SUNJDK6_PARALLELOLDGC_OLD =  "" + REGEX_DATE_TIME_STAMP + "\\[Full GC \\[PSYoungGen: (?<es-start>\\d+[KMG])\\-\\>(?<es-end>\\d+[KMG])\\(\\d+[KMG]\\)\\] \\[ParOldGen: (?<og-start>\\d+[KMG])\\-\\>(?<og-end>\\d+[KMG])\\(\\d+[KMG]\\)\\] (?<total-start>\\d+[KMG])\\-\\>(?<total-end>\\d+[KMG])\\(\\d+[KMG]\\) \\[PSPermGen: (?<perm-start>\\d+[KMG])\\-\\>(?<perm-end>\\d+[KMG])\\(\\d+[KMG]\\)\\], \\d+.\\d+ (?<time-unit>(secs|mins))\\]";
	/**
	 * Serial lines carry a second timestamp and duration inside the DefNew bracket, so this
	 * pattern holds two time-unit groups.
	 */
	public static String REGEX_SUNJDK6_SERIALGC_YOUNG =  "" + REGEX_DATE_TIME_STAMP + "\\[GC \\d+\\.\\d+: \\[DefNew: (?<es-start>\\d+[KMG])\\-\\>(?<es-end>\\d+[KMG])\\(\\d+[KMG]\\), \\d+\\.\\d+ (?<time-unit>(secs|mins))\\] (?<total-start>\\d+[KMG])\\-\\>(?<total-end>\\d+[KMG])\\(\\d+[KMG]\\), \\d+.\\d+ (?<time-unit>(secs|mins))\\]";
	public static String REGEX_SUNJDK6_SERIALGC_OLD =  "" + REGEX_DATE_TIME_STAMP + "\\[Full GC \\d+\\.\\d+: \\[Tenured: (?<og-start>\\d+[KMG])\\-\\>(?<og-end>\\d+[KMG])\\(\\d+[KMG]\\), \\d+\\.\\d+ (?<time-unit>(secs|mins))\\] (?<total-start>\\d+[KMG])\\-\\>(?<total-end>\\d+[KMG])\\(\\d+[KMG]\\), \\[Perm : (?<perm-start>\\d+[KMG])\\-\\>(?<perm-end>\\d+[KMG])\\(\\d+[KMG]\\)\\], \\d+.\\d+ (?<time-unit>(secs|mins))\\]";
	/**
	 * Same text as the serial young pattern, since both expect DefNew. The ParNew pattern below
	 * differs only in that label.
	 */
	public static String REGEX_SUNJDK6_CMSGC_YOUNG =  "" + REGEX_DATE_TIME_STAMP + "\\[GC \\d+\\.\\d+: \\[DefNew: (?<es-start>\\d+[KMG])\\-\\>(?<es-end>\\d+[KMG])\\(\\d+[KMG]\\), \\d+\\.\\d+ (?<time-unit>(secs|mins))\\] (?<total-start>\\d+[KMG])\\-\\>(?<total-end>\\d+[KMG])\\(\\d+[KMG]\\), \\d+.\\d+ (?<time-unit>(secs|mins))\\]";
	public static String REGEX_SUNJDK6_CMSGCPARNEW_YOUNG =  "" + REGEX_DATE_TIME_STAMP + "\\[GC \\d+\\.\\d+: \\[ParNew: (?<es-start>\\d+[KMG])\\-\\>(?<es-end>\\d+[KMG])\\(\\d+[KMG]\\), \\d+\\.\\d+ (?<time-unit>(secs|mins))\\] (?<total-start>\\d+[KMG])\\-\\>(?<total-end>\\d+[KMG])\\(\\d+[KMG]\\), \\d+.\\d+ (?<time-unit>(secs|mins))\\]";
	
	/**
	 * The OpenJDK patterns repeat the Sun ones, except that the parallel full pattern expects
	 * ParOldGen.
	 */
	public static String REGEX_OPENJDK6_PARALLELGC_YOUNG =  "" + REGEX_DATE_TIME_STAMP + "\\[GC \\[PSYoungGen: (?<es-start>\\d+[KMG])\\-\\>(?<es-end>\\d+[KMG])\\(\\d+[KMG]\\)\\] (?<total-start>\\d+[KMG])\\-\\>(?<total-end>\\d+[KMG])\\(\\d+[KMG]\\), \\d+.\\d+ (?<time-unit>(secs|mins))\\]";
	public static String REGEX_OPENJDK6_PARALLELGC_OLD =  "" + REGEX_DATE_TIME_STAMP + "\\[Full GC \\[PSYoungGen: (?<es-start>\\d+[KMG])\\-\\>(?<es-end>\\d+[KMG])\\(\\d+[KMG]\\)\\] \\[ParOldGen: (?<og-start>\\d+[KMG])\\-\\>(?<og-end>\\d+[KMG])\\(\\d+[KMG]\\)\\] (?<total-start>\\d+[KMG])\\-\\>(?<total-end>\\d+[KMG])\\(\\d+[KMG]\\) \\[PSPermGen: (?<perm-start>\\d+[KMG])\\-\\>(?<perm-end>\\d+[KMG])\\(\\d+[KMG]\\)\\], \\d+.\\d+ (?<time-unit>(secs|mins))\\]";
	public static String REGEX_OPENJDK6_SERIALGC_YOUNG =  "" + REGEX_DATE_TIME_STAMP + "\\[GC \\d+\\.\\d+: \\[DefNew: (?<es-start>\\d+[KMG])\\-\\>(?<es-end>\\d+[KMG])\\(\\d+[KMG]\\), \\d+\\.\\d+ (?<time-unit>(secs|mins))\\] (?<total-start>\\d+[KMG])\\-\\>(?<total-end>\\d+[KMG])\\(\\d+[KMG]\\), \\d+.\\d+ (?<time-unit>(secs|mins))\\]";
	public static String REGEX_OPENJDK6_SERIALGC_OLD =  "" + REGEX_DATE_TIME_STAMP + "\\[Full GC \\d+\\.\\d+: \\[Tenured: (?<og-start>\\d+[KMG])\\-\\>(?<og-end>\\d+[KMG])\\(\\d+[KMG]\\), \\d+\\.\\d+ (?<time-unit>(secs|mins))\\] (?<total-start>\\d+[KMG])\\-\\>(?<total-end>\\d+[KMG])\\(\\d+[KMG]\\), \\[Perm : (?<perm-start>\\d+[KMG])\\-\\>(?<perm-end>\\d+[KMG])\\(\\d+[KMG]\\)\\], \\d+.\\d+ (?<time-unit>(secs|mins))\\]";
	public static String REGEX_OPENJDK6_CMSGC_YOUNG =  "" + REGEX_DATE_TIME_STAMP + "\\[GC \\d+\\.\\d+: \\[DefNew: (?<es-start>\\d+[KMG])\\-\\>(?<es-end>\\d+[KMG])\\(\\d+[KMG]\\), \\d+\\.\\d+ (?<time-unit>(secs|mins))\\] (?<total-start>\\d+[KMG])\\-\\>(?<total-end>\\d+[KMG])\\(\\d+[KMG]\\), \\d+.\\d+ (?<time-unit>(secs|mins))\\]";
	public static String REGEX_OPENJDK6_CMSGCPARNEW_YOUNG =  "" + REGEX_DATE_TIME_STAMP + "\\[GC \\d+\\.\\d+: \\[ParNew: (?<es-start>\\d+[KMG])\\-\\>(?<es-end>\\d+[KMG])\\(\\d+[KMG]\\), \\d+\\.\\d+ (?<time-unit>(secs|mins))\\] (?<total-start>\\d+[KMG])\\-\\>(?<total-end>\\d+[KMG])\\(\\d+[KMG]\\), \\d+.\\d+ (?<time-unit>(secs|mins))\\]";
	
	/**
	 * Escapes the angle brackets so a pattern can sit inside the XML pattern attribute of
	 * NODE_FORMAT. For example "(?<es-start>" becomes "(?&lt;es-start&gt;". Only < and > are
	 * replaced. String.replaceAll treats its first argument as a regex, but neither bracket is
	 * special there.
	 */
	public static String preprocess(String regex)
	{
		regex = regex.replaceAll("<", "&lt;");
		regex = regex.replaceAll(">", "&gt;");
		return regex;
	}
	
	/**
	 * An OR over four nodes (parallel old, serial, CMS with DefNew, CMS with ParNew), so a line
	 * matching any one of them passes.
	 */
	public static LanguageRule JDK16_HOTSPOT_YOUNGC_DEFAULT = new LanguageRule()
	{
		@Override
		public String getRule()
		{
			// String.replace swaps the literal %s placeholder. The OR format holds exactly one, so
			// the result equals what String.format gives in the other rules.
			return DISJUNCTION_RULE_FORMAT.replace("%s", String.format(NODE_FORMAT, PARALLELOLD_YOUNG_GC_ID, preprocess(REGEX_SUNJDK6_PARALLELOLDGC_YOUNG)) + String.format(NODE_FORMAT, SERIAL_YOUNG_GC_ID, preprocess(REGEX_SUNJDK6_SERIALGC_YOUNG)) + String.format(NODE_FORMAT, CMS_YOUNG_GC_ID, preprocess(REGEX_SUNJDK6_CMSGC_YOUNG)) + String.format(NODE_FORMAT, CMSPARNEW_YOUNG_GC_ID, preprocess(REGEX_SUNJDK6_CMSGCPARNEW_YOUNG)));
		}
	};

	public static LanguageRule JDK16_HOTSPOT_FULLC_DEFAULT = new LanguageRule()
	{
		@Override
		public String getRule()
		{
			// An OR over the ParOldGen, PSOldGen and Tenured patterns. No CMS node is included.
			return String.format(DISJUNCTION_RULE_FORMAT, String.format(NODE_FORMAT, PARALLELOLD_OLD_GC_ID, preprocess(REGEX_SUNJDK6_PARALLELOLDGC_OLD)) + 
														  String.format(NODE_FORMAT, PARALLEL_OLD_GC_ID, preprocess(REGEX_SUNJDK6_PARALLELGC_OLD)) +
														  String.format(NODE_FORMAT, SERIAL_OLD_GC_ID, preprocess(REGEX_SUNJDK6_SERIALGC_OLD)));
		}
	};
	
	public static LanguageRule JDK16_OPENJDK_YOUNGC_DEFAULT = new LanguageRule()
	{
		@Override
		public String getRule()
		{
			// Builds the same four young nodes from the OpenJDK patterns, with the same ids as the
			// HotSpot rule.
			return String.format(DISJUNCTION_RULE_FORMAT, String.format(NODE_FORMAT, PARALLELOLD_YOUNG_GC_ID, preprocess(REGEX_OPENJDK6_PARALLELGC_YOUNG)) + 
														  String.format(NODE_FORMAT, SERIAL_YOUNG_GC_ID, preprocess(REGEX_OPENJDK6_SERIALGC_YOUNG)) + 
														  String.format(NODE_FORMAT, CMS_YOUNG_GC_ID, preprocess(REGEX_OPENJDK6_CMSGC_YOUNG)) + 
														  String.format(NODE_FORMAT, CMSPARNEW_YOUNG_GC_ID, preprocess(REGEX_OPENJDK6_CMSGCPARNEW_YOUNG)));
		}
	};
	
	public static LanguageRule JDK16_OPENJDK_FULLC_DEFAULT = new LanguageRule()
	{
		@Override
		public String getRule()
		{
			// Only two nodes here: ParOldGen under the ParallelOldGC_Old id, and Tenured. A
			// PSOldGen line therefore matches none of them.
			return String.format(DISJUNCTION_RULE_FORMAT, String.format(NODE_FORMAT, PARALLELOLD_OLD_GC_ID, preprocess(REGEX_OPENJDK6_PARALLELGC_OLD)) + 
														  String.format(NODE_FORMAT, SERIAL_OLD_GC_ID, preprocess(REGEX_OPENJDK6_SERIALGC_OLD)));
		}
	};
	
	/**
	 * Holds null. The factory returns it when no rule applies, so callers receive null instead of
	 * a LanguageRule.
	 */
	public static LanguageRule EMPTY_RULE = null;


	// this allows us to create custom regex filters for the log based services to use.
	public static LanguageRule generateCustomLanguageRuleWithConjunctions(final String id, final String[] regex){
		// Wraps the nodes in AND, so a line passes only if every given pattern matches it.
		return generateCustomLanguageRule(id, regex, CONJUNCTION_RULE_FORMAT);
	}
	
	/**
	 * Wraps the nodes in OR, so a line passes if any one given pattern matches it.
	 */
	public static LanguageRule generateCustomLanguageRuleWithDisjunctions(final String id, final String[] regex){
		return generateCustomLanguageRule(id, regex, DISJUNCTION_RULE_FORMAT);
	}
	
	/**
	 * ruleFormat must contain exactly one %s. Node ids are id plus a 1-based index, so id "X" with
	 * two patterns gives X-1 and X-2. An empty array yields an AND or OR node with no children. A
	 * null array or element throws NullPointerException when getRule runs, not when the rule is
	 * created. The array is read on each call, so edits to it afterward change the rule.
	 */
	public static LanguageRule generateCustomLanguageRule(final String id, final String[] regex, final String ruleFormat){
		return new LanguageRule(){
			@Override
			public String getRule()
			{
				String filter = "";
				for(int i = 0; i < regex.length; i++){
					filter += String.format(NODE_FORMAT, id + "-" + (i+1), preprocess(regex[i]));
				}
				return String.format(ruleFormat, filter);
			}};
	}
}
