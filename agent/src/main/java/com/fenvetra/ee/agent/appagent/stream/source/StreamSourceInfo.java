package com.fenvetra.ee.agent.appagent.stream.source;

/**
 * Stream Source Information
 *
 */
public interface StreamSourceInfo {

}
