/*
 * Holds the field-name-to-TypeConversionDetail maps for user data and for HTTP parameters. Neither
 * map is ever null, because construction, reset and a null setter argument all install an empty
 * HashMap. Maps are stored as given, not copied, and are swapped as a whole.
 */
package com.fenvetra.ee.service.analytics.common;

import java.util.HashMap;
import java.util.Map;

public class TypeConversionConfigContainer
{

    /**
     * volatile makes each replaced map reference visible to other threads; this class replaces
     * maps but never changes their contents.
     */
    private volatile Map<String, TypeConversionDetail> userDataTypeConversions;
    private volatile Map<String, TypeConversionDetail> httpParamTypeConversions;

    public TypeConversionConfigContainer()
    {
        resetInternal();
    }

    private void resetInternal()
    {
        userDataTypeConversions = new HashMap<String, TypeConversionDetail>();
        httpParamTypeConversions = new HashMap<String, TypeConversionDetail>();
    }

    public Map<String, TypeConversionDetail> getUserDataTypeConversions()
    {
        return userDataTypeConversions;
    }

    public void setUserDataTypeConversions(Map<String, TypeConversionDetail> userDataTypeConversions)
    {
        // A null argument becomes an empty map, so the getter never returns null.
        if (userDataTypeConversions == null)
        {
            this.userDataTypeConversions = new HashMap<String, TypeConversionDetail>();
        }
        else
        {
            this.userDataTypeConversions = userDataTypeConversions;
        }
    }

    public Map<String, TypeConversionDetail> getHttpParamTypeConversions()
    {
        return httpParamTypeConversions;
    }

    public void setHttpParamTypeConversions(Map<String, TypeConversionDetail> httpParamTypeConversions)
    {
        if (httpParamTypeConversions == null)
        {
            this.httpParamTypeConversions = new HashMap<String, TypeConversionDetail>();
        }
        else
        {
            this.httpParamTypeConversions = httpParamTypeConversions;
        }
    }

    /**
     * Installs fresh empty maps rather than clearing the old ones, so a caller still holding a
     * previously returned map keeps its entries.
     */
    public void reset()
    {
        resetInternal();
    }
}
