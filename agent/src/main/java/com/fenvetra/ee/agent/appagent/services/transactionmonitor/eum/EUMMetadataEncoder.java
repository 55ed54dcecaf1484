/*
 * Turns EUM metadata keys and values into "key:value" strings, using either a long readable key or
 * a one-letter short key. getKeyValueStrings maps a whole map through getKeyValueString, which
 * builds on getKeyString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EUMMetadataEncoder
{
	public static String getKeyString(EUMMetadataKey key, boolean useLongForm)
	{
		// A null key makes the enum switch throw NullPointerException; the default branch is
		// reached only by a constant that has no case here.
		switch (key)
		{
			case GUID:
				return (useLongForm) ? "clientRequestGUID" : "g";
			case BT_ID:
				return (useLongForm) ? "btId" : "i";
			case BT_ESTIMATE_RESPONSE_TIME:
				return (useLongForm) ? "btERT" : "e";
			case BT_DURATION:
				return (useLongForm) ? "btDuration" : "d";
			case SERVER_SNAPSHOT_TYPE:
				return (useLongForm) ? "serverSnapshotType" : "s";
			case HAS_ENTRY_POINT_ERRORS:
				return (useLongForm) ? "hasEntryPointErrors" : "h";
			case GLOBAL_ACCOUNT_NAME:
				return (useLongForm) ? "globalAccountName" : "n";
			default:
				throw new IllegalArgumentException("Unrecognizable eum metadata key");
		}
	}

	public static String getKeyValueString(EUMMetadataKey key, Object value, boolean useLongForm)
	{
		// Example: BT_ID with value 42 gives "i:42" in short form or "btId:42" in long form; a
		// null value is concatenated as "null".
		return getKeyString(key, useLongForm) + ":" + value;
	}

	public static List<String> getKeyValueStrings(Map<EUMMetadataKey, Object> keyValuePairs, boolean useLongForm)
	{
		List<String> keyValueStrings = new ArrayList<String>(keyValuePairs.size());
		// Output order follows the map's key iteration order, so an unordered map gives no fixed
		// order.
		for (EUMMetadataKey key : keyValuePairs.keySet())
		{
			keyValueStrings.add(getKeyValueString(key, keyValuePairs.get(key), useLongForm));
		}
		return keyValueStrings;
	}
}
