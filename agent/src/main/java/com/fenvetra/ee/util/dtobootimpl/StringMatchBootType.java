package com.fenvetra.ee.util.dtobootimpl;

/**
 * How a StringMatchBoot compares its pattern with a value. The names are those of the controller's
 * StringMatchType, which the converters map by name.
 */
public enum StringMatchBootType
{
    /**
     * setExtendedMatchType reads these names with valueOf, so renaming one changes which names are
     * accepted.
     */
    EQUALS,
    STARTSWITH,
    ENDSWITH,
    CONTAINS,
    REGEX,
    INLIST,
    NOT_EMPTY
}
