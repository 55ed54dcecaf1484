/*
 * Contract for checking a client count against a rate limit, with calls to stop and reset the
 * limiter.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public interface IRateLimitManager {

    boolean isRateLimited(final int clientCountInBci);

    void stop();

    void reset();
}
