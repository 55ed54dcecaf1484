/*
 * Holds the inline flag, the set of class names that asked for it, and a cache of interceptor
 * instances keyed by class name. recordAndCheckShouldInline records each caller class in dotted
 * form and returns the flag. getAndResetInlineBCIdClasses later drains that set so those classes
 * can be retransformed when the flag changes. getInterceptor loads and instantiates each
 * interceptor class once per name through the given loader. On failure it caches a no-op
 * placeholder, so a bad name is tried only once and afterwards yields null.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.inline.template;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInlineInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class InlineTemplateManager {
    
    /**
     * Sentinel whose methods do nothing. getInterceptor compares it by identity and never returns
     * it.
     */
    private static final IInlineInterceptor DUMMY_INTERCEPTOR;
    
    static {
        DUMMY_INTERCEPTOR = new IInlineInterceptor() {
            @Override
            public void methodStart(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId, Object additionalArgument) {
            }

            @Override
            public void methodEnd(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId, Object additionalArgument) {
            }
        };
    }
    
    private boolean shouldInline = false;
    private final Set<String> inlineBCIdClasses = new HashSet<String>();
    private final Map<String, IInlineInterceptor> mapOfInlineInterceptors = new HashMap<String, IInlineInterceptor>();
    @Inject
    public InlineTemplateManager() {
    }
    
    public boolean isShouldInline() {
        return this.shouldInline;
    }
    
    public void setShouldInline(boolean shouldInline) {
        this.shouldInline = shouldInline;
        BCTLoggerUtil.println("InlineTemplateManager shouldInline value is " + Boolean.toString(shouldInline));
    }
    
    public synchronized boolean recordAndCheckShouldInline(String className) {
        // Slashes become dots, so com/x/A is stored as com.x.A, the form later passed to
        // retransformClassNames; duplicate names collapse in the set.
        this.inlineBCIdClasses.add(className.replace('/', '.'));
        return this.shouldInline;
    }
    
    public synchronized IInlineInterceptor getInterceptor(String interceptorClassName, ClassLoader classLoader) {
        // The cache is keyed by name only, so the loader used on the first call for a name decides
        // the instance all later loaders get.
        IInlineInterceptor returnObject = this.mapOfInlineInterceptors.get(interceptorClassName);
        if (returnObject == null) {
            try {
                Class<? extends IInlineInterceptor> clazz = (Class<? extends IInlineInterceptor>) classLoader.loadClass(interceptorClassName);
                // Needs an accessible no-argument constructor; any Throwable from loading or
                // instantiating is caught below.
                returnObject = clazz.newInstance();
                this.mapOfInlineInterceptors.put(interceptorClassName, returnObject);
            } catch (Throwable t) {
                BCTLoggerUtil.printStackTrace(t);
                // Caching the placeholder stops repeated load attempts and stack traces for the
                // same name.
                this.mapOfInlineInterceptors.put(interceptorClassName, DUMMY_INTERCEPTOR);
            }
        } else if (returnObject == DUMMY_INTERCEPTOR) {
            // A name that failed earlier yields null, so callers must handle a null interceptor.
            returnObject = null;
        }
        return returnObject;
    }
    
    public synchronized String[] getAndResetInlineBCIdClasses() {
        // The copy and the clear happen under the same lock as recording, so a concurrently
        // recorded class lands in this batch or the next, never lost.
        String[] classesToRetransform = this.inlineBCIdClasses.toArray(new String[this.inlineBCIdClasses.size()]);
        this.inlineBCIdClasses.clear();
        return classesToRetransform;
    }
}
