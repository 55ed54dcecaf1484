/*
 * Hands out one shared ObjectSerializer; it has no fields, so all callers can share it.
 */
package com.fenvetra.ee.util.serialize;

/**
 * The agent's object serializer.
 */
public final class ObjectSerializerFactory
{
    private static final ObjectSerializer SERIALIZER = new ObjectSerializer();

    private ObjectSerializerFactory()
    {
    }

    public static ObjectSerializer getSerializer()
    {
        return SERIALIZER;
    }
}
