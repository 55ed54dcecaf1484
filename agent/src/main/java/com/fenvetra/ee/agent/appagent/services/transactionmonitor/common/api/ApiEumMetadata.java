/*
 * Builds key-and-value header strings from metadata about one business transaction. The
 * constructor turns the numeric and boolean inputs into strings once. Each getter passes one value
 * and its key to a shared helper, which joins the encoder's long-form key name and the value with
 * a colon, or returns null when the value is absent.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMMetadataEncoder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMMetadataKey;

public class ApiEumMetadata {

	private final String guid;
	private final String btId;
	private final String btDuration;
	private final String serverSnapshotType;
	private final String hasEntryPointErrors;
	private final String globalAccountName;
	
	private final static boolean USE_LONG_FORM_HEADERS = true;
	private final static String KEY_STRING_SEPARATOR = ":";
	
	/**
	 * Numbers become decimal strings here. For example, a btId of 42 and a btDuration of 150 are
	 * stored as "42" and "150". The guid, snapshot type and account name are kept as given, so a
	 * null stays null.
	 */
	public ApiEumMetadata(String guid, long btId, int btDuration, String serverSnapshotType, boolean hasEntryPointErrors, String globalAccountName) {
		super();
		this.guid = guid;
		this.btId = Long.toString(btId);
		this.btDuration = Integer.toString(btDuration);
		this.serverSnapshotType = serverSnapshotType;
		// When the flag is false this value is null, so the header getter returns null rather than
		// a header with a false value. When it is true, the value is the single letter "e".
		this.hasEntryPointErrors = hasEntryPointErrors ? "e" : null;
		this.globalAccountName = globalAccountName;
	}
	
	public String getGuidHeader() {
		return getHeaderString(guid, EUMMetadataKey.GUID);
	}
	
	public String getBtIdHeader() {
		return getHeaderString(btId, EUMMetadataKey.BT_ID);
	}
	
	public String getBtDurationHeader() {
		return getHeaderString(btDuration, EUMMetadataKey.BT_DURATION);
	}
	
	public String getServerSnapshotTypeHeader() {
		return getHeaderString(serverSnapshotType, EUMMetadataKey.SERVER_SNAPSHOT_TYPE);
	}	
	
	public String getHasEntryPointErrorsHeader() {
		return getHeaderString(hasEntryPointErrors, EUMMetadataKey.HAS_ENTRY_POINT_ERRORS);
	}
	
	public String getGlobalAccountNameHeader() {
		return getHeaderString(globalAccountName, EUMMetadataKey.GLOBAL_ACCOUNT_NAME);
	}
	
	/**
	 * Absent values give null, not an empty header. Otherwise the result is the key text, then
	 * ":", then the value, such as the BT_ID key text followed by ":42".
	 */
	private String getHeaderString(String value, EUMMetadataKey key) {
		if (value != null) {
			// The long-form flag is a constant, so every header from this class uses the same key
			// form.
			String keyString = EUMMetadataEncoder.getKeyString(key, USE_LONG_FORM_HEADERS);
			return keyString + KEY_STRING_SEPARATOR + value;	
		}
		return null;
	}

}
