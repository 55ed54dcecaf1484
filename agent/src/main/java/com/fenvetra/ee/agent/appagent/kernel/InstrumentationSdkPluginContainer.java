/*
 * Holds the SDK plugin instances found in extension jars, sorted into eight lists by plugin kind,
 * so later code can fetch each kind on its own. The add methods append to the backing ArrayLists
 * in call order and keep duplicates and nulls; InstrumentationSdkPluginJarProcessor fills them
 * while it walks a jar. The getters return Collections.unmodifiableList views, which callers
 * cannot change but which still show any add made afterwards. No method here synchronizes on the
 * lists.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.instrumentation.sdk.template.ADataCollector;
import com.appdynamics.instrumentation.sdk.template.AEntry;
import com.appdynamics.instrumentation.sdk.template.AExit;
import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.template.AInfoPoint;
import com.appdynamics.instrumentation.sdk.template.AMidDataCollector;
import com.appdynamics.instrumentation.sdk.template.async.AAsyncExitEnd;
import com.appdynamics.instrumentation.sdk.template.async.AAsyncExitStart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InstrumentationSdkPluginContainer {

    /**
     * Each list is final and created with the container, so no getter ever returns null; an empty
     * container answers every getter with an empty view.
     */
    private final List<AEntry> entries = new ArrayList<AEntry>();
    private final List<AExit> exits = new ArrayList<AExit>();
    private final List<ADataCollector> dataCollectors = new ArrayList<ADataCollector>();
    private final List<AInfoPoint> infoPoints = new ArrayList<AInfoPoint>();
    private final List<AGenericInterceptor> genericInterceptors = new ArrayList<AGenericInterceptor>();
    private final List<AMidDataCollector> midDataCollectors = new ArrayList<AMidDataCollector>();
    private final List<AAsyncExitStart> asyncExitStarts = new ArrayList<AAsyncExitStart>();
    private final List<AAsyncExitEnd> asyncExitEnds = new ArrayList<AAsyncExitEnd>();

    /**
     * The view wraps the live list rather than a copy, so a list fetched before a jar is processed
     * also shows the entries added while it is processed.
     */
    public List<AEntry> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    /**
     * None of the add methods checks its argument; the processor passes whatever
     * initializeSDKPlugin created, after casting it.
     */
    public void addEntry(AEntry entry){
        entries.add(entry);
    }

    public List<AExit> getExits() {
        return Collections.unmodifiableList(exits);
    }

    public void addExit(AExit exit){
         exits.add(exit);
    }

    public List<AInfoPoint> getInfoPoints() {
        return Collections.unmodifiableList(infoPoints);
    }

    public void addInfoPoint(AInfoPoint infoPoint){
        infoPoints.add(infoPoint);
    }

    public List<ADataCollector> getDataCollectors() {
        return Collections.unmodifiableList(dataCollectors);
    }

    public void addDataCollector(ADataCollector dataCollector) {
        dataCollectors.add(dataCollector);
    }

    public List<AGenericInterceptor> getGenericInterceptors() {
        return Collections.unmodifiableList(genericInterceptors);
    }

    public void addGenericInterceptor(AGenericInterceptor genericInterceptor) {
        genericInterceptors.add(genericInterceptor);
    }

    public List<AMidDataCollector> getMidDataCollectors() {
        return Collections.unmodifiableList(midDataCollectors);
    }

    public void addMidDataCollector(AMidDataCollector midDataCollector) {
        midDataCollectors.add(midDataCollector);
    }

    public List<AAsyncExitStart> getAsyncExitStarts() {
        return Collections.unmodifiableList(asyncExitStarts);
    }

    public void addAsyncExitStart(AAsyncExitStart asyncExitStart) {
        asyncExitStarts.add(asyncExitStart);
    }

    public List<AAsyncExitEnd> getAsyncExitEnds() {
        return Collections.unmodifiableList(asyncExitEnds);
    }

    public void addAsyncExitEnd(AAsyncExitEnd asyncExitEnd) {
        asyncExitEnds.add(asyncExitEnd);
    }
}
