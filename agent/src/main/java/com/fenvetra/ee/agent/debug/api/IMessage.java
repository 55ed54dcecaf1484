/*
 * Abstracts a message with a correlation ID, a reply destination, named string and boolean
 * properties and a Serializable body. Every accessor throws MessageException, so callers must
 * handle failure on reads as well as on writes. The reply target is set through setReplyTo and
 * read back through getJMSReplyTo. Property names come back as a raw Enumeration.
 */
package com.fenvetra.ee.agent.debug.api;

import com.fenvetra.ee.agent.debug.MessageException;

import java.io.Serializable;
import java.util.Enumeration;

public abstract interface IMessage
{
  public abstract void setCorrelationID(String paramString)
    throws MessageException;
  
  public abstract String getCorrelationID()
    throws MessageException;
  
  public abstract IDestination getJMSReplyTo()
    throws MessageException;
  
  public abstract void setReplyTo(IDestination paramIDestination)
    throws MessageException;
  
  public abstract boolean getBooleanProperty(String paramString)
    throws MessageException;
  
  public abstract String getStringProperty(String paramString)
    throws MessageException;
  
  public abstract Enumeration getPropertyNames()
    throws MessageException;
  
  public abstract void setStringProperty(String paramString1, String paramString2)
    throws MessageException;
  
  public abstract Serializable getObject()
    throws MessageException;
  
  public abstract void setObject(Serializable paramSerializable)
    throws MessageException;
}
