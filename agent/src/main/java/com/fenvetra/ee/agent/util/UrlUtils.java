/*
 * Form-encodes strings with URLEncoder in UTF-8.
 */
package com.fenvetra.ee.agent.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL encoding.
 */
public final class UrlUtils
{
    private UrlUtils()
    {
    }

    /** application/x-www-form-urlencoded in UTF-8; null for null. */
    public static String urlEncodeUtf8(String s)
    {
        if (s == null)
        {
            return null;
        }
        try
        {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
