/*
 * Runs when an SslHandler is constructed and tags the thread's current transaction as Netty. All
 * work happens at method begin: it gets or creates the thread's business transaction context and,
 * when a transaction is in progress, sets NETTY metadata with a null value on its request data
 * store. The end hook does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * For use in the netty v3.x SslHandler constructor; marks the current transaction's request data as netty
 */
@Singleton
public class NettyV3SslMethodInterceptor extends AFastTrackedMethodInterceptor {
	
	private static final String NAME = "com.fenvetra.NettySslMethodInterceptor";
	private static final String DESC = "entry.NettySslMethodInterceptor";
	/**
	 * Taken from the position of NettySSLInterceptor in the registry's enum, so reordering that
	 * enum changes this id.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.NettySSLInterceptor.ordinal();

	private final ThreadLocalManager threadLocalManager;
	

	@Inject
	public NettyV3SslMethodInterceptor(ThreadLocalManager threadLocalManager ) {
		this.threadLocalManager = threadLocalManager;
	}

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
			int transformationId) {
		
		
		// The context is fetched or created on every intercepted constructor call. Only a current
		// transaction gets marked, so a handler built outside a transaction leaves no metadata.
		IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        ICurrentTransactionContext currentTransactionContext = btContext.getCurrentTransaction();
        if (currentTransactionContext != null) {
            //Set a bit of metadata with the type of channel
        	currentTransactionContext.getRequestDataStore().setRequestDataStoreMetadata(RequestDataStoreMetadataType.NETTY, null);
        }

		
		// Null is returned as the state; the end hook ignores its state, so nothing is carried
		// between the two calls.
		return null;
	}

	@Override
	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

	}

	@Override
	public int getInterceptorId() {
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return DESC;
	}

}
