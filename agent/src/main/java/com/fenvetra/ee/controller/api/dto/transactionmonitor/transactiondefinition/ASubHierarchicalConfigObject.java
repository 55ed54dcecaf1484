package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;

/**
 * A named configuration object that lives under a scope of the configuration hierarchy
 * (application, tier or node) and can be copied into another scope.
 */
public abstract class ASubHierarchicalConfigObject extends APersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * FieldPosition 1 is taken by name here, so subclasses such as BackendDiscoveryConfig number
     * their own fields from 2 and must not reuse 1.
     */
    @FieldPosition(1)
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Copies the name into dto; id and version are not copied (the copy is a new object). */
    public void deepCopy(ASubHierarchicalConfigObject dto) {
        dto.setName(this.name);
    }
}
