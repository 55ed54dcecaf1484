/*
 * Builds a filter expression tree from an XML DOM document that the lexer hands over. setLexer
 * stores the lexer only when it is an XMLFilterConfigLexer, and getExpression throws until one is
 * set. getExpression reads the document and passes its root element to parseElement. parseElement
 * walks the child elements recursively, turning each "node" element into an OR, AND, NOT or BLOCK
 * node built from its own children, or into a StringFilter leaf for FILTER. The first node built
 * among the root's children becomes the returned expression.
 */
package com.fenvetra.ee.agent.appagent.stream.filter.config;

import com.fenvetra.ee.agent.appagent.parser.Expression;
import com.fenvetra.ee.agent.appagent.parser.Lexer;
import com.fenvetra.ee.agent.appagent.parser.Parser;
import com.fenvetra.ee.agent.appagent.parser.rule.tree.AndNode;
import com.fenvetra.ee.agent.appagent.parser.rule.tree.BlockNode;
import com.fenvetra.ee.agent.appagent.parser.rule.tree.NodeBase;
import com.fenvetra.ee.agent.appagent.parser.rule.tree.NotNode;
import com.fenvetra.ee.agent.appagent.parser.rule.tree.OrNode;
import com.fenvetra.ee.agent.appagent.stream.filter.StringFilter;
import com.fenvetra.ee.util.string.StringOperations;

import javax.naming.OperationNotSupportedException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLConfigParser implements Parser {

    /**
     * Stays null unless setLexer receives an XMLFilterConfigLexer.
     */
    private Lexer lexer;

    /**
     * A lexer of any other type is ignored without error, and the previous lexer is kept; the
     * parser is returned so calls can be chained.
     */
    public Parser setLexer(Lexer lexer) {
        if (lexer instanceof XMLFilterConfigLexer) {
            this.lexer = lexer;
        }
        return this;
    }

    public Expression getExpression() throws Exception {
        if (lexer != null) {
            // Relies on the lexer returning a DOM Document from getNextLine; anything else fails
            // the cast here.
            Document document = (Document) lexer.getNextLine();
            Element rootElement = document.getDocumentElement();
            // DOM normalize merges adjacent text nodes and drops empty ones across the whole
            // subtree before it is walked.
            rootElement.normalize();
            // The first non-null child slot is taken, so whitespace or other non-"node" children
            // before it are passed over.
            NodeBase root = null;
            for (NodeBase candidate : parseElement(rootElement)) {
                if (candidate != null) {
                    root = candidate;
                    break;
                }
            }
            root.makeRoot();
            return root;
        } else {
            throw new Exception("Lexer is not set...");
        }
    }

    /**
     * The result has one slot per DOM child, in document order, including text and comment nodes.
     * Slots for anything that does not become a tree node stay null, and composite nodes receive
     * these arrays whole through addChild.
     */
    private static NodeBase[] parseElement(Element element) throws OperationNotSupportedException {
        NodeList nodeList = element.getChildNodes();
        int noOfChildren = nodeList.getLength();
        NodeBase[] children = new NodeBase[noOfChildren];

        for (int i = 0; i < noOfChildren; i++) {
            Node node = nodeList.item(i);
            // Only elements named "node" that carry at least one attribute are read; the cast to
            // Element depends on that check.
            if (node.getNodeName().equals("node") && node.hasAttributes()) {
                Element childElement = (Element) node;
                String id = childElement.getAttribute("id");
                // Type matching is exact and case-sensitive, so "or" or an unknown type leaves the
                // slot null and skips that element's subtree.
                if (childElement.getAttribute("type").equals("OR")) {
                    NodeBase newNode = new OrNode();
                    newNode.setId(id);
                    NodeBase[] newNodeChildren = parseElement(childElement);
                    for (NodeBase child : newNodeChildren) {
                        newNode.addChild(child);
                    }
                    children[i] = newNode;
                } else if (childElement.getAttribute("type").equals("AND")) {
                    NodeBase newNode = new AndNode();
                    newNode.setId(id);
                    NodeBase[] newNodeChildren = parseElement(childElement);
                    for (NodeBase child : newNodeChildren) {
                        newNode.addChild(child);
                    }
                    children[i] = newNode;
                } else if (childElement.getAttribute("type").equals("NOT")) {
                    NodeBase newNode = new NotNode();
                    newNode.setId(id);
                    NodeBase[] newNodeChildren = parseElement(childElement);
                    for (NodeBase child : newNodeChildren) {
                        newNode.addChild(child);
                    }
                    children[i] = newNode;
                } else if (childElement.getAttribute("type").equals("BLOCK")) {
                    NodeBase newNode = new BlockNode();
                    newNode.setId(id);
                    NodeBase[] newNodeChildren = parseElement(childElement);
                    for (NodeBase child : newNodeChildren) {
                        newNode.addChild(child);
                    }
                    children[i] = newNode;
                } else if (childElement.getAttribute("type").equals("FILTER")) {
                    // A FILTER element's children are not read; only its pattern attribute is.
                    String pattern = childElement.getAttribute("pattern");
                    // The leaf is built only when StringOperations.isNotEmpty accepts the pattern;
                    // otherwise the slot stays null.
                    if (StringOperations.isNotEmpty(pattern)) {
                        NodeBase newNode = new StringFilter(pattern);
                        newNode.setId(id);
                        children[i] = newNode;
                    }
                }
            }
        }

        return children;
    }

}
