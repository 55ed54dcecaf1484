/*
 * A dependency-injection factory that creates EntryPointDelegateContainer instances from one
 * provider per entry-point delegate type. The providers are stored once, and each get call wraps
 * every provider in a DoubleCheck lazy before passing them to the container constructor. Delegates
 * are therefore not created when the container is built. Each delegate is created on first access
 * and then reused within that container.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.BinaryRemotingEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.EJBEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.POJOEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.SpringBeanEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.StrutsEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceEntryPointDelegate;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Holds providers, not delegates; no delegate is requested from a provider until a container
 * getter resolves its Lazy wrapper.
 */
public final class EntryPointDelegateContainer_Factory implements Factory<EntryPointDelegateContainer> {
    private final Provider<POJOEntryPointDelegate> pojoEntryPointDelegateProvider;
    private final Provider<EJBEntryPointDelegate> ejbEntryPointDelegateProvider;
    private final Provider<WebServiceEntryPointDelegate> webServiceEntryPointDelegateProvider;
    private final Provider<ServletEntryPointDelegate> servletEntryPointDelegateProvider;
    private final Provider<StrutsEntryPointDelegate> strutsEntryPointDelegateProvider;
    private final Provider<JMSEntryPointDelegate> jmsEntryPointDelegateProvider;
    private final Provider<SpringBeanEntryPointDelegate> springBeanEntryPointDelegateProvider;
    private final Provider<BinaryRemotingEntryPointDelegate> binaryRemotingEntryPointDelegateProvider;

    /**
     * Every argument is null-checked with an assert. These checks are active only when the JVM
     * runs with assertions enabled.
     */
    public EntryPointDelegateContainer_Factory(Provider<POJOEntryPointDelegate> pojoEntryPointDelegateProvider, Provider<EJBEntryPointDelegate> ejbEntryPointDelegateProvider, Provider<WebServiceEntryPointDelegate> webServiceEntryPointDelegateProvider, Provider<ServletEntryPointDelegate> servletEntryPointDelegateProvider, Provider<StrutsEntryPointDelegate> strutsEntryPointDelegateProvider, Provider<JMSEntryPointDelegate> jmsEntryPointDelegateProvider, Provider<SpringBeanEntryPointDelegate> springBeanEntryPointDelegateProvider, Provider<BinaryRemotingEntryPointDelegate> binaryRemotingEntryPointDelegateProvider) {
        assert pojoEntryPointDelegateProvider != null;
        this.pojoEntryPointDelegateProvider = pojoEntryPointDelegateProvider;
        assert ejbEntryPointDelegateProvider != null;
        this.ejbEntryPointDelegateProvider = ejbEntryPointDelegateProvider;
        assert webServiceEntryPointDelegateProvider != null;
        this.webServiceEntryPointDelegateProvider = webServiceEntryPointDelegateProvider;
        assert servletEntryPointDelegateProvider != null;
        this.servletEntryPointDelegateProvider = servletEntryPointDelegateProvider;
        assert strutsEntryPointDelegateProvider != null;
        this.strutsEntryPointDelegateProvider = strutsEntryPointDelegateProvider;
        assert jmsEntryPointDelegateProvider != null;
        this.jmsEntryPointDelegateProvider = jmsEntryPointDelegateProvider;
        assert springBeanEntryPointDelegateProvider != null;
        this.springBeanEntryPointDelegateProvider = springBeanEntryPointDelegateProvider;
        assert binaryRemotingEntryPointDelegateProvider != null;
        this.binaryRemotingEntryPointDelegateProvider = binaryRemotingEntryPointDelegateProvider;
    }

    /**
     * Each call creates a new container with new DoubleCheck wrappers, so memoised delegates are
     * shared only within one container, not across containers returned by separate calls.
     */
    @Override
    public EntryPointDelegateContainer get() {
        // The arguments follow the container constructor's parameter order exactly. Swapping two
        // of the same generic shape would still fail to compile, because each Lazy has a distinct
        // delegate type.
        return new EntryPointDelegateContainer(
                DoubleCheck.lazy(pojoEntryPointDelegateProvider),
                DoubleCheck.lazy(ejbEntryPointDelegateProvider),
                DoubleCheck.lazy(webServiceEntryPointDelegateProvider),
                DoubleCheck.lazy(servletEntryPointDelegateProvider),
                DoubleCheck.lazy(strutsEntryPointDelegateProvider),
                DoubleCheck.lazy(jmsEntryPointDelegateProvider),
                DoubleCheck.lazy(springBeanEntryPointDelegateProvider),
                DoubleCheck.lazy(binaryRemotingEntryPointDelegateProvider));
    }

    /**
     * A static entry point that only forwards its eight providers to the constructor, in the same
     * order.
     */
    public static Factory<EntryPointDelegateContainer> create(Provider<POJOEntryPointDelegate> pojoEntryPointDelegateProvider, Provider<EJBEntryPointDelegate> ejbEntryPointDelegateProvider, Provider<WebServiceEntryPointDelegate> webServiceEntryPointDelegateProvider, Provider<ServletEntryPointDelegate> servletEntryPointDelegateProvider, Provider<StrutsEntryPointDelegate> strutsEntryPointDelegateProvider, Provider<JMSEntryPointDelegate> jmsEntryPointDelegateProvider, Provider<SpringBeanEntryPointDelegate> springBeanEntryPointDelegateProvider, Provider<BinaryRemotingEntryPointDelegate> binaryRemotingEntryPointDelegateProvider) {
        return new EntryPointDelegateContainer_Factory(pojoEntryPointDelegateProvider, ejbEntryPointDelegateProvider, webServiceEntryPointDelegateProvider, servletEntryPointDelegateProvider, strutsEntryPointDelegateProvider, jmsEntryPointDelegateProvider, springBeanEntryPointDelegateProvider, binaryRemotingEntryPointDelegateProvider);
    }
}
