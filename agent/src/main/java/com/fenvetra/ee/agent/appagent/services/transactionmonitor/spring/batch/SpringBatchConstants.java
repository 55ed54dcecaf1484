/*
 * Shared string names for Spring Batch instrumentation: the class and method names it matches or
 * calls reflectively, plus the property key. The interface is package-private and is implemented
 * by classes that use these names unqualified.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch;

interface SpringBatchConstants {

    String UNKNOWN = "UNKNOWN";
    String THIS = "this";

    String STEP = "org.springframework.batch.core.Step";
    String EXECUTE = "execute";
    String TASK_EXECUTOR_PARTITION_HANDLER = "org.springframework.batch.core.partition.support.TaskExecutorPartitionHandler";
    String CREATE_TASK = "createTask";
    String GET_STEP_NAME = "getStepName";
    String GET_JOB_NAME = "getJobName";
    String GET_JOB_INSTANCE = "getJobInstance";
    String GET_JOB_EXECUTION = "getJobExecution";
    String SPRING_BATCH_ENABLED = "spring-batch-enabled";
    String REPEAT_TEMPLATE = "org.springframework.batch.repeat.support.RepeatTemplate";
    String DO_IN_ITERATION = "doInIteration";

    String REPEAT_CALLBACK = "org.springframework.batch.repeat.RepeatCallback";
    String GET_NEXT_RESULT = "getNextResult";
}
