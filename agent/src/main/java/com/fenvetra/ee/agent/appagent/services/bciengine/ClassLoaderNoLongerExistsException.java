/*
 * Checked exception with one fixed message, constructible only within this package.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public class ClassLoaderNoLongerExistsException extends Exception
{
    ClassLoaderNoLongerExistsException()
    {
        super("Original ClassLoader no longer exists");
    }
}
