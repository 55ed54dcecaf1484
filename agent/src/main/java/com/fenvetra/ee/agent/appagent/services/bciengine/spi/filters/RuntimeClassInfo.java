/*
 * Wraps a class that filters are to match and picks the helper that answers their questions about
 * it. When no loaded Class is given and look-ahead is on, the helper is built from class metadata
 * obtained from the metadata manager using the name, bytes and loader. If no metadata is found, a
 * helper that matches nothing is used instead. In every other case a reflection-based helper is
 * built around the Class. The constructor that takes a name, bytes and loader always enables
 * look-ahead and leaves the Class null.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

import com.fenvetra.ee.agent.appagent.services.bciengine.IClassMetaData;
import com.fenvetra.ee.agent.appagent.services.bciengine.IClassMetaDataManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.spi.filters.RuntimeClassInfoMetaDataHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

public class RuntimeClassInfo
{

    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bci.RuntimeClassInfo");
    /**
     * Together with a null runtimeClass, this flag selects the metadata-based helper in
     * createHelper.
     */
    private final boolean classLookAhead;
    private Class<?> runtimeClass;
    private byte[] classBytes;
    private ClassLoader classLoader;
    private String className;
    private IRuntimeClassInfoHelper helper;

    public RuntimeClassInfo(Class<?> runtimeClass, boolean classLookAhead, boolean safeToCallHasAnnotation, IClassMetaDataManager metaDataManager)
    {
        this(runtimeClass, classLookAhead, null, safeToCallHasAnnotation, metaDataManager);
    }

    public RuntimeClassInfo(Class<?> runtimeClass, boolean classLookAhead, byte[] classBytes, boolean safeToCallHasAnnotation, IClassMetaDataManager metaDataManager)
    {
        this.runtimeClass = runtimeClass;
        this.classLookAhead = classLookAhead;
        this.classBytes = classBytes;
        createHelper(safeToCallHasAnnotation, metaDataManager);
    }

    public RuntimeClassInfo(String className, byte[] classBytes, ClassLoader classLoader, IClassMetaDataManager metaDataManager)
    {
        this.className = className;
        this.classBytes = classBytes;
        this.classLoader = classLoader;
        // With runtimeClass left null and look-ahead forced on, createHelper always takes the
        // metadata path for this constructor; annotation checks are passed as unsafe.
        this.classLookAhead = true;
        createHelper(false, metaDataManager);
    }

    private void createHelper(boolean safeToCallHasAnnotation, IClassMetaDataManager metaDataManager)
    {
        // A non-null runtimeClass, or look-ahead being off, leads to the reflection helper. That
        // includes a null class with look-ahead off, which gives a helper around null.
        if ((runtimeClass == null) && classLookAhead)
        {
            // Within this branch runtimeClass is null, so metadata is looked up by className,
            // classBytes and classLoader.
            IClassMetaData classMetaData = runtimeClass != null ? metaDataManager.getClassMetaData(runtimeClass, classBytes) 
                : metaDataManager.getClassMetaData(className, classBytes, classLoader);
            this.helper = classMetaData != null?new RuntimeClassInfoMetaDataHelper(classMetaData, metaDataManager):null;
            if(this.helper == null)
            {
                String className = this.className != null ? this.className : this.runtimeClass.getName();
                logger.warn(String.format("IRuntimeClassInfoHelper cannot be created for RuntimeClassInfo for class %s", className));
                helper = DUMMY_CLASS_INFO_HELPER; // fall back to a helper that matches nothing
            }
        } else {
            this.helper = new RuntimeClassInfoClassHelper(this.runtimeClass, safeToCallHasAnnotation);
        }
    }

    public IRuntimeClassInfoHelper getHelper()
    {
        return helper;
    }

    public Class<?> getRunTimeClass()
    {
        return this.runtimeClass;
    }

    /**
     * Fallback helper: every check answers false, the class name reads "dummy", and the interface
     * list is empty, so no filter matches the class.
     */
    private static final IRuntimeClassInfoHelper DUMMY_CLASS_INFO_HELPER = new IRuntimeClassInfoHelper()
    {
        @Override
        public boolean isAssignableFrom(String className) {
            return false;
        }

        @Override
        public boolean isAssignableTo(String className) {
            return false;
        }

        @Override
        public boolean hasDirectAnnotation(StringMatchBoot annotationName) {
            return false;
        }

        @Override
        public boolean hasAnnotation(StringMatchBoot annotationName) {
            return false;
        }

        @Override
        public boolean extendsFromClass(StringMatchBoot superClassFilter) {
            return false;
        }

        @Override
        public boolean implementsInterface(StringMatchBoot interfaceName) {
            return false;
        }

        @Override
        public boolean implementsInterface(String interfaceName) {
            return false;
        }

        @Override
        public boolean matchString(StringMatchBoot className) {
            return false;
        }

        @Override
        public String getClassName() {
            return "dummy";
        }

        @Override
        public boolean equalsOrIsAssignableFrom(String name) {
            return false;
        }

        @Override
        public String[] getAllInterfaceNames(String[] initialInterfaceNames) {
            return new String[0];
        }

        @Override
        public boolean isNonClassType() {
            return false;
        }
    };
}
