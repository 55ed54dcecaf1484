/*
 * Single callback that receives each IMessage handed to it.
 */
package com.fenvetra.ee.agent.debug.api;

public abstract interface IMessageListener
{
  public abstract void onMessage(IMessage paramIMessage);
}
