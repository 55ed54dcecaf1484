/*
 * Captures the transport URL of a SOAP payload when it is constructed. It later writes that URL,
 * passed through the scrubber, into the request segment data. Only the URL is kept, not the
 * payload.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.SOAPPayload;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

public class WebServiceDataGatherer implements IRequestDataGatherer
{
    private final String            transportUrl;

    private final SensitiveDataScrubber scrubber;

    public WebServiceDataGatherer(SOAPPayload soapPayload,
                                  SensitiveDataScrubber scrubber)
    {
        // A null payload leaves transportUrl null, which makes fillRsd do nothing.
        if(soapPayload != null)
        {
            transportUrl = soapPayload.getTransportURL();
        }
        else
        {
            transportUrl = null;
        }
        this.scrubber = scrubber;
    }

    @Override
    public void fillRsd(CurrentSegmentData csd, RequestSegmentData rsd)
    {
        if(transportUrl != null)
        {
            // The raw URL is held and scrubbed only at fill time, so the scrubber must be non-null
            // whenever a payload with a URL was given.
            rsd.setURL(scrubber.scrubURL(transportUrl));
        }
    }
}
