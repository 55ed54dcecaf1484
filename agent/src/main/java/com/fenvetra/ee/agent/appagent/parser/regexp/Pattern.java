package com.fenvetra.ee.agent.appagent.parser.regexp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A regular expression with named groups whose names may hold any characters but '>' (for
 * example "es-start") and may repeat. The names are taken out of the expression, "(?&lt;name&gt;...)"
 * becomes a plain capturing group, and the rest compiles as a java.util.regex pattern; the group
 * numbers of the names are kept so a match can be read by name.
 */
public class Pattern
{
    private final String namedPattern;

    private final java.util.regex.Pattern pattern;

    /**
     * Name of each capturing group by group number - 1; null for unnamed groups.
     */
    private final List<String> groupNames;

    /**
     * Group names are collected while the expression is rewritten, so the list order matches the
     * group numbers that java.util.regex assigns to the rewritten text.
     */
    private Pattern(String namedPattern, int flags)
    {
        this.namedPattern = namedPattern;
        List<String> names = new ArrayList<String>();
        String standard = stripGroupNames(namedPattern, names);
        this.groupNames = Collections.unmodifiableList(names);
        // Only the rewritten text is compiled, so java.util.regex never sees a group name. The
        // flags apply to it unchanged.
        this.pattern = java.util.regex.Pattern.compile(standard, flags);
    }

    public static Pattern compile(String regex)
    {
        return new Pattern(regex, 0);
    }

    public static Pattern compile(String regex, int flags)
    {
        return new Pattern(regex, flags);
    }

    public Matcher matcher(CharSequence input)
    {
        return new Matcher(this, pattern.matcher(input));
    }

    /**
     * The expression as written, with its group names.
     */
    public String namedPattern()
    {
        return namedPattern;
    }

    /**
     * The expression as compiled, without group names.
     */
    public String standardPattern()
    {
        return pattern.pattern();
    }

    public java.util.regex.Pattern pattern()
    {
        return pattern;
    }

    public int flags()
    {
        return pattern.flags();
    }

    /**
     * Group name by group number - 1, null for unnamed groups.
     */
    public List<String> groupNames()
    {
        return groupNames;
    }

    /**
     * Group numbers (1-based) named name, in order; empty when the name is unknown.
     */
    public List<Integer> groupIndexes(String name)
    {
        // A fresh list on every call; names usually occur once, hence the capacity of 1.
        List<Integer> indexes = new ArrayList<Integer>(1);
        for (int i = 0; i < groupNames.size(); i++)
        {
            // Unnamed groups are stored as null and never match here. A null name throws
            // NullPointerException.
            if (name.equals(groupNames.get(i)))
            {
                // Stored index i is group i + 1, because group 0 is the whole match.
                indexes.add(i + 1);
            }
        }
        return indexes;
    }

    /**
     * Copies the expression without group names and records, for each capturing group in order,
     * its name or null. Escaped characters and character classes are copied as they are, so
     * parentheses in them count for nothing; "(?" forms other than a named group do not capture.
     */
    static String stripGroupNames(String regex, List<String> names)
    {
        StringBuilder out = new StringBuilder(regex.length());
        int len = regex.length();
        int i = 0;
        boolean inClass = false;
        while (i < len)
        {
            char c = regex.charAt(i);
            if (c == '\\')
            {
                out.append(c);
                // A trailing lone backslash is copied as it is and left for compile to judge.
                if (i + 1 < len)
                {
                    char next = regex.charAt(i + 1);
                    out.append(next);
                    i += 2;
                    // \Q...\E quotes everything up to \E
                    if (next == 'Q')
                    {
                        int end = regex.indexOf("\\E", i);
                        // Without a closing \E the rest of the expression is quoted, so nothing
                        // after \Q is scanned for groups.
                        end = end < 0 ? len : end + 2;
                        out.append(regex, i, end);
                        i = end;
                    }
                }
                else
                {
                    i++;
                }
                continue;
            }
            // The first unescaped ']' ends the class, and a '[' inside it is copied as a plain
            // character.
            if (inClass)
            {
                if (c == ']')
                {
                    inClass = false;
                }
                out.append(c);
                i++;
                continue;
            }
            if (c == '[')
            {
                inClass = true;
                out.append(c);
                i++;
                // a ']' right after '[' or '[^' is a literal
                if (i < len && regex.charAt(i) == '^')
                {
                    out.append('^');
                    i++;
                }
                if (i < len && regex.charAt(i) == ']')
                {
                    out.append(']');
                    i++;
                }
                continue;
            }
            if (c == '(')
            {
                if (i + 1 < len && regex.charAt(i + 1) == '?')
                {
                    // "(?<=" and "(?<!" are look-behinds, not names. For example "(?<es-start>a)"
                    // records "es-start" and writes "(a)".
                    boolean named = i + 2 < len && regex.charAt(i + 2) == '<'
                        && i + 3 < len && regex.charAt(i + 3) != '=' && regex.charAt(i + 3) != '!';
                    if (named)
                    {
                        // The name runs to the first '>', so a name can never contain '>'.
                        int close = regex.indexOf('>', i + 3);
                        if (close < 0)
                        {
                            throw new java.util.regex.PatternSyntaxException("Unterminated group name", regex, i);
                        }
                        String name = regex.substring(i + 3, close);
                        if (name.length() == 0)
                        {
                            throw new java.util.regex.PatternSyntaxException("Empty group name", regex, i);
                        }
                        names.add(name);
                        out.append('(');
                        // Only the "?<name>" part is dropped. The group body is scanned as usual,
                        // so groups nested in it are still counted.
                        i = close + 1;
                        continue;
                    }
                    // non-capturing, look-around or flags
                    out.append(c);
                    i++;
                    continue;
                }
                // A plain '(' captures, so it takes a null slot that keeps later names on the
                // right group numbers.
                names.add(null);
                out.append(c);
                i++;
                continue;
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    @Override
    public String toString()
    {
        return namedPattern;
    }
}
