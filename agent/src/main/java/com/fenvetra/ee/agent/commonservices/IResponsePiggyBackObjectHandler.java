package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.events.ResponsePiggyBackObject;

/**
 * Takes the data the controller adds to its answers for other parts of the agent.
 */
public interface IResponsePiggyBackObjectHandler {

    /**
     * Each handler gets the object attached to a controller response, as passed in.
     */
    void handleResponsePiggyBackObject(ResponsePiggyBackObject responsePiggyBackObject);
}
