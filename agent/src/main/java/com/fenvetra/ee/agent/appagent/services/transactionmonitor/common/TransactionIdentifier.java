/*
 * Turns an incoming value into a comparable identifier: either a plain request guid, or a
 * correlation header parsed into a guid, a snapshot sequence and a caller chain. The constructor
 * delegates to reset, which sets all three fields and recomputes the cached hash, so an instance
 * can be reused for another header. A header is split on "*" into name=value pairs, and the chain
 * is built from comma-separated, index-aligned lists, with thread-chain data from "tcop" when the
 * new async correlation flag is on. equals compares the three fields against any
 * ITransactionIdentifier, and hashCode returns the cached value using the same formula as
 * TransactionIdentificationContext.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADImmutableObjectList;
import com.fenvetra.ee.util.spi.IStringTokenizer;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transaction Identifier for doing equality checks
 */
public class TransactionIdentifier implements ITransactionIdentifier
{
	private String requestGuid;
    private String snapshotSequenceString;
    /**
     * Starts empty rather than null, and reset() sets it back to empty when the input is not a header.
     */
    private List<ComponentLink> callerChain = AgentCollectionHelper.<ComponentLink>emptyList();
    /**
     * Computed in reset through calculateHashCode; hashCode returns it without recomputing.
     */
    private int cachedHashCode = 0;

    public TransactionIdentifier(String requestGuid, boolean isCorrelationHeader)
    {
        reset(requestGuid,isCorrelationHeader);
    }

    /**
     * A correlation header sets the guid, sequence and caller chain. A plain guid sets
     * requestGuid, clears the sequence and empties the caller chain.
     */
    public void reset(String header, boolean isCorrelationHeader)
    {
        if (isCorrelationHeader)
        {
            // Example: "guid=abc*exitguid=1|2" gives requestGuid "abc" and sequence "1|2". Keys
            // that are not present come back as null.
            Map<String, String> headers = parseHeaders(header);

            this.requestGuid = headers.get("guid");
            this.snapshotSequenceString = headers.get("exitguid");
            this.callerChain = readCallerChain(headers);
            calculateHashCode(this.requestGuid, this.snapshotSequenceString, this.callerChain);
        }
        else
        {
            this.requestGuid = header;
            this.snapshotSequenceString = null;
            this.callerChain = AgentCollectionHelper.<ComponentLink>emptyList();
            // The hash covers the guid alone, as the sequence and chain are cleared.
            calculateHashCode(this.requestGuid, null, null);
        }
    }

	/**
	 * Uses the same combination order as TransactionIdentificationContext.hashCode, so equal
	 * fields give equal hashes across the two types.
	 */
	private void calculateHashCode(String requestGuid, String snapshotSequenceString, List<ComponentLink> callerChain) {
		if (requestGuid != null)
        {
            this.cachedHashCode = requestGuid.hashCode();
        }
        if (callerChain != null && !callerChain.isEmpty())
        {
            for (ComponentLink cl : callerChain)
            {
                cachedHashCode = 31 * cachedHashCode + cl.hashCode();
            }
        }
        if (snapshotSequenceString != null)
        {
            cachedHashCode = 31 * cachedHashCode + snapshotSequenceString.hashCode();
        }
	}

