package mtagent.sample;

import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.util.Properties;

/**
 * The sample tenant's load handler: created when the tenant's configuration is read, it starts
 * the agent (method handlers are only called once the agent has started), as a tenant does once
 * it is ready.
 */
public class SampleLoadHandler extends MTAgentTenantAPI.TenantLoadHandler {

	@Override
	public void initProperties(Properties properties) {
		MTAgentTenantAPI api = MTAgentTenantAPI.getAPIInstance() != null ? MTAgentTenantAPI.getAPIInstance() : new MTAgentTenantAPI();
		if (!api.isAgentStarted()) {
			api.setAgentStarted(true, "Started by the sample tenant's load handler");
		}
	}
}
