/*
 * Adds interfaces, with method bodies taken from template classes, to classes chosen by
 * new-implementation rules. When a class is first loaded, only the
 * NewImplementationTransformationRule entries among the matched rules are kept. They are checked
 * again against the superclass, interfaces and annotations read from the bytecode, and the class
 * is rewritten through one ClassExtensionGenerator. The rules that survive are recorded under a
 * name-and-loader key. When an already defined class is retransformed, those recorded rules are
 * reapplied to its current bytes, unless indicateTransformationTimeout has marked that key as
 * failed.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.IClassMetaDataManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NewImplementationTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AnnotationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class NewClassImplementationTransformer {
    final static IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.bci.NewClassImplementationTransformer");

    /**
     * Rules that were applied on first load, per class name and loader. Only transformNewClass
     * writes entries and only retransformClass reads them. Nothing in this class removes an entry.
     */
    private final ConcurrentHashMap<ClassKey, List<NewImplementationTransformationRule>> mapOfTransformedClasses =
            new ADConcurrentHashMap<ClassKey, List<NewImplementationTransformationRule>>();
    /**
     * Keys added by indicateTransformationTimeout. A key found here makes retransformClass log a
     * warning instead of reapplying its rules.
     */
    private final Set<ClassKey> failedInitialTransforms = Collections.synchronizedSet(new HashSet<ClassKey>());

    private final IBCIEngineService bciEngine;
    private final IClassMetaDataManager classMetaDataManager;
    /**
     * True when the bootstrap loader loaded this class, since getClassLoader returns null in that
     * case. The flag is handed to every ClassExtensionGenerator created here.
     */
    private final boolean isLoadedFromBootClassLoader = NewClassImplementationTransformer.class.getClassLoader() == null;
    private final IAgentEnvironment agentEnvironment;

    NewClassImplementationTransformer(TransformationRuleEngine ruleEngine, IBCIEngineService bciEngine, IClassMetaDataManager classMetaDataManager,
                                      IAgentEnvironment agentEnvironment) {
        this.bciEngine = bciEngine;
        this.classMetaDataManager = classMetaDataManager;
        this.agentEnvironment = agentEnvironment;
    }

    /**
     * Returns the rewritten bytes, or null when no rule applies, when the class was never
     * recorded, or when its initial transformation was marked as failed.
     */
    byte[] transform(AClassTransformationRule[] matchedRules,
                     RuntimeClassInfo runtimeClassInfo, BasicClassInfo basicClassInfo, byte[] oldByteCode,
                     int classWriterFlags)
            throws RuntimeException {
        byte[] returnByteArray = null;

        if (runtimeClassInfo == null || runtimeClassInfo.getRunTimeClass() == null) {

            // The runtimeClassInfo is null on class load, which is a great time to run 
            // class filter checks.
            returnByteArray = transformNewClass(matchedRules, runtimeClassInfo, basicClassInfo, oldByteCode, classWriterFlags);
        } else {

            // The Class is already defined, so only the rules recorded on its initial transformation are reapplied
            returnByteArray = retransformClass(basicClassInfo, oldByteCode, classWriterFlags);
        }

        return returnByteArray;
    }

    /**
     * Returns null without parsing the bytes when no matched rule is a
     * NewImplementationTransformationRule. Otherwise the generator is built first, because the
     * bytecode filters need the superclass, interfaces and annotations it reads.
     */
    private byte[] transformNewClass(AClassTransformationRule[] matchedRules,
                                     RuntimeClassInfo runtimeClassInfo, BasicClassInfo basicClassInfo, byte[] oldByteCode,
                                     int classWriterFlags)
            throws RuntimeException {
        byte[] returnClassBytes = null;
        List<NewImplementationTransformationRule> listOfRules = new ArrayList<NewImplementationTransformationRule>(
                matchedRules.length);
        for (AClassTransformationRule nextRule : matchedRules) {
            if (nextRule instanceof NewImplementationTransformationRule) {
                listOfRules.add((NewImplementationTransformationRule) nextRule);
            }
        }
        if (listOfRules.size() > 0) {
            ClassExtensionGenerator classExtensionGenerator = new ClassExtensionGenerator(bciEngine, basicClassInfo
                    .getClassName(),
                    oldByteCode, isLoadedFromBootClassLoader,
                    classWriterFlags, agentEnvironment);

            listOfRules = checkByteCodeRules(classExtensionGenerator, listOfRules, runtimeClassInfo, basicClassInfo);
            if (listOfRules.size() > 0) {
                returnClassBytes = transformAccordingToRules(classExtensionGenerator, listOfRules, basicClassInfo);

                // The key is stored only after transformAccordingToRules returns, so a rule that
                // throws leaves nothing recorded for later retransformation.
                mapOfTransformedClasses.put(new ClassKey(basicClassInfo.getClassName(), basicClassInfo.getLoader()), listOfRules);
            }
        }
        return returnClassBytes;
    }

    /**
     * Runs the rule engine's bytecode filters over the candidates and casts the survivors back.
     * This cast holds because only NewImplementationTransformationRule instances go in.
     */
    private List<NewImplementationTransformationRule> checkByteCodeRules(ClassExtensionGenerator classExtensionGenerator,
                                                                         List<NewImplementationTransformationRule> listOfRules, RuntimeClassInfo runtimeClassInfo,
                                                                         BasicClassInfo basicClassInfo) {
        List<AnnotationInfo> annotationList = classExtensionGenerator.getAnnotationList();
        ByteCodeClassInfo byteCodeClassInfo = new ByteCodeClassInfo(classExtensionGenerator.getSuperName(),
                classExtensionGenerator.getInterfaces().toArray(
                        new String[classExtensionGenerator.getInterfaces().size()]),
                annotationList.toArray(new AnnotationInfo[annotationList.size()]),
                runtimeClassInfo);
        AClassTransformationRule[] arrayOfRules = listOfRules.toArray(new AClassTransformationRule[listOfRules.size()]);
        arrayOfRules = bciEngine.geTransformationRuleEngine()
                .checkByteCodeClassFilters(basicClassInfo, runtimeClassInfo, byteCodeClassInfo, arrayOfRules);
        List<NewImplementationTransformationRule> returnList;
        if (arrayOfRules != null) {
            returnList = new ArrayList<NewImplementationTransformationRule>(
                    arrayOfRules.length);
            for (AClassTransformationRule nextRule : arrayOfRules) {
                returnList.add((NewImplementationTransformationRule) nextRule);
            }
        } else {
            // A null result from the filters means no rule passed. The empty list makes
            // transformNewClass skip both the transformation and the recording.
            returnList = Collections.EMPTY_LIST;
        }
        return returnList;
    }

    /**
     * Rules are not filtered again here. The list recorded on first load is trusted as is and
     * applied to a fresh generator over the current bytes.
     */
    private byte[] retransformClass(BasicClassInfo basicClassInfo, byte[] oldByteCode,
                                    int classWriterFlags)
            throws RuntimeException {
        byte[] returnByteArray = null;
        ClassKey keyToSearch = new ClassKey(basicClassInfo.getClassName(), basicClassInfo.getLoader());
        List<NewImplementationTransformationRule> listOfRules = mapOfTransformedClasses.get(keyToSearch);
        if (listOfRules != null) {
            if (!failedInitialTransforms.contains(keyToSearch)) {
                ClassExtensionGenerator classExtensionGenerator = new ClassExtensionGenerator(bciEngine, basicClassInfo
                        .getClassName(),
                        oldByteCode, isLoadedFromBootClassLoader,
                        classWriterFlags, agentEnvironment);

                returnByteArray = transformAccordingToRules(classExtensionGenerator, listOfRules, basicClassInfo);
            } else {
                logger.warn(String.format("Unable to associate new interfaces to class %s because initial transformation failed",
                        basicClassInfo.getClassName()));
            }
        }

        return returnByteArray;
    }


    /**
     * Defines the serialVersionUID before any interface is added, then lets every rule change the
     * same generator. The bytes are produced once, after the last rule.
     */
    private byte[] transformAccordingToRules(ClassExtensionGenerator classExtensionGenerator,
                                             List<NewImplementationTransformationRule> listOfRules,
                                             BasicClassInfo basicClassInfo)
            throws RuntimeException {
        classExtensionGenerator.defineSerialVersionUIDIfNecessary(basicClassInfo);

        for (NewImplementationTransformationRule rule : listOfRules) {
            transformClassAccordingToRule(rule, basicClassInfo,
                    classExtensionGenerator);
        }
        return classExtensionGenerator.generateAndGetBytes();
    }


    private void transformClassAccordingToRule(NewImplementationTransformationRule rule, BasicClassInfo basicClassInfo,
                                               ClassExtensionGenerator classExtensionGenerator)
            throws RuntimeException {
        String[] interfacesToImplement = rule.getNewInterfaces();
        String[] templateClasses = rule.getNewMethodTemplateClasses();
        // The two arrays are read in parallel: interface i gets its methods from template class i.
        // A null array, or lengths such as 2 interfaces with 1 template, throws RuntimeException
        // before the class is changed for this rule.
        if (interfacesToImplement != null && templateClasses != null &&
                interfacesToImplement.length == templateClasses.length) {
            for (int i = 0; i < interfacesToImplement.length; i++) {
                classExtensionGenerator.forceClassToImplement(interfacesToImplement[i], templateClasses[i], basicClassInfo,
                        classMetaDataManager, rule.isShouldInjectField());
            }
        } else {
            throw new RuntimeException("Error in definition of interfacesToImplement or templateClasses");
        }
    }


    public void indicateTransformationTimeout(String className, ClassLoader classLoader) {
        failedInitialTransforms.add(new ClassKey(className, classLoader));
    }

    /**
     * Identifies a class by its name plus its loader. The loader is held through a WeakReference
     * so the key does not keep it reachable. The hash is computed once in the constructor, with a
     * null loader contributing 0, so it stays fixed even if the loader is later collected.
     */
    private static class ClassKey {
        private final String className;
        private final WeakReference<ClassLoader> refToClassLoader;
        private final int hashValue;

        ClassKey(String className, ClassLoader classLoader) {
            this.className = className;
            this.refToClassLoader = new WeakReference<ClassLoader>(classLoader);
            this.hashValue = className.hashCode() ^ (classLoader != null ? classLoader.hashCode() : 0);
        }

        @Override
        public int hashCode() {
            return hashValue;
        }

        @Override
        public boolean equals(Object o) {
            boolean bReturn = (this == o);
            if (!bReturn && o instanceof ClassKey) {
                ClassKey other = (ClassKey) o;
                // Equal only when the hashes match, the names are equal, and both references
                // currently point to the same loader object.
                bReturn = this.hashValue == other.hashValue && className.equals(other.className)
                        && this.refToClassLoader.get() == other.refToClassLoader.get();
            }
            return bReturn;
        }
    }
}
