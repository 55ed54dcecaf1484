/*
 * Returns a request's URI by taking the correlation value the transaction monitor holds for that
 * request object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A {@link URIExtractor} specific to Netty 4.
 */
@Singleton
public class NettyV4URIExtractor implements URIExtractor {

    private final TransactionMonitor transactionMonitor;

    @Inject
    public NettyV4URIExtractor(ATEPConstructorArgs args) {
        transactionMonitor = args.getTransactionMonitor();
    }

    @Override
    public String getUri(IADLogger logger, Object request) {
        String uri = null;
        if (request != null) {
            // The stored value is cast straight to String, so any other type stored for this
            // request would throw ClassCastException.
            uri = (String) (transactionMonitor.removeObjectAcrossThreadsCorrelationInfo(request));
        }
        // Null here covers both a null request and a request with no stored value; callers get
        // null either way.
        if (uri == null) {
            logger.debug("Unable to retrieve URI.");
        }
        return uri;
    }
}
