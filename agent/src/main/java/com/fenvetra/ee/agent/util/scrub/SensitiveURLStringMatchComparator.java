/*
 * Orders SensitiveURLConfig rules by the match type of their URL filter, using a fixed rank table
 * filled in the constructor: EQUALS 1, INLIST 2, STARTSWITH 3, ENDSWITH 4, CONTAINS 5, REGEX 6 and
 * NOT_EMPTY 7. compare looks up both ranks and compares them, so lower ranks sort first.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.agent.util.adapters.IComparatorAdapter;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.nullable.NullableTypeUtil;

import java.util.HashMap;

public class SensitiveURLStringMatchComparator implements IComparatorAdapter<SensitiveURLConfig> {

    /**
     * Each instance fills its own table once in the constructor and never changes it afterwards.
     */
    private HashMap<StringMatchBootType, Integer> stringMatchBootTypePriorities = new HashMap<StringMatchBootType, Integer>();

    public SensitiveURLStringMatchComparator() {
        this.stringMatchBootTypePriorities.put(StringMatchBootType.EQUALS, 1);
        this.stringMatchBootTypePriorities.put(StringMatchBootType.INLIST, 2);
        this.stringMatchBootTypePriorities.put(StringMatchBootType.STARTSWITH, 3);
        this.stringMatchBootTypePriorities.put(StringMatchBootType.ENDSWITH, 4);
        this.stringMatchBootTypePriorities.put(StringMatchBootType.CONTAINS, 5);
        this.stringMatchBootTypePriorities.put(StringMatchBootType.REGEX, 6);
        this.stringMatchBootTypePriorities.put(StringMatchBootType.NOT_EMPTY, 7);
    }

    private Integer getPriority(final StringMatchBootType stringMatchBootType) {
        return this.stringMatchBootTypePriorities.get(NullableTypeUtil.getNonNullableValue(stringMatchBootType));
    }

    @Override
    public int compare(final SensitiveURLConfig filter1,
                       final SensitiveURLConfig filter2) {

        final Integer priority1 = this.getPriority((StringMatchBootType) NullableTypeUtil.getNonNullableValue(filter1.getUrlMatchFilter().getMatchType()));
        final Integer priority2 = this.getPriority((StringMatchBootType) NullableTypeUtil.getNonNullableValue(filter2.getUrlMatchFilter().getMatchType()));

        // Configs with the same match type compare as equal, so their relative order depends on
        // the sort the caller uses.
        return priority1.compareTo(priority2);
    }
}