    /**
     * Link i goes from cidfrom[i] to cidto[i] with exit type etypeorder[i]. Example: cidfrom
     * "1,2", cidto "2,3", etypeorder "t1,t2" gives links 1→2 (t1) and 2→3 (t2). The result is
     * empty when the from and to counts differ.
     */
    protected List<ComponentLink> readCallerChain(Map<String, String> headers)
    {
        List<ComponentLink> componentLinks = new ADImmutableObjectList<ComponentLink>();
        List<String> fromComponentIDs = parseHeader(headers.get("cidfrom"));
        List<String> exitTypes = parseHeader(headers.get("etypeorder"));
        List<String> exitSubTypes = parseHeader(headers.get("esubtype"));
        List<String> toComponentIDs = parseHeader(headers.get("cidto"));
        
        //Process headers for 'tcop'
        Map<Integer, String> exitCallPositionVsLatestThreadAddId = null;
        boolean useNewAsyncCorrelation = TransactionMonitoringService.useNewAsyncCorrelation;
        if(useNewAsyncCorrelation){
        	// Parsed into a map keyed by 1-based exit call position.
        	String tcop = headers.get("tcop");
        	exitCallPositionVsLatestThreadAddId = ThreadChainParserUtil.parseThreadChain(tcop);
        }

        //if this check fails, then this is a incomplete caller chain
        //e.g: 1 fromCid, 3 toCids, the caller chain is incomplete.
        if (fromComponentIDs.size() != toComponentIDs.size())
        {
            return componentLinks;
        }

        for (int i = 0; i < fromComponentIDs.size(); i++)
        {
            String fromComponentID = fromComponentIDs.get(i);

            String toComponentID = toComponentIDs.get(i);

            TransactionExitPointType type;
            String subType;
            type = EnumHelper.getEnum(TransactionExitPointType.class, exitTypes.get(i));
            if (exitSubTypes.isEmpty())
            {
                EnumHelper.getName(type, type);
            }
            else
            {
                subType = exitSubTypes.get(i);
            }
            ComponentLink cl = new ComponentLink(fromComponentID, toComponentID, type);
            if(useNewAsyncCorrelation && exitCallPositionVsLatestThreadAddId != null){
            	// Map keys start at 1, so the link at index 0 takes the entry for position 1; a
            	// missing key sets null.
            	cl.setLatestThreadAddId(exitCallPositionVsLatestThreadAddId.get(i+1)); // always set otherwise mismatch in callerChain and latestThreadAddId
            }
            componentLinks.add(cl);
        }

        // An absent or unparseable value counts as false. When true, the final link is read from
        // the last cidto and etypeorder entries, so both lists must be non-empty.
        boolean donotresolve = StringOperations.safeParseBoolean(headers.get("donotresolve"), false);
        if (donotresolve)
        {
            //add an extra point to represent this tier, as the last hop
            componentLinks.add(new ComponentLink(toComponentIDs.get(toComponentIDs.size() - 1), TransactionMonitoringService.getComponentIDString(), EnumHelper.getEnum(
                    TransactionExitPointType.class, exitTypes.get(exitTypes.size() - 1))));
        }

        return componentLinks;
    }

    /**
     * Splits a comma separated string into a list of strings.
     */
    protected List<String> parseHeader(String header)
    {
        return StringOperations.parseCommaSeparatedString(header);
    }

    /**
     * A pair without "=" maps its name to "". A repeated name keeps its last value. For "a=b=c",
     * only "b" is stored, because the second tokenizer returns just the next token.
     */
    private Map<String, String> parseHeaders(String aggregateHeader)
    {
        Map<String, String> headers = new HashMap<String, String>();
        IStringTokenizer headerTokenizer = StringOperations.createStringTokenizer(aggregateHeader, "*");
        while (headerTokenizer.hasMoreTokens())
        {
            String header = headerTokenizer.nextToken();
            IStringTokenizer valueTokenizer = StringOperations.createStringTokenizer(header, "=");
            String attribute = valueTokenizer.nextToken();
            if (valueTokenizer.hasMoreTokens())
            {
                headers.put(attribute, valueTokenizer.nextToken());
            }
            else
            {
                headers.put(attribute, "");
            }
        }
        return headers;
    }

    @Override
    public int hashCode()
    {
        return this.cachedHashCode;
    }

	@Override
	public String getRequestGuid() {
		return requestGuid;
	}

	@Override
	public String getPrimarySnapshotSequenceString()
	{
		return snapshotSequenceString;
	}

	@Override
	public List<ComponentLink> getCallerChain() {
		return callerChain;
	}

    /**
     * Not supported.
     */
    @Override
    public String getRequestGuidOrCorrelationHeader()
    {
        throw new UnsupportedOperationException();
    }

    @Override
	public boolean equals(Object other)
	{
        // Accepts any ITransactionIdentifier, including a TransactionIdentificationContext, and
        // compares guid, sequence and caller chain with null-tolerant helpers.
        if (other instanceof ITransactionIdentifier)
        {
            ITransactionIdentifier _other = (ITransactionIdentifier) other;
            
            return EqualsUtil.safeCompareStrings(requestGuid, _other.getRequestGuid()) 
                    && EqualsUtil.safeCompareStrings(snapshotSequenceString, _other.getPrimarySnapshotSequenceString())
                    && EqualsUtil.safeCompareCollections(callerChain, _other.getCallerChain()); 
        }
        return false;
	}

	@Override
	public String toString() {
		
		return "";
	}
}
