/*
 * Builds a POJOMatchRule from a pojo-rule element. Unlike the EJB and servlet readers, it raises
 * IllegalArgumentException for a null element, a missing match-class or a match-class without a
 * name child, instead of returning a partial rule. After parseCommon and the class condition, it
 * reads the optional method, module and exclude string matches, the background-task flag and any
 * split-config entries.
 */
package com.fenvetra.ee.transactiondefinition.config.xml.pojo;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchTypeHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;
import com.fenvetra.ee.transactiondefinition.config.xml.AMatchRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;

import java.util.List;

/**
 * Reads a pojo-rule element:
 * <pre>
 * &lt;pojo-rule enabled="true" priority="0" background-task="false"&gt;
 *   &lt;match-class type="matches-class"&gt;&lt;name filter-type="EQUALS" filter-value="com.x.Service"/&gt;&lt;/match-class&gt;
 *   &lt;match-method filter-type="EQUALS" filter-value="handle"/&gt;   (one or more; none matches every method)
 *   &lt;match-module filter-type=... filter-value=.../&gt;
 *   &lt;split-config type="1" operation="1.getName()"/&gt;
 *   &lt;excludes filter-type=... filter-value=.../&gt;
 * &lt;/pojo-rule&gt;
 * </pre>
 * match-class is required; its type defaults to matches-class.
 */
public class POJOMatchRuleParser extends AMatchRuleParser implements IMatchPointRuleParser {

    public String getMatchRuleTagName() {
        return POJO_RULE;
    }

    public IMatchPointRule parseMatchRule(Element matchRuleElement) {
        return parse(matchRuleElement);
    }

    public POJOMatchRule parse(Element element) {
        if (element == null) {
            throw new IllegalArgumentException("No " + POJO_RULE + " element");
        }
        POJOMatchRule rule = new POJOMatchRule();
        // parseCommon runs before the match-class checks, so a bad priority is reported ahead of a
        // missing match-class.
        parseCommon(element, rule);
        Element classElement = firstChild(element, "match-class");
        if (classElement == null) {
            throw new IllegalArgumentException("A " + POJO_RULE + " needs a match-class element");
        }
        String type = classElement.getAttribute(TYPE);
        // A blank type falls back to MATCHES_CLASS; any other text is resolved by
        // POJOMatchTypeHelper.
        rule.setMatchClassType(isBlank(type) ? POJOMatchType.MATCHES_CLASS : POJOMatchTypeHelper.getEnumValue(type));
        // The class condition sits in a name child of match-class, not in match-class itself.
        rule.setClassMatch(stringMatch(classElement, NAME));
        if (rule.getClassMatch() == null) {
            throw new IllegalArgumentException("A " + POJO_RULE + " match-class needs a name element");
        }
        rule.setMethodMatch(stringMatches(element, "match-method"));
        rule.setModuleMatch(stringMatch(element, "match-module"));
        rule.setExcludes(stringMatch(element, "excludes"));
        // Only "true", in any case, turns background-task on; an absent attribute gives false.
        rule.setBackgroundTask(Boolean.parseBoolean(element.getAttribute("background-task")));
        List<Element> splits = children(element, "split-config");
        // Without split-config children, setSplitConfig is never called.
        if (!splits.isEmpty()) {
            SplitConfig[] splitConfigs = new SplitConfig[splits.size()];
            for (int i = 0; i < splitConfigs.length; i++) {
                Element split = splits.get(i);
                try {
                    // type is trimmed before parsing, so " 1 " gives 1; an empty or non-numeric
                    // type such as "a" is rethrown as IllegalArgumentException with the raw text,
                    // and operation such as "1.getName()" is passed on unchanged.
                    splitConfigs[i] = new SplitConfig(Integer.parseInt(split.getAttribute(TYPE).trim()), split.getAttribute("operation"));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid split-config type [" + split.getAttribute(TYPE) + "]");
                }
            }
            rule.setSplitConfig(splitConfigs);
        }
        return rule;
    }
}
