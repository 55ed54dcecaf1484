/*
 * Singleton holder for the injected SpringBatchEntryInterceptor, giving package code a single
 * injected object from which to obtain that interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpringBatchConstructorArgs {

    private final SpringBatchEntryInterceptor springBatchEntryInterceptor;

    @Inject
    SpringBatchConstructorArgs(SpringBatchEntryInterceptor springBatchEntryInterceptor) {
	this.springBatchEntryInterceptor = springBatchEntryInterceptor;
    }

    SpringBatchEntryInterceptor getSpringBatchEntryInterceptor() {
	return springBatchEntryInterceptor;
    }
}
