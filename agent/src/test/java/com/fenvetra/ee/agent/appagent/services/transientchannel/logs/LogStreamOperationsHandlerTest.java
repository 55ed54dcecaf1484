/*
 * Checks that ending a log tailing session leaves a LogStreamOperationsHandler inactive and with
 * nothing to send. The scheduler is a proxy that returns the same future proxy for every call, and
 * that future answers false to any boolean question. The test runs a LOGS_TAIL_LOG operation for
 * session-1 on a one-line temporary log, ends that session and checks the handler's state.
 */
package com.fenvetra.ee.agent.appagent.services.transientchannel.logs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeParametersFileNameAndRegex;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogStreamOperationsHandlerTest {

    @Test
    void anEndedSessionIsNoLongerActiveAndSendsNothing(@TempDir Path dir) throws Exception {
        Path log = Files.write(dir.resolve("app.log"), Arrays.asList("a line"));
        // Methods that return boolean answer false; all other methods return null.
        IAgentScheduledFuture future = (IAgentScheduledFuture) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IAgentScheduledFuture.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        IAgentScheduledExecutorService scheduler = (IAgentScheduledExecutorService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IAgentScheduledExecutorService.class}, (proxy, method, args) -> future);
        LogStreamOperationsHandler handler = new LogStreamOperationsHandler(scheduler);

        TailLogsOnNodeParameters parameters = new TailLogsOnNodeParameters();
        parameters.setLogFilesToTail(new TailLogsOnNodeParametersFileNameAndRegex[] {
                new TailLogsOnNodeParametersFileNameAndRegex(log.toString(), null)});
        TransientEventData operation = new TransientEventData();
        operation.setOperation(TransientOperationConstants.OPERATIONS.LOGS_TAIL_LOG.name());
        operation.setSessionId("session-1");
        operation.setNvpList(new ITransientOperationParameters[] {parameters});
        // Runs the tail request on the calling thread; its session id must match the one passed to
        // endSession below.
        handler.executeOperationSynchronously(operation);

        handler.endSession("session-1");

        assertFalse(handler.isTransientOperationsSessionActive());
        // Once the session has ended, the handler answers null rather than an empty result.
        assertNull(handler.getEventsToSend());
    }
}
