/*
 * Resolves an EJB's display name in one of two ways: from bytecode metadata, or from a live bean
 * instance by reflection. Both ways first look for a non-empty "name" element on an annotation in
 * EJBRuntimeMatcher's EJB annotation set. If none is found, both fall back to the simple class
 * name. When that simple name contains "_Impl" or "_impl", the superclass's simple name is used
 * instead.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.config.naming;

import com.fenvetra.ee.agent.appagent.services.bciengine.ASMTypes;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AnnotationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.EJBRuntimeMatcher;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class EJBNameResolver {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.EJBNameResolver");
    public static final String STUB_SUFFIX_1 = "_Impl";
    public static final String STUB_SUFFIX_2 = "_impl";

    public static String getEJB30Name(BasicClassInfo basicClassInfo, ByteCodeClassInfo byteCodeClassInfo)
    {
        String ejbName = null;
        // Annotations are scanned in order. The first EJB annotation with a non-empty name wins; a
        // missing or empty name keeps the scan going.
        for(AnnotationInfo annotation : byteCodeClassInfo.getAnnotations())
        {

            // if the annotation name is / path seperated , we need to create a dotted name
            String annClassName = ASMTypes.getInstance().getType(annotation.getDesc()).getClassName();
            //Check if one of the EJB annotation.
            if (EJBRuntimeMatcher.getEjbAnnotationSet().contains(annClassName))
            {
                ejbName = (String)annotation.getNameValuePairs().get("name");
                if (ejbName != null && !ejbName.equals(""))
                {
                    if (logger.isDebugEnabled()) logger.debug("EJB name from annotation read [" + ejbName + "]");
                    return ejbName;
                }
            }
        }

        // This should be a simple class name
        String simpleName = getSimpleName(basicClassInfo.getClassName());
        // The test is contains, not endsWith. Example: "pkg.OrderBean_Impl" gives
        // "OrderBean_Impl", which matches, so the name becomes the simple name of its superclass,
        // such as "OrderBean".
        if(simpleName.contains(STUB_SUFFIX_1) || simpleName.contains(STUB_SUFFIX_2))
        {
            simpleName = getSimpleName(byteCodeClassInfo.getSuperClassName());
        }

        if(logger.isDebugEnabled()) logger.debug("EJB name annotation not specified , simple class name being used ["+ simpleName +"]");

        return simpleName;
    }

    public static String getEJB30Name(Object ejb) {
        String ejbName = null;
        try {
            // The flag chooses between searching the class and its superclasses for the annotation
            // and reading it from the object's own class only.
            if (TransactionMonitoringService.isUseNewEJB3NamingRule()) { // if true adopt a new naming rule , by looking up super class as well
                ejbName = (String) ReflectionUtility.getAnnotationElementRecursively(ejb.getClass(), EJBRuntimeMatcher.getEjbAnnotationSet(), "name");
            } else
                ejbName = (String) ReflectionUtility.getAnnotationElement(ejb, EJBRuntimeMatcher.getEjbAnnotationSet(), "name");
        } catch (ReflectionException e) {
            // A reflection failure is logged only at debug level, and the method falls through to
            // the class-name rules below.
            if(logger.isDebugEnabled()) logger.debug("error reading ejb name annotation " + e.getMessage(), e);
        }

        if (ejbName != null && !ejbName.equals("")) {
            if (logger.isDebugEnabled()) logger.debug("EJB name from annotation read [" + ejbName + "]");
            return ejbName;
        }

        if(logger.isDebugEnabled()) logger.debug("EJB name annotation not specified , simple class name being used ["+ ejb.getClass().getSimpleName() +"]");

        //EJB 2.x beans. Return simple name of Super Class in case the class is _Impl, or _impl
        if (ejb.getClass().getSimpleName().contains(STUB_SUFFIX_1) || ejb.getClass().getSimpleName().contains(STUB_SUFFIX_2))
        {
            logger.debug("returning super class name for EJB 2.0 bean.");
            // This applies the same suffix rule as the bytecode overload, using the runtime
            // superclass.
            return ejb.getClass().getSuperclass().getSimpleName();
        }     // else return simple name of the class.
        else return ejb.getClass().getSimpleName();
    }

    private static String getSimpleName(String className)
    {
        // Example: "a.b.Order" gives "Order". A name with no dot comes back whole, because
        // lastIndexOf returns -1 and the substring then starts at 0.
        return className.substring(className.lastIndexOf(".")+1);
    }
}
