package otelext.tenant;

import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.util.Properties;

/**
 * The OTel tenant's load handler: created when the tenant's configuration is read, it starts the
 * agent (handlers are only called once the agent has started).
 */
public class OtelTenantLoadHandler extends MTAgentTenantAPI.TenantLoadHandler {

	@Override
	public void initProperties(Properties properties) {
		MTAgentTenantAPI api = MTAgentTenantAPI.getAPIInstance() != null ? MTAgentTenantAPI.getAPIInstance() : new MTAgentTenantAPI();
		if (!api.isAgentStarted()) {
			api.setAgentStarted(true, "Started by the OTel tenant's load handler");
		}
	}
}
