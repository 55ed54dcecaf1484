/*
 * Builds the converted object for StringMatchConverter from a match type that is already
 * translated. The shared ALWAYS_MATCH sentinel on each side is recognised by identity and mapped
 * to the other side's sentinel instead of being rebuilt. Any other instance becomes a new object
 * whose match type, pattern, inverse flag, in-list, extended match type, extended pattern and
 * regex groups are set from the source.
 */
package com.fenvetra.ee.util.dtoconvert;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

/**
 * This helper class is used to call static methods of itself and its super class, without allowing access from the
 * outside world
 */
class StringMatchConverterHelper extends  ABootConverter{
    private final static StringMatchBoot ALWAYS_MATCH = StringMatchBoot.ALWAYS_MATCH;

    public static StringMatchBoot convertToStringMatchBoot(StringMatch stringMatch, StringMatchBootType matchBootType) {
        // This is an identity check, so a StringMatch that only looks equal to the shared constant
        // is copied field by field instead of becoming the sentinel.
        if (stringMatch == StringMatch.ALWAYS_MATCH) {
            return ALWAYS_MATCH;
        }
        StringMatchBoot returnObject = new StringMatchBoot();

        returnObject = new StringMatchBoot();
        returnObject.setMatchType(matchBootType);
        returnObject.setMatchPattern(stringMatch.getMatchPattern());
        returnObject.setInverse(stringMatch.isInverse());
        returnObject.setInList(stringMatch.getInList());
        returnObject.setExtendedMatchType(stringMatch.getExtendedMatchType());
        returnObject.setExtendedMatchPattern(stringMatch.getExtendedMatchPattern());
        returnObject.setRegexGroups(stringMatch.getRegexGroups());
        return returnObject;
    }

    /**
     * A null stringMatchBoot is not the sentinel, so it reaches the else branch and throws
     * NullPointerException at the first getter there.
     */
    public static StringMatch convertToStringMatch(StringMatchBoot stringMatchBoot, StringMatchType matchType) {
        StringMatch returnObject;
        // Compared by reference against StringMatchBoot.ALWAYS_MATCH, which is the same object as
        // the helper's private ALWAYS_MATCH constant.
        if (stringMatchBoot == StringMatchBoot.ALWAYS_MATCH) {
            returnObject=StringMatch.ALWAYS_MATCH;
        }
        else
        {
            returnObject = new StringMatch();
            returnObject.setMatchType(matchType);
            returnObject.setMatchPattern(stringMatchBoot.getMatchPattern());
            returnObject.setInverse(stringMatchBoot.isInverse());
            returnObject.setInList(stringMatchBoot.getInList());
            returnObject.setExtendedMatchType(stringMatchBoot.getExtendedMatchType());
            returnObject.setExtendedMatchPattern(stringMatchBoot.getExtendedMatchPattern());
            returnObject.setRegexGroups(stringMatchBoot.getRegexGroups());
        }
        return returnObject;
    }
}
