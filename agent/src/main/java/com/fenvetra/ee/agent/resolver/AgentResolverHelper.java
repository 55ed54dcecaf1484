package com.fenvetra.ee.agent.resolver;

import java.io.File;

/**
 * File checks shared by the resolvers.
 */
public final class AgentResolverHelper
{
    private AgentResolverHelper()
    {
    }

    /**
     * @return true when the path names an existing, readable file
     */
    public static boolean configFileExists(String path)
    {
        if (path == null || path.length() == 0)
        {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.canRead();
    }
}
