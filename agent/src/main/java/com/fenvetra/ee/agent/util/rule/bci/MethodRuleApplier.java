/*
 * Turns a comma-separated list of className#methodName entries into method interception rules for
 * one interceptor class. applyRules clears and refills the shared map by parsing the string, then
 * walks the map. It builds one match rule per class/method pair and passes each to a
 * BCIRuleApplier between its start and finish calls. The constructor binds the interceptor class
 * in the interceptor registry by name before any rule is applied.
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

public class MethodRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.MethodRuleApplier");

    private static final char CLASS_METHOD_DELIM = '#';
    private static final String DELIM = ",";

    private final BCIRuleApplier bciRuleApplier;
    /**
     * Keyed by the whole trimmed token, so a repeated "a.B#run" collapses into one rule; the value
     * holds the class and method parts split from that token.
     */
    private final Map<String, ClassAndMethodName> classNameMap;
    private final Class interceptor;

    public MethodRuleApplier(IBCIEngineService bciEngine, Class<? extends ATrackedMethodInterceptor> interceptor) {
        this.interceptor = interceptor;
        this.classNameMap = new ConcurrentHashMap<String, ClassAndMethodName>();
        bciRuleApplier = new BCIRuleApplier(logger, bciEngine);
        InterceptorClassRegistryBoot.bindClass(interceptor.getName(), interceptor);
    }

    /**
     * Each call replaces the previous rule set; an empty string clears the map and still runs the
     * start and finish steps with no rules between them.
     */
    public void applyRules(String clsNameStr) throws UnableToRetransformException {
        parseClassNamesString(clsNameStr);
        applyBCIRules();
        logger.info("Finished applying new rule set for " + classNameMap);
    }

    private void parseClassNamesString(String clsNameStr) {
        classNameMap.clear();
        if (StringOperations.isEmpty(clsNameStr)) {
            return;
        }
        StringTokenizer st = new StringTokenizer(clsNameStr, DELIM);
        while (st.hasMoreTokens()) {
            String clsAndMethodName = st.nextToken().trim();
            if (clsAndMethodName.length() == 0) {
                continue;
            }
            // The split uses the first '#': "a.B#run" gives class a.B and method run, while
            // "a.B#run#x" gives class a.B and method run#x.
            int inx = clsAndMethodName.indexOf(CLASS_METHOD_DELIM);
            // An entry without '#' is logged and dropped, and parsing continues with the next
            // token.
            if (inx == -1) {
                logger.warn("Class method definitions to track memory must include both class and method name separated by " + CLASS_METHOD_DELIM + ", the following doesn't :" + clsAndMethodName);
                continue;
            }
            String clsName = clsAndMethodName.substring(0, inx);
            String methodName = clsAndMethodName.substring(inx + 1, clsAndMethodName.length());
            classNameMap.put(clsAndMethodName, new ClassAndMethodName(clsName, methodName));
        }
    }

    private void applyBCIRules() throws UnableToRetransformException {
        bciRuleApplier.startApplyingNewSet();
        for (String clsAndMethodName : classNameMap.keySet()) {
            ClassAndMethodName name = classNameMap.get(clsAndMethodName);
            BCIMatchRule bciMatchRule = new BCIMatchRule(POJOMatchTypeBoot.MATCHES_CLASS, name.className, name.methodName, interceptor);
            bciRuleApplier.applyInterceptor(bciMatchRule);
        }
        bciRuleApplier.finishApplyingNewSet();
    }

    /**
     * Holds one parsed pair; its toString supplies the text printed for each map value in the
     * completion log line.
     */
    class ClassAndMethodName {
        String className;
        String methodName;

        public ClassAndMethodName(String clsName, String methodName) {
            this.className = clsName;
            this.methodName = methodName;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(" ");
            sb.append("[className='").append(className).append('\'');
            sb.append(", methodName='").append(methodName).append('\'');
            sb.append(']');
            return sb.toString();
        }
    }
}
