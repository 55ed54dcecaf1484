/*
 * Runnable agent component that accepts, through abandonClass, basic class information together
 * with that class's bytes.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

public interface IAbandonedClassBCIManager extends IAgentRunnable
{
    void abandonClass(BasicClassInfo clazz, byte[] classBytes);
}
