/*
 * Callbacks for a transient BT session: a change to its match point config, and the session's end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

public interface ITransientBTSessionListener
{
    void onTransientBTConfigChange(TransactionMatchPointConfig transientMatchPointConfig);

    void onTransientBTSessionEnd();
}
