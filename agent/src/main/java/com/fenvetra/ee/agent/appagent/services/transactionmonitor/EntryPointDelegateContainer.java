/*
 * Holds one lazily resolved delegate for each supported entry-point type, including POJO, servlet,
 * EJB, web service, Struts, JMS, Spring bean and binary remoting. Each getter simply resolves its
 * Lazy wrapper, so no delegate is created until some caller first asks for it. When the container
 * is built by EntryPointDelegateContainer_Factory, each wrapper is a DoubleCheck. A delegate is
 * then created at most once per container, and later calls return that same instance.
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

import dagger.CustomImpl;
import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This is a container for entry point delegates.
 * Each delegate is injected lazily and only created when first requested.
 * Dependency injection can be achieved using the javax.inject API which has the annotations @Singleton, @Inject
 */

@Singleton
@CustomImpl
public class EntryPointDelegateContainer {

    /**
     * Each field is a Lazy wrapper rather than the delegate itself, so building the container does
     * not build any delegate.
     */
    private final Lazy<POJOEntryPointDelegate> pojoEntryPointDelegate;
    private final Lazy<ServletEntryPointDelegate> servletEntryPointDelegate;
    private final Lazy<EJBEntryPointDelegate> ejbEntryPointDelegate;
    private final Lazy<WebServiceEntryPointDelegate> webServiceEntryPointDelegate;
    private final Lazy<StrutsEntryPointDelegate> strutsEntryPointDelegate;
    private final Lazy<JMSEntryPointDelegate> jmsEntryPointDelegate;
    private final Lazy<SpringBeanEntryPointDelegate> springBeanEntryPointDelegate;
    private final Lazy<BinaryRemotingEntryPointDelegate> binaryRemotingEntryPointDelegate;

    /**
     * The parameter order (POJO, EJB, web service, servlet, Struts, JMS, Spring bean, binary
     * remoting) differs from the field order. Callers must pass arguments in this order, as the
     * factory does.
     */
    @Inject
    public EntryPointDelegateContainer(Lazy<POJOEntryPointDelegate> pojoEntryPointDelegate,
                                       Lazy<EJBEntryPointDelegate> ejbEntryPointDelegate,
                                       Lazy<WebServiceEntryPointDelegate> webServiceEntryPointDelegate,
                                       Lazy<ServletEntryPointDelegate> servletEntryPointDelegate,
                                       Lazy<StrutsEntryPointDelegate> strutsEntryPointDelegate,
                                       Lazy<JMSEntryPointDelegate> jmsEntryPointDelegate,
                                       Lazy<SpringBeanEntryPointDelegate> springBeanEntryPointDelegate,
                                       Lazy<BinaryRemotingEntryPointDelegate> binaryRemotingEntryPointDelegate) {
        this.pojoEntryPointDelegate = pojoEntryPointDelegate;
        this.servletEntryPointDelegate = servletEntryPointDelegate;
        this.ejbEntryPointDelegate = ejbEntryPointDelegate;
        this.webServiceEntryPointDelegate = webServiceEntryPointDelegate;
        this.strutsEntryPointDelegate = strutsEntryPointDelegate;
        this.jmsEntryPointDelegate = jmsEntryPointDelegate;
        this.springBeanEntryPointDelegate = springBeanEntryPointDelegate;
        this.binaryRemotingEntryPointDelegate = binaryRemotingEntryPointDelegate;
    }

    /**
     * Each getter calls Lazy.get. The first call for a delegate triggers its creation, so any
     * failure while building a delegate surfaces here, not when the container is constructed.
     */
    public POJOEntryPointDelegate getPojoEntryPointDelegate() {
        return pojoEntryPointDelegate.get();
    }

    public EJBEntryPointDelegate getEjbEntryPointDelegate() {
        return ejbEntryPointDelegate.get();
    }

    public ServletEntryPointDelegate getServletEntryPointDelegate() {
        return servletEntryPointDelegate.get();
    }

    public StrutsEntryPointDelegate getStrutsEntryPointDelegate() {
        return strutsEntryPointDelegate.get();
    }

    public JMSEntryPointDelegate getJmsEntryPointDelegate() {
        return jmsEntryPointDelegate.get();
    }

    public WebServiceEntryPointDelegate getWebServiceEntryPointDelegate() {
        return webServiceEntryPointDelegate.get();
    }

    public SpringBeanEntryPointDelegate getSpringBeanEntryPointDelegate() {
        return springBeanEntryPointDelegate.get();
    }

    public BinaryRemotingEntryPointDelegate getBinaryRemotingEntryPointDelegate() {
        return binaryRemotingEntryPointDelegate.get();
    }
}
