/*
 * Plain holder for one exit call's metric values: the component id, the exit call info, and the
 * exit point name and type. It also holds the error and custom-exit-point flags with that exit
 * point's id, a flag for reporting response-time and error metrics, and the time taken. The
 * package-private fields can only be set from this package, and toString prints every field.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class DeferredExitCallMetric
{

    /**
     * Operation name
     * Name of the backend
     */
    public String componentId;

    /**
     * Contains pointers to the operation pattern id, backend id
     */
    public ExitCallInfo exitCallInfo;


    public String exitPointName;

    boolean isError;

    boolean hasCustomExitPoint;

    boolean toReportARTAndErrorMetric;

    TransactionExitPointType exitPointType;

    long customExitPointId;

    int timeTaken;

    @Override
    public String toString()
    {
        return "DeferredExitCallMetric{" +
                "componentId='" + componentId + '\'' +
                ", exitCallInfo=" + exitCallInfo +
                ", exitPointName=" + exitPointName +
                ", isError=" + isError +
                ", hasCustomExitPoint=" + hasCustomExitPoint +
                ", toReportARTAndErrorMetric=" + toReportARTAndErrorMetric +
                ", exitPointType=" + exitPointType +
                ", customExitPointId=" + customExitPointId +
                ", timeTaken=" + timeTaken +
                '}';
    }
}
