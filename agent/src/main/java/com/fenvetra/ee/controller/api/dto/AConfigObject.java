/*
 * Adds a name to the persisted id and version; toString extends the parent's text, giving for
 * example "id = 3    version = 1    name = x".
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;

/**
 * A named configuration object.
 */
public abstract class AConfigObject extends APersistentObject {

    private static final long serialVersionUID = 1L;

    @FieldPosition(1)
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return super.toString() + "    name = " + name;
    }
}
