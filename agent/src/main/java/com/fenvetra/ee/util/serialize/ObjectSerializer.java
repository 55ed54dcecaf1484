/*
 * Writes one object graph to a byte array with standard Java serialization and reads one back from
 * such an array; each call makes and closes its own stream, so the class holds no state.
 */
package com.fenvetra.ee.util.serialize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Turns serializable objects into bytes and back; reading goes through LookAheadObjectInputStream,
 * so only whitelisted classes are made.
 */
public class ObjectSerializer
{
    public byte[] marshalObject(Object object) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try
        {
            out.writeObject(object);
        }
        finally
        {
            // Closing flushes the stream's buffer, so it must come before toByteArray or the bytes
            // may be cut short.
            out.close();
        }
        return bytes.toByteArray();
    }

    public Object unmarshalObject(byte[] data) throws IOException, ClassNotFoundException
    {
        LookAheadObjectInputStream in = new LookAheadObjectInputStream(new ByteArrayInputStream(data));
        try
        {
            return in.readObject();
        }
        finally
        {
            in.close();
        }
    }
}
