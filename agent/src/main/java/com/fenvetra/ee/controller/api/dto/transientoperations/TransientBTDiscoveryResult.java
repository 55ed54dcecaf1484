/*
 * Holds the business transactions returned by one discovery operation as a single result object.
 * The array is stored and returned as given, with no copy. toString prints each entry through
 * Arrays.toString, which also prints a null array as "null".
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * Business transactions found during discovery.
 */
public class TransientBTDiscoveryResult implements ITransientOperationResult {

    private TransientBTInfo[] transientBTInfos;

    public TransientBTDiscoveryResult() {
    }

    public TransientBTInfo[] getTransientBTInfos() {
        return transientBTInfos;
    }

    public void setTransientBTInfos(TransientBTInfo[] transientBTInfos) {
        this.transientBTInfos = transientBTInfos;
    }

    @Override
    public String toString() {
        return "TransientBTDiscoveryResult{" + "transientBTInfos=" + java.util.Arrays.toString(transientBTInfos) + "}";
    }
}
