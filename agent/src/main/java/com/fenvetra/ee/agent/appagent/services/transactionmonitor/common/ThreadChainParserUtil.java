package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadChainParserUtil
{
    /**
     * Serializes exit-call positions and their latest thread add ids into
     * a thread-chain string of the form pos:id,pos:id
     */
    public static String encodeThreadChain(Map<Integer, String> exitCallPosVsLatestAsyncAddId, 
            int newExitCallPosition, String latestThreadAddId)
    {
        StringBuilder sb = new StringBuilder();
        if (exitCallPosVsLatestAsyncAddId != null)
        {
            // Entries follow the map's iteration order. For a HashMap that order is unspecified,
            // so positions may not be sorted.
            for(Integer exitCallPosition : exitCallPosVsLatestAsyncAddId.keySet())
            {                
                if(sb.length() > 0)
                {
                    sb.append(",");
                }
                sb.append(exitCallPosition).append(":");
                String linkLatestThreadAddId = exitCallPosVsLatestAsyncAddId.get(exitCallPosition);
                sb.append(linkLatestThreadAddId);
            }
        }
        
        // The new entry is appended only when an id is given, e.g. {1:"a"} plus (2,"b") gives
        // "1:a,2:b".
        if (latestThreadAddId != null)
        {
            if(sb.length() > 0)
            {
                sb.append(",");
            }
            sb.append(newExitCallPosition).append(":");
            sb.append(latestThreadAddId);
        }
        
        return sb.toString();
    }
    
    /**
     * Parses a thread-chain string into a map of exit-call position to the
     * latest thread add id.
     * 
     * @param headerAttribute the thread-chain string
     * @return the parsed map, or null if the header could not be parsed
     */
    public static Map<Integer, String> parseThreadChain(String headerAttribute) {
        List<String> threadChains = parseHeader(headerAttribute);
        if (threadChains == null)
        {
            return null;
        }
        Map<Integer, String> exitCallPositionVsLatestThreadAddId = new HashMap<>(threadChains.size());
        for(String threadChain : threadChains)
        {
            // Each entry must have the form pos:ids. A missing colon throws
            // ArrayIndexOutOfBoundsException, and a non-numeric pos throws NumberFormatException.
            String[] posAndIds = StringRegexOperations.split(threadChain, ":");
            String exitCallPosition = posAndIds[0];
            String threadAddIdString = posAndIds[1];
            String[] ids = StringRegexOperations.split(threadAddIdString, "-");
            // Only the last dash-separated id is kept, e.g. "3:x-y-z" maps 3 to "z". A repeated
            // position keeps its last entry.
            exitCallPositionVsLatestThreadAddId.put(Integer.valueOf(exitCallPosition), ids[ids.length-1]);
        }
        return exitCallPositionVsLatestThreadAddId;
    }

    protected static List<String> parseHeader(String header)
    {
        return StringOperations.parseCommaSeparatedString(header);
    }
    
}
