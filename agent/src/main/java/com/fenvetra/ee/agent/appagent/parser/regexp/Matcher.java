package com.fenvetra.ee.agent.appagent.parser.regexp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Matches a named-group Pattern against an input and reads the groups by name. When a name is
 * used by several groups, the first of them that took part in the match gives its value.
 */
public class Matcher implements MatchResult
{
    private final Pattern parentPattern;

    private final java.util.regex.Matcher matcher;

    /**
     * Package-private, so instances come from Pattern, which supplies the group names and indexes
     * read below.
     */
    Matcher(Pattern parentPattern, java.util.regex.Matcher matcher)
    {
        this.parentPattern = parentPattern;
        this.matcher = matcher;
    }

    public Pattern pattern()
    {
        return parentPattern;
    }

    public boolean find()
    {
        return matcher.find();
    }

    public boolean find(int start)
    {
        return matcher.find(start);
    }

    public boolean matches()
    {
        return matcher.matches();
    }

    public boolean lookingAt()
    {
        return matcher.lookingAt();
    }

    public Matcher reset()
    {
        matcher.reset();
        return this;
    }

    public Matcher reset(CharSequence input)
    {
        matcher.reset(input);
        return this;
    }

    public String replaceAll(String replacement)
    {
        return matcher.replaceAll(replacement);
    }

    /**
     * Values of the capturing groups 1..n in order; null for groups that did not take part.
     */
    @Override
    public List<String> orderedGroups()
    {
        int count = matcher.groupCount();
        List<String> groups = new ArrayList<String>(count);
        for (int i = 1; i <= count; i++)
        {
            groups.add(matcher.group(i));
        }
        return groups;
    }

    /**
     * Name to value of the named groups that took part in the last match, in pattern order.
     */
    @Override
    public Map<String, String> namedGroups()
    {
        Map<String, String> result = new LinkedHashMap<String, String>();
        // Entry i names group i + 1, with null for an unnamed group.
        List<String> names = parentPattern.groupNames();
        for (int i = 0; i < names.size(); i++)
        {
            String name = names.get(i);
            // A name already in the map means an earlier group of that name took part, so later
            // groups of that name are skipped.
            if (name == null || result.containsKey(name))
            {
                continue;
            }
            // Throws IllegalStateException if no match has been attempted or the last attempt
            // failed.
            String value = matcher.group(i + 1);
            // A group that did not take part leaves the name open for a later group of the same
            // name.
            if (value != null)
            {
                result.put(name, value);
            }
        }
        return result;
    }

    @Override
    public String group(String groupName)
    {
        int index = indexOf(groupName);
        return index < 0 ? null : matcher.group(index);
    }

    @Override
    public int start(String groupName)
    {
        int index = indexOf(groupName);
        return index < 0 ? -1 : matcher.start(index);
    }

    @Override
    public int end(String groupName)
    {
        int index = indexOf(groupName);
        return index < 0 ? -1 : matcher.end(index);
    }

    /**
     * The group number to read for the name: the first group of that name that took part in the
     * match, else the first group of that name. An unknown name is an error.
     */
    private int indexOf(String groupName)
    {
        List<Integer> indexes = parentPattern.groupIndexes(groupName);
        if (indexes.isEmpty())
        {
            throw new IndexOutOfBoundsException("No group with name <" + groupName + ">");
        }
        for (int index : indexes)
        {
            // start is -1 for a group that did not take part in the match.
            if (matcher.start(index) >= 0)
            {
                return index;
            }
        }
        // No group of that name took part, so reading this index gives null from group and -1 from
        // start and end.
        return indexes.get(0);
    }

    @Override
    public int start()
    {
        return matcher.start();
    }

    @Override
    public int start(int group)
    {
        return matcher.start(group);
    }

    @Override
    public int end()
    {
        return matcher.end();
    }

    @Override
    public int end(int group)
    {
        return matcher.end(group);
    }

    @Override
    public String group()
    {
        return matcher.group();
    }

    @Override
    public String group(int group)
    {
        return matcher.group(group);
    }

    @Override
    public int groupCount()
    {
        return matcher.groupCount();
    }
}
