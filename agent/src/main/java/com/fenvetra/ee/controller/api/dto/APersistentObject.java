package com.fenvetra.ee.controller.api.dto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;

/**
 * Base of the data objects that the controller stores: an id and a version. copy() gives an
 * independent copy (subclasses override it with a field-by-field copy; the default goes through
 * Java serialization).
 */
public abstract class APersistentObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    private long version;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * Deep copy with the same id and version.
     */
    public APersistentObject copy() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole reachable graph is serialized; a field that is not Serializable raises an
            // IOException, rethrown as IllegalStateException.
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            // Closing flushes the buffered stream, so the bytes read back next are complete.
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            try {
                return (APersistentObject) in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot copy " + getClass().getName(), e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("cannot copy " + getClass().getName(), e);
        }
    }

    /**
     * Copies each element with copy(); null input gives null, null elements stay null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends APersistentObject> T[] getCopies(Class<T> type, T[] objects) {
        if (objects == null) {
            return null;
        }
        // Array.newInstance builds an array of the runtime type T, so the unchecked cast to T[]
        // holds.
        T[] copies = (T[]) Array.newInstance(type, objects.length);
        for (int i = 0; i < objects.length; i++) {
            // type.cast throws ClassCastException if a subclass's copy() returns an instance of
            // another class.
            copies[i] = objects[i] == null ? null : type.cast(objects[i].copy());
        }
        return copies;
    }

    @Override
    public String toString() {
        return "id = " + id + "    version = " + version;
    }
}
