/*
 * Intercepts anonymous class definitions and passes their bytes to the IByteCodeTransformer
 * supplied at construction. The delegate gets the host class's loader and protection domain, but
 * no class name and no class being redefined. Any of these returns the data array unchanged: null
 * input, constant-pool patches, an exception, or a null result from the delegate.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.transformation;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAnonymousClassDefTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.IByteCodeTransformer;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.security.AccessControlException;
import java.security.ProtectionDomain;

/**
 * A class that is called when there's an anonymous class trap. Hands anonymous
 * class definitions to the delegate transformer and returns the resulting bytecode.
 * 
 *
 */
public class AnonymousClassDefTransformer implements
        IAnonymousClassDefTransformer {

    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.AnonymousClassDefTransformer");

    private final IByteCodeTransformer delegate;
    
    public AnonymousClassDefTransformer(IByteCodeTransformer classTransformerToDelegateTo) {
    	delegate = classTransformerToDelegateTo; 
    }    
    
    @Override
    public byte[] classDefTrap(Class<?> hostClass, byte[] data,
            Object[] cpPatches) {
        // Without a host class there is no loader or domain to pass on, so the bytes pass straight
        // through; a null data is returned as null.
        if(hostClass == null || data == null) {
            return data;
        }

        logger.traceParams(
                "Anonymous class definition, hostClass = {}, #bytes = {}, " +
                "CP patches is {}",
                hostClass.getName(), data.length, 
                cpPatches == null ? "NULL" : "NON-null");
        
        // Definitions that carry constant-pool patches are never transformed; only unpatched bytes
        // reach the delegate.
        if(cpPatches != null) {
            return data;
        }
        
        byte[] newBytes;
        try {
        	// getClassLoader returns null for bootstrap-loaded hosts, and that null is passed to
        	// the delegate as it is.
        	ClassLoader loader = hostClass.getClassLoader();
        	ProtectionDomain protectionDomain = hostClass.getProtectionDomain();
        	String className = null; // don't know the class Name (we know the hostClass name, but that's not enough for ASM)
        	Class<?> classBeingRedefined = null; // we're not redefining a class 
        	
        	
        	newBytes = delegate.transform(loader, className,classBeingRedefined, protectionDomain, data);
        	
            if(newBytes != null) {
                logger.traceParams(
                        "Redefined anonymous class, new bytecode " +
                            "length = {}",
                        newBytes.length);
            }
        } catch(AccessControlException ac) {
            // This catch must stay ahead of the Exception catch because AccessControlException is
            // a subtype; it logs without a stack trace.
            logger.warn("Security Exception while instrumenting anonymous " +
                    "class " + hostClass.getName());
            return data;            
        }
        catch (Exception e) {
            logger.warn("Exception while instrumenting anonymous class " +
                    hostClass.getName(), e);
            return data;
        }
        
        return newBytes == null ? data : newBytes;
    }
}
