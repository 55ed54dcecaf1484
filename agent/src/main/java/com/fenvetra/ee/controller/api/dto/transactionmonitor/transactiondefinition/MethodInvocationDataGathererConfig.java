/*
 * Describes one value to capture from a method call and the transformer that turns it into data.
 * The gatherer type is one of four string constants, held in a plain String field. The class can
 * make a deep copy, build a sorted audit map of its fields and compare by value. The transformer
 * takes part in all three through its own deepCopy, toAuditMap and equals.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.AuditHelper;
import com.fenvetra.ee.controller.api.dto.Auditing;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Says which value of a method invocation to capture (gathererType: a parameter by position, the
 * invoked object, the return value or a user defined name) and how to turn it into data
 * (objectDataTransformer).
 */
@GenProto(protoFile = "TransactionMonitor.proto")
public class MethodInvocationDataGathererConfig implements SingularitySerializable, Auditing {

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    /**
     * These are the allowed values for gathererType; because the field is a plain String, nothing
     * here rejects other text.
     */
    @IgnoreProtoGen
    public static final String POSITION_GATHERER_TYPE = "POSITION_GATHERER_TYPE";
    @IgnoreProtoGen
    public static final String INVOKED_OBJECT_GATHERER_TYPE = "INVOKED_OBJECT_GATHERER_TYPE";
    @IgnoreProtoGen
    public static final String RETURN_VALUE_GATHERER_TYPE = "RETURN_VALUE_GATHERER_TYPE";
    @IgnoreProtoGen
    public static final String USER_DEFINED_NAME_TYPE = "USER_DEFINED_NAME_TYPE";

    @FieldPosition(1)
    private String name;

    @FieldPosition(2)
    private String gathererType;

    /**
     * A primitive int, so it defaults to 0 and is always written to the audit map.
     */
    @FieldPosition(3)
    private int position;

    @FieldPosition(4)
    private ObjectDataTransformer objectDataTransformer;

    public MethodInvocationDataGathererConfig() {
    }

    public MethodInvocationDataGathererConfig(String name, String gathererType, int position,
            ObjectDataTransformer objectDataTransformer) {
        this.name = name;
        this.gathererType = gathererType;
        this.position = position;
        this.objectDataTransformer = objectDataTransformer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGathererType() {
        return gathererType;
    }

    public void setGathererType(String gathererType) {
        this.gathererType = gathererType;
    }

    /** Parameter index, used by the position gatherer type. */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public ObjectDataTransformer getObjectDataTransformer() {
        return objectDataTransformer;
    }

    public void setObjectDataTransformer(ObjectDataTransformer objectDataTransformer) {
        this.objectDataTransformer = objectDataTransformer;
    }

    /**
     * Copy whose transformer is a copy too.
     */
    public MethodInvocationDataGathererConfig deepCopy() {
        // The strings are shared as immutable values; only the transformer is copied, and a null
        // transformer stays null in the copy.
        MethodInvocationDataGathererConfig copy = new MethodInvocationDataGathererConfig();
        copy.setName(name);
        copy.setGathererType(gathererType);
        copy.setPosition(position);
        if (objectDataTransformer != null) {
            copy.setObjectDataTransformer(objectDataTransformer.deepCopy());
        }
        return copy;
    }

    @Override
    public Map<String, Object> toAuditMap() {
        // TreeMap orders keys alphabetically: gathererType, name, objectDataTransformer, position.
        // For example, name "orderId", type POSITION_GATHERER_TYPE, position 2 and no transformer
        // give {gathererType=POSITION_GATHERER_TYPE, name=orderId, position=2}. A null name or
        // type is left out; position never is.
        Map<String, Object> map = new TreeMap<String, Object>();
        if (name != null) {
            map.put("name", name);
        }
        if (gathererType != null) {
            map.put("gathererType", gathererType);
        }
        map.put("position", position);
        if (objectDataTransformer != null) {
            // The transformer entry holds whatever AuditHelper.generatePropertyChangeEvents
            // returns when given the transformer, null as the second argument and the
            // transformer's own audit map.
            map.put("objectDataTransformer",
                    AuditHelper.generatePropertyChangeEvents(objectDataTransformer, null, objectDataTransformer.toAuditMap()));
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // This uses instanceof, unlike the getClass checks of the neighbouring classes, so a
        // subclass instance can equal an instance of this class.
        if (!(o instanceof MethodInvocationDataGathererConfig)) {
            return false;
        }
        MethodInvocationDataGathererConfig that = (MethodInvocationDataGathererConfig) o;
        return position == that.position
                && Objects.equals(name, that.name)
                && Objects.equals(gathererType, that.gathererType)
                && Objects.equals(objectDataTransformer, that.objectDataTransformer);
    }

    @Override
    public int hashCode() {
        // Hashes the four fields equals compares, so equal configs hash alike.
        return Objects.hash(name, gathererType, position, objectDataTransformer);
    }

    @Override
    public String toString() {
        return "MethodInvocationDataGathererConfig{name=" + name + ", gathererType=" + gathererType
                + ", position=" + position + ", objectDataTransformer=" + objectDataTransformer + "}";
    }
}
