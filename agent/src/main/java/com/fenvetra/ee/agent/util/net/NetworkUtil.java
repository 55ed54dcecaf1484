/*
 * Decides from the host string alone whether it names the loopback interface: it matches fixed
 * names and checks a dotted quad that starts with 127 by hand, so no resolver is asked.
 */
package com.fenvetra.ee.agent.util.net;

/**
 * Host name checks that need no name lookup.
 */
public final class NetworkUtil
{
    private NetworkUtil()
    {
    }

    /**
     * Whether the host names this machine's loopback: "localhost" (any case, optionally ending in
     * ".localdomain"), any 127.x.x.x address, "::1" or "0:0:0:0:0:0:0:1" (optionally in brackets).
     */
    public static boolean isLocalhost(String host)
    {
        if (host == null)
        {
            return false;
        }
        // Trimming and lower-casing first lets " LOCALHOST " and "[::1]" match the fixed names
        // below.
        String h = host.trim().toLowerCase();
        if (h.startsWith("[") && h.endsWith("]"))
        {
            h = h.substring(1, h.length() - 1);
        }
        if (h.equals("localhost") || h.equals("localhost.localdomain") || h.equals("::1") || h.equals("0:0:0:0:0:0:0:1"))
        {
            return true;
        }
        if (h.startsWith("127."))
        {
            String[] parts = h.split("\\.");
            if (parts.length != 4)
            {
                return false;
            }
            for (String p : parts)
            {
                if (p.length() == 0 || p.length() > 3)
                {
                    return false;
                }
                for (int i = 0; i < p.length(); i++)
                {
                    if (!Character.isDigit(p.charAt(i)))
                    {
                        return false;
                    }
                }
                if (Integer.parseInt(p) > 255)
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
