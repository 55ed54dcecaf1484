/*
 * Creates a MethodInterceptorDelegatorImpl for each request, passing the interceptor class names
 * and their matching transformation ids, index for index, straight to its constructor.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IMethodInterceptorDelegator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IMethodInterceptorDelegatorFactory;

public class MethodInterceptorDelegatorFactoryImpl implements IMethodInterceptorDelegatorFactory {
    public final IMethodInterceptorDelegator createMethodDelegatorInterceptor(String[] interceptorClassNames, int[] transformationIds)
    {
    	return new MethodInterceptorDelegatorImpl(interceptorClassNames, transformationIds);
    }
}
