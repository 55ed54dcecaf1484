/*
 * Bundles thirteen task interceptors into one injected object that hands each out through its own
 * getter. The injector builds every interceptor and passes it to the @Inject constructor, which
 * stores each in a final field. Because the class is marked @Singleton, one instance serves every
 * injection point of the same injector, so all callers see the same interceptor objects. The class
 * never calls the interceptors; it only holds and returns them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.pojo.IbmBpmSystemTaskEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskCoachConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskCoachEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskCoachReqResHolderInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskEndConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskEndEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceActivityHolderInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskServiceProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskStartEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest.IbmBpmUserTaskStartProducerInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The injector creates this object once per injector. All fields are final, so after construction
 * every thread sees the same assigned references, and no further state exists to change.
 */
@Singleton
public class IbmBpmConstructorArgs {

    /**
     * Each field has a distinct type. The injector can therefore resolve every constructor
     * parameter by type alone, and a caller building this by hand cannot put one interceptor in
     * another's slot without a compile error.
     */
    private final IbmBpmUserTaskStartEntryInterceptor ibmBpmUserTaskStartEntryInterceptor;
    private final IbmBpmUserTaskEndEntryInterceptor ibmBpmUserTaskEndEntryInterceptor;
    private final IbmBpmUserTaskServiceMarkerInterceptor ibmBpmUserTaskServiceMarkerInterceptor;
    private final IbmBpmUserTaskServiceActivityHolderInterceptor ibmBpmUserTaskServiceActivityHolderInterceptor;
    private final IbmBpmUserTaskServiceEntryInterceptor ibmBpmUserTaskServiceEntryInterceptor;
    private final IbmBpmUserTaskCoachReqResHolderInterceptor ibmBpmUserTaskCoachReqResHolderInterceptor;
    private final IbmBpmUserTaskCoachEntryInterceptor ibmBpmUserTaskCoachEntryInterceptor;
    /**
     * This is the only field whose type comes from the pojo package; the other twelve come from
     * the rest package.
     */
    private final IbmBpmSystemTaskEntryInterceptor ibmBpmSystemTaskEntryInterceptor;
    /**
     * Producer, consumer, entry, holder and marker interceptors are all held the same way; nothing
     * here orders them or tells their roles apart.
     */
    private final IbmBpmUserTaskStartProducerInterceptor ibmBpmUserTaskStartProducerInterceptor;
    private final IbmBpmUserTaskServiceProducerInterceptor ibmBpmUserTaskServiceProducerInterceptor;
    private final IbmBpmUserTaskServiceConsumerInterceptor ibmBpmUserTaskServiceConsumerInterceptor;
    private final IbmBpmUserTaskCoachConsumerInterceptor ibmBpmUserTaskCoachConsumerInterceptor;
    private final IbmBpmUserTaskEndConsumerInterceptor ibmBpmUserTaskEndConsumerInterceptor;

    /**
     * Arguments are stored as given, with no null check, so a null argument is later returned
     * unchanged by its getter. Parameter order has no effect on injection, which matches by type.
     */
    @Inject
    public IbmBpmConstructorArgs(IbmBpmUserTaskStartEntryInterceptor ibmBpmUserTaskStartEntryInterceptor,
                                 IbmBpmUserTaskEndEntryInterceptor ibmBpmUserTaskEndEntryInterceptor,
                                 IbmBpmUserTaskServiceMarkerInterceptor ibmBpmUserTaskServiceMarkerInterceptor,
                                 IbmBpmUserTaskServiceActivityHolderInterceptor ibmBpmUserTaskServiceActivityHolderInterceptor,
                                 IbmBpmUserTaskServiceEntryInterceptor ibmBpmUserTaskServiceEntryInterceptor,
                                 IbmBpmUserTaskCoachReqResHolderInterceptor ibmBpmUserTaskCoachReqResHolderInterceptor,
                                 IbmBpmUserTaskCoachEntryInterceptor ibmBpmUserTaskCoachEntryInterceptor,
                                 IbmBpmSystemTaskEntryInterceptor ibmBpmSystemTaskEntryInterceptor,
                                 IbmBpmUserTaskStartProducerInterceptor ibmBpmUserTaskStartProducerInterceptor,
                                 IbmBpmUserTaskServiceProducerInterceptor ibmBpmUserTaskServiceProducerInterceptor,
                                 IbmBpmUserTaskServiceConsumerInterceptor ibmBpmUserTaskServiceConsumerInterceptor,
                                 IbmBpmUserTaskCoachConsumerInterceptor ibmBpmUserTaskCoachConsumerInterceptor,
                                 IbmBpmUserTaskEndConsumerInterceptor ibmBpmUserTaskEndConsumerInterceptor) {
        this.ibmBpmUserTaskStartEntryInterceptor = ibmBpmUserTaskStartEntryInterceptor;
        this.ibmBpmUserTaskEndEntryInterceptor = ibmBpmUserTaskEndEntryInterceptor;
        this.ibmBpmUserTaskServiceMarkerInterceptor = ibmBpmUserTaskServiceMarkerInterceptor;
        this.ibmBpmUserTaskServiceActivityHolderInterceptor = ibmBpmUserTaskServiceActivityHolderInterceptor;
        this.ibmBpmUserTaskServiceEntryInterceptor = ibmBpmUserTaskServiceEntryInterceptor;
        this.ibmBpmUserTaskCoachReqResHolderInterceptor = ibmBpmUserTaskCoachReqResHolderInterceptor;
        this.ibmBpmUserTaskCoachEntryInterceptor = ibmBpmUserTaskCoachEntryInterceptor;
        this.ibmBpmSystemTaskEntryInterceptor = ibmBpmSystemTaskEntryInterceptor;
        this.ibmBpmUserTaskStartProducerInterceptor = ibmBpmUserTaskStartProducerInterceptor;
        this.ibmBpmUserTaskServiceProducerInterceptor = ibmBpmUserTaskServiceProducerInterceptor;
        this.ibmBpmUserTaskServiceConsumerInterceptor = ibmBpmUserTaskServiceConsumerInterceptor;
        this.ibmBpmUserTaskCoachConsumerInterceptor = ibmBpmUserTaskCoachConsumerInterceptor;
        this.ibmBpmUserTaskEndConsumerInterceptor = ibmBpmUserTaskEndConsumerInterceptor;
    }

