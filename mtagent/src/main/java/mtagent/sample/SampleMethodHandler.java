package mtagent.sample;

import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.util.Arrays;

/**
 * The sample tenant's method handler: logs every call of the methods its rule instruments
 * through the tenant API (so the agent's PII masking applies), and prints one line to stdout.
 */
public class SampleMethodHandler extends MTAgentTenantAPI.TenantMethodHandler {

	public static final String ENTRY_MARK = "SampleMethodHandler entry";
	public static final String EXIT_MARK = "SampleMethodHandler exit";

	private MTAgentTenantAPI api() {
		MTAgentTenantAPI api = MTAgentTenantAPI.getAPIInstance();
		return api != null ? api : new MTAgentTenantAPI();
	}

	@Override
	public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String id) {
		// The contact address is PII that the agent's default masking hides in the log
		String msg = ENTRY_MARK + ": rule " + id + ", " + className + "." + method + signature + ", args " + Arrays.toString(args)
				+ ", tenant " + getAgentTenant().getName() + ", contact: support@example.com ";
		api().log(msg);
		System.out.println(ENTRY_MARK + ": " + className + "." + method + " args " + Arrays.toString(args));
	}

	@Override
	public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method, String signature, String id) {
		api().log(EXIT_MARK + ": rule " + id + ", " + className + "." + method + " returned " + returnVal);
	}
}
