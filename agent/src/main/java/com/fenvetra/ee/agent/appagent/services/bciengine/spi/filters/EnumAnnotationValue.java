package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

/**
 * An enum constant found as an annotation value while reading class bytes: the enum's type
 * descriptor (for example "Ljava/lang/annotation/RetentionPolicy;") and the constant's name. The
 * enum class itself is not loaded.
 */
public class EnumAnnotationValue {

    private final String desc;
    private final String value;

    public EnumAnnotationValue(String desc, String value) {
        this.desc = desc;
        this.value = value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * The enum type in dotted form ("java.lang.annotation.RetentionPolicy"), from the descriptor.
     */
    public String getEnumClassName() {
        // Needs at least 'L', one character and ';', so "LA;" gives "A". A null or any other
        // descriptor is returned as it is.
        if (desc != null && desc.length() > 2 && desc.charAt(0) == 'L' && desc.endsWith(";")) {
            return desc.substring(1, desc.length() - 1).replace('/', '.');
        }
        return desc;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EnumAnnotationValue)) {
            return false;
        }
        EnumAnnotationValue that = (EnumAnnotationValue) o;
        // Both fields may be null; two nulls count as equal.
        return (desc == null ? that.desc == null : desc.equals(that.desc))
                && (value == null ? that.value == null : value.equals(that.value));
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, with null counting as 0.
        return 31 * (desc == null ? 0 : desc.hashCode()) + (value == null ? 0 : value.hashCode());
    }

    /**
     * The constant's name, as an annotation value is compared with configured strings.
     */
    @Override
    public String toString() {
        return value;
    }
}
