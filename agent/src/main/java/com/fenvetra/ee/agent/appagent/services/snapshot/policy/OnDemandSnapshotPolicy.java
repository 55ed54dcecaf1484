/*
 * Decides on-demand snapshots in two modes. When the local force flag is set, or the transaction
 * context reports dev mode, every call triggers. Otherwise only business transactions listed in
 * the latest on-demand diagnostic session configuration trigger, up to a per-transaction count.
 * serviceConfigChanged replaces the configured counts and session GUIDs and clears the collected
 * counts, so each new configuration counts from zero. startSnapshot reads the counts through an
 * atomic reference and tallies collections in a concurrent map. The force flag comes from the
 * on-demand-snapshots property, applied in the constructor and on later changes, while dev-mode
 * notifications reach update, which only logs them.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicReferenceImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentAtomicReference;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * An on demand snapshot is triggered for business transactions that have an on demand diagnostic session,
 * or for every transaction when on demand snapshots are forced locally or dev mode is enabled.
 */
public class OnDemandSnapshotPolicy implements ISnapshotPolicy, IServiceConfigListener, IServicePropertyListener, Observer {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OnDemandSnapshotPolicy");

    // Number of snapshots to take for a business transaction when the configured count is zero.
    public static final int MAX_NUMBER_OF_SNAPSHOTS = 3;

    //Config used to decide if OnDemand Snapshot is forced locally
    private final IAgentAtomicBoolean forceLocalOnDemand = new AgentAtomicBooleanImpl(false);

    // Map of business transaction ID vs the number of snapshots that need to be collected in case of on-demand snapshots
    private final IAgentAtomicReference<Map<Long, Integer>> snapshotConfig = new AgentAtomicReferenceImpl<Map<Long, Integer>>(new HashMap<Long, Integer>());

    // Map of business transaction ID vs the number of snapshots collected so far
    private final ADConcurrentHashMap<Long, IAgentAtomicInteger> currentData = new ADConcurrentHashMap<Long, IAgentAtomicInteger>();

    /**
     * BT id mapped to the GUID of its diagnostic session. It is read on each trigger to attach the
     * GUID and rebuilt together with the counts on every config change.
     */
    private final ADConcurrentHashMap<Long,String>  btIDVsSessionGUID = new ADConcurrentHashMap<Long,String>();

    public OnDemandSnapshotPolicy(String forceOnDemand,
                                  DevModeConfig devModeConfig) {
        // Applies the constructor argument through the same path as a live property change, so an
        // empty value leaves forcing off.
        servicePropertyChanged("SnapshotService","on-demand-snapshots", forceOnDemand);
        // Dev mode already on at construction is passed to update, which only logs it. Dev-mode
        // behaviour itself comes from the transaction context in startSnapshot.
        if (devModeConfig.isDevModeEnabled()) {
            update(null, new ADBoolean(true));
        }
        devModeConfig.registerDevModeChangeObserver(this);
    }

    public SnapshotPolicy getName() {
        return SnapshotPolicy.ON_DEMAND;
    }

    /**
     * Both configure overloads do nothing, because the session configuration arrives through
     * serviceConfigChanged.
     */
    public void configure(BTConfigurations globalSnapshotConfig) {}

    public void configure(Collection<BusinessTransaction> businessTransactions) {}

    public SnapshotTrigger startSnapshot(ICurrentTransactionContext currentTransactionContext, long btID) {
        // Forced or dev-mode triggers bypass the per-transaction counts entirely and carry no
        // session GUID.
        if (forceLocalOnDemand.get() || currentTransactionContext.isDevModeEnabled()) {
            return new SnapshotTrigger(true, SnapshotMessageGenerator.getMessageForOnDemandLocal());
        }
        else {
            // The map is read through the reference once per call. serviceConfigChanged builds
            // each new map locally and then publishes it, so a published map is not modified
            // afterwards.
            Integer maxToCollect = this.snapshotConfig.get().get(btID);
            if (maxToCollect != null) {
                if (maxToCollect == 0) {
                    // allow three OnDemand snapshots to be collected
                    maxToCollect = MAX_NUMBER_OF_SNAPSHOTS;
                }

                IAgentAtomicInteger current = this.currentData.get(btID);
                if (current == null) {
                    current = new AgentAtomicIntegerImpl(0);
                    // If another thread stored a counter first, that counter is used so concurrent
                    // calls share one tally.
                    IAgentAtomicInteger newCurrent = this.currentData.putIfAbsent(btID, current);
                    if (newCurrent != null) {
                        current = newCurrent;
                    }
                }

                // The pre-check stops the counter climbing past the limit, but the increment
                // result is the real gate. With a limit of 3 and four callers passing the
                // pre-check at 2, the increments give 3, 4, 5 and 6, and only the caller that got
                // 3 triggers.
                if ((current.get() < maxToCollect) && (current.incrementAndGet() <= maxToCollect)) {
                    // The session GUID is attached only when one is recorded for this id.
                    if(btIDVsSessionGUID.get(btID) == null)
                        return new SnapshotTrigger(true, SnapshotMessageGenerator.getMessageForOnDemand());
                    else
                        return new SnapshotTrigger(true, SnapshotMessageGenerator.getMessageForOnDemand(),btIDVsSessionGUID.get(btID));
                }
            }

            return SnapshotTrigger.EMPTY_TRIGGER;
        }
    }

