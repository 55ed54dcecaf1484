/*
 * Expression that matches nothing: any visit yields a FAIL response with the fixed id, whose path
 * is ":<NOPEXPR>", and empty data.
 */
package com.fenvetra.ee.agent.appagent.stream.filter;

import com.fenvetra.ee.agent.appagent.parser.Expression;
import com.fenvetra.ee.agent.appagent.parser.rule.tree.VStatus;

public class NopExpression implements Expression<FilterNodeVisitor> {
   private static final String NODEID = "<NOPEXPR>";

   @Override
   public <R, A> R accept(final FilterNodeVisitor visitor, final A arg) throws Exception {
      return (R)new FilterResponse<VStatus, String, String>(NODEID, VStatus.FAIL);
   }
}
