/*
 * Lists the three target types that TypeConversionUtil.castField converts string field values
 * into.
 */
package com.fenvetra.ee.service.analytics.common;

/**
 *
 * Supported conversion types.
 *
 */
public enum ConversionType
{
    TYPE_BOOLEAN, TYPE_NUM, TYPE_STRING
}
