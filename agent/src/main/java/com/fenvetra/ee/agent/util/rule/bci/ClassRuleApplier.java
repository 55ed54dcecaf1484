/*
 * Turns a comma-separated list of class names into constructor interception rules for one
 * interceptor class. applyRules first rebuilds the shared name map from the string, then walks it.
 * For each class it builds a match rule for the bytecode constructor name and hands it to a
 * BCIRuleApplier, between a start call and a finish call. The constructor binds the interceptor
 * class in the interceptor registry under its own name, so the binding exists before any rule that
 * names it is applied.
 */
package com.fenvetra.ee.agent.util.rule.bci;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.BCIMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot.ATrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.POJOMatchTypeBoot;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public class ClassRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ClassRuleApplier");

    private static final String DELIM = ",";

    private final BCIRuleApplier bciRuleApplier;
    /**
     * Key and value are the same trimmed class name; keying by name collapses repeats, so
     * "a.B,a.B" yields a single rule.
     */
    private final Map<String, String> classNameMap;
    private final Class interceptor;

    public ClassRuleApplier(IBCIEngineService bciEngine, Class<? extends ATrackedMethodInterceptor> interceptor) {
        this.interceptor = interceptor;
        this.classNameMap = new ConcurrentHashMap<String, String>();
        bciRuleApplier = new BCIRuleApplier(logger, bciEngine);
        InterceptorClassRegistryBoot.bindClass(interceptor.getName(), interceptor);
    }

    /**
     * Each call replaces the previous rule set: the map is cleared and refilled, and an empty
     * string still runs the start and finish steps with no rules between them.
     */
    public void applyRules(String clsNameStr) throws UnableToRetransformException {
        parseClassNamesString(clsNameStr);
        applyBCIRules();
        logger.info("Finished applying new rule set for " + classNameMap.keySet());
    }

    private void parseClassNamesString(String clsNameStr) {
        classNameMap.clear();
        if (StringOperations.isEmpty(clsNameStr)) {
            return;
        }
        StringTokenizer st = new StringTokenizer(clsNameStr, DELIM);
        while (st.hasMoreTokens()) {
            // Tokens are trimmed and blank ones are skipped, so " a.B, ,c.D" yields the names a.B
            // and c.D.
            String className = st.nextToken().trim();
            if (className.length() == 0) {
                continue;
            }
            classNameMap.put(className, className);
        }
    }

    private void applyBCIRules() throws UnableToRetransformException {
        bciRuleApplier.startApplyingNewSet();
        for (String clsAndMethodName : classNameMap.keySet()) {
            String className = classNameMap.get(clsAndMethodName);
            // "<init>" is the bytecode name of constructors, so the rule targets the constructors
            // of the named class.
            BCIMatchRule bciMatchRule = new BCIMatchRule(POJOMatchTypeBoot.MATCHES_CLASS, className, "<init>", interceptor);
            bciRuleApplier.applyInterceptor(bciMatchRule);
        }
        bciRuleApplier.finishApplyingNewSet();
    }
}