    /**
     * Each getter returns the instance passed at construction. The fields are never reassigned, so
     * repeated calls return the same object.
     */
    public IbmBpmUserTaskStartEntryInterceptor getIbmBpmUserTaskStartEntryInterceptor() {
        return ibmBpmUserTaskStartEntryInterceptor;
    }

    public IbmBpmUserTaskEndEntryInterceptor getIbmBpmUserTaskEndEntryInterceptor() {
        return ibmBpmUserTaskEndEntryInterceptor;
    }

    public IbmBpmUserTaskServiceMarkerInterceptor getIbmBpmUserTaskServiceMarkerInterceptor() {
        return ibmBpmUserTaskServiceMarkerInterceptor;
    }

    public IbmBpmUserTaskServiceActivityHolderInterceptor getIbmBpmUserTaskServiceActivityHolderInterceptor() {
        return ibmBpmUserTaskServiceActivityHolderInterceptor;
    }

    public IbmBpmUserTaskServiceEntryInterceptor getIbmBpmUserTaskServiceEntryInterceptor() {
        return ibmBpmUserTaskServiceEntryInterceptor;
    }

    public IbmBpmUserTaskCoachReqResHolderInterceptor getIbmBpmUserTaskCoachReqResHolderInterceptor() {
        return ibmBpmUserTaskCoachReqResHolderInterceptor;
    }

    public IbmBpmUserTaskCoachEntryInterceptor getIbmBpmUserTaskCoachEntryInterceptor() {
        return ibmBpmUserTaskCoachEntryInterceptor;
    }

    /**
     * Returns the pojo-package interceptor, held like the rest-package ones.
     */
    public IbmBpmSystemTaskEntryInterceptor getIbmBpmSystemTaskEntryInterceptor() {
        return ibmBpmSystemTaskEntryInterceptor;
    }

    public IbmBpmUserTaskStartProducerInterceptor getIbmBpmUserTaskStartProducerInterceptor() {
        return ibmBpmUserTaskStartProducerInterceptor;
    }

    public IbmBpmUserTaskServiceProducerInterceptor getIbmBpmUserTaskServiceProducerInterceptor() {
        return ibmBpmUserTaskServiceProducerInterceptor;
    }

    public IbmBpmUserTaskServiceConsumerInterceptor getIbmBpmUserTaskServiceConsumerInterceptor() {
        return ibmBpmUserTaskServiceConsumerInterceptor;
    }

    public IbmBpmUserTaskCoachConsumerInterceptor getIbmBpmUserTaskCoachConsumerInterceptor() {
        return ibmBpmUserTaskCoachConsumerInterceptor;
    }

    /**
     * Adding an interceptor takes a new constructor parameter, field, assignment and getter, all
     * kept in step with one another.
     */
    public IbmBpmUserTaskEndConsumerInterceptor getIbmBpmUserTaskEndConsumerInterceptor() {
        return ibmBpmUserTaskEndConsumerInterceptor;
    }
}
