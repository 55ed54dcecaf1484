/*
 * Keeps eight interceptor instances that the injector supplies together and hands each one out
 * through its own getter. All fields are final and nothing reassigns them, so every getter returns
 * the same reference for the life of the holder. The types fall into the constructor's order: a
 * synchronous custom exit call, an SDK async exit start with its end, an async custom exit call,
 * an in-process producer with its consumer, and an async task announcement with its execution.
 * Callers fetch an interceptor from here instead of having each one injected separately.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskExecutionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.DelegateAsyncTaskAnnouncementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.SDKAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.SDKAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.AsyncSdkExitInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.AsyncSdkExitInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom.api.CustomAsyncExternalCallExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom.api.CustomExternalCallExitInterceptor;

import dagger.CustomImpl;
import dagger.IncludeDependency;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@CustomImpl
public class ApiCustomExitInterceptorsHolder {
	
	/**
	 * Each field is set once in the constructor and only read after that.
	 */
	private final CustomExternalCallExitInterceptor externalCallInterceptor;
	private final SDKAsyncExitPointStartInterceptor sdkAsyncExitPointStartInterceptor;
	private final CustomAsyncExternalCallExitInterceptor asyncExitCallInterceptor;
	private final SDKAsyncExitPointEndInterceptor sdkAsyncExitPointEndInterceptor;
	private final AsyncSdkExitInProcessProducerInterceptor asyncSdkExitInProcessProducerInterceptor;
	private final AsyncSdkExitInProcessConsumerInterceptor asyncSdkExitInProcessConsumerInterceptor;
	private final DelegateAsyncTaskAnnouncementInterceptor asyncTaskAnnouncementInterceptor;
	private final AsyncTaskExecutionInterceptor asyncTaskExecutionInterceptor;
	
	
	@Inject
	public ApiCustomExitInterceptorsHolder(@IncludeDependency CustomExternalCallExitInterceptor externalCallInterceptor,
			SDKAsyncExitPointStartInterceptor sdkAsyncExitPointStartInterceptor,
			CustomAsyncExternalCallExitInterceptor asyncExitCallInterceptor,
			SDKAsyncExitPointEndInterceptor sdkAsyncExitPointEndInterceptor,
			AsyncSdkExitInProcessProducerInterceptor asyncSdkExitInProcessProducerInterceptor,
			AsyncSdkExitInProcessConsumerInterceptor asyncSdkExitInProcessConsumerInterceptor,
			DelegateAsyncTaskAnnouncementInterceptor asyncTaskAnnouncementInterceptor,
			AsyncTaskExecutionInterceptor asyncTaskExecutionInterceptor) {
		// The assignments follow the parameter order one to one. A swapped pair would fail to
		// compile only where the two types differ, and all eight differ here.
		this.externalCallInterceptor = externalCallInterceptor;
		this.sdkAsyncExitPointStartInterceptor = sdkAsyncExitPointStartInterceptor;
		this.asyncExitCallInterceptor = asyncExitCallInterceptor;
		this.sdkAsyncExitPointEndInterceptor = sdkAsyncExitPointEndInterceptor;
		this.asyncSdkExitInProcessProducerInterceptor = asyncSdkExitInProcessProducerInterceptor;
		this.asyncSdkExitInProcessConsumerInterceptor = asyncSdkExitInProcessConsumerInterceptor;
		this.asyncTaskAnnouncementInterceptor = asyncTaskAnnouncementInterceptor;
		this.asyncTaskExecutionInterceptor = asyncTaskExecutionInterceptor;
	}


	/**
	 * @return the externalCallInterceptor
	 */
	public CustomExternalCallExitInterceptor getExternalCallInterceptor() {
		// The same stored reference is returned on every call.
		return externalCallInterceptor;
	}


	/**
	 * @return the sdkAsyncExitPointStartInterceptor
	 */
	public SDKAsyncExitPointStartInterceptor getSdkAsyncExitPointStartInterceptor() {
		return sdkAsyncExitPointStartInterceptor;
	}


	/**
	 * @return the asyncExitCallInterceptor
	 */
	public CustomAsyncExternalCallExitInterceptor getAsyncExitCallInterceptor() {
		return asyncExitCallInterceptor;
	}


	/**
	 * @return the sdkAsyncExitPointEndInterceptor
	 */
	public SDKAsyncExitPointEndInterceptor getSdkAsyncExitPointEndInterceptor() {
		return sdkAsyncExitPointEndInterceptor;
	}


	/**
	 * @return the asyncSdkExitInProcessProducerInterceptor
	 */
	public AsyncSdkExitInProcessProducerInterceptor getAsyncSdkExitInProcessProducerInterceptor() {
		// The producer and consumer interceptors are separate objects, and this holder does not
		// link them.
		return asyncSdkExitInProcessProducerInterceptor;
	}


	/**
	 * @return the asyncSdkExitInProcessConsumerInterceptor
	 */
	public AsyncSdkExitInProcessConsumerInterceptor getAsyncSdkExitInProcessConsumerInterceptor() {
		return asyncSdkExitInProcessConsumerInterceptor;
	}


	/**
	 * @return the asyncTaskAnnouncementInterceptor
	 */
	public DelegateAsyncTaskAnnouncementInterceptor getAsyncTaskAnnouncementInterceptor() {
		return asyncTaskAnnouncementInterceptor;
	}


	/**
	 * @return the asyncTaskExecutionInterceptor
	 */
	public AsyncTaskExecutionInterceptor getAsyncTaskExecutionInterceptor() {
		// This is the last of the eight getters. No getter creates or replaces an instance.
		return asyncTaskExecutionInterceptor;
	}


}
