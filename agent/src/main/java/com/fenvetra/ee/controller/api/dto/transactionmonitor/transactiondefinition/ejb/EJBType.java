package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb;

/**
 * Kind of enterprise bean an EJB rule selects.
 */
public enum EJBType {
    /**
     * Renaming a constant changes the text its name() and toString() return.
     */
    SESSION,
    MESSAGEDRIVEN,
    ENTITY
}
