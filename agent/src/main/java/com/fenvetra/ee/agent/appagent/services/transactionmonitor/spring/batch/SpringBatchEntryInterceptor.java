/*
 * POJO entry-point interceptor for Spring Batch. Decisions about accepting transactions are
 * delegated to the injected SpringBatchTransactionAcceptor, which getTransactionAcceptor returns
 * to the base class. The interceptor identifies itself by a fixed name, a fixed description and a
 * registry id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpringBatchEntryInterceptor extends APOJOEntryPointInterceptor {

    private static final String NAME = "com.fenvetra.SpringBatchEntryInterceptor";
    private static final String DESC = "entry.spring.SpringBatchEntryInterceptor";
    /**
     * The id is the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id changes
     * this value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SpringBatchInterceptor.ordinal();

    private final ITransactionAcceptor txAcceptor;

    @Inject
    SpringBatchEntryInterceptor(SpringBatchTransactionAcceptor springBatchTransactionAcceptor) {
	// Stored through the ITransactionAcceptor interface, which is the type the base class asks
	// for.
	this.txAcceptor = springBatchTransactionAcceptor;
    }

    public int getInterceptorId() {
	return ID;
    }

    @Override
    public String getName() {
	return NAME;
    }

    public String getDescription() {
	return DESC;
    }

    @Override
    protected ITransactionAcceptor getTransactionAcceptor() {
	return txAcceptor;
    }
}
