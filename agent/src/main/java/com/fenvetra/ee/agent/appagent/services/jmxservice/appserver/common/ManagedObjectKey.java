/*
 * Cache key pairing a category name with an instance name; two keys are equal when both names are
 * equal, and hashCode combines the two with the usual 31 multiplier so equal keys hash alike.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

public class ManagedObjectKey {
    String categoryName;
    String instanceName;

    public ManagedObjectKey(String categoryName, String instanceName) {
        this.categoryName = categoryName;
        this.instanceName = instanceName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ManagedObjectKey that = (ManagedObjectKey) o;

        if (!categoryName.equals(that.categoryName)) return false;
        if (!instanceName.equals(that.instanceName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Both names must be non-null, since hashCode calls a method on each and a map lookup with
        // a null name would throw.
        int result = categoryName.hashCode();
        result = 31 * result + instanceName.hashCode();
        return result;
    }

}
