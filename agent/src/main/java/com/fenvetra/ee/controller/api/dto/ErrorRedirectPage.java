/*
 * Describes one error redirect page as a value object. Equality, hashing and toString all use
 * name, match and disable, so two pages with the same settings compare equal.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * An error page the application redirects to: requests ending on it count as errors named name, unless disabled.
 */
public class ErrorRedirectPage implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private StringMatch match;
    /**
     * False by default, so a newly built page is active until setDisable(true) is called.
     */
    private boolean disable;

    public ErrorRedirectPage() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public StringMatch getMatch() {
        return match;
    }

    public void setMatch(StringMatch match) {
        this.match = match;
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
        ErrorRedirectPage that = (ErrorRedirectPage) o;
        return java.util.Objects.equals(name, that.name)
                && java.util.Objects.equals(match, that.match)
                && disable == that.disable;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(name);
        result = 31 * result + java.util.Objects.hashCode(match);
        // disable adds 1237 when false and 1231 when true, so toggling it alone changes the hash
        // of an otherwise equal page.
        result = 31 * result + java.util.Objects.hashCode(disable);
        return result;
    }

    @Override
    public String toString() {
        return "ErrorRedirectPage{" + "name=" + name + ", match=" + match + ", disable=" + disable + "}";
    }
}
