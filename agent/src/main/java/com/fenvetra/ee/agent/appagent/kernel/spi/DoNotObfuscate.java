package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * This is used to denote which objects should never be obfuscated. This is a marker class only and is used when building the obfuscated JAR from the agent source.
 */
public interface DoNotObfuscate
{

}
