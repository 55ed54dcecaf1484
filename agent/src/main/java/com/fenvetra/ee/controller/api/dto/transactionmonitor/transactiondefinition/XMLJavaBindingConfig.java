/*
 * Carries a binding class name and a getter chain as a value object, whose equals, hashCode and
 * toString look at the array's elements rather than its reference.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * Names a transaction from an unmarshalled request object: when the object is of bindingClassName, each chained getter's value is appended.
 */
public class XMLJavaBindingConfig implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String bindingClassName;
    private String[] chainedGetter;

    public XMLJavaBindingConfig() {
    }

    public String getBindingClassName() {
        return bindingClassName;
    }

    public void setBindingClassName(String bindingClassName) {
        this.bindingClassName = bindingClassName;
    }

    public String[] getChainedGetter() {
        return chainedGetter;
    }

    public void setChainedGetter(String[] chainedGetter) {
        // Stores the caller's array itself, so changing it afterwards changes equals and hashCode;
        // it must not be changed while this object sits in a hash-based collection.
        this.chainedGetter = chainedGetter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        XMLJavaBindingConfig that = (XMLJavaBindingConfig) o;
        // Arrays.equals compares element by element, so two configs holding distinct but equal
        // getter arrays are equal, while a null array equals only null and never an empty array.
        return java.util.Objects.equals(bindingClassName, that.bindingClassName)
                && java.util.Arrays.equals(chainedGetter, that.chainedGetter);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(bindingClassName);
        result = 31 * result + java.util.Arrays.hashCode(chainedGetter);
        return result;
    }

    @Override
    public String toString() {
        return "XMLJavaBindingConfig{" + "bindingClassName=" + bindingClassName + ", chainedGetter=" + java.util.Arrays.toString(chainedGetter) + "}";
    }
}
