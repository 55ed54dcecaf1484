/*
 * Evaluates a rule tree against an argument. And, Or and Not nodes visit their children through
 * accept, combine the child statuses and hand the result to afterVisit. On success, afterVisit
 * counts a hit on the node and merges the child responses into the node's own response. When the
 * matching node is the root, it also sends an event notification and calls cleanup. Hit counts set
 * the order of evaluation: And tries children by low hit count and Or by high hit count, and each
 * stops at the first decisive child. Block nodes are rejected.
 */
package com.fenvetra.ee.agent.appagent.stream.filter;

import com.fenvetra.ee.agent.appagent.event.EventNotifier;
import com.fenvetra.ee.agent.appagent.parser.rule.tree.AndNode;
import com.fenvetra.ee.agent.appagent.parser.rule.tree.BlockNode;
import com.fenvetra.ee.agent.appagent.parser.rule.tree.Leaf;
import com.fenvetra.ee.agent.appagent.parser.rule.tree.NodeBase;
import com.fenvetra.ee.agent.appagent.parser.rule.tree.NodeVisitor;
import com.fenvetra.ee.agent.appagent.parser.rule.tree.NotNode;
import com.fenvetra.ee.agent.appagent.parser.rule.tree.OrNode;
import com.fenvetra.ee.agent.appagent.parser.rule.tree.VStatus;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.naming.OperationNotSupportedException;

public class FilterNodeVisitor<K,V,A> extends EventNotifier implements NodeVisitor<FilterResponse<VStatus, K, V>, A> {

   /**
    * Hook run first by every visit except the BlockNode one; subclasses may override it.
    */
   protected void beforeVisit(final NodeBase node, final A arg) {
      //does nothing.
   }

   /**
    * A FAIL returns a bare response holding only this node's id, and child data is dropped. Traced
    * with StringFilter children: an And node "a" whose leaves "b" and "c" both match starts at
    * ":a" and ends at ":a:b:c", with both leaves' groups in its data.
    */
   protected FilterResponse<VStatus, K, V> afterVisit(NodeBase node, VStatus status, List<FilterResponse<VStatus, K, V>> resultlist) {
      FilterResponse<VStatus, K, V> response = new FilterResponse<VStatus, K, V>(node.getId(), status);

      if (status == VStatus.SUCCESS) {
         //filter matched. Increase hit count.
         node.hit();

         for (FilterResponse<VStatus, K, V> r : resultlist) {
            response.mergeResponse(r);
         }

         if (node.isRoot()) {
            //rule matched up to the root node, so it has succeeded: send out an event notification, then clean up.
            sendNotification(response.generateEvent("filter", "filter-id", 1));
            cleanup();
         }
      }
      return response;
   }

   /**
    * Empty hook run after a root match's notification, for subclasses to override.
    */
   protected void cleanup() {

   }

   @Override
   public FilterResponse<VStatus, K, V> visit(AndNode node, A arg) throws Exception {
      beforeVisit(node, arg);

      // The first FAIL ends the loop, so later children are neither evaluated nor hit. A node with
      // no children succeeds.
      List<NodeBase> children = node.getChildrenBasedOnLowHitCount();

      List<FilterResponse<VStatus, K, V>> resultlist = new LinkedList<FilterResponse<VStatus, K, V>>();

      VStatus status = VStatus.SUCCESS;
      FilterResponse<VStatus, K, V> r;

      for (NodeBase e : children) {
         // accept is generic, hence the raw cast back to FilterResponse.
         r = (FilterResponse) e.accept(this, arg);
         resultlist.add(r);

         if (r.getStatus() == VStatus.FAIL) {
            status = VStatus.FAIL;
            break;
         }
      }

      return afterVisit(node, status, resultlist);
   }

   @Override
   public FilterResponse<VStatus, K, V> visit(OrNode node, A arg) throws Exception {
      beforeVisit(node, arg);

      // The first SUCCESS ends the loop. With no children, or with every child failing, the status
      // stays FAIL and the list holds null, which afterVisit never merges on FAIL.
      List<NodeBase> children = node.getChildrenBasedOnHighHitCount();
      FilterResponse<VStatus, K, V> result = null;
      FilterResponse<VStatus, K, V> r;
      VStatus status = VStatus.FAIL;

      for (NodeBase e : children) {

         r = (FilterResponse) e.accept(this, arg);

         if (r.getStatus() == VStatus.SUCCESS) {
            status = VStatus.SUCCESS;
            result = r;
            break;
         }
      }

      // Only the winning child's response is merged, so the path and data come from that one
      // branch.
      return afterVisit(node, status, Collections.singletonList(result));
   }

   @Override
   public FilterResponse<VStatus, K, V> visit(BlockNode node, A arg) throws OperationNotSupportedException {
      // Any tree that contains a block node makes evaluation throw here.
      throw new OperationNotSupportedException();
   }

   @Override
   public FilterResponse<VStatus, K, V> visit(NotNode node, A arg) throws Exception {
      beforeVisit(node, arg);

      List<NodeBase> children = node.getChildren();
      FilterResponse<VStatus, K, V> result = null;
      VStatus status = VStatus.FAIL;
      FilterResponse<VStatus, K, V> r;

      // only the first child is negated
      Iterator<NodeBase> iterator = children.iterator();
      // Only the first child counts; with no children the node fails. If that child fails, the
      // node succeeds, but mergeResponse then skips the child because its status differs, so the
      // path holds only this node's id.
      if (iterator.hasNext()) {
         NodeBase e = iterator.next();

         r = (FilterResponse) e.accept(this, arg);
         result = r;

         if (r.getStatus() == VStatus.FAIL) {
            status = VStatus.SUCCESS;
         }
      }

      return afterVisit(node, status, Collections.singletonList(result));
   }

   @Override
   public FilterResponse<VStatus, K, V> visit(Leaf node, A arg) throws Exception {
      beforeVisit(node, arg);

      // The node's own accept supplies the status; on success its data and path are merged under a
      // new response carrying the leaf's id.
      FilterResponse<VStatus, K, V> result = (FilterResponse)node.accept(this, arg);

      return afterVisit(node, result.getStatus(), Collections.singletonList(result));
   }
}
