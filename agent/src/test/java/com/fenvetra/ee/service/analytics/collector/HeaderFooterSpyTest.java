package com.fenvetra.ee.service.analytics.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.service.analytics.workspace.Workspace;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * The events service merges the records of one request (same requestGUID) into one event; a
 * segment whose transaction has no name (a continuing one, known only by id) must not send a null
 * name that would overwrite the name the entry segment sent.
 */
class HeaderFooterSpyTest {

    @Test
    void aSegmentWithoutTransactionNameLeavesTheNameOut() {
        // The last argument reappears as applicationId in the header, as the second check shows.
        HeaderFooterSpy spy = new HeaderFooterSpy(ADLoggerFactory.getLogger("HeaderFooterSpyTest"), "App", "1");

        String named = header(spy, new AgentBusinessTransaction(3, "SERVLET", "/items"));
        // Only the tail from transactionName onwards is compared, so the fields written before it
        // do not affect this check.
        assertEquals(",\"transactionName\":\"/items\",\"requestGUID\":\"g\",\"segments\":[{", named.substring(named.indexOf(",\"transactionName\"")));

        // A transaction built from an id and a null name stands for a continuing one.
        AgentBusinessTransaction continuing = new AgentBusinessTransaction(42, null);
        String unnamed = header(spy, continuing);
        // The tail starts at applicationId and runs straight into transactionId 42, which shows
        // that no transactionName key is written at all.
        assertEquals(",\"applicationId\":\"1\",\"transactionId\":42,\"requestGUID\":\"g\",\"segments\":[{",
                unnamed.substring(unnamed.indexOf(",\"applicationId\"")));
    }

    private static String header(HeaderFooterSpy spy, AgentBusinessTransaction transaction) {
        StringBuilder sb = new StringBuilder();
        // Only getStringBuilder is answered; every other workspace method returns null.
        Workspace workspace = (Workspace) Proxy.newProxyInstance(Workspace.class.getClassLoader(), new Class<?>[] { Workspace.class },
                (proxy, method, args) -> method.getName().equals("getStringBuilder") ? sb : null);
        ICurrentTransactionContext context = (ICurrentTransactionContext) Proxy.newProxyInstance(
                ICurrentTransactionContext.class.getClassLoader(), new Class<?>[] { ICurrentTransactionContext.class },
                (proxy, method, args) -> method.getName().equals("getTransaction") ? transaction
                        : method.getName().equals("getRequestGUID") ? "g" : null);
        spy.start(workspace, context);
        return sb.toString();
    }
}
