/*
 * Declares the two class identification calls of the snapshot service: registering a filter-based
 * rule tied to a call type, and adding a direct class name to default name mapping;
 * ITransactionSnapshotService extends it.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassFilter;
import com.fenvetra.ee.controller.api.constants.CallType;

public interface ITransactionSnapshotServiceBase {

    public abstract void registerClassIdentificationRule(ClassFilter classFilter,
                                                         CallType componentType);


    /**
     * Adds a class name to the default name mapping.
     */
    public abstract void addClassMapping(String identificationName, CallType componentType,
                                         String defaultName);
}
