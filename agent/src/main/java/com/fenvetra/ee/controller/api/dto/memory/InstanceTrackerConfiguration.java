/*
 * Names one class, through a POJOObjectConfiguration, whose live instances are to be counted, and
 * gives it an on/off flag. Equality and hashing use only these two fields, not any state inherited
 * from APersistentObject.
 */
package com.fenvetra.ee.controller.api.dto.memory;

import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.POJOObjectConfiguration;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A class whose live instances are counted.
 */
public class InstanceTrackerConfiguration extends APersistentObject implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to true, so a tracker is active as soon as it is created.
     */
    private boolean enabled = true;
    private POJOObjectConfiguration pojoClass;

    public InstanceTrackerConfiguration() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public POJOObjectConfiguration getPojoClass() {
        return pojoClass;
    }

    public void setPojoClass(POJOObjectConfiguration pojoClass) {
        this.pojoClass = pojoClass;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        InstanceTrackerConfiguration that = (InstanceTrackerConfiguration) o;
        // The flag is compared first. pojoClass then goes through its own equals, and two null
        // classes count as equal.
        return enabled == that.enabled
                && java.util.Objects.equals(pojoClass, that.pojoClass);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // With enabled=true and a null pojoClass the result is (17*31+1231)*31 + 0 = 54498.
        result = 31 * result + java.util.Objects.hashCode(enabled);
        result = 31 * result + java.util.Objects.hashCode(pojoClass);
        return result;
    }

    @Override
    public String toString() {
        return "InstanceTrackerConfiguration{" + "enabled=" + enabled + ", pojoClass=" + pojoClass + "}";
    }
}
