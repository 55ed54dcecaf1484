/*
 * Stores one comment as author, timestamp and text, set through the three-argument constructor or
 * the setters, with value-style equality over all three.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * A comment a user added to an event.
 */
public class UserComment implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String userName;
    /**
     * A long whose unit and clock this class does not fix; a no-argument instance holds 0.
     */
    private long timestamp;
    private String comment;

    public UserComment() {
    }

    public UserComment(String userName, long timestamp, String comment) {
        this.userName = userName;
        this.timestamp = timestamp;
        this.comment = comment;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Equal only for the exact same runtime class with matching author, timestamp and text. The
     * same text posted twice at different times therefore gives two unequal comments.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        UserComment that = (UserComment) o;
        return java.util.Objects.equals(userName, that.userName)
                && timestamp == that.timestamp
                && java.util.Objects.equals(comment, that.comment);
    }

    /**
     * Example with everything null or 0: 17*31+0 = 527, then 527*31 = 16337, then 16337*31 =
     * 506447.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(userName);
        result = 31 * result + java.util.Objects.hashCode(timestamp);
        result = 31 * result + java.util.Objects.hashCode(comment);
        return result;
    }

    @Override
    public String toString() {
        return "UserComment{" + "userName=" + userName + ", timestamp=" + timestamp + ", comment=" + comment + "}";
    }
}
