package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.appdynamics.javax.xml.parsers.DocumentBuilderFactory;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.xml.sax.InputSource;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class DerivedMetricExpressionTest
{
    private static DerivedMetricExpression parse(String xml) throws Exception
    {
        // Whitespace text and comment nodes stay among the child nodes, so the expression has to
        // skip them.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        return new DerivedMetricExpression(root.getTagName(), root.getChildNodes(), null);
    }

    @Test
    void nestedOperationsFoldLeftToRight() throws Exception
    {
        // 10 - (9 / 2) - 1
        assertEquals(4.5, parse("<subtract><static value=\"10\"/> <divide><static value=\"9\"/><static value=\"2\"/></divide>"
            + "<!-- c --><static value=\"1\"/></subtract>").evaluate(), 0.0);
        // ceil is unary: the second operand is ignored
        assertEquals(5.0, parse("<ceil><divide><static value=\"9\"/><static value=\"2\"/></divide><static value=\"100\"/></ceil>").evaluate(), 0.0);
        // The sign follows the dividend, as with Java's %: -7 mod 3 is -1, not 2.
        assertEquals(-1.0, parse("<mod><static value=\"-7\"/><static value=\"3\"/></mod>").evaluate(), 0.0);
    }

    @Test
    void operationWithoutOperandsOrUnknownTagIsRejected()
    {
        // An operation whose content is only whitespace counts as having no operands.
        assertThrows(IllegalArgumentException.class, () -> parse("<add> </add>"));
        assertThrows(IllegalArgumentException.class, () -> parse("<power><static value=\"2\"/></power>"));
        // Static values must parse as whole numbers, even though evaluation yields fractions such
        // as 4.5.
        assertThrows(NumberFormatException.class, () -> parse("<add><static value=\"1.5\"/></add>"));
    }
}
