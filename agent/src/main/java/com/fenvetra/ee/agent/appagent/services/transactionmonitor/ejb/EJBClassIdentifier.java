/*
 * Registers class identification rules with the snapshot service so that EJB classes are
 * identified under the EJB call type. EJB 3.0 beans are matched by one of four class annotations,
 * and EJB 2.x beans by one of three bean interfaces. The constructor only stores the service, so
 * addEJBIdentificationRules must be called before any rule is registered.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.identification.MatchClassAnnotationIdentificationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.identification.MatchInterfaceIdentificationFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.controller.api.constants.CallType;

public class EJBClassIdentifier implements EJBRules {
    /**
     * Supplied once through the constructor, and every rule below is registered on this service.
     */
    private ITransactionSnapshotServiceBase snapshotService;

    public EJBClassIdentifier(ITransactionSnapshotServiceBase aSnapshotService) {
        snapshotService = aSnapshotService;
    }

    /**
     * Registers the rules that identify EJB classes.
     */
    public void addEJBIdentificationRules() {
        // EJB 3.0 beans, identified by their class annotation
        MatchClassAnnotationIdentificationFilter quickEJB30SessionBeanFilter1 = new MatchClassAnnotationIdentificationFilter("javax.ejb.Stateless");
        // Each annotation is registered as a separate rule rather than combined into a single
        // filter.
        snapshotService.registerClassIdentificationRule(quickEJB30SessionBeanFilter1, CallType.EJB);

        MatchClassAnnotationIdentificationFilter quickEJB30SessionBeanFilter2 = new MatchClassAnnotationIdentificationFilter("javax.ejb.Stateful");
        snapshotService.registerClassIdentificationRule(quickEJB30SessionBeanFilter2, CallType.EJB);

        MatchClassAnnotationIdentificationFilter quickEJB30EntityBeanFilter = new MatchClassAnnotationIdentificationFilter("javax.ejb.Entity");
        snapshotService.registerClassIdentificationRule(quickEJB30EntityBeanFilter, CallType.EJB);

        MatchClassAnnotationIdentificationFilter Mdb30Filter = new MatchClassAnnotationIdentificationFilter("javax.ejb.MessageDriven");
        snapshotService.registerClassIdentificationRule(Mdb30Filter, CallType.EJB);

        // EJB 2.x beans, identified by the bean interface they implement
        MatchInterfaceIdentificationFilter SessionBean20Filter = new MatchInterfaceIdentificationFilter("javax.ejb.SessionBean");
        // Interfaces are given by their dotted names, in the same way as the annotations above.
        snapshotService.registerClassIdentificationRule(SessionBean20Filter, CallType.EJB);
        MatchInterfaceIdentificationFilter EntityBean20Filter = new MatchInterfaceIdentificationFilter("javax.ejb.EntityBean");
        snapshotService.registerClassIdentificationRule(EntityBean20Filter, CallType.EJB);
        MatchInterfaceIdentificationFilter Mdb20Filter = new MatchInterfaceIdentificationFilter("javax.ejb.MessageDrivenBean");
        snapshotService.registerClassIdentificationRule(Mdb20Filter, CallType.EJB);

    }
}
