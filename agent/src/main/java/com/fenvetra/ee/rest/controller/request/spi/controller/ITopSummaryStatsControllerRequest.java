package com.fenvetra.ee.rest.controller.request.spi.controller;

import com.fenvetra.ee.rest.controller.request.spi.ITopSummaryStatsRequest;

/**
 * Top summary statistics request as sent to the controller.
 */
public interface ITopSummaryStatsControllerRequest extends ITopSummaryStatsRequest {
}
