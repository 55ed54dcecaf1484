/*
 * Adds a class-level annotation when at least one method of the class matches an annotation rule.
 * The incoming rules are narrowed to annotation rules, then filtered against the parsed bytecode.
 * Each surviving rule scans the methods and, on a hit, adds its annotation to the same
 * ClassBytecode tree. Bytes are regenerated once at the end, and null means the class stays as it
 * was.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.tree.MethodNode;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AddClassAnnotationTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

/**
 * Transforms a class by adding a class-level annotation if any of its methods meet a
 * particular criteria.
 */
class AddClassAnnotationTransformer extends AbstractCustomTransformer {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bci.AddClassAnnotationTransformer");

    AddClassAnnotationTransformer(TransformationRuleEngine tre) {
        super(tre);
    }    
    
    /**
     * Returns new class bytes, or null when no rule caused a change.
     */
    byte[] transform(final AClassTransformationRule[] matchedRules, RuntimeClassInfo runtimeClassInfo, BasicClassInfo parsedClassInfo, byte[] oldByteCode) {
        return transformClass(matchedRules, runtimeClassInfo, parsedClassInfo, oldByteCode);
    }

    private byte[] transformClass(final AClassTransformationRule[] matchedRules, RuntimeClassInfo runtimeClassInfo, BasicClassInfo parsedClassInfo, byte[] oldByteCode) {
        byte[]returnClassBytes = null;
        // Other kinds of rule in matchedRules are ignored here.
        List<AddClassAnnotationTransformationRule> listOfRules = new ArrayList<AddClassAnnotationTransformationRule>(matchedRules.length);
        for(AClassTransformationRule nextRule : matchedRules) {
            if (nextRule instanceof AddClassAnnotationTransformationRule) {
                listOfRules.add((AddClassAnnotationTransformationRule)nextRule); 
            }
        }

        // The bytecode is parsed only when some annotation rule applies. One ClassBytecode is
        // shared by every rule, so annotations from several rules build up on one tree.
        if (listOfRules.size() > 0) {
            ClassBytecode classBytecode = new ClassBytecode(oldByteCode);
            listOfRules = checkByteCodeRules(
                    classBytecode,
                    listOfRules,
                    runtimeClassInfo,
                    parsedClassInfo);

            // The bytecode filters can remove every rule, and then null is returned without
            // regenerating.
            if (listOfRules.size() > 0) {
                returnClassBytes = transformAccordingToRules(classBytecode, listOfRules, parsedClassInfo.getClassName());
            }
        }

        return returnClassBytes;
    }

    private byte[] transformAccordingToRules(ClassBytecode classBytecode, List<AddClassAnnotationTransformationRule> listOfRules, String className) {
        boolean modified = false;
        for (AddClassAnnotationTransformationRule rule : listOfRules) {
            // The rule call sits on the left, so every rule is still applied after modified
            // becomes true; swapped operands would short-circuit and skip the later rules.
            modified = transformClassAccordingToRule(rule, classBytecode, className) || modified;
        }

        // Generating once after the loop avoids serialising the class per rule.
        return modified ? classBytecode.generateAndGetBytes() : null;
    }

    private boolean transformClassAccordingToRule(AddClassAnnotationTransformationRule theRule, ClassBytecode classBytecode, String className) {
        boolean anyMethodMatch = false;
        // The scan stops at the first matching method, because one match is enough to annotate the
        // class.
        for (MethodNode methodNode : classBytecode.getMethods()) {
            if (isMethodMatch(theRule, methodNode, className)) {
                anyMethodMatch = true;

                logger.traceParams("Found match: {}.{}{}", className, methodNode.name, methodNode.desc);

                break;
            }
        }

        // A match counts as a modification even when the annotation may already exist, so the
        // class bytes are regenerated anyway.
        if (anyMethodMatch) {
            Class<? extends Annotation> newAnnotationType = theRule.getAnnotationType();
            classBytecode.addClassAnnotationIfAbsent(newAnnotationType);
        } else {
            logger.traceParams("No method in {} matched", className);
        }

        return anyMethodMatch;
    }
}
