/*
 * Records an Infinispan exit call together with the raw address object taken from the invoked
 * method, and turns it into a string only when asked. getAddress reads the first element of that
 * object through reflection and keeps the result for later calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Exit call
 */
public class InfinispanExitCall extends CurrentExitCall
{
    private String addressString;
    private final Object addressRef;


    public InfinispanExitCall(AFastTransactionExitPointInterceptor exit, Object addressRef)
    {
        super(exit);
        this.addressRef = addressRef;
    }

    /**
     * Get remote address.
     */
    public String getAddress(IADLogger logger)
    {
        // Only a non-null result is reused; when the reflection gave null, every later call runs
        // it again.
        if (addressString != null)
        {
            return addressString;
        }

        String address = null;

        if (addressRef != null)
        {
            // first element of the address collection
            address = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(addressRef, "iterator().next().toString()");
            if (address == null) logger.debug("Failed to get address reference");
        }

        addressString = address;

        return address;
    }
}
