/*
 * Holds one named range of HTTP status codes as a value object, with a full constructor and
 * setters. Equality, hashing and toString use all four fields.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * A range of HTTP status codes that count as an error named name, unless disabled.
 */
public class HttpErrorReturnCode implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Both bounds are stored as given, and nothing here checks that lowerBound is at most
     * upperBound or that either bound is a real status code.
     */
    private int lowerBound;
    private int upperBound;
    /**
     * False by default, so a range built with the no-argument constructor is active.
     */
    private boolean disable;

    public HttpErrorReturnCode() {
    }

    public HttpErrorReturnCode(String name, int lowerBound, int upperBound, boolean disable) {
        this.name = name;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.disable = disable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(int lowerBound) {
        this.lowerBound = lowerBound;
    }

    public int getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(int upperBound) {
        this.upperBound = upperBound;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class rather than instanceof, so subclass instances never match
        // and equals stays symmetric.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        HttpErrorReturnCode that = (HttpErrorReturnCode) o;
        return java.util.Objects.equals(name, that.name)
                && lowerBound == that.lowerBound
                && upperBound == that.upperBound
                && disable == that.disable;
    }

    @Override
    public int hashCode() {
        // Example: a null name with the range 500 to 599 and disable false gives 527, then 16837,
        // then 522546, and finally 31 * 522546 + 1237 = 16200163.
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(name);
        result = 31 * result + java.util.Objects.hashCode(lowerBound);
        result = 31 * result + java.util.Objects.hashCode(upperBound);
        result = 31 * result + java.util.Objects.hashCode(disable);
        return result;
    }

    @Override
    public String toString() {
        return "HttpErrorReturnCode{" + "name=" + name + ", lowerBound=" + lowerBound + ", upperBound=" + upperBound + ", disable=" + disable + "}";
    }
}
