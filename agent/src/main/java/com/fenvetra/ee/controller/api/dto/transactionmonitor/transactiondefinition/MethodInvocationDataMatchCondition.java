/*
 * A persistent, auditable value object that pairs one method invocation data gatherer config with
 * one string match, and is annotated for proto generation. copy() builds a detached instance that
 * keeps the id and version and copies both children. toAuditMap() turns each child that is present
 * into nested audit events. equals() and hashCode() look only at the two children, so two
 * conditions with different ids but the same content compare equal.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.APersistentObject;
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
 * A condition on a method invocation: the value gathered by methodDataGathererConfig must satisfy
 * match.
 */
@GenProto(protoFile = "TransactionMonitor.proto")
public class MethodInvocationDataMatchCondition extends APersistentObject implements SingularitySerializable, Auditing {

    /**
     * Marked so proto generation skips it, since it only pins the Java serialization form;
     * changing it makes earlier serialized instances fail to deserialize.
     */
    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    @FieldPosition(2)
    private MethodInvocationDataGathererConfig methodDataGathererConfig;

    @FieldPosition(3)
    private StringMatch match;

    public MethodInvocationDataMatchCondition() {
    }

    public MethodInvocationDataMatchCondition(MethodInvocationDataGathererConfig methodDataGathererConfig, StringMatch match) {
        this.methodDataGathererConfig = methodDataGathererConfig;
        this.match = match;
    }

    public MethodInvocationDataGathererConfig getMethodDataGathererConfig() {
        return methodDataGathererConfig;
    }

    public void setMethodDataGathererConfig(MethodInvocationDataGathererConfig methodDataGathererConfig) {
        this.methodDataGathererConfig = methodDataGathererConfig;
    }

    public StringMatch getMatch() {
        return match;
    }

    public void setMatch(StringMatch match) {
        this.match = match;
    }

    /**
     * Carries id and version over from the base object, then copies each child through its own
     * deepCopy(). A null child stays null rather than causing a failure.
     */
    @Override
    public MethodInvocationDataMatchCondition copy() {
        MethodInvocationDataMatchCondition copy = new MethodInvocationDataMatchCondition();
        copy.setId(getId());
        copy.setVersion(getVersion());
        copy.setMethodDataGathererConfig(methodDataGathererConfig == null ? null : methodDataGathererConfig.deepCopy());
        copy.setMatch(match == null ? null : match.deepCopy());
        return copy;
    }

    /**
     * Builds a TreeMap, so keys come out in alphabetical order, with at most two entries. Each
     * child that is present maps to the events AuditHelper builds from that child's own audit map,
     * with null passed as the earlier value. When both children are null the result is an empty
     * map, not null.
     */
    @Override
    public Map<String, Object> toAuditMap() {
        Map<String, Object> map = new TreeMap<String, Object>();
        if (methodDataGathererConfig != null) {
            map.put("methodDataGathererConfig", AuditHelper.generatePropertyChangeEvents(methodDataGathererConfig, null,
                    methodDataGathererConfig.toAuditMap()));
        }
        if (match != null) {
            map.put("match", AuditHelper.generatePropertyChangeEvents(match, null, match.toAuditMap()));
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof lets subclass instances compare equal too, and it also turns a null argument
        // into false.
        if (!(o instanceof MethodInvocationDataMatchCondition)) {
            return false;
        }
        MethodInvocationDataMatchCondition that = (MethodInvocationDataMatchCondition) o;
        // Id and version are left out, so copy() results and unsaved instances with the same
        // children are equal.
        return Objects.equals(methodDataGathererConfig, that.methodDataGathererConfig) && Objects.equals(match, that.match);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields equals() compares, which keeps equal objects in the same
        // hash bucket.
        return Objects.hash(methodDataGathererConfig, match);
    }

    @Override
    public String toString() {
        return "MethodInvocationDataMatchCondition{methodDataGathererConfig=" + methodDataGathererConfig + ", match=" + match + "}";
    }
}
