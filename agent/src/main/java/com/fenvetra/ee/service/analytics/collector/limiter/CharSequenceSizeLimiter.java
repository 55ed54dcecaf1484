package com.fenvetra.ee.service.analytics.collector.limiter;

/**
 * Defines a limiter that returns an optional offset if the size of a charSequence is too big.
 *
 */
public interface CharSequenceSizeLimiter
{
    /**
     * Returns -1 if the size is ok.
     *
     * Otherwise returns a valid offset where the string could be truncated.
     *
     * @param charSequence
     * @return
     */
    int getSizeLimitedOffset(CharSequence charSequence);

    /**
     * Returns -1 if the size is ok.
     *
     * Otherwise returns a valid offset where the string could be truncated.
     * 
     * @param charSequence
     * @param startInclusive
     * @param endExclusive
     * @return
     */
    int getSizeLimitedOffset(CharSequence charSequence, int startInclusive, int endExclusive);
}
