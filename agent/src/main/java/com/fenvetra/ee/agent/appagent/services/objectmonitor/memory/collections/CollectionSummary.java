/*
 * Builds a readable text summary of a collection or map: its class name, its size, and how many
 * elements or keys there are of each runtime class. getSummary picks the variant from the
 * CollectionTrackingInfo type. The whole structure is iterated, so cost grows with its size, and
 * per-class lines appear in HashMap iteration order, which is unspecified.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CollectionSummary
{
    public static String getSummary(Object object, CollectionTrackingInfo trackingInfo){
        // Only IMPLEMENTS_COLLECTION is cast to Collection; any other type is cast to Map, so the
        // object must match the recorded type or the cast fails.
        if (trackingInfo.getCollectionType() == CollectionType.IMPLEMENTS_COLLECTION){
            return getSummaryForCollection((Collection)object);
        } else {
            return getSummaryForMap((Map)object);
        }
    }

    public static String getSummaryForMap(Map map){
        StringBuilder sb = new StringBuilder();
        sb.append("Map Summary").append("\n");
        sb.append("Map Class Name[").append(map.getClass().getName()).append("\n");
        sb.append("Map Size [").append(map.size()).append("]");

        // Keyed by class name; for keys "a", "b" and 1 it ends as java.lang.String=2 and
        // java.lang.Integer=1.
        Map<String,Integer> keySummary = new HashMap<String,Integer>();
        // Counts the keys by runtime class. A null key is counted under "null".
        for (Object key : map.keySet()) {
            String keyClassName = key == null ? "null" : key.getClass().getName();
            if (keySummary.containsKey(keyClassName)){
                keySummary.put(keyClassName, keySummary.get(keyClassName) + 1);
            }else{
                keySummary.put(keyClassName, 1);
            }
        }
        // Per-class entries are appended back to back after the size line, with no newline until
        // the end.
        for (String s : keySummary.keySet()) {
            sb.append("Key Class Name[").append(s).append("\t Number of Occurrences [").append(keySummary.get(s)).append("]");
        }
        sb.append("\n");
        return sb.toString(); 
    }

    public static String getSummaryForCollection(Collection collection){
        StringBuilder sb = new StringBuilder();
        sb.append("Collection Summary").append("\n");
        sb.append("Collection Class Name[").append(collection.getClass().getName()).append("\n");
        sb.append("Collection Size [").append(collection.size()).append("]");

        // Named keySummary as in the map variant, but it counts the collection's elements.
        Map<String,Integer> keySummary = new HashMap<String,Integer>();
        // Null elements are counted under "null", the same way null keys are for maps.
        for (Object key : collection) {
            String keyClassName = key == null ? "null" : key.getClass().getName();
            if (keySummary.containsKey(keyClassName)){
                keySummary.put(keyClassName, keySummary.get(keyClassName) + 1);
            }else{
                keySummary.put(keyClassName, 1);
            }
        }
        for (String s : keySummary.keySet()) {
            sb.append("Object Class Name[").append(s).append("\t Number of Occurrences [").append(keySummary.get(s)).append("]");
        }
        sb.append("\n");
        return sb.toString();
    }
}
