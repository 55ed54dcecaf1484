package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;

import java.io.File;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CustomRuleResolver
{
    public static final String CUSTOM_INTERCEPTOR_CONFIG = "custom-interceptor-config";
    public static final String CUSTOM_INTERCEPTOR_FILE = "custom-interceptors.xml";
    private final IAgentInstallManager installManager;
    private Map<String, String> props;

    @Inject
    public CustomRuleResolver(IAgentInstallManager installManager)
    {
        this.installManager =  installManager;
    }

    /**
     * Must be called before getCustomInterceptorFileName or getConfigDir, which read props without
     * a null check.
     */
    public void init(Map<String, String> props)
    {
        this.props = props;
    }

    /****
     * Checks for the existence of the custom interceptor file in the conf dir.  If not found,
     * reverts back to the base conf dir.
     * @return the directory to read the custom interceptor file from
     */
    public String getConfigDir() {	
        return  getCorrectConfigDir();
    }

    /**
     * Resolves the file name to read from:
     *
     * 1.  check the props.get(CUSTOM_INTERCEPTOR_CONFIG)
     * 2.  revert to using CUSTOM_INTERCEPTOR_FILE
     * @return  the filename
     */
    public String getCustomInterceptorFileName() {
        // A property present but empty is used as is; only a missing key falls back to the default
        // name.
        String customInterceptorFile = props.get(CUSTOM_INTERCEPTOR_CONFIG);
        if (customInterceptorFile == null) {
            customInterceptorFile = CUSTOM_INTERCEPTOR_FILE;
        }
        return customInterceptorFile;
    }


    /**
     * The file name is joined onto the conf directory with the platform separator, e.g. "conf" +
     * "/" + "custom-interceptors.xml"; if that file does not exist, the base conf directory is
     * returned without checking it.
     */
    private	 String getCorrectConfigDir() {	
        String dir = installManager.getConfDirectory();
        String filePath =  dir  + File.separator + getCustomInterceptorFileName();
        if (AgentResolverHelper.configFileExists(filePath)) {
            return dir;
        } 
        
        // if the above check fails, we fall back to the base directory.
        return installManager.getBaseConfDirectory();

    }


 }
