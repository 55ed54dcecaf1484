/*
 * Pairs an unregistered metadata key with the id it was registered under, set through the
 * two-argument constructor or the setters, with value-style equality over both.
 */
package com.fenvetra.ee.controller.api.dto.federation;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * Federation metadata once registered: its key and the id the controller gave it.
 */
public class RegisteredMetadata implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Equality and hashing of this object depend on the key's own equals and hashCode, which
     * compare its account, entity id and type.
     */
    private UnregisteredMetadataKey unregisteredMetadataKey;
    private long registeredId;

    public RegisteredMetadata() {
    }

    public RegisteredMetadata(UnregisteredMetadataKey unregisteredMetadataKey, long registeredId) {
        this.unregisteredMetadataKey = unregisteredMetadataKey;
        this.registeredId = registeredId;
    }

    public UnregisteredMetadataKey getUnregisteredMetadataKey() {
        return unregisteredMetadataKey;
    }

    public void setUnregisteredMetadataKey(UnregisteredMetadataKey unregisteredMetadataKey) {
        this.unregisteredMetadataKey = unregisteredMetadataKey;
    }

    public long getRegisteredId() {
        return registeredId;
    }

    public void setRegisteredId(long registeredId) {
        this.registeredId = registeredId;
    }

    /**
     * Equal only when the runtime class matches exactly, the keys are equal by Objects.equals and
     * the registered ids match. The same key under two ids gives unequal objects.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        RegisteredMetadata that = (RegisteredMetadata) o;
        return java.util.Objects.equals(unregisteredMetadataKey, that.unregisteredMetadataKey)
                && registeredId == that.registeredId;
    }

    /**
     * With a null key and id 7, the result is 17*31+0 = 527, then 527*31+7 = 16344.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(unregisteredMetadataKey);
        result = 31 * result + java.util.Objects.hashCode(registeredId);
        return result;
    }

    @Override
    public String toString() {
        return "RegisteredMetadata{" + "unregisteredMetadataKey=" + unregisteredMetadataKey + ", registeredId=" + registeredId + "}";
    }
}
