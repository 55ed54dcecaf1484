/*
 * Leaf that searches its argument with a pattern compiled once at construction. A match returns
 * SUCCESS with the named groups as data; otherwise it returns FAIL with empty data.
 */
package com.fenvetra.ee.agent.appagent.stream.filter;

import com.fenvetra.ee.agent.appagent.parser.regexp.Matcher;
import com.fenvetra.ee.agent.appagent.parser.regexp.Pattern;
import com.fenvetra.ee.agent.appagent.parser.rule.tree.Leaf;
import com.fenvetra.ee.agent.appagent.parser.rule.tree.NodeVisitor;
import com.fenvetra.ee.agent.appagent.parser.rule.tree.VStatus;

public class StringFilter extends Leaf {

   private final String _patternString;
   private final Pattern pattern;

   public StringFilter(final String patternStr) {
      super();
      _patternString = patternStr;
      pattern = Pattern.compile(_patternString);
   }

   public FilterResponse<VStatus, String, String> filter(String input) {

      Matcher m = pattern.matcher(input);

      // find matches anywhere in the input: the pattern "err" succeeds on "an error".
      if (m.find()) {
         return new FilterResponse<VStatus, String, String>(this.getId(), VStatus.SUCCESS, m.namedGroups());
      }

      return new FilterResponse<VStatus, String, String>(this.getId(), VStatus.FAIL);
   }

   @Override
   public <R, A> R accept(NodeVisitor visitor, A arg) throws Exception {
      // The visit argument must be a String; any other non-null type throws ClassCastException
      // here.
      return (R) this.filter((String) arg);
   }

   @Override
   public String toString() {
      return _patternString;
   }
}
