package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * The eight primitive types, by their Java name ("int") and their descriptor ("I"). Used by
 * class metadata to tell primitive arrays from arrays of classes.
 */
public enum PrimitiveType {
    BOOLEAN("boolean", 'Z'),
    BYTE("byte", 'B'),
    CHAR("char", 'C'),
    SHORT("short", 'S'),
    INT("int", 'I'),
    LONG("long", 'J'),
    FLOAT("float", 'F'),
    DOUBLE("double", 'D');

    private final String name;
    private final char descriptor;

    PrimitiveType(String name, char descriptor) {
        this.name = name;
        this.descriptor = descriptor;
    }

    /**
     * The Java name, for example "int".
     */
    public String getName() {
        return name;
    }

    /**
     * The one-letter code used in JVM descriptors, for example 'J' for long and 'Z' for boolean.
     */
    public char getDescriptor() {
        return descriptor;
    }

    /**
     * The primitive type named by className (its Java name such as "int", or its one-letter
     * descriptor such as "I"); null for any other name, including void and array names.
     */
    public static PrimitiveType getType(String className) {
        if (className == null) {
            return null;
        }
        // Java names are tried before descriptors. No Java name is one character long, so a single
        // letter can only match a descriptor.
        for (PrimitiveType type : values()) {
            if (type.name.equals(className)) {
                return type;
            }
        }
        if (className.length() == 1) {
            char c = className.charAt(0);
            for (PrimitiveType type : values()) {
                if (type.descriptor == c) {
                    return type;
                }
            }
        }
        return null;
    }
}
