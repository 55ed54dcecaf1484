package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles;

/**
 * The algorithm used to estimate response-time percentiles.
 */
public enum PercentileMethod {
    /** Extended P-square: a few markers per percentile, constant memory. */
    METHOD_1_EXTENDED_PSQUARE_ALGORITHM,
    /** Quantile digest: a compressed tree of value ranges with counts. */
    METHOD_2_QUANTILE_DIGEST_ALGORITHM
}
