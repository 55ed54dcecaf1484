/*
 * Holds a fixed set of class names to keep out of bytecode transformation and registers each one
 * with the instrumentation engine's transformation rule engine as an exact-equals match.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CustomExclude;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

public class EJBExcludes
{
    /**
     * Filled once by the static initializer and shared by every call to addCustomExcludes.
     */
    private static Set<String> customExcludeset = new HashSet<String>();

    static {
        customExcludeset.add("com.ibm.ejs.container.EJSHome");
    }

    public static void addCustomExcludes(IBCIEngineService bciEngine)
    {
        for (String s : customExcludeset) {
            bciEngine.geTransformationRuleEngine().addCustomExclude(new CustomExclude(new StringMatchBoot(StringMatchBootType.EQUALS, s)));
        }
    }
}
