/*
 * Identifies one agent proxy by application, tier, node, controller host and port, plus an
 * optional account name and key, so it can serve as a map key and be written to text and read
 * back. Both constructors fix the hash once, by XOR-ing the hash codes of the non-null strings
 * with the port. equals checks that hash before comparing every field. toString builds and caches
 * a bracketed, comma-separated key=value form, and createKey parses that same form back through
 * the seven-argument constructor.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi.IAgentId;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi.IMultiAgentManagerConstants;
import com.fenvetra.ee.util.string.StringOperations;

public class AgentProxyUniqueKey implements IMultiAgentManagerConstants, IAgentId
{
	private String appName;
	private String tierName;
	private String nodeName;
	private String controllerHostName;
	private String accountName;
	private String accountKey;
	/**
	 * Cache for toString; it stays null until the first call builds it.
	 */
	private String toStringValue;
	private int controllerPort;
	/**
	 * Computed once in the constructor; this class has no setters, so it never goes stale.
	 */
	private int hashValue;
	
	/**
	 * Leaves the account name and key null, so the result equals and hashes the same as a
	 * seven-argument key built with null account fields.
	 */
	AgentProxyUniqueKey(
			String appName,
			String tierName,
			String nodeName,
			String controllerHostName,
			int controllerPort)
	{
		this.appName = appName;
		this.tierName = tierName;
		this.nodeName = nodeName;
		this.controllerHostName = controllerHostName;
		this.controllerPort = controllerPort;

		// Generate the hashValue
		this.hashValue = 0;
		
		// XOR ignores order and skips nulls, so equal strings in two fields cancel out: app "a"
		// with tier "a" adds 0 in total, and equals still tells such keys apart.
		if( appName != null )
			this.hashValue ^= appName.hashCode();

		if( tierName != null )
			this.hashValue ^= tierName.hashCode();

		if( nodeName != null )
			this.hashValue ^= nodeName.hashCode();

		if( controllerHostName != null )
			this.hashValue ^= controllerHostName.hashCode();

		// The port is XOR-ed in as is, so port 0 leaves the hash unchanged.
		this.hashValue ^= controllerPort;
	}

	/**
	 * Uses the same hash scheme as above, with the account name and key folded in when they are
	 * non-null.
	 */
	AgentProxyUniqueKey(
			String appName,
			String tierName,
			String nodeName,
			String controllerHostName,
			int controllerPort,
			String accountName,
			String accountKey)
	{
		this.appName = appName;
		this.tierName = tierName;
		this.nodeName = nodeName;
		this.controllerHostName = controllerHostName;
		this.controllerPort = controllerPort;
		this.accountName = accountName;
		this.accountKey = accountKey;

		// Generate the hashValue
		this.hashValue = 0;
		
		if( appName != null )
			this.hashValue ^= appName.hashCode();

		if( tierName != null )
			this.hashValue ^= tierName.hashCode();

		if( nodeName != null )
			this.hashValue ^= nodeName.hashCode();

		if( controllerHostName != null )
			this.hashValue ^= controllerHostName.hashCode();

		if( accountName != null )
			this.hashValue ^= accountName.hashCode();

		if( accountKey != null )
			this.hashValue ^= accountKey.hashCode();

		this.hashValue ^= controllerPort;
	}

	@Override
	public int hashCode()
	{
		return this.hashValue;
	}

	@Override
	public boolean equals(Object o)
	{
		// Identity short-circuits the check; otherwise a different hash proves inequality before
		// any string is compared.
		boolean bReturn = (this == o);
		if( bReturn == false )
		{
			if( o instanceof AgentProxyUniqueKey )
			{
				AgentProxyUniqueKey other = (AgentProxyUniqueKey) o;
				if( this.hashValue == other.hashValue )
				{
					// Every field takes part, including the account key, so two keys that differ
					// only in account are distinct.
					bReturn =
							StringOperations.eqOrNull(this.appName, other.appName)
							&& StringOperations.eqOrNull(this.tierName, other.tierName)
							&& StringOperations.eqOrNull(this.nodeName, other.nodeName)
							&& StringOperations.eqOrNull(this.controllerHostName, other.controllerHostName)
							&& StringOperations.eqOrNull(this.accountName, other.accountName)
							&& StringOperations.eqOrNull(this.accountKey, other.accountKey)
							&& this.controllerPort == other.controllerPort;
				}
			}
		}
		return(bReturn);
	}

	/**
	 * Will never be null, always non zero length
	 */
	@Override
	public String toString()
	{
		// Built once and reused on later calls, which holds because no field changes after
		// construction.
		if( this.toStringValue == null )
		{
			StringBuilder sb = new StringBuilder("[");
	         
			if (this.appName != null) {
                sb.append("app.name").append('=').append(this.appName);
            }
            if (this.tierName != null) {
                // A length above 1 means something already follows the opening bracket, so a comma
                // is needed; e.g. only tier T and port 8090 give
                // [tier.name=T,controller.port=8090], and no fields at all give [].
                sb.append(sb.length() > 1 ? "," : "")
                        .append("tier.name").append('=').append(this.tierName);
            }
            if (this.nodeName != null) {
                sb.append(sb.length() > 1 ? "," : "")
                        .append("node.name").append('=')
                        .append(this.nodeName);
            }
            if (this.controllerHostName != null) {
                sb.append(sb.length() > 1 ? "," : "")
                        .append("controller.host.name").append('=')
                        .append(this.controllerHostName);
            }
            if (this.accountName != null) {
                sb.append(sb.length() > 1 ? "," : "")
                        .append("account.name").append('=')
                        .append(this.accountName);
            }
            // The account key itself is never written, only a mask, so text from toString carries
            // the mask instead of the key.
            if (this.accountKey != null) {
                sb.append(sb.length() > 1 ? "," : "")
                        .append("account.key").append('=')
                        .append("[****]");
            }
            // Port 0 is omitted, which matches the default that createKey uses when
            // controller.port is absent.
            if (this.controllerPort != 0) {
                sb.append(sb.length() > 1 ? "," : "")
                        .append("controller.port").append('=')
                        .append(Integer.toString(this.controllerPort));
            }
			sb.append("]");
			
			this.toStringValue = sb.toString();
		}
		return(this.toStringValue);
	}

	/**
	 * The string should be 'bracketed' and the properties are listed as key=value
	 * @param keyToStringValue
	 * @return The parsed AgentProxyUniqueKey
	 * @throws Exception if the keyToStringValue is malformed
	 */
	static AgentProxyUniqueKey createKey(String keyToStringValue) throws Exception
	{
		AgentProxyUniqueKey returnObject = null;
		// A null argument fails here with NullPointerException; text without both brackets throws
		// the checked Exception below.
		if( keyToStringValue.startsWith("[") && keyToStringValue.endsWith("]") )
		{
			// Remove the beginning and ending brackets
			keyToStringValue = keyToStringValue.substring(1, keyToStringValue.length() - 1).trim();
			// Values are split on commas and then on =, so a value containing either character
			// cannot be parsed; e.g. [app.name=a=b] splits into three parts and throws.
			String[] parsedToStringValue = keyToStringValue.split(",");
			
			String appName = null;
			String tierName = null;
			String nodeName = null;			
			String controllerHost = null;
			String accountName = null;			
			String accountKey = null;			
			String controllerPortString = null;
			int controllerPort = 0;

			for( String nextProp : parsedToStringValue )
			{
					// String.split drops trailing empty strings, so an empty value such as
					// app.name=, or an empty body as in [], gives a single part and is rejected.
					String[] keyAndValue = nextProp.trim().split("=");
					if( keyAndValue.length == 2 )
					{
						// Key names must match exactly after trimming; a repeated key overwrites
						// the earlier value, and an unknown key throws.
						if( keyAndValue[0].trim().equals("app.name") )
							appName = keyAndValue[1].trim();
						else if( keyAndValue[0].trim().equals("tier.name") )
							tierName = keyAndValue[1].trim();
						else if( keyAndValue[0].trim().equals("node.name") )
							nodeName = keyAndValue[1].trim();
						else if( keyAndValue[0].trim().equals("controller.host.name") )
							controllerHost = keyAndValue[1].trim();
						else if( keyAndValue[0].trim().equals("account.name") )
							accountName = keyAndValue[1].trim();
						else if( keyAndValue[0].trim().equals("account.key") )
							accountKey = keyAndValue[1].trim();
						else if( keyAndValue[0].trim().equals("controller.port") )
						{
							controllerPortString = keyAndValue[1].trim();
							// A non-numeric port throws NumberFormatException from parseInt rather
							// than the generic Exception.
							controllerPort = Integer.parseInt(controllerPortString);
						}
						else
							throw( new Exception("Invalid key=value: " + nextProp) );
					}
					else
						throw( new Exception("Invalid value contained: " + nextProp) );
			}
			
			// Fields never named in the text stay null, and the port stays 0.
			returnObject =
				new AgentProxyUniqueKey(
						appName,
						tierName,
						nodeName,
						controllerHost,
						controllerPort,
						accountName,
						accountKey);
		}
		else
			throw( new Exception("Value does not begin and end with square brackets") );
		return(returnObject);
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi.IAgentId#getAppName()
	 */
	@Override
	public String getAppName()
	{
		return this.appName;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi.IAgentId#getTierName()
	 */
	@Override
	public String getTierName()
	{
		return this.tierName;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi.IAgentId#getNodeName()
	 */
	@Override
	public String getNodeName()
	{
		return this.nodeName;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi.IAgentId#getControllerHostName()
	 */
	@Override
	public String getControllerHostName()
	{
		return this.controllerHostName;
	}

	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi.IAgentId#getControllerPort()
	 */
	@Override
	public int getControllerPort()
	{
		return this.controllerPort;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getAccountKey() {
		return accountKey;
	}

}
