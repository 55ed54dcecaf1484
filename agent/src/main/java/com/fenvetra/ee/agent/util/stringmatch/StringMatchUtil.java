/*
 * Sorts a string-match array by increasing match cost through CollectionHelper, using one shared
 * comparator instance. A null array is ignored, and null entries inside the array sort last.
 */
package com.fenvetra.ee.agent.util.stringmatch;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.Comparator;

public class StringMatchUtil {
  private static final Comparator<StringMatch> INCREASING_COST_COMPARATOR = new StringMatchIncreasingCostComparator();

  public static void sortByIncreasingCost(StringMatch[] stringMatches) {
    if (stringMatches == null) {
      return;
    }

    CollectionHelper.sort(stringMatches, INCREASING_COST_COMPARATOR);
  }
}
