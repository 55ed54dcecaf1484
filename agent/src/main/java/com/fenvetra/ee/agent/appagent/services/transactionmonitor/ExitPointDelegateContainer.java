/*
 * Groups the web service, RMI, socket, JDBC and MQ exit-point delegates behind plain getters.
 * Unlike the entry-point container, every delegate is injected directly rather than through a Lazy
 * wrapper. All five are therefore created before this container, and each getter returns the
 * instance received at construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.MQExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.SocketExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceExitPointDelegate;

import dagger.CustomImpl;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@CustomImpl
public class ExitPointDelegateContainer {

    private final WebServiceExitPointDelegate webServiceExitPointDelegate;
    private final RMIExitPointDelegate rmiExitPointDelegate;
    private final SocketExitPointDelegate socketExitPointDelegate;
    private final JDBCExitPointDelegate jdbcExitPointDelegate;
    private final MQExitPointDelegate mqExitPointDelegate;

    /**
     * The constructor is package-private, so outside code cannot call it directly. Instances are
     * expected to come from injection or from code in this package.
     */
    @Inject
    ExitPointDelegateContainer(WebServiceExitPointDelegate webServiceExitPointDelegate, RMIExitPointDelegate rmiExitPointDelegate, SocketExitPointDelegate socketExitPointDelegate, JDBCExitPointDelegate jdbcExitPointDelegate, MQExitPointDelegate mqExitPointDelegate) {
        this.webServiceExitPointDelegate = webServiceExitPointDelegate;
        // Assignments run in a different order from the parameters. Each field is still set from
        // the parameter with its own type, so the order has no effect.
        this.socketExitPointDelegate = socketExitPointDelegate;
        this.rmiExitPointDelegate = rmiExitPointDelegate;
        this.jdbcExitPointDelegate = jdbcExitPointDelegate;
        this.mqExitPointDelegate = mqExitPointDelegate;
    }

    public WebServiceExitPointDelegate getWebServiceExitPointDelegate() {
        return webServiceExitPointDelegate;
    }

    public RMIExitPointDelegate getRMIExitPointDelegate() {
        return rmiExitPointDelegate;
    }

    public SocketExitPointDelegate getSocketExitPointDelegate() {
        return socketExitPointDelegate;
    }

    public JDBCExitPointDelegate getJdbcExitPointDelegate() {
        return jdbcExitPointDelegate;
    }

    public MQExitPointDelegate getMqExitPointDelegate() {
        return mqExitPointDelegate;
    }
}
