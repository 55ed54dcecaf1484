package com.fenvetra.ee.agent.appagent.stream.source.log.gc;

import com.fenvetra.ee.agent.appagent.parser.Expression;
import com.fenvetra.ee.agent.appagent.parser.ExpressionBuilder;
import com.fenvetra.ee.agent.appagent.parser.Lexer;
import com.fenvetra.ee.agent.appagent.parser.Parser;
import com.fenvetra.ee.agent.appagent.parser.rule.LanguageRule;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GarbageCollectorType;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.JvmType;
import com.fenvetra.ee.agent.appagent.stream.filter.config.XMLConfigParser;
import com.fenvetra.ee.agent.appagent.stream.filter.config.XMLFilterConfigLexer;

import org.w3c.dom.Document;

/**
 * This class initializes the expressions for the GC log files
 *
 */
public class GCFilterFactory {
    /**
     * An expression to filter YoungGC event logs.
     *
     * @param jvm - jvm vendor
     * @param gctype - gc type
     * @param jvmMajorVersion - major version of the jvm version
     * @return
     * @throws Exception in case of any error.
     */
    public static Expression getYoungGCEventFilter(JvmType jvm, GarbageCollectorType gctype, Double jvmMajorVersion)
            throws Exception {

        LanguageRule rule = GCConfigFactory.getYoungGCEventFilterConfig(jvm, gctype, jvmMajorVersion);
        return generateExpression(rule);
    }

    /**
     * An expression to filter Full GC log messages.
     *
     * @param jvm - jvm vendor
     * @param gctype - gc type
     * @param jvmMajorVersion - major version of the jvm version
     * @return
     * @throws Exception
     */
    public static Expression getFullGCEventFilter(JvmType jvm, GarbageCollectorType gctype, Double jvmMajorVersion)
            throws Exception {
        LanguageRule rule = GCConfigFactory.getFullGCEventFilterConfig(jvm, gctype, jvmMajorVersion);
        return generateExpression(rule);
    }

    /**
     * Generates an expression from the user received configs.
     *
     * @param id - the id of the outermost disjunction.
     * @param filterConfig - custom gc filter configs
     * @return expression
     * @throws Exception
     */
    public static Expression getCustomEventFilter(String id, String[] filterConfig) throws Exception {
        // The id names the outermost disjunction, so the custom configs are combined as
        // alternatives.
        LanguageRule rule = GCConfigConstants.generateCustomLanguageRuleWithDisjunctions(id, filterConfig);
        return generateExpression(rule);
    }

    public static Expression generateExpression(LanguageRule rule) throws Exception {
        // Compared by reference, so only the shared EMPTY_RULE instance counts as empty; an equal
        // but distinct rule is still parsed.
        if(rule != GCConfigConstants.EMPTY_RULE) {
            Lexer<Document> lexer = new XMLFilterConfigLexer<Document>(rule);
            Parser parser = new XMLConfigParser();
            ExpressionBuilder expressionBuilder =
                    new ExpressionBuilder().withLexer(lexer).withParser(parser);
            // A new lexer, parser and builder are created for every rule, so built expressions
            // share no parser state.
            return expressionBuilder.getExpression();
        }

        // no expression for an empty rule
        return null;
    }
}
