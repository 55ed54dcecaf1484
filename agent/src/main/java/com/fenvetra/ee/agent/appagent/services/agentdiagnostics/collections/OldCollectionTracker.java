/*
 * Keeps a registry that pairs each tracked map with its CollectionTrackingInfo and reports on it
 * as plain text. Callers register maps through addMapToTrack. getSummaryForMaps walks the registry
 * to build a numbered report of sizes, and also lists every entry for maps flagged printable.
 * clearCaches empties only the maps flagged stateless. Both readers share the one registry field
 * and print progress lines to the agent Console as they run.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.collections;

import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.CollectionTrackingInfo;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OldCollectionTracker {

    public static final String NEW_LINE = "\n";
    public static final String TAB = "\t";

    /**
     * Registry from tracking info to the caller's own map object, so clearing here empties the map
     * the caller still uses. It is built with the IDENTITY_COMPARISONS option of
     * AdaptableConcurrentHashMap.
     */
    private Map<CollectionTrackingInfo, Map> agentConcurrentMaps = new AdaptableConcurrentHashMap(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS);

    /**
     * Putting the same info object again replaces its map. The printed identity hash helps tell
     * apart maps whose contents look alike.
     */
    public void addMapToTrack(CollectionTrackingInfo trackingInfo, Map map) {
        agentConcurrentMaps.put(trackingInfo, map);
        Console.out().println("added to agent conc maps -" + System.identityHashCode(map) + trackingInfo);
    }

    public String getSummaryForMaps() {
        StringBuilder sb = null;
        // A Throwable raised while building is printed to the Console instead of propagating. Once
        // the builder exists, the returned report is cut off at the failing step.
        try{
            Console.out().println("Maps Total Size " + agentConcurrentMaps.size());
            Console.out().println("Maps Total Size " + agentConcurrentMaps);
            sb = new StringBuilder();
            // Section counter, starting at 1 and following the registry's key-set iteration order.
            int i = 1;
            sb.append(NEW_LINE).append("---------------------------------------------").append(NEW_LINE);
            sb.append("Agent Concurrent Map Summary").append(NEW_LINE);
            sb.append("---------------------------------------------").append(NEW_LINE).append(NEW_LINE).append(NEW_LINE).append(NEW_LINE);
            Console.out().println("Before LOOP...");
            for (CollectionTrackingInfo mapInfo : agentConcurrentMaps.keySet()) {
                Console.out().println("BEFORE MAP...");
                Map map = agentConcurrentMaps.get(mapInfo);
                Console.out().println("GOT MAP -" + map);
                sb.append(i++).append(".").append(TAB).append(mapInfo.getDescription()).append(NEW_LINE);
                sb.append("------------------------------------------------------------").append(NEW_LINE);
                sb.append("Total Size").append(TAB).append(map.size()).append(NEW_LINE);

                // Only maps flagged printable list their entries, one "Key[k] Value [v]" line
                // each; the others show just their size. With the two maps in main, neither
                // printable, the report holds sections "1." and "2.", each with "Total Size", a
                // tab and 3.
                if (mapInfo.isPrintable()) {
                    sb.append("Map Contents\n\n");
                    for (Object key : map.keySet()) {
                       sb.append("Key[").append(key).append("] Value [").append(map.get(key)).append("]").append(NEW_LINE);
                    }
                }
                sb.append("---------------------------------------------").append(NEW_LINE).append(NEW_LINE).append(NEW_LINE).append(NEW_LINE);
            }
            sb.append(NEW_LINE).append(NEW_LINE).append(NEW_LINE);
            sb.append("---------------------------------------------").append(NEW_LINE);
            sb.append("End Agent Concurrent Map Summary\n");
        }catch (Throwable e){
            e.printStackTrace(Console.out());
        }
        return sb.toString();
    }

    /**
     * Empties in place every registered map whose info is flagged stateless. Other maps and the
     * registry entries themselves stay untouched, and the returned text logs which maps were
     * cleared.
     */
    public String clearCaches() {
        StringBuilder sb = new StringBuilder();
        sb.append("Cleaning out stateless agent memory caches...").append(NEW_LINE);
        for (CollectionTrackingInfo mapInfo : agentConcurrentMaps.keySet()) {
            if (mapInfo.isStateless()) {
                sb.append("Clearing map [").append(mapInfo.getDescription()).append("]");
                agentConcurrentMaps.get(mapInfo).clear();
                sb.append("Cleared map [").append(mapInfo.getDescription()).append("]");
            }
        }
        sb.append("Done Cleaning agent memory caches...").append(NEW_LINE);
        return sb.toString();
    }

    /**
     * Shows the flow by registering two three-entry maps, neither printable, and printing their
     * summary.
     */
    public static void main(String[] args) {
        Map map = new ConcurrentHashMap();
        map.put("Key1", "Value1");
        map.put("Key2", "Value2");
        map.put("Key3", "Value3");
        Map map1 = new ConcurrentHashMap();
        map1.put("Key11", "Value1");
        map1.put("Key21", "Value2");
        map1.put("Key31", "Value3");
        OldCollectionTracker mapPrinter = new OldCollectionTracker();
        mapPrinter.addMapToTrack(new CollectionTrackingInfo("My Map", false), map);
        mapPrinter.addMapToTrack(new CollectionTrackingInfo("My Map1", false), map1);
        Console.out().println(mapPrinter.getSummaryForMaps());
    }


}
