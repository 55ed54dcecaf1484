/*
 * Converts Java source-style type names into JVM type descriptors. convertToTypeDescriptor sends
 * names with a bracket after the first character to convertArrayDescription, and all other names
 * to getTypeDescriptor. The array path emits one '[' per bracket pair and then reuses
 * getTypeDescriptor for the element type. Primitive and void names come from a static table filled
 * once at class load, and every other name is wrapped as an object descriptor.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultMappings {
    /**
     * Shared by all callers and keyed by the exact primitive keyword, so a name such as "Int" or "
     * int" falls through to the object branch.
     */
    static Map<String, String> defaultMappings = new HashMap<String, String>();

    public static final String ARRAY = "[]";

    public static final String TYPE_DESCRIPTOR_PREFIX = "L";
    public static final String TYPE_DESCRIPTOR_TERMINATOR = ";";
    public static final String ARRAY_TYPE_PREFIX = "[";

    static {
        defaultMappings.put("boolean", "Z");
        defaultMappings.put("char", "C");
        defaultMappings.put("byte", "B");
        defaultMappings.put("short", "S");
        defaultMappings.put("int", "I");
        defaultMappings.put("float", "F");
        defaultMappings.put("long", "J");
        defaultMappings.put("double", "D");
        defaultMappings.put("void", "V");
    }

    /**
     * For example, "int" yields "I", while "java.lang.String" yields "Ljava/lang/String;".
     */
    public static String getTypeDescriptor(String className) {
        if (defaultMappings.get(className) != null) {
            return defaultMappings.get(className);
        } else {
            StringBuffer sb = new StringBuffer();

            sb.append(TYPE_DESCRIPTOR_PREFIX);

            // Our type descriptor system uses arrays and classes separated by dots. Java uses slashes.
            sb.append(className.replace(".", "/"));

            sb.append(TYPE_DESCRIPTOR_TERMINATOR);

            return sb.toString();
        }
    }

    public static String convertToTypeDescriptor(String classStr) {
        if (isArray(classStr)) {
            return convertArrayDescription(classStr);
        } else {
            return getTypeDescriptor(classStr);
        }
    }

    public static String convertArrayDescription(String arrayStr) {
        StringBuffer sb = new StringBuffer();

        // Splits at the first '['. For "java.lang.String[][][]" the array part is "[][][]" and the
        // class part is "java.lang.String", which gives "[[[Ljava/lang/String;". For "int[]" the
        // result is "[I".
        String arrPart = arrayStr.substring(arrayStr.indexOf(ARRAY_TYPE_PREFIX), arrayStr.length());
        String classPart = arrayStr.substring(0, arrayStr.indexOf(ARRAY_TYPE_PREFIX));

        DefaultMappingsHelper.appendTokens(sb, arrPart, ARRAY_TYPE_PREFIX);

        // Length of the array doesn't matter at this point
        // We've already appended that piece

        sb.append(getTypeDescriptor(classPart));

        return sb.toString();
    }


    /**
     * Only a '[' after at least one character counts, so a name that starts with '[' at position 0
     * is treated as a plain class name.
     */
    public static boolean isArray(String className) {
        return className.indexOf("[") > 0;
    }

    /**
     * Keeps the list order, and an empty list gives an empty array.
     */
    public static String[] convertParamArrayToDescriptorArray(List<String> paramList) {
        String[] paramArray = new String[paramList.size()];

        for (int i = 0; i < paramList.size(); i++) {
            paramArray[i] = convertToTypeDescriptor(paramList.get(i));
        }
        return paramArray;
    }

    public static void main(String[] args) {
        String arr = "java.lang.String[][][]";
    }


}
