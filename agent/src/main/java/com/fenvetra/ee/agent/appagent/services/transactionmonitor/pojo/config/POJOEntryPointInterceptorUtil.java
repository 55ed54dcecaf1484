/*
 * Adds the HTTP request's URI and URL to the current transaction's snapshot for POJO entry points.
 * It returns with only a debug log when the request context, the servlet request or the current
 * transaction is missing. Because the request is held as Object, getRequestURI and getRequestURL
 * are called through reflection, and both results go to the snapshot's scrub-and-add method.
 * Reflection errors are logged only when the exception is not marked as cached.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

class POJOEntryPointInterceptorUtil {

    static void addJavaPojoDisplayNameForSnapshot(final IBTContext btContext, final IADLogger logger, final ICurrentRequestContext crc) {
        if (crc == null) {
            logger.debug("CRC is null");
            return;
        }

        Object httpRequest = crc.getHttpServletRequest();

        // The transaction is read before the request check but tested after it, so a missing
        // request is logged first.
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        if (httpRequest == null) {
            logger.debug("HttpRequest is null");
            return;
        }

        if (ctc == null) {
            logger.debug("CTC is null");
            return;
        }

        Snapshot snapshot = ctc.getSnapshot();

        try {
            String uri = (String) ReflectionUtility.invokeSimpleGetter(httpRequest, "getRequestURI");
            StringBuffer url = (StringBuffer) ReflectionUtility.invokeSimpleGetter(httpRequest, "getRequestURL");
            String urlString = null;
            // getRequestURL yields a StringBuffer; when it is null, the URL string stays null
            // while the URI is still passed on.
            if (url != null) {
                urlString = url.toString();
            }

            snapshot.scrubAndAddUriProperty(urlString, uri);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error in getting URI/URL from servlet request ", e);
            }
        }
    }
}
