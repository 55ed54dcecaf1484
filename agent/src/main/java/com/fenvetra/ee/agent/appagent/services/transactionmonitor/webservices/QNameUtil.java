/*
 * Extracts the local part of a QName-like object, either directly through the agent interface or
 * through reflective getter calls, and turns every failure into an empty string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.templates.IQName;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class QNameUtil
{

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.QNameUtil");
	public static final String GET_Q_NAME_METHOD = "getQName";
	public static final String GET_LOCAL_PART = "getLocalPart";

	/**
	 * Reflectively calls getQName on obj and passes the result to getName; a reflection failure
	 * returns an empty string, with a warning logged only when the exception is not cached.
	 */
	public static String getNameFromQName(final Object obj){
		try {
            Object qName = ReflectionUtility.invokeSimpleGetter(obj, GET_Q_NAME_METHOD);
            return getName(qName);
        } catch (ReflectionException e) {
            if (!e.isCached()){
                logger.warn("error getting QName for object"+obj,e);
            }
        }
		return "";
	}

	public static String getName(Object qName){
		if (qName == null){
			return "";
		}
        try {
            final String name;
            // Objects implementing IQName are read directly without reflection; any other object
            // must offer a getLocalPart getter.
            if (qName instanceof IQName) {
                name = ((IQName)qName).getLocalPart();
            } else {
                name = (String) ReflectionUtility.invokeSimpleGetter(qName, GET_LOCAL_PART);
            }
            return name;
        }  catch (ReflectionException e) {
            if (!e.isCached()){
                logger.warn("error obtaining name from QName "+qName,e);
            }
            return "";
	    }
	}
}
