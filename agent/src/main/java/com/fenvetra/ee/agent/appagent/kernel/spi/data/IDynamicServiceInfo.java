package com.fenvetra.ee.agent.appagent.kernel.spi.data;

/**
 * This interface extends the normal IServiceInfo interface to add support for
 * configuring dynamic services.  Information specific to IDynamicServices
 * is added to these classes as needed.
 * <p/>
 */
public interface IDynamicServiceInfo extends IServiceInfo {

   /**
    * Return the name of the jar file that should contain the implementation class for the dynamic service.
    *
    * @return
    */
   public String getServiceJarFileName();

   /**
    * For a DynamicService, should the base agent try to setup a DynamicServiceManager and
    * allow the service to deploy MBeans ?
    * @return
    */
   public boolean isUsesMBeans();
}
