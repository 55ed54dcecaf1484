package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

/**
 * Classes wishing to contribute data to a {@link RequestSegmentData} after a piece of work has executed should implement this interface.
 * <p/>
 * Using this call back the original caller can run some work and then request the class implementing this interface to
 * pick up the data it needs from the bag model and fill into the RSD.
 */
public interface IRequestDataGatherer {
    /**
     * Called after a call has finished executing to pick up state and transfer it into the RSD so it can be sent to the controller
     *
     * @param bag the bag containing meta data about the executed call
     * @param rsd the bag to be created containing the data for that request to be sent over to the controller
     */
    public void fillRsd(CurrentSegmentData bag, RequestSegmentData rsd);
}
