package com.fenvetra.ee.util.javaspecific.frameworks;

import com.fenvetra.ee.util.javaspecific.annotations.GenericExitPointType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the generic exit point types declared as constants of a class.
 */
public final class GenericExitPointTypeUtils
{
    private GenericExitPointTypeUtils()
    {
    }

    /**
     * The public static fields of the class that carry @GenericExitPointType, in declaration order.
     */
    public static List<Field> getGenericExitPointTypeFields(Class<?> typesClass)
    {
        // When nothing matches, the result is an empty list, not null.
        List<Field> out = new ArrayList<Field>();
        // getDeclaredFields gives only this class's own fields. Inherited constants are never
        // returned.
        for (Field f : typesClass.getDeclaredFields())
        {
            int m = f.getModifiers();
            // Annotated instance or non-public fields are skipped, and the annotation is seen only
            // if it is retained at run time.
            if (Modifier.isStatic(m) && Modifier.isPublic(m) && f.isAnnotationPresent(GenericExitPointType.class))
            {
                out.add(f);
            }
        }
        return out;
    }
}
