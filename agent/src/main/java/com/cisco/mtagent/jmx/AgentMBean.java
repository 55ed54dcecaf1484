/*
 * Exposes an object's metrics and no-argument methods through the platform MBean server as a
 * dynamic MBean. A caller builds descriptors with addAttribute and addOperation, then passes them
 * to init, which registers the bean under a name built from folder and name. After that,
 * single-attribute reads go to the callback given to init, operations run by reflection on the
 * supplied instance, and writes and bulk reads are refused.
 */
package com.cisco.mtagent.jmx;

import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;

import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class AgentMBean implements DynamicMBean {

    private MBeanInfo mbeanInfo=null;
    private AgentMBeanMetricCallback handlerCallback=null;
    private MBeanOperationInfo[] mBeanOps;
    /**
     * Target of invoke; when null, operations run on this bean itself.
     */
    private Object inst;

    private final ReflectionUtils reflectionUtils;
    private final Logger logger;

    public AgentMBean(ReflectionUtils reflectionUtils, Logger logger) {
        this.reflectionUtils = reflectionUtils;
        this.logger = logger;
    }

    public boolean init(boolean isVerbose,String folder,String name, Object inst,MBeanAttributeInfo[] mBeanInfos, AgentMBeanMetricCallback handlerCallback) {
        return init(isVerbose,folder,name,inst,mBeanInfos,null,handlerCallback);
    }

    /**
     * The name is com.cisco:00=multiTenantAgent,01=<folder>, with ,name=<name> added only for a
     * non-null name, so folder metrics and name cpu give
     * com.cisco:00=multiTenantAgent,01=metrics,name=cpu. Returns false after logging if the name
     * is malformed or registration fails, for example when that name is already registered.
     */
    public boolean init(boolean isVerbose,String folder,String name, Object inst, MBeanAttributeInfo[] mBeanInfos, MBeanOperationInfo[] mBeanOps, AgentMBeanMetricCallback handlerCallback) {

        String domain="com.cisco";
        String type="multiTenantAgent";
        String objectName=null;
        this.mBeanOps = mBeanOps;
        this.inst = inst;
        if (name!=null) {
            objectName=domain + ":00=" + type + ",01=" + folder + ",name=" + name;
        }
        else  {
            objectName=domain + ":00=" + type + ",01=" + folder;
        }
        this.handlerCallback=handlerCallback;
        // This must come before registerMBean, which reads the info through getMBeanInfo while
        // registering.
        this.mbeanInfo = new MBeanInfo(getClass().getName(), "Multi Tenant Agent MBean", mBeanInfos, null, mBeanOps, null);
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName oname = new ObjectName(objectName);
            mbs.registerMBean(this, oname);
            logger.log(false,"Attached MBean " + objectName + " with class " + getClass().getName() + " to Platform MBeans Server: " + mbs.getClass().getName());
            return true;

        } catch (Exception e) {
            logger.log(false,"Could not attach MBean " + objectName + " with class " + getClass().getName() + " to Platform MBeans Server, error: " + e);
            return false;
        }
    }

    /**
     * The callback also receives this bean, so one callback can serve several beans; it runs while
     * this bean's lock is held.
     */
    @Override public synchronized Object getAttribute(String name)  {
        if (handlerCallback!=null) {
            return handlerCallback.getAttribute(name,this);
        }
        return null;
    }
    @Override public synchronized void setAttribute(Attribute a) throws MBeanException {
        throw new MBeanException(new Exception("Invalid Operation"));
    }
    /**
     * Only single-attribute reads are supported.
     */
    @Override public synchronized AttributeList getAttributes(String[] names)   {
        throw new RuntimeException("Invalid Operation");
    }
    @Override public synchronized AttributeList setAttributes(AttributeList list)   {
        throw new RuntimeException("Invalid Operation");
    }
    @Override public synchronized MBeanInfo getMBeanInfo() {
        return mbeanInfo;
    }
    /**
     * Runs the first declared operation whose name matches and wraps any failure of the reflective
     * call in an MBeanException. An unknown name, or having no operations at all, also ends in an
     * MBeanException.
     */
    @Override public synchronized Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException {
        if (mBeanOps!=null) {
            for (MBeanOperationInfo op : mBeanOps) {
                if (actionName.equals(op.getName())) {
                    try {
                        // Only the operation name is matched; params and signature are ignored, so
                        // only no-argument methods on the target instance can be run.
                        Object target = inst != null ? inst : this;
                        return reflectionUtils.executeMethod(actionName,target.getClass(),target);
                    } catch (Throwable t) {
                        throw new MBeanException(new Exception("Error with Operation: " + actionName + ", ERROR: " + t));
                    }
                }
            }
        }
        throw new MBeanException(new Exception ("Invalid Operation Defined: " + actionName));
    }
    public void addAttribute(List<MBeanAttributeInfo> list,String name, String description,String type) {
        // The type is a simple name under java.lang, so Long becomes java.lang.Long; the attribute
        // is read-only.
        list.add(new MBeanAttributeInfo(name, "java.lang." + type, description, true, false, false));
    }
    public void addOperation(List<MBeanOperationInfo> list,String description,Class clazz,String method) {
        try {
            // The operation takes no parameters, returns String and is named after the method, so
            // invoke can match it by that name.
            list.add(new MBeanOperationInfo(method, description, new MBeanParameterInfo[]{}, "java.lang.String", MBeanOperationInfo.INFO));
        } catch (Throwable t) {
            logger.log(false,"Could not the operation: " + t);
        }
    }
    public interface AgentMBeanMetricCallback {
        public Object getAttribute(String name, Object mbean);
    }
}
