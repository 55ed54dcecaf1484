/*
 * Contract for deciding which classes and methods instrumentation skips. Excludes are first loaded
 * from service configuration data. They can then be changed at runtime by adding or removing
 * system-exclude overrides and custom excludes. The query methods answer per class together with
 * its class loader, per class-and-method pair, or per package, and isOverrideSystemExclude reports
 * whether a given override is in force.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CustomExclude;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;

public interface ISystemExcludeManager {

    void setSystemExcludesFromConfigXML(IServiceConfigData configData);

    void overrideSystemExclude(SystemExcludeOverride systemExcludeOverride);

    void removeSystemExcludeOverride(SystemExcludeOverride systemExcludeOverride);

    void addCustomExclude(CustomExclude customExclude);

    void removeCustomExclude(CustomExclude customExclude);

    boolean excludeClass(String className, ClassLoader cl);

    boolean excludeSpecificMethod(String className, String methodName);

    boolean isSystemExcludePackage(final String packageName);

    boolean isOverrideSystemExclude(final SystemExcludeOverride override);
}
