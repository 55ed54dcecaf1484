/*
 * Dagger module that supplies the IClassTransformation implementation. It builds a
 * ClassTransformation from the injected instrumentation, a lazily resolved BCI engine, the event
 * handler, the memory check and the scheduler.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IClassTransformation;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryLimitCheck;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.Lazy;
import dagger.Module;
import dagger.Provides;

import java.lang.instrument.Instrumentation;

import javax.inject.Singleton;

@Module
public class ClassTransformationModule
{
    /**
     * The singleton scope means that within a component the transformation is built once and then
     * shared.
     */
    @Provides @Singleton
    public IClassTransformation getClassTransformation(Instrumentation instrumentation,
                                                       Lazy<IBCIEngineService> bciEngineRef,
                                                       IAgentEventDataHandler eventHandler,
                                                       IMemoryLimitCheck memoryLimitCheck,
                                                       IAgentSchedulerManager schedulerManager) {

        return new ClassTransformation(instrumentation,bciEngineRef,eventHandler,memoryLimitCheck,schedulerManager);
    }

}
