/*
 * Holds one of two forms of a business-transaction key, either registration info or a numeric id,
 * each set by its own constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RegisteredBTInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.IRegisteredBTKey;

public class RegisteredBTKeyWrapper implements IRegisteredBTKey
{

	private RegisteredBTInfo registeredBTInfo;
	private Long btId;
	
	public RegisteredBTKeyWrapper(RegisteredBTInfo registeredBTInfo)
	{
		this.registeredBTInfo = registeredBTInfo;
	}
	
	public RegisteredBTKeyWrapper(Long btId)
	{
		this.btId = btId;
	}
	
	public boolean hasRemoteRegisteredBTInfo()
	{
		// True only for an instance built from non-null registration info; an instance built from
		// an id, even a null one, returns false.
		return btId == null && registeredBTInfo != null;
	}

	public RegisteredBTInfo getRegisteredBTInfo()
	{
		return registeredBTInfo;
	}

	public Long getBtId()
	{
		return btId;
	}
	
}
