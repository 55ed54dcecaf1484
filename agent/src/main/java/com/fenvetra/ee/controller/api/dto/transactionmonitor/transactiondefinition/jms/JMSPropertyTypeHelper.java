package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

/**
 * The accessor word of a JMS property type: message.get&lt;id&gt;Property(name) reads a property
 * and mapMessage.get&lt;id&gt;(name) reads a map value (e.g. "Int" for INT, "Char" for CHARACTER).
 */
public final class JMSPropertyTypeHelper {

    private JMSPropertyTypeHelper() {
    }

    public static String getID(JMSPropertyType type) {
        // A null type reads like OBJECT, so callers get the untyped accessor, for example
        // getObjectProperty(name).
        if (type == null) {
            return "Object";
        }
        switch (type) {
            case STRING:
                return "String";
            case BOOLEAN:
                return "Boolean";
            case BYTE:
                return "Byte";
            case SHORT:
                return "Short";
            case INT:
                return "Int";
            case LONG:
                return "Long";
            case FLOAT:
                return "Float";
            case DOUBLE:
                return "Double";
            // The word is "Char", not "Character", matching MapMessage.getChar(name).
            case CHARACTER:
                return "Char";
            // Covers OBJECT and any constant added later without its own case.
            default:
                return "Object";
        }
    }
}
