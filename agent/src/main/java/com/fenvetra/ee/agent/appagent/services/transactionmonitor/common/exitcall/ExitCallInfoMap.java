/*
 * Stores one ExitCallInfo per exit type. Types that ExitTypeConfiguration.isGenericExitType
 * reports as generic are keyed by subtype in a concurrent map, and all others sit in an array
 * slot. set and get apply the same test, so a value stored under a type and subtype pair is found
 * again with that same pair.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitTypeConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.ArrayUtilsHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

public class ExitCallInfoMap {

    private final ExitCallInfo[] valuesByExitType;
    private final ADConcurrentHashMap<String, ExitCallInfo> valuesByExitSubtype;

    public ExitCallInfoMap() {
        // One slot for each TransactionExitPointType constant, indexed by ordinal. Slots start
        // null, so get returns null for a non-generic type that was never set.
        valuesByExitType = (ExitCallInfo[]) ArrayUtilsHelper.createArray(ExitCallInfo.class, EnumHelper.getValuesCount(TransactionExitPointType.class));
        valuesByExitSubtype = new ADConcurrentHashMap<String, ExitCallInfo>();
    }

    public void set(TransactionExitPointType exitType, String exitSubtype, ExitCallInfo value) {
        if (ExitTypeConfiguration.isGenericExitType(exitType, exitSubtype)) {
            valuesByExitSubtype.put(exitSubtype, value);
        } else {
            valuesByExitType[exitType.ordinal()] = value;
        }
    }

    public ExitCallInfo get(TransactionExitPointType exitType, String exitSubtype) {
        if (ExitTypeConfiguration.isGenericExitType(exitType, exitSubtype)) {
            return valuesByExitSubtype.get(exitSubtype);
        } else {
            return valuesByExitType[exitType.ordinal()];
        }
    }
}
