/*
 * Configures monitoring of one application cache under a name and an on/off flag: the object that
 * holds the cache, the methods that read from it and the methods that write to it. The class
 * extends APersistentObject, but its equals and hashCode use only the five fields declared here
 * and never call the superclass versions. Any state inherited from APersistentObject therefore
 * plays no part in equality.
 */
package com.fenvetra.ee.controller.api.dto.memory;

import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.POJOObjectConfiguration;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/**
 * A custom cache to monitor: the object holding it and the methods that read from and write to it.
 */
public class CustomCacheConfiguration extends APersistentObject implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Starts true, so a configuration built with the no-argument constructor is active until
     * setEnabled(false) is called.
     */
    private boolean enabled = true;
    private POJOObjectConfiguration cacheObject;
    /**
     * Read methods and write methods are kept in separate arrays. Each array is stored by
     * reference and may be null, and equals, hashCode and toString all accept null.
     */
    private POJOMethodDefinition[] getFromCacheMethods;
    private POJOMethodDefinition[] setToCacheMethods;

    public CustomCacheConfiguration() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public POJOObjectConfiguration getCacheObject() {
        return cacheObject;
    }

    public void setCacheObject(POJOObjectConfiguration cacheObject) {
        this.cacheObject = cacheObject;
    }

    public POJOMethodDefinition[] getGetFromCacheMethods() {
        return getFromCacheMethods;
    }

    public void setGetFromCacheMethods(POJOMethodDefinition[] getFromCacheMethods) {
        this.getFromCacheMethods = getFromCacheMethods;
    }

    public POJOMethodDefinition[] getSetToCacheMethods() {
        return setToCacheMethods;
    }

    public void setSetToCacheMethods(POJOMethodDefinition[] setToCacheMethods) {
        this.setToCacheMethods = setToCacheMethods;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        CustomCacheConfiguration that = (CustomCacheConfiguration) o;
        // The method arrays are compared element by element with POJOMethodDefinition.equals, so
        // order counts: the same methods in a different order make two configurations unequal.
        return java.util.Objects.equals(name, that.name)
                && enabled == that.enabled
                && java.util.Objects.equals(cacheObject, that.cacheObject)
                && java.util.Arrays.equals(getFromCacheMethods, that.getFromCacheMethods)
                && java.util.Arrays.equals(setToCacheMethods, that.setToCacheMethods);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(name);
        // The flag is boxed, so true contributes 1231 and false 1237. Two configurations that
        // differ only in enabled therefore hash differently.
        result = 31 * result + java.util.Objects.hashCode(enabled);
        result = 31 * result + java.util.Objects.hashCode(cacheObject);
        result = 31 * result + java.util.Arrays.hashCode(getFromCacheMethods);
        result = 31 * result + java.util.Arrays.hashCode(setToCacheMethods);
        return result;
    }

    @Override
    public String toString() {
        return "CustomCacheConfiguration{" + "name=" + name + ", enabled=" + enabled + ", cacheObject=" + cacheObject + ", getFromCacheMethods=" + java.util.Arrays.toString(getFromCacheMethods) + ", setToCacheMethods=" + java.util.Arrays.toString(setToCacheMethods) + "}";
    }
}
