/*
 * Four call chain interconnect kinds, as constants usable in serializable DTOs.
 */
package com.appdynamics.netviz.api.dto.metadata.types;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public enum CallChainInterconnectType implements SingularitySerializable
{
    DIRECT,
    ONE_TERMINATION,
    PROXY,
    CROSS_APP;
}
