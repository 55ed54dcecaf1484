/*
 * Reads size() from collections and maps, remembering by class name any class whose size() threw,
 * so later calls for that class return -1 without calling size() again. Collections and maps share
 * one static set, which doesNotSupportSizeCalculation queries.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CollectionShallowSize
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.CollectionShallowSize");
    /**
     * Grows only; a class name that once failed stays here for the life of the class loader.
     */
    private static Set<String> classesThatDonotSupportSize = new HashSet<String>();

    public static int getCollectionSize(Collection candidate){

        // -1 means the size is unknown for this class.
        if (classesThatDonotSupportSize.contains(candidate.getClass().getName())) return -1;

        try {
            return candidate.size();


        }catch(Exception e){
            // Recorded before logging so the warning is logged at most once per failing call path.
            classesThatDonotSupportSize.add(candidate.getClass().getName());
            logger.warn("Error while calculating shallow size for ["+candidate.getClass().getName()+"] : ",e);
        }
        // Reached only after size() threw.
        return -1;

    }

    public static int getMapSize(Map candidate){

        if (classesThatDonotSupportSize.contains(candidate.getClass().getName())) return -1;

        try {
            return candidate.size();


        }catch(Exception e){
            classesThatDonotSupportSize.add(candidate.getClass().getName());
            logger.warn("Error while calculating shallow size for ["+candidate.getClass().getName()+"] : ",e);
        }
        return -1;
    }

    public static boolean doesNotSupportSizeCalculation(String candidateClassName){
        return classesThatDonotSupportSize.contains(candidateClassName);
    }


}
