/*
 * Orders StringMatch objects by a fixed cost rank of their match type, cheapest first, so callers
 * can try inexpensive checks before costly ones such as regular expressions. Null matches sort
 * after all non-null ones, and types missing from the rank table sort after every ranked type.
 * Matches of the same type compare equal, so their relative order depends on the sort algorithm
 * used.
 */
package com.fenvetra.ee.agent.util.stringmatch;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.Map;

public class StringMatchIncreasingCostComparator implements Comparator<StringMatch> {
    /**
     * Filled once in the constructor and only read afterwards.
     */
    private final Map<StringMatchType, Integer> typeCostMap = new EnumMap<StringMatchType, Integer>(StringMatchType.class);

    public StringMatchIncreasingCostComparator() {
        this.typeCostMap.put(StringMatchType.NOT_EMPTY, Integer.valueOf(1));
        this.typeCostMap.put(StringMatchType.STARTSWITH, Integer.valueOf(2));
        this.typeCostMap.put(StringMatchType.ENDSWITH, Integer.valueOf(3));
        this.typeCostMap.put(StringMatchType.EQUALS, Integer.valueOf(4));
        this.typeCostMap.put(StringMatchType.CONTAINS, Integer.valueOf(5));
        this.typeCostMap.put(StringMatchType.INLIST, Integer.valueOf(6));
        this.typeCostMap.put(StringMatchType.REGEX, Integer.valueOf(7));
    }

    /**
     * Unranked or null types get Integer.MAX_VALUE, which places them after REGEX (7).
     */
    private int getPriority(StringMatchType stringMatchType) {
        Integer ret = this.typeCostMap.get(stringMatchType);
        if (ret == null) {
            return 2147483647;
        }
        return ret.intValue();
    }

    public int compare(StringMatch match1, StringMatch match2) {
        if ((match1 == null) && (match2 == null)) {
            return 0;
        }
        if (match1 == null) {
            return 1;
        }
        if (match2 == null) {
            return -1;
        }
        int priority1 = getPriority(match1.getMatchType());
        int priority2 = getPriority(match2.getMatchType());
        // Comparing explicitly rather than subtracting avoids overflow when one side is
        // Integer.MAX_VALUE. For example, EQUALS (4) against REGEX (7) gives -1.
        if (priority1 == priority2) {
            return 0;
        }
        return priority1 < priority2 ? -1 : 1;
    }
}
