/*
 * Builds POJO match rules for legacy Play controllers. The Java rule matches classes inheriting
 * from the Play Java controller class, and the Scala rule matches implementers of the Play Scala
 * controller interface. Both use one shared method matcher.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

@Deprecated
public class PlayFrameworkMatchRule extends POJOMatchRule {
    private static final long serialVersionUID = 1L;

    private static final String NOT_TODO_REGEX = "(?!^TODO$)(^.*$)";
    /**
     * A single static array passed to every instance built here.
     */
    private static final StringMatch[] methodMatch = {new StringMatch(StringMatchType.REGEX, NOT_TODO_REGEX)};

    public PlayFrameworkMatchRule(POJOMatchType matchType, StringMatch matchInfo) {
        super(matchType, matchInfo, methodMatch);
    }

    static PlayFrameworkMatchRule getJavaPlayMatchRule() {
        return new PlayFrameworkMatchRule(POJOMatchType.INHERITS_FROM_CLASS, new StringMatch(StringMatchType.EQUALS, ScalaConstants.PLAY_JAVA_CONTROLLER));
    }

    static PlayFrameworkMatchRule getScalaPlayMatchRule() {
        return new PlayFrameworkMatchRule(POJOMatchType.IMPLEMENTS_INTERFACE, new StringMatch(StringMatchType.EQUALS, ScalaConstants.PLAY_SCALA_CONTROLLER));
    }
}
