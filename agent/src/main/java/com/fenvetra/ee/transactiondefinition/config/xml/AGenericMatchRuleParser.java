package com.fenvetra.ee.transactiondefinition.config.xml;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.GenericMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/**
 * Reads a rule element whose children are all string conditions (filter-type, filter-value) into
 * a {@link GenericMatchRule}, each condition under its element name. Children without a
 * filter-type are skipped.
 */
public abstract class AGenericMatchRuleParser extends AMatchRuleParser implements IMatchPointRuleParser {

    public IMatchPointRule parseMatchRule(Element matchRuleElement) {
        return parse(matchRuleElement);
    }

    public GenericMatchRule parse(Element element) {
        GenericMatchRule rule = new GenericMatchRule(getMatchRuleTagName());
        // A missing element yields a rule with only its tag name and the defaults set.
        if (element == null) {
            return rule;
        }
        parseCommon(element, rule);
        // A null name takes every direct child element, whatever its tag.
        for (Element child : children(element, null)) {
            // A blank or missing filter-type skips the child, so it adds no condition.
            if (!isBlank(child.getAttribute(FILTER_TYPE))) {
                rule.addCondition(child.getTagName(), ParserUtil.convertNode(child));
            }
        }
        return rule;
    }
}
