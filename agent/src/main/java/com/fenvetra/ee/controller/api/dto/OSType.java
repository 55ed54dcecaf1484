package com.fenvetra.ee.controller.api.dto;

/**
 * Operating system family a set of property definitions applies to.
 */
public enum OSType {
    /**
     * OTHER is the fallback for any family not named here.
     */
    WINDOWS,
    LINUX,
    SOLARIS,
    AIX,
    HPUX,
    MAC_OS_X,
    OTHER
}
