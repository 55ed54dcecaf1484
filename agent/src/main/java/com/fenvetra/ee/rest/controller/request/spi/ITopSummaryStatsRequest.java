package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TopSummaryStatsItem;

import java.util.Collection;

/**
 * Summary statistics of the slowest/most called backends for the controller.
 */
public interface ITopSummaryStatsRequest extends IAppAgentRequest {

    /**
     * Any Collection is accepted; the controller answers only with a status.
     */
    void setTopSummaryStatsItems(Collection<TopSummaryStatsItem> items);
}
