/*
 * Lists the EUM metadata keys, each mapped to a long and a short key name by EUMMetadataEncoder.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

public enum EUMMetadataKey
{
	GUID,
	BT_ID,
	BT_ESTIMATE_RESPONSE_TIME,
	BT_DURATION,
	SERVER_SNAPSHOT_TYPE,
	HAS_ENTRY_POINT_ERRORS,
	GLOBAL_ACCOUNT_NAME;
}
