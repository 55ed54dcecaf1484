package com.fenvetra.ee.util.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An ObjectInputStream that checks each class named in the stream against the shared validator
 * before loading it, and refuses the stream (InvalidClassException) at the first class that is
 * not allowed, so no object of it is ever made.
 */
public class LookAheadObjectInputStream extends ObjectInputStream
{
    /**
     * Volatile, so a replacement is seen by every thread at its next class lookup.
     */
    private static volatile DefaultObjectStreamClassValidator validator = new DefaultObjectStreamClassValidator();

    public LookAheadObjectInputStream(InputStream in) throws IOException
    {
        super(in);
    }

    /** Replaces the validator of every stream, open ones included. */
    public static void setValidator(DefaultObjectStreamClassValidator newValidator)
    {
        if (newValidator != null)
        {
            // A null validator is ignored and the current one stays.
            validator = newValidator;
        }
    }

    public static DefaultObjectStreamClassValidator getValidator()
    {
        return validator;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
        // Checking before calling super means a refused class is never loaded by this method.
        if (!validator.isAllowed(desc.getName()))
        {
            throw new InvalidClassException(desc.getName(), "Class not allowed for deserialization");
        }
        return super.resolveClass(desc);
    }
}
