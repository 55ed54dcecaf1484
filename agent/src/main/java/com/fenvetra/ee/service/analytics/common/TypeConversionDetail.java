package com.fenvetra.ee.service.analytics.common;

/**
 * The conversion configured for one field. A value that cannot be converted disables the detail
 * (see TypeConversionUtil), and it stays disabled until the next configuration replaces it.
 */
public class TypeConversionDetail
{
    /**
     * Fixed for the life of the detail. Only the enabled flag changes.
     */
    private final ConversionType type;

    /**
     * Volatile because collector threads disable it while others read it.
     */
    private volatile boolean enabled = true;

    public TypeConversionDetail(ConversionType type)
    {
        this.type = type;
    }

    public ConversionType getType()
    {
        return type;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * There is no path back to true here; a fresh detail from the next configuration takes its
     * place.
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    @Override
    public String toString()
    {
        return "TypeConversionDetail[type=" + type + ", enabled=" + enabled + "]";
    }
}
