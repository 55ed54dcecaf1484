/*
 * Finds HTML insertion points with case-insensitive regexes: the first opening head or body tag
 * and the first closing body or html tag, each as a start offset, or -1 when absent.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlHelper {

   /**
    * Requires whitespace or '>' right after the tag name, so '<header' or '<bodyx' do not match.
    */
   private static final String AFTER_TAGNAME = "(?:\\s|>)";

   private static final Pattern HEAD_REGEX = Pattern.compile("<(?:head|body)" + AFTER_TAGNAME, Pattern.CASE_INSENSITIVE);

   private static final Pattern FOOT_REGEX = Pattern.compile("</(?:body|html)" + AFTER_TAGNAME, Pattern.CASE_INSENSITIVE);

   public static int findIndexAfterTagEnd(String html, int headIndex) {
      int i = html.indexOf('>', headIndex);
      // Offset just past the next '>' at or after headIndex, e.g. '<body a>' at 0 gives 8; stays
      // -1 when none exists.
      return i != -1 ? i + 1 : i;
   }

   public static int findFooterIndex(String html) {
      Matcher matcher = FOOT_REGEX.matcher(html);
      // Only the first match counts, so the earliest closing tag wins.
      if (matcher.find()) {
         return matcher.start();
      }
      return -1;
   }

   public static int findHeaderIndex(String html) {
      Matcher matcher = HEAD_REGEX.matcher(html);
      if (matcher.find()) {
         return matcher.start();
      }
      return -1;
   }

}
