package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;

/**
 * Payload for Struts actions.
 *
 */
public interface IStrutsActionPayload extends IMatchPointPayload
{
    /**
     * Returns the method name that was called on the action.
	 * 
	 * @return the name of the method that was called on the action.  null if can't be determined.
     */
    public String getMethodName();

    /**
     * Returns the name of the struts action that was run.
	 * 
	 * @return the name of the struts action that was run
     */
    public String getActionName();

    /**
	 * Returns the name of the strut action class that was run.
	 * 
	 * 	
	 * @return the class name of the struts action that was run
	 */
    public String getActionClassName();

    /**
	 * Returns the simple name of the strut action class that was run.
	 * 
	 * @return the simple class name of the struts action that was run
	 */
    public String getActionSimpleClassName();
}
