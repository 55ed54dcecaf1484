package com.fenvetra.ee.controller.api.constants;

/**
 * How a metric rolls up across the nodes of a tier: each node on its own, or added together.
 */
public enum MetricClusterRollupType {
    /**
     * Only two modes; there is no constant for no rollup at all.
     */
    INDIVIDUAL,
    COLLECTIVE
}
