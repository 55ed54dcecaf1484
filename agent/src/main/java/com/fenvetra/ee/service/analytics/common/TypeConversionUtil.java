package com.fenvetra.ee.service.analytics.common;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

/**
 *
 * This class provides functionality to transform a string representation of data into another data type.
 *
 */
public final class TypeConversionUtil
{

    private static final IADLogger LOGGER = ADLoggerFactory.getLogger("com.fenvetra.ee.service.analytics.Analytics");

    private TypeConversionUtil()
    {
        // No instantiation for this class
    }

    /**
     * Attempts to convert the string data from the field into a proper data type based on the config.
     *
     * @param fieldName
     * @param objValue
     * @param typeDetail
     * @return non null if successful, otherwise null.
     */
    public static Object castField(String fieldName, Object objValue, TypeConversionDetail typeDetail)
    {
        try
        {
            // A null typeDetail is not checked and, after the null checks here, ends in the catch
            // block, where disableField fails on it as well.
            if (fieldName == null || objValue == null)
            {
                return null;
            }

            String value = objValue.toString();

            ConversionType type = typeDetail.getType();
            if (type == ConversionType.TYPE_BOOLEAN)
            {
                // Only true or false in any letter case is accepted; values like yes or 1 disable
                // the field.
                if (StringOperations.eqIgnoresCase(value, "true"))
                {
                    return Boolean.TRUE;
                }
                else if (StringOperations.eqIgnoresCase(value, "false"))
                {
                    return Boolean.FALSE;
                }
                else
                {
                    // don't allow bogus value
                    disableField(fieldName, value, typeDetail, null);
                    return null;
                }
            }
            else if (type == ConversionType.TYPE_NUM)
            {
                // A value that does not parse as a double throws, which the catch turns into a
                // disabled field and a null result.
                return Double.parseDouble(value);
            }
            else if (type == ConversionType.TYPE_STRING)
            {
                // just use the object toString.
                return value.toString();
            }
            else
            {
                // don't allow bogus type
                disableField(fieldName, value, typeDetail, null);
                return null;
            }
        }
        catch (Exception e)
        {
            disableField(fieldName, objValue, typeDetail, e);
            return null;
        }
    }

    private static void disableField(String fieldName, Object value, TypeConversionDetail typeDetail, Exception e)
    {
        LOGGER.error("There was an error trying to convert field [" + fieldName + "] with value [" + value +
                "] into type [" + typeDetail.getType() + "], this configuration will be disabled until the next time a configuration is received.", e);
        // Disabling marks the shared config detail, so one bad value stops conversion for this
        // field until new configuration arrives.
        typeDetail.setEnabled(false);
    }
}
