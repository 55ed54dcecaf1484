/*
 * Builds the controller request that carries top backend summary statistics. The first constructor
 * prepares an outgoing request for a host, port and machine id, and the second wraps the
 * controller's HTTP answer. setTopSummaryStatsItems places a copy of the items in the payload
 * before sending.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TopSummaryStatsItem;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.controller.ITopSummaryStatsControllerRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Top backend summary statistics ({@code topSummaryStatsItems}) for the controller (request path
 * {@value #PATH}). The answer is a plain status.
 */
public class TopSummaryStatsBinaryRequest extends AControllerRequest implements ITopSummaryStatsControllerRequest {

    public static final String PATH = "top-summary-stats";

    public TopSummaryStatsBinaryRequest(ILogger logger, String controllerHost, int port, String machineId) {
        super(logger, controllerHost, port, machineId);
    }

    /**
     * Answer side: the base class reads the received response and throws ResponseReadException
     * when it cannot.
     */
    public TopSummaryStatsBinaryRequest(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        super(response, logger);
    }

    @Override
    protected String getRequestPath() {
        return PATH;
    }

    @Override
    public void setTopSummaryStatsItems(Collection<TopSummaryStatsItem> items) {
        // The items are copied into a new ArrayList, so later changes to the caller's collection
        // do not alter the list handed to put; a null collection is stored as null, not as an
        // empty list.
        put("topSummaryStatsItems", items == null ? null : new ArrayList<TopSummaryStatsItem>(items));
    }
}
