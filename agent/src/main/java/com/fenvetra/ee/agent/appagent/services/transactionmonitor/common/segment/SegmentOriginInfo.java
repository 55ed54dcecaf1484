/*
 * Identification context for a segment announced from a parent local segment; the parent and
 * announcing id are kept so that txn() reaches the server transaction through the parent.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;

public class SegmentOriginInfo extends TransactionIdentificationContext
{	
    private final LocalSegmentContext parentContext;
    private final int announcementId;
	
	/**
	 * The parent must be non-null, because its request GUID is read while the superclass
	 * constructor is called.
	 */
	public SegmentOriginInfo(LocalSegmentContext parent, int transformationId, boolean disableDownstreamTxDetection)
	{ super(parent, disableDownstreamTxDetection, true, parent.getRequestGUID());
    	announcementId = transformationId;
    	parentContext = parent;
	}

	public LocalSegmentContext parent() {
		return parentContext;
	}
	
    public int getAnnouncingId()
    {
    	return announcementId;
    }
    
    public ServerTransaction txn() { return parent().txn(); }
}
