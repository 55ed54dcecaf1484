/*
 * Implements IErrorObject by forwarding every call to one wrapped IErrorObject, so a subclass can
 * override selected methods and inherit the rest. Getters read from the wrapped object and setters
 * change it directly.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.IRegisteredBTKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

public class ErrorObjectWrapper implements IErrorObject {

	/** The wrapped ErrorObject */
	protected IErrorObject errorObject;
	
	/**
	 * Constructor
	 * @param errorObject the IErrorObject to wrap
	 */
	ErrorObjectWrapper(IErrorObject errorObject) {
		// Stores the reference without copying, so changes made through this wrapper and changes
		// made to the wrapped object are seen by both.
		this.errorObject = errorObject;
	}


    public long getId() {
        return this.errorObject.getId();
    }

   

    public ErrorType getType() {
        return this.errorObject.getType();
    }

	/**
	 * The id is held only by the wrapped object; the wrapper keeps no state of its own.
	 */
	public void setId(long errorId) {
		this.errorObject.setId(errorId);
	}

	public boolean isApplicationErrorEvent() {
		return this.errorObject.isApplicationErrorEvent();
	}

	/**
	 * Writes through to the wrapped object, so other holders of that object see the flag too.
	 */
	public void setApplicationErrorEvent(boolean isAppErrorEvent) {
		this.errorObject.setApplicationErrorEvent(isAppErrorEvent);
	}

	public boolean matchName(String name) {
		return this.errorObject.matchName(name);
	}

	public String getDisplayName() {
		return this.errorObject.getDisplayName();
	}
	
	public String getSummary() {
        return this.errorObject.getSummary();
    }
	
	public String getSummaryForADD() {
		return this.errorObject.getSummaryForADD();
	}

    
    public ErrorKey getErrorKey() {
        return this.errorObject.getErrorKey();
    }

    public String getUniqueKeyString() {
        return this.errorObject.getUniqueKeyString();
    }

    public String getEventSummary() {
        return this.errorObject.getEventSummary();
    }

    public String getKeyForEventDetail() {
		return this.errorObject.getKeyForEventDetail();
	}

	public String getEventDetail() {
		return this.errorObject.getEventDetail();
	}
	
	/**
	 * ErrorObjectFactory sets this on its proxy, and the value lands on the wrapped object.
	 */
	public void setIsTransactionError(boolean value) {
		this.errorObject.setIsTransactionError(value);
	}
	
	public boolean isTransactionError() {
		return this.errorObject.isTransactionError();
	}
	
	public int getErrorCode() { 
		return this.errorObject.getErrorCode();
	}

	public void setErrorCode(int errorCode) { 
		this.errorObject.setErrorCode(errorCode);
	}
	
	public int getCount() {
		return this.errorObject.getCount();
	}

    public IRegisteredBTKey getRegisteredBTKey() {
        return this.errorObject.getRegisteredBTKey();
    }

    public void setRegisteredBTKey(IRegisteredBTKey registeredBTInfo) {
        this.errorObject.setRegisteredBTKey(registeredBTInfo);
    }

}
