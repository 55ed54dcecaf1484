/*
 * Holds the state shared by rule-tree nodes: a synchronized LinkedList of children, a root flag,
 * an id and a hit counter advanced by hit(). Visitors reach the concrete node type through accept.
 * The two sort methods reorder the children list in place by hit count and then return it, so the
 * new order is also what any later getChildren call sees.
 */
package com.fenvetra.ee.agent.appagent.parser.rule.tree;

import com.fenvetra.ee.agent.appagent.parser.Expression;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.naming.OperationNotSupportedException;

public abstract class NodeBase implements Expression<NodeVisitor> {
    private boolean isRoot = false;
    private volatile AgentAtomicIntegerImpl hitCount = new AgentAtomicIntegerImpl(0);
    private String id = null;

    protected List<NodeBase> children;

    public NodeBase() {
        children =Collections.synchronizedList(new LinkedList<NodeBase>());
    }

    public List<NodeBase> getChildren() {
        return children;
    }

    /**
     * Null children are ignored; duplicates are allowed, and children keep insertion order.
     */
    public void addChild(NodeBase c) throws OperationNotSupportedException {
        if(c != null) {
            this.children.add(c);
        }
    }

    /**
     * Removes the first equal child and reports whether one was found; a null argument returns
     * false without touching the list.
     */
    public boolean removeChild(NodeBase c) throws OperationNotSupportedException {
        if(c != null) {
            return this.children.remove(c);
        }
        return false;
    }

    public boolean isRoot() {
        return this.isRoot;
    }

    public void makeRoot() {
        this.isRoot = true;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void hit() {
        this.hitCount.getAndIncrement();
    }

    public long getHitCount() {
        return this.hitCount.get();
    }

    /**
     * Sorts children by ascending hit count, lowest first: hits 5, 2, 9 become 2, 5, 9, and equal
     * counts keep their current order because Collections.sort is stable. Returns the same list
     * object, now reordered.
     */
    public List<NodeBase> getChildrenBasedOnHighHitCount() {
        Collections.sort(children, new Comparator<NodeBase>() {
            public int compare(NodeBase node1, NodeBase node2) {
                return (int)(node1.getHitCount() - node2.getHitCount());
            }
        });
        return getChildren();
    }

    /**
     * Sorts children by descending hit count, so hits 5, 2, 9 become 9, 5, 2, with equal counts
     * keeping their current order.
     */
    public List<NodeBase> getChildrenBasedOnLowHitCount() {
        Collections.sort(children, new Comparator<NodeBase>() {
            public int compare(NodeBase node1, NodeBase node2) {
                return (int)(node2.getHitCount() - node1.getHitCount());
            }
        });
        return getChildren();
    }

}