    /**
     * True for any id in the current session configuration, including ones whose snapshots are
     * used up.
     */
    boolean isOnDemandSnapshotsForBT(long btID) {
        return this.snapshotConfig.get().get(btID) != null;
    }

    @Override
    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigRequest) {
    }

    @Override
    public synchronized void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        if (propertyName.equals("on-demand-snapshots")) {
            boolean newForceLocalOnDemand;
            // An empty value means not forced. Otherwise Boolean.parseBoolean is true only for
            // "true" ignoring case, so any other text also turns forcing off.
            if (StringOperations.isEmpty(newPropertyValue)) {
                newForceLocalOnDemand = false;
            }
            else {
                newForceLocalOnDemand = Boolean.parseBoolean(newPropertyValue);
            }
            forceLocalOnDemand.set(newForceLocalOnDemand);

            if (logger.isDebugEnabled()) {
                logger.debug("Local On Demand Force Snapshot policy set to["
                    +Boolean.valueOf(newForceLocalOnDemand).toString()+ "]");
            }
        }
    }

    @Override
    public void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData) {
        // Everything is reset before the new sessions are read. A configuration with no sessions
        // therefore leaves no on-demand BTs, and collected counts restart even for sessions that
        // stay.
        btIDVsSessionGUID.clear();
        currentData.clear();
        snapshotConfig.set(new HashMap<Long, Integer>());
        Map<Long,Object[]> btIds = serviceConfigData.getOnDemandDiagnosticSessions();
        if(btIds != null && btIds.size() > 0 ){
            Map<Long, Integer> snapshotConfigNew = new HashMap<Long, Integer>();
            for(Long btID : btIds.keySet()) {
                Object[] info = btIds.get(btID);
                // Each value array holds the session GUID at index 0 and the snapshot count at
                // index 1, parsed from its string form. A non-numeric count throws
                // NumberFormatException out of this method.
                snapshotConfigNew.put(btID, Integer.parseInt(info[1].toString()));
                btIDVsSessionGUID.put(btID,(String)info[0]);
            }
            snapshotConfig.set(snapshotConfigNew);
        }
    }

    //get the number field from the guid__number
    public int getNumber(String guidAndNumber) {
        // Example: "abc__7" has its last "__" at index 3, so the text from index 5, "7", is
        // parsed. With no "__" the result is 0, and non-numeric text after it throws
        // NumberFormatException.
        int index = guidAndNumber.lastIndexOf("__");
        if(index !=-1){
            return Integer.parseInt(guidAndNumber.substring(index+2));
        }
        return 0;
    }

    //get the GUID from the guid__number
    public static String getSessionGUID(String guidAndNumber) {
        try{
            // Cuts at the first single underscore, so "abc__7" gives "abc". With no underscore,
            // substring throws and the whole input is returned after a warning; a null input
            // likewise returns null.
            return guidAndNumber.substring(0, guidAndNumber.indexOf("_"));
        }catch (Exception e){
            logger.warn("Error reading session GUID ",e);
            return guidAndNumber;
        }
    }

    /**
     * Null when the BT has no recorded diagnostic session.
     */
    String getDiagSessionGUIDForBT(long btId) {
        return btIDVsSessionGUID.get(btId);
    }

    @Override
    public synchronized void update(Observable observable, Object o) {
        // Only ADBoolean payloads are handled, and only by logging, so dev-mode changes never
        // alter the force flag.
        if (o instanceof ADBoolean) {
            boolean devModeEnabled = ((ADBoolean)o).get();
            logger.info(String.format("dev mode set to %s",Boolean.toString(devModeEnabled)));

        }
    }
}
