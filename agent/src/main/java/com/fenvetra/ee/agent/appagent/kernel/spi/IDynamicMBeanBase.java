/*
 * Base for an agent MBean: it carries its JMX ObjectName and an enabled flag, both readable and
 * settable.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import javax.management.ObjectName;

public interface IDynamicMBeanBase extends DoNotObfuscate {
    public ObjectName getObjectName();

    public boolean isEnabled();

    public void setEnabled(boolean enabled);

    public void setObjectName(ObjectName objectName);
}
