/*
 * Searches a three-level object graph for an instance of a target class. It checks that a match
 * found under the first field of an intermediate object is kept even though that object's next
 * field holds nothing matching. It also checks that the recorded field path leads from the root to
 * the match.
 */
package com.fenvetra.ee.agent.util.reflect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DeepDiveObjectFinderTest
{
    public static class Target {}

    public static class Holder { public Target target = new Target(); }

    public static class Empty {}

    public static class Middle { public Holder first = new Holder(); public Empty second = new Empty(); }

    public static class Root { public Middle middle = new Middle(); }

    @Test
    void aMatchUnderAnEarlierFieldIsKeptWhenALaterSiblingHasNone() throws Exception
    {
        Root root = new Root();
        Map<Class, List<Field>> locations = new HashMap<Class, List<Field>>();
        IClassList targets = new IClassList()
        {
            @Override
            public boolean isContained(Class clazz)
            {
                return clazz == Target.class;
            }
        };

        // The path from Root to Target spans three fields, matching the depth of 3. locations
        // receives that path keyed by the root's class.
        Object found = new DeepDiveObjectFinder().findUnderlyingObject(root, 3, Target.class, targets, locations);

        assertSame(root.middle.first.target, found);
        assertEquals(Arrays.asList(Root.class.getField("middle"), Middle.class.getField("first"), Holder.class.getField("target")),
                locations.get(Root.class));
    }
}
