package com.fenvetra.ee.agent.appagent.boot.intf;

/**
 * Added to instrumented objects handed to other threads so they carry the transaction
 * identification context of the thread that created them.
 */
public interface IForkedInstanceTemplate
{
    /**
     * Typed Object so this boot interface needs no agent type.
     */
    Object getTic();

    void setTic(Object tic);
}
