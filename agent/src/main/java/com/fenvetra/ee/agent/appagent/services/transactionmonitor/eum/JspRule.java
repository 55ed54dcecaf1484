/*
 * Transformation rule pairing a method filter and interceptor type with a JSP type code and an
 * InstructionsHandler class. Each getInstructionsHandler call builds a new handler by reflection.
 * The JSP type takes part in equals, hashCode and toString, where the matching EUMJspParseConfig
 * appends its settings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation.ICustomCodeInstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation.InstructionsHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.EUMJspParseConfig;

public class JspRule extends TransformationRule implements ICustomCodeInstrumentationRule 
{        
    /**
     * Key passed to EUMJspParseConfig.get in toString and compared in equals and hashCode.
     */
    private int jspType;

    private Class<? extends InstructionsHandler> instructionsHandler;
    
    public JspRule(ClassMethodFilter filter, Class<? extends AMethodInterceptor> transformerTypeToApply, int jspType,
                    Class<? extends InstructionsHandler> instructionsHandler) 
    {
        // The raw Class cast passes the interceptor type on as an untyped Class.
        super(filter, (Class) transformerTypeToApply);
        this.jspType = jspType;
        this.instructionsHandler = instructionsHandler;
    }

    /** 
     * {@inheritDoc}
     * @see com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation.ICustomCodeInstrumentationRule#getTransformationRuleContext()
     */
    @Override
    public ATransformationRuleContext getTransformationRuleContext() {
        return super.getTransformationRuleContext();        
    }

    /** 
     * {@inheritDoc}
     * @see com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation.ICustomCodeInstrumentationRule#getInstructionsHandler()
     */    
    public InstructionsHandler getInstructionsHandler() {
        InstructionsHandler iHandler;
        // The constructor accepts a null handler class; it fails only here, on first use.
        if (instructionsHandler == null) {
            throw new RuntimeException("JspRule without instruction handler is no longer supported");
        }
        try {
            // Needs an accessible no-argument constructor; any Throwable, errors included, is
            // wrapped in a RuntimeException naming the class.
            iHandler = instructionsHandler.newInstance();
        } 
        catch (Throwable t) { throw new RuntimeException("Error creating instruction handler of type: [" + this.instructionsHandler + "]",t);}
        return iHandler;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append(super.toString());
        // Appends the parse config for this rule's JSP type after the superclass text.
        final EUMJspParseConfig jspParseCfg = EUMJspParseConfig.get(jspType);
        jspParseCfg.toString(result);
        return result.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof check runs before the cast, so objects of other types give false rather
        // than throwing.
        return obj instanceof JspRule && super.equals(obj) && jspType == ((JspRule)obj).jspType;
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash and jspType with the 17/37 scheme; both are also compared
        // in equals, so equal rules hash equally.
        int result = 17;
        result = 37*result + super.hashCode();
        result = 37*result + jspType;
        return result;
    }
}
