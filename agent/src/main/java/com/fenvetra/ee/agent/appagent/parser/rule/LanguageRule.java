/*
 * Exposes the text of one rule as a single string through getRule.
 */
package com.fenvetra.ee.agent.appagent.parser.rule;

public interface LanguageRule {
    
    String getRule();
    
}
