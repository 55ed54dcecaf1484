/*
 * Adds to the inline interceptor transformer contract the queries a template-based transformer
 * answers: argument values for a given TemplateMethod.MethodType, the parameter array index,
 * access flags, and whether the return value or named global locals need setup.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.template;

import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.IInlineInterceptorTransformer;

public interface IInlineInterceptorTransformerFromTemplate extends IInlineInterceptorTransformer
{
    Object getArgumentValue( int n, String argName, TemplateMethod.MethodType forMethod, Type argType ) ;

    int getParmArrayIndex() ;

    int getMethodAccessFlags();

    boolean needsToSaveMethodReturnValue();

    boolean needToPreInitializeGlobalLocal( String globalLocalVarName );

}
