/*
 * Builds a business-transaction name for a Spring Batch step execution, reaching every value
 * through reflection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

class SpringBatchReflectorUtils implements SpringBatchConstants {

    /**
     * Chains getJobExecution().getJobInstance().getJobName() and joins the result with
     * getStepName(): job "import" and step "load" give "import-load". A null name appears as
     * "null" through string concatenation.
     */
    static String getSpringBatchBTName(Object stepExecution) throws ReflectionException {
	String stepName = (String) ReflectionUtility.invokeMethod(stepExecution, GET_STEP_NAME);

	String jobName = (String) ReflectionUtility.invokeMethod(
		ReflectionUtility.invokeMethod(
			ReflectionUtility.invokeMethod(stepExecution, GET_JOB_EXECUTION),
			GET_JOB_INSTANCE),
		GET_JOB_NAME);

	return jobName + "-" + stepName;
    }
}
