/*
 * Links socket traffic recorded by an ISocketEventReporter to transactions and passes it to an
 * INetVizSocketEventNotifier, once when a transaction enters and again at each exit call. On
 * entry, the socket event carried by the transaction's match-point payload is wrapped in a
 * NetVizContext. That context takes its correlation from the cross-app breadcrumb when one is
 * present, otherwise from the last caller component link. On exit, the events collected in the
 * reporter's holder are drained and tagged with this agent's component ID and the exit call's
 * target. The reporter and notifiers start as no-op implementations and can be replaced at runtime
 * through the setters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ICurrentTransactionContextBase;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SocketEventManager {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.network.SocketEventManager");
    /**
     * The collaborators and the flag are volatile, so a replacement set on one thread is seen by
     * the instrumented threads that read these fields without locking.
     */
    private volatile boolean enabled;
    private volatile ISocketEventReporter reporter;
    private volatile ISocketEventNotifier notifier;
    private volatile INetVizSocketEventNotifier netVizNotifier;
    private final ThreadLocalManager manager;
    private final IConfigManager configManager;


    @Inject
    public SocketEventManager(ThreadLocalManager manager, IConfigManager configManager) {
        this.manager = manager;
        this.configManager = configManager;

        // Start with no-op collaborators and the flag off, so the notify methods can dereference
        // these fields before any setter has run.
        this.reporter = new NoOpSocketEventReporter();
        this.notifier = new NoOpSocketEventNotifier();
        this.netVizNotifier = new NoOpNetVizSocketEventNotifier();
        this.enabled = false;
    }

    public ISocketEventReporter getReporter() {
        return reporter;
    }

    public void setReporter(ISocketEventReporter reporter) {
        this.reporter = reporter;
    }

    public ISocketEventNotifier getNotifier() {
        return notifier;
    }

    public void setNotifier(ISocketEventNotifier notifier) {
        this.notifier = notifier;
    }

    public INetVizSocketEventNotifier getNetVizNotifier() {
        return netVizNotifier;
    }

    public void setNetVizNotifier(INetVizSocketEventNotifier netVizNotifier) {
        this.netVizNotifier = netVizNotifier;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void notifySocketEventForTransaction(ICurrentTransactionContext context) {
        // Each context is notified at most once. The flag is set below only after a usable socket
        // event is found, so a context that failed one of the later checks is examined again on
        // its next call.
        if (context.isSocketEventNotified()) {
            return;
        }

        IMatchPointPayload payload = context.getOwnerMatchPointPayload();
        if (payload == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Payload is null");
            }
            return;
        }

        if (!(payload instanceof ISocketEventRequest)) {
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "Payload = {" + payload + "} is not an instance of an ISocketEventRequest. It is of type = {" +
                                payload.getClass() + "}"
                );
            }
            return;
        }

        ISocketEventRequest socketEventRequest = (ISocketEventRequest) payload;
        SocketEvent socketEvent = socketEventRequest.getSocketEvent();
        if (socketEvent == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("socketEvent == null");
            }
            return;
        }

        // The flag is set before notifying, so the check at the top of this method stops any
        // repeat for this context.
        context.setSocketEventNotified(true);
        netVizNotifier.notifyEntryCall(createNetVizContextForEntry(socketEvent, context));
        logger.debug("Socket Event Notified to NPM");
    }

    public void clearSocketEvents() {
        reporter.getHolder(null).clearEvents();
    }

    public void notifyExitCall(CurrentExitCall currentExitCall, ICurrentTransactionContextBase ctcBase) {
        Collection<SocketEvent> events = getSocketEvents();
        // Null means either no holder or a null drain result. Null and an empty collection both
        // end the call without notifying.
        if (events == null || events.size() == 0) {

            if (logger.isDebugEnabled()) {
                logger.debug("No socket events for exitcall={ " + currentExitCall + " }, ctc={ " + ctcBase + " }");
            }
            return;
        }

        netVizNotifier.notifyExitCall(createNetVizContextForExit(events, currentExitCall));
    }

    /**
     * Starting an exit only discards what the holder has collected so far, through
     * clearSocketEvents.
     */
    public void registerExitForNetviz() {
        clearSocketEvents();
    }

    /**
     * Returns null when the reporter has no holder or the drain yields null; notifyExitCall treats
     * that the same as an empty result.
     */
    private Collection<SocketEvent> getSocketEvents() {
        SocketEventHolder holder = reporter.getHolder(null);
        if (holder == null) {
            return null;
        }

        Collection<SocketEvent> events = holder.drainEvents();
        if (events == null) {
            return null;
        }

        return events;
    }

    /**
     * get npm correlation information and create a NetVizContext
     */
    public NetVizContext createNetVizContextForEntry(SocketEvent event, ICurrentTransactionContext ctc) {

        // The NetVizContext constructors take a list, so the single entry event is wrapped in a
        // one-element list.
        List<SocketEvent> socketEventCollection = CollectionHelper.asList(new SocketEvent[]{event});

        // first check for BT CTC data
        CrossAppBreadCrumb crossAppBreadCrumb = manager.heavyDutyExtractOrCreateBTContext().getCrossAppBreadCrumb();
        // A cross-app breadcrumb in the BT context takes precedence over flowmap data, and the
        // leading true is passed only on this path.
        if (crossAppBreadCrumb != null) {
            return new NetVizContext(true,
                                      // flowmap application id
                                      crossAppBreadCrumb.getFromAppId(),

                                      // called by
                                      crossAppBreadCrumb.getFromComponent(),

                                      // called component
                                      crossAppBreadCrumb.getToComponent(),

                                      // correlation access type
                                      crossAppBreadCrumb.getCallType(),

                                      socketEventCollection);
        }

        // otherwise check for flowmap info
        int callerCompListSize = 0;
        // A null caller list counts as size 0, so it leads to the events-only context below.
        if (ctc.getCallerComponentList() != null) {
            callerCompListSize = ctc.getCallerComponentList().size();
        }

        if (callerCompListSize == 0) {
            return new NetVizContext(socketEventCollection);
        } else {
            // The most recent link is the last element. With three links, index 2 supplies the
            // from and to component IDs and the exit point subtype.
            ComponentLink componentLink = ctc.getCallerComponentList().get(callerCompListSize - 1);
            return new NetVizContext(componentLink.getFromComponentID(), componentLink.getToComponentID(),
                    componentLink.getExitPointSubType(), socketEventCollection);
        }
    }

    private NetVizContext createNetVizContextForExit(Collection<SocketEvent> events, CurrentExitCall cec) {
        // The from side is this agent's component ID string read from the config channel; the to
        // side and the foreign-app flag come from the exit call.
        return new NetVizContext(configManager.getIConfigChannel().getComponentIDString(),
                cec.getComponentID(),
                cec.isComponentIsAForeignAppId(),
                events);
    }

}
