/*
 * Converts class names between slash-separated internal form and dot-separated external form, e.g.
 * java/lang/String and java.lang.String.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public abstract class ClassNameUtils {

    public static final String convertClassNameToExternalFormat(String className)
    {
        return className.replace('/', '.');
    }

    public static final String convertClassNameToInternalFormat(String className)
    {
        return className.replace('.', '/');
    }
}
