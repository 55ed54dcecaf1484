package com.fenvetra.ee.agent.appagent.boot.intf;

/**
 * Added to the thrift protocol field class so its id can be read without reflection.
 */
public interface IThriftProtocolTField
{
    /**
     * Thrift field ids are 16-bit, hence short.
     */
    short getId();
}
