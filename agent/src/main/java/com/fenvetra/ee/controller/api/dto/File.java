/*
 * Wraps a named, typed byte payload on top of APersistentObject's id and version. copy keeps those
 * persistence fields while deepCopy drops them, and both clone the bytes, so neither copy shares
 * the array with the source. Equality and hashing look only at name, contentType and the content
 * bytes, never at id or version.
 */
package com.fenvetra.ee.controller.api.dto;

import java.util.Arrays;

/**
 * A file held as a property value: its name, content type and bytes.
 */
public class File extends APersistentObject implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String contentType;

    private byte[] content;

    public File() {
    }

    public File(String name, String contentType, byte[] content) {
        this.name = name;
        this.contentType = contentType;
        // Keeps the array as given without cloning, so later changes by the caller show up in this
        // object.
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    /** Copy with the same id and version; the bytes are copied. */
    @Override
    public File copy() {
        // Reuses deepCopy for the field and byte cloning, then restores id and version on the
        // result.
        File copy = deepCopy();
        copy.setId(getId());
        copy.setVersion(getVersion());
        return copy;
    }

    /** Copy as a new object (id and version 0); the bytes are copied. */
    public File deepCopy() {
        return new File(name, contentType, content == null ? null : content.clone());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses instanceof, so null gives false and a subclass instance with equal name, type and
        // bytes counts as equal.
        if (!(o instanceof File)) {
            return false;
        }
        File that = (File) o;
        return java.util.Objects.equals(name, that.name) && java.util.Objects.equals(contentType, that.contentType)
                && Arrays.equals(content, that.content);
    }

    @Override
    public int hashCode() {
        // Example: when name, contentType and content are all null, Objects.hash gives 961 and
        // Arrays.hashCode gives 0, so the result is 31 * 961 = 29791.
        return 31 * java.util.Objects.hash(name, contentType) + Arrays.hashCode(content);
    }

    @Override
    public String toString() {
        // Prints only the byte count, which is 0 for both null and empty content, so the bytes
        // themselves never appear in the text.
        return "File{name=" + name + ", contentType=" + contentType + ", length=" + (content == null ? 0 : content.length) + "}";
    }
}
