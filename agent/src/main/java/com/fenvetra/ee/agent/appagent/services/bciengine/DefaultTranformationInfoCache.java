package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.util.collections.SlowWriteExpandableArray;

import dagger.CustomImpl;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton @CustomImpl
public class DefaultTranformationInfoCache implements TranformationInfoCache{

    @Inject
    public DefaultTranformationInfoCache(){}
    
    /**
     * Ids start at 1 because incrementAndGet is called on a counter that starts at 0, so index 0
     * stays unused.
     */
    private final AtomicInteger transformationsCounter = new AtomicInteger(0);

    private final SlowWriteExpandableArray<TransformationInfo> transformationList = new  SlowWriteExpandableArray<TransformationInfo>();



    @Override
    public TransformationInfo getTransformationInfo(int transformationId) {
        return transformationList.get(transformationId);
    }

    @Override
    public int getTransformationId(Class<? extends AMethodInterceptor> interceptor) {
        // Every call returns a new id, even for the same interceptor class.
        return transformationsCounter.incrementAndGet();
    }

    @Override
    public void putTransformationInfo(int transformationId, TransformationInfo transformationInfo) {
        transformationList.put(transformationId, transformationInfo);
    }

    @Override
    public void replaceTransformationRules(Class<?> clazz, List<? extends AClassTransformationRule[]> listOfRulesToReplace)
    {
        if(listOfRulesToReplace == null ){
            return;
        }
        int numOfTIs = transformationList.size();

        // Cached class names use internal form, so dots become slashes, e.g. a.b.C becomes a/b/C.
        String bciClassName = clazz.getName().replace('.','/');
        for( int i = 0; i < numOfTIs; i++ ){
            // get ti
            TransformationInfo ti = transformationList.get(i);

            if( ti != null )
            {
                // if this class is the same as the class passed in, we want to replace the transformation rule's
                // recheck rules
                if (ti.getClassName().equals(bciClassName)){

                    ti.replaceTransformationRules(listOfRulesToReplace);
                }
            }
        }        
    }

    /**
     * Returns a copy of the matching transformation rules of every cached TransformationInfo,
     * indexed by transformation id.
     */
    public AClassTransformationRule[][] getAllTransformationRulesInOrder() {

        // Initialise to the largest length possible so that we're guaranteed to be able to assign by index
        AClassTransformationRule [][] transformationRulesList = new AClassTransformationRule[transformationList.size()][];

        // Starts at 1 because no id is ever 0; slot 0 and any missing ids stay null in the result.
        for (int id =  1; id < transformationList.size(); id++) {
            TransformationInfo info = transformationList.get(id);

            if(info != null) {
                // Cloned so callers can change the returned arrays without altering the cached
                // rules.
                AClassTransformationRule [] rules = info.getMatchingTransformationRules().clone();
                transformationRulesList[id] = rules;
            }
        }

        return transformationRulesList;

    }




}
