/*
 * Calls a builder-style API by reflection, looking each method up by name on objects or classes
 * the caller supplies. copyToByteString wraps bytes, createField adds them to a field builder and
 * builds the field, addField puts it on a field-set builder, and buildAndSetFields builds that set
 * and passes it to setUnknownFields on the target. Callers pass small signature and argument
 * arrays that each method overwrites in place, so their contents after a call are whatever it last
 * wrote.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.util;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class AkkaProtocolMessageBuilderHelper {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.AkkaProtocolMessageBuilderHelper");

    /**
     * A null header raises a NullPointerException that the catch also handles, so the caller gets
     * null and an error log instead of an exception.
     */
    public static byte[] getBytesInUTF8(String header) {
        byte[] headerAsBytes = null;
        try {
            headerAsBytes = header.getBytes("UTF-8");
        } catch (Exception e) {
            logger.error("Error getting bytes in UTF-8 encoding ", e);
        }
        return headerAsBytes;
    }


    public static void buildAndSetFields(Object invokedObject, Object ufsBuilder, Class[] oneArgSig, Object[] oneArg) throws ReflectionException {
        Object ufs = ReflectionUtility.invokeMethod(ufsBuilder, "build");

        // The built object's runtime class becomes the parameter type. Both arrays need at least
        // one slot.
        oneArgSig[0] = ufs.getClass();
        oneArg[0] = ufs;

        ReflectionUtility.invokeMethod(invokedObject, "setUnknownFields", oneArgSig, oneArg);
    }

    public static Object addField(Object ufsBuilder, Object field, Class[] twoArgSig, Object[] twoArgs) throws ReflectionException {

        // Only index 1 is written. Index 0 must already hold the first argument's type and value.
        twoArgSig[1] = field.getClass();
        twoArgs[1] = field;
        return ReflectionUtility.invokeMethod(ufsBuilder, "addField", twoArgSig, twoArgs);

    }

    public static Object createField(Object fieldBuilder, Class byteStringClass, Object byteString, Class[] oneArgSig, Object[] oneArg) throws ReflectionException {

        // The caller's declared class is the parameter type, not byteString's runtime class.
        oneArgSig[0] = byteStringClass;
        oneArg[0] = byteString;

        ReflectionUtility.invokeMethod(fieldBuilder, "addLengthDelimited", oneArgSig, oneArg);

        return ReflectionUtility.invokeMethod(fieldBuilder, "build");
    }

    public static Object createFieldBuilder(Class fieldClass) throws ReflectionException {
        // Calls the static no-argument newBuilder on the given class.
        return ReflectionUtility.invokeMethodOnSpecifiedClass(fieldClass, fieldClass, "newBuilder", ReflectionUtility.EMPTY_CLASS_ARRAY, ReflectionUtility.EMPTY_OBJECT_ARRAY);
    }

    public static Object createFieldSetBuilder(Class unknownFieldSetClass) throws ReflectionException {
        return ReflectionUtility.invokeMethodOnSpecifiedClass(unknownFieldSetClass, unknownFieldSetClass, "newBuilder", ReflectionUtility.EMPTY_CLASS_ARRAY, ReflectionUtility.EMPTY_OBJECT_ARRAY);
    }

    public static Object copyToByteString(byte[] messageBytes, Class byteStringClass, Class[] oneArgSig, Object[] oneArg) throws ReflectionException {

        oneArgSig[0] = byte[].class;
        oneArg[0] = messageBytes;

        // Static copyFrom(byte[]) is called on the given class, with no target instance.
        return ReflectionUtility.invokeMethodOnSpecifiedClass(byteStringClass, byteStringClass, "copyFrom", oneArgSig, oneArg);
    }
    

}
