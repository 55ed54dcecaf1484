/*
 * Shared base for the ASM transformers, holding the rule engine. One helper builds class-level
 * facts from parsed bytecode so the engine can narrow a list of candidate rules. The other turns a
 * tree MethodNode into MethodInfo so the engine can judge a single method against one rule.
 * Subclasses usually call the bytecode check first and then test methods only for the rules that
 * survive it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.asm.org.objectweb.asm.tree.MethodNode;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AnnotationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base class for class transformation instances
 */
abstract class AbstractCustomTransformer {

    /**
     * Every decision on filtering and matching is handed to this engine.
     */
    protected final TransformationRuleEngine ruleEngine;

    protected AbstractCustomTransformer(TransformationRuleEngine tre) {
        ruleEngine = tre;
    }  

	 /**
	  * Gathers the superclass name, interfaces and class annotations from the parsed bytecode,
	  * together with the runtime info, into one ByteCodeClassInfo for the engine.
	  */
	 protected <R extends AClassTransformationRule> List<R> checkByteCodeRules(ClassBytecode cb, List<R> listOfRules,
	            RuntimeClassInfo runtimeClassInfo, BasicClassInfo parsedClassInfo) {
	        

	        List<AnnotationInfo> annotationList = cb.getAnnotationList();
	        ByteCodeClassInfo byteCodeClassInfo = new ByteCodeClassInfo(cb.getSuperName(), cb.getInterfaces().toArray(new String[cb.getInterfaces().size()]), annotationList.toArray(new AnnotationInfo[annotationList.size()]), runtimeClassInfo);
	        // The engine works on plain arrays, so the typed list is flattened here and cast back
	        // to R afterwards.
	        AClassTransformationRule[] arrayOfRules = listOfRules.toArray(new AClassTransformationRule[listOfRules.size()]);
	        
	        arrayOfRules = ruleEngine.checkByteCodeClassFilters(
	        		parsedClassInfo,
	                runtimeClassInfo,
	                byteCodeClassInfo,
	                arrayOfRules
	        );
	        
	        List<R> returnList;
	        // A null result from the engine becomes an immutable empty list, so callers can simply
	        // test size() but must not add to it.
	        if (arrayOfRules != null) {
	            returnList = new ArrayList<R>(arrayOfRules.length);
	            for( AClassTransformationRule nextRule : arrayOfRules) {
	                // Unchecked: this relies on the engine returning only rules of the caller's
	                // type R.
	                @SuppressWarnings({"unchecked"})
	                R rule = (R) nextRule;
	                returnList.add(rule);
	            }
	        } else {
	            returnList = Collections.emptyList();
	        }
	        
	        return returnList;
	    }
	 
	    /**
	     * An empty annotation array is passed, so any criterion on method annotations sees none.
	     */
	    protected boolean isMethodMatch(AClassTransformationRule theRule, MethodNode methodNode, String className) {
	        MethodInfo methodInfo = new MethodInfo(
	                methodNode.access,
	                (methodNode.access & Opcodes.ACC_STATIC) != 0,
	                methodNode.name,
	                methodNode.desc,
	                methodNode.signature,
	                methodNode.exceptions.toArray(new String[methodNode.exceptions.size()]),
	                new AnnotationInfo[0]);
	        
	        return ruleEngine.checkBasicMethodMatchForRule(
	                theRule,
	                className,
	                methodInfo,
	                false);
	    }	    
}
