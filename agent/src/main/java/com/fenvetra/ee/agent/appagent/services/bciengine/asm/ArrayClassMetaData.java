package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.ee.agent.appagent.services.bciengine.ClassNameUtils;
import com.fenvetra.ee.agent.appagent.services.bciengine.IClassMetaData;
import com.fenvetra.ee.agent.appagent.services.bciengine.PrimitiveType;

import java.lang.ref.WeakReference;

public class ArrayClassMetaData extends ClassMetaData {
    /**
     * The primitive type - if this base class is a
     * primitive type or null otherwise.
    */
    private final PrimitiveType primitiveBaseType;

    /**
     * The external representation of the non-array part
     * of this class.
     */ 
    private final String baseClassName;

    /**
     * The weak reference to the base class if this is a reference-based
     * array.
     */
    private WeakReference<ClassMetaData>baseClassRef;

    /**
     * The number of dimensions for this array.
     */ 
    private int numDimensions = -1;

    /**
     * If this is true, log a warning if we are unable to find
     * the super class.
    */
    private final boolean shouldLogIfUnableToFind;

    ArrayClassMetaData(
        String fullClassName,
        ClassLoader cl,
        boolean shouldLogIfUnableToFind) {

        // The array will be of the type java.lang.Object.
        super(cl);

        // The class name is kept in external form, and only this form is used for lookups and
        // getName.
        baseClassName = ClassNameUtils.convertClassNameToExternalFormat(
            fullClassName);

        primitiveBaseType = getPrimitiveType(fullClassName);
        this.shouldLogIfUnableToFind = shouldLogIfUnableToFind;
    }

    private static final PrimitiveType getPrimitiveType(String className) {
        return PrimitiveType.getType(className);
    }

    @Override public String getName() {
        // For a primitive base type the name comes from PrimitiveType and carries no "[]" suffix.
        if (primitiveBaseType != null) {
            return primitiveBaseType.getName();
        }

        return baseClassName + "[]";
        }

    @Override public String getSuperName() {
        return OBJECT_CLASS_NAME;
        }

    @Override public boolean isInterface() {
        return false;
        }

    @Override ClassMetaData[] getInterfaces() {
        return new ClassMetaData[0];
    }

    /**
     * A weak reference lets the base metadata be collected; when it has been cleared or was never
     * found, it is looked up again on the next call.
     */
    private ClassMetaData getBaseClass() {
        ClassMetaData returnObject = null;
        if (primitiveBaseType == null) { // If this is not a primitive type
            returnObject = (baseClassRef != null)?baseClassRef.get():null;
            if (returnObject == null) { // Don't care if it cleared or if it was not found before
                returnObject = getClassMetaDataManager().getClassMetaData(
                    baseClassName, getClassLoader(),
                        shouldLogIfUnableToFind);
                // A failed lookup stores null, so it is retried every time rather than being
                // cached as absent.
                baseClassRef =(returnObject != null)?
                    new WeakReference<ClassMetaData>(returnObject):null;
                }
            }

        return returnObject;
        }

    @Override public int getNumDimensions() {
        // -1 means not yet computed; the value is computed on first use and cached.
        if (this.numDimensions < 0) {
            if (this.primitiveBaseType != null) {
                this.numDimensions = 1;
                }
            else {
                // Counts one for this array plus one for each trailing "[]" on the base name;
                // "Foo[][]" gives 3.
                int numDimensions = 1;
                String baseClassName1 = this.baseClassName;
                // Get the number of dimensions.
                while (baseClassName1.endsWith("[]")) {
                    numDimensions++;
                    // Strip off one array.
                    baseClassName1 = baseClassName1.substring(0,
                        baseClassName1.length() - 2);
                    }

                this.numDimensions = numDimensions;
                }
            }

        return this.numDimensions;
        }

    @Override // IClassMetaData
    public boolean doesThisClassExtend(IClassMetaData other) {
        boolean bReturn = false;
        // Every array extends java.lang.Object regardless of its dimensions.
        if (other.getName().equals(OBJECT_CLASS_NAME)) { // Always true
            bReturn = true;
        }
        else if (this.getNumDimensions() >= other.getNumDimensions() &&
                 this.primitiveBaseType == null && other instanceof ArrayClassMetaData) {
            ClassMetaData baseClass = getBaseClass();
            ClassMetaData otherBaseClass = ( (ArrayClassMetaData) other).getBaseClass();
            if (baseClass != null && otherBaseClass != null) {
                bReturn = baseClass.doesThisClassExtend(otherBaseClass);
                }
            }

        return bReturn;
        }

    @Override public boolean isAssignableFrom(IClassMetaData other) {
        boolean bReturn = false;
        // A primitive array is assignable only from an array with the same primitive base type;
        // the number of dimensions is not checked.
        if (primitiveBaseType != null) {
            // Primitive type or array
            if (other instanceof ArrayClassMetaData) {
                bReturn = primitiveBaseType.equals(
                    ( (ArrayClassMetaData) other).primitiveBaseType);
                }
            }
        else {
            bReturn = super.isAssignableFrom(other);
            }

        return bReturn;
        }
}
