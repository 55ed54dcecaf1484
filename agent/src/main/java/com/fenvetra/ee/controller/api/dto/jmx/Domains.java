/*
 * Holds the domain names as a bare string array with a getter, a setter and a toString; it defines
 * no equals or hashCode.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;

/**
 * The JMX domains of the process.
 */
public class Domains implements ITransientOperationResult {

    private String[] domains;

    public Domains() {
    }

    public String[] getDomains() {
        return domains;
    }

    public void setDomains(String[] domains) {
        this.domains = domains;
    }

    /**
     * Arrays.toString prints null for an unset array.
     */
    @Override
    public String toString() {
        return "Domains{" + "domains=" + java.util.Arrays.toString(domains) + "}";
    }
}
