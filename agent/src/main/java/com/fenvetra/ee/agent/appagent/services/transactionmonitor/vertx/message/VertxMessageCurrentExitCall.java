/*
 * Captures, for one outgoing Vert.x message, the destination address and whether the call was a
 * send or a reply, chosen by the intercepted method name. On a reply the address is read
 * reflectively from the invoked message; on a send it is read from the first argument. Both values
 * then feed the cache key, backend resolution and snapshot properties.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class VertxMessageCurrentExitCall extends AGenericTypeCurrentExitCall implements VertxMessageConstants {
 
    private String address;
    private String addressType;
    
    protected VertxMessageCurrentExitCall(AFastTransactionExitPointInterceptor interceptor,
            IADLogger logger, String methodName, Object invokedObject, Object[] paramValues) {
        super(interceptor);
        // Any method name other than sendReply or sendOrPubInternal leaves both fields null, so
        // the cache key becomes "null-null".
        if (methodName.equals(MESSAGE_REPLY_METHOD)) {
            this.address = VertxMessageReflectorUtils.getAddress(logger, invokedObject);
            this.addressType = MESSAGE_REPLY_ADDRESS_TYPE;
        } else if (methodName.equals(MESSAGE_SEND_METHOD)) {
            this.address = VertxMessageReflectorUtils.getAddress(logger, paramValues[0]);
            this.addressType = MESSAGE_SEND_ADDRESS_TYPE;
        }
    }

    @Override
    public String getOldFashionedCacheKey(Object invokedObject) {
        // For a send to address "orders" the key is "address-orders"; a reply to the same address
        // gives "replier-address-orders".
        return addressType + "-" + address;
    }

    public String getAddress() {
        return address;
    }

    public String getAddressType() {
        return addressType;
    }
}
