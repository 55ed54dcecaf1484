/*
 * Counts load for one BT name and entry point pair, with a separate counter for each masking BT
 * key, and copies these counts into a DTO. The counters are atomic and the masking map is
 * concurrent, so increments from several threads are not lost. toDTO reads each counter on its
 * own, so the copy is not one consistent snapshot across counters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.controller.api.dto.transientoperations.LiveModeBtSummaryInfo;
import com.fenvetra.ee.controller.api.dto.transientoperations.LiveModeMaskingBtSummaryInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class LiveModeBTSummaryHolder
{
    private String btName;
    private String entryPointType;
    /**
     * Starts at the constructor value; every incrementLoad call adds one.
     */
    private AtomicLong load;
    /**
     * One counter per masking key; keys are matched through their equals and hashCode.
     */
    private ConcurrentHashMap<LiveModeMaskingBTInfoKey, AtomicLong> maskingBtsLoadMap = new ConcurrentHashMap<LiveModeMaskingBTInfoKey, AtomicLong>();

    /**
     * The int load is widened into the long counter.
     */
    public LiveModeBTSummaryHolder(String btName, String entryPointType, int load)
    {
        this.btName = btName;
        this.load = new AtomicLong(load);
        this.entryPointType = entryPointType;
    }

    public void incrementLoad()
    {
        load.incrementAndGet();
    }

    /**
     * The total always grows, so it includes masked hits, and a null key bumps only the total.
     * Example: from load 0, two calls with key k and one with null leave k at 2 and load at 3.
     */
    public void incrementLoad(LiveModeMaskingBTInfoKey maskingBTInfo)
    {
        if (maskingBTInfo != null)
        {
            AtomicLong maskingBtLoad = new AtomicLong();
            // putIfAbsent keeps a single counter per key under races; a losing thread drops its
            // new counter and increments the existing one.
            AtomicLong oldMaskingBtLoad = maskingBtsLoadMap.putIfAbsent(maskingBTInfo, maskingBtLoad);
            if (oldMaskingBtLoad != null)
            {
                maskingBtLoad = oldMaskingBtLoad;
            }
            maskingBtLoad.incrementAndGet();
        }
        load.incrementAndGet();
    }

    public LiveModeBtSummaryInfo toDTO()
    {
        // A new DTO on each call; masking entries follow the map's iteration order.
        LiveModeBtSummaryInfo liveModeBtSummaryInfo = new LiveModeBtSummaryInfo();
        liveModeBtSummaryInfo.setBtName(btName);
        liveModeBtSummaryInfo.setEntryPointType(entryPointType);
        liveModeBtSummaryInfo.setLoad(load.get());
        List<LiveModeMaskingBtSummaryInfo> liveModeMaskingBtSummaryInfoList = new ArrayList<LiveModeMaskingBtSummaryInfo>();
        for (Map.Entry<LiveModeMaskingBTInfoKey, AtomicLong> entry : maskingBtsLoadMap.entrySet())
        {
            LiveModeMaskingBtSummaryInfo liveModeMaskingBtSummaryInfo = new LiveModeMaskingBtSummaryInfo();
            liveModeMaskingBtSummaryInfo.setBtID(entry.getKey().getBtID());
            liveModeMaskingBtSummaryInfo.setNonPersistentBT(entry.getKey().isNonPersistentBT());
            liveModeMaskingBtSummaryInfo.setContinuingTransaction(entry.getKey().isContinuingTransaction());
            liveModeMaskingBtSummaryInfo.setEntryPointType(entry.getKey().getEntryPointType());
            liveModeMaskingBtSummaryInfo.setNonPersistentBTName(entry.getKey().getNonPersistentBTName());
            liveModeMaskingBtSummaryInfo.setLoad(entry.getValue().get());
            liveModeMaskingBtSummaryInfoList.add(liveModeMaskingBtSummaryInfo);
        }

        // The array is sized to the list, so toArray fills it rather than allocating another.
        LiveModeMaskingBtSummaryInfo[] liveModeMaskingBtSummaryInfos = liveModeMaskingBtSummaryInfoList.toArray(new LiveModeMaskingBtSummaryInfo[liveModeMaskingBtSummaryInfoList.size()]);
        liveModeBtSummaryInfo.setLiveModeMaskingBtSummaryInfos(liveModeMaskingBtSummaryInfos);
        return liveModeBtSummaryInfo;
    }

    public String getBtName()
    {
        return btName;
    }

    public void setBtName(String btName)
    {
        this.btName = btName;
    }

    public String getEntryPointType()
    {
        return entryPointType;
    }

    public void setEntryPointType(String entryPointType)
    {
        this.entryPointType = entryPointType;
    }

    public long getLoad()
    {
        return load.get();
    }

    @Override
    public String toString()
    {
        return "LiveModeBTSummaryHolder {" +
                ", btName='" + btName + '\'' +
                ", entryPointType='" + entryPointType + '\'' +
                ", load=" + load.get() +
                '}';
    }
}
