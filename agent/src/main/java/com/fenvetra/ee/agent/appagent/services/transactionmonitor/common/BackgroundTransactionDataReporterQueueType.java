package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/****************************************************************************************
 * This class defines the types of queue behaviors that can be used.                    *
 ****************************************************************************************/
enum BackgroundTransactionDataReporterQueueType
{
	/**
	 * One constant for each queue behavior; the name of the constant is the value used to choose
	 * it.
	 */
	blocking,
	circular
}
