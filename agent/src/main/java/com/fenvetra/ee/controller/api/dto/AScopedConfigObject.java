/*
 * Holds audit metadata for a configuration object (a built-in flag, and who created and last
 * modified it and when) and merges arrays of property definitions. The protected name-based merge
 * keys definitions by name and folds each new definition into an existing one with the same name.
 * The protected OS-typed merge groups entries by OS type, with a null type meaning untyped. It
 * pairs groups of the same type through the private helpers, which call back into the name-based
 * merge for each pair, and it keeps existing groups that have no match. Both protected merges hand
 * back one input unchanged when the other is null or empty.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@UiCodeGen
@TSCodeGen(exclude = true)
public class AScopedConfigObject extends AConfigObject {
    /**
     * Defaults to false, so a newly constructed object counts as not built-in until
     * setBuiltIn(true) is called.
     */
    private boolean builtIn = false;
    private String createdBy;
    private Date createdOn;
    private String modifiedBy;
    private Date modifiedOn;

    public AScopedConfigObject() {
    }

    public void setBuiltIn(boolean builtIn) {
        this.builtIn = builtIn;
    }

    public boolean isBuiltIn() {
        return this.builtIn;
    }

    public String getCreatedBy() {
        return this.createdBy;
    }

    public void setCreatedBy(String user) {
        this.createdBy = user;
    }

    public Date getCreatedOn() {
        return this.createdOn;
    }

    public void setCreatedOn(Date date) {
        this.createdOn = date;
    }

    public String getModifiedBy() {
        return this.modifiedBy;
    }

    public void setModifiedBy(String user) {
        this.modifiedBy = user;
    }

    public Date getModifiedOn() {
        return this.modifiedOn;
    }

    public void setModifiedOn(Date date) {
        this.modifiedOn = date;
    }

    @Override
    public String toString() {
        // The parent's fields print first, then this class's fields, each followed by four spaces;
        // unset fields appear as "null" through string concatenation.
        String TAB = "    ";
        String retValue = "";
        retValue = "AScopedConfigObject ( "
                + super.toString() + TAB
                + "builtIn = " + this.builtIn + TAB
                + "createdBy = " + this.createdBy + TAB
                + "createdOn = " + this.createdOn + TAB
                + "modifiedBy = " + this.modifiedBy + TAB
                + "modifiedOn = " + this.modifiedOn + TAB
                + " )";
        return retValue;
    }

    /**
     * Returns newDefs whenever existingDefs is null or empty, even if newDefs is also null, and
     * returns existingDefs when newDefs is null or empty. Otherwise it builds the union by name.
     * Example: existing [a, b] and new [b, c] give a, the existing b after b.merge(new b), and c.
     * The order follows HashMap iteration, not input order.
     */
    protected PropertyDefinition[] merge(PropertyDefinition[] existingDefs, PropertyDefinition[] newDefs) {
        if (existingDefs == null || existingDefs.length == 0) {
            return newDefs;
        }
        if (newDefs == null || newDefs.length <= 0) {
            return existingDefs;
        }

        Map<String, PropertyDefinition> defs = new HashMap<String, PropertyDefinition>();
        Set<String> uniqueExistingDefNames = new HashSet<String>();

        // Every existing name is checked for null and duplicates before any new definition is
        // touched; a failure throws IllegalArgumentException and nothing has been merged yet.
        for (PropertyDefinition existingDef : existingDefs) {
            String defName = existingDef.getName();

            if (defName == null) {
                throw new IllegalArgumentException("encountered existing property definition with no name");
            } else if (!uniqueExistingDefNames.add(defName)) {
                throw new IllegalArgumentException("existing property definition names must be unique for merge to succeed");
            }

            defs.put(defName, existingDef);
        }

        Set<String> uniqueNewDefNames = new HashSet<String>();
        // Null or duplicate names in newDefs are only detected inside this loop, so definitions
        // merged earlier in the loop have already had merge called on them when the exception is
        // thrown.
        for (PropertyDefinition newDef : newDefs) {
            String newDefName = newDef.getName();

            if (newDefName == null) {
                throw new IllegalArgumentException("encountered new property definition with no name");
            } else if (!uniqueNewDefNames.add(newDefName)) {
                throw new IllegalArgumentException("new property definition names must be unique for merge to succeed");
            }

            // The existing instance stays in the map and merge's return value is ignored, so the
            // returned array holds whatever state that call leaves on the existing definition.
            if (defs.containsKey(newDefName)) {
                defs.get(newDefName).merge(newDef);
            } else {
                defs.put(newDefName, newDef);
            }
        }

        // The target array is sized to the map's value count, so its length equals the number of
        // distinct names across both inputs.
        return CollectionHelper.collectionToArray(defs.values(), new PropertyDefinition[defs.values().size()]);
    }

    /**
     * Each input may hold at most one group per OS type, counting a null type as one untyped
     * group. A null element or a repeated type throws IllegalArgumentException. The output lists
     * the untyped result first, then one entry per new type, then the existing types that had no
     * new counterpart.
     */
    protected OSTypedPropertyDefinitions[] merge(OSTypedPropertyDefinitions[] existingDefs, OSTypedPropertyDefinitions[] newDefs) {
        if (existingDefs == null || existingDefs.length == 0) {
            return newDefs;
        }

        if (newDefs == null || newDefs.length <= 0) {
            return existingDefs;
        }

        Map<OSType, OSTypedPropertyDefinitions> osType2existingPropDefs = new HashMap<OSType, OSTypedPropertyDefinitions>();
        for (OSTypedPropertyDefinitions existingDef : existingDefs) {
            if (existingDef == null) {
                throw new IllegalArgumentException("array of existing OS typed property definitions contains a null element");
            } else if (osType2existingPropDefs.put(existingDef.getOsType(), existingDef) != null) {
                throw new IllegalArgumentException("duplicate OS type in array of existing OS typed property definitions");
            }
        }

        Map<OSType, OSTypedPropertyDefinitions> osType2newPropDefs = new HashMap<OSType, OSTypedPropertyDefinitions>();
        for (OSTypedPropertyDefinitions newDef : newDefs) {
            if (newDef == null) {
                throw new IllegalArgumentException("array of new OS typed property definitions contains a null element");
            } else if (osType2newPropDefs.put(newDef.getOsType(), newDef) != null) {
                throw new IllegalArgumentException("duplicate OS type in array of new OS typed property definitions");
            }
        }

        List<OSTypedPropertyDefinitions> mergedDefs = new ArrayList<OSTypedPropertyDefinitions>();
        // untyped new property definitions are merged with untyped existing property definitions
        OSTypedPropertyDefinitions untypedExistingDefs = osType2existingPropDefs.remove(null);
        OSTypedPropertyDefinitions untypedNewDefs = osType2newPropDefs.remove(null);
        mergeAndAddToList(mergedDefs, untypedExistingDefs, untypedNewDefs);

        // typed new property definitions are merged with typed existing property definitions
        for (OSType newDefOSType : osType2newPropDefs.keySet()) {
            // Removing the matched existing group here is what leaves osType2existingPropDefs
            // holding only the types absent from newDefs. A type present only in newDefs yields
            // null here and is added unchanged.
            OSTypedPropertyDefinitions typedExistingDefs = osType2existingPropDefs.remove(newDefOSType);
            OSTypedPropertyDefinitions typedNewDefs = osType2newPropDefs.get(newDefOSType);
            mergeAndAddToList(mergedDefs, typedExistingDefs, typedNewDefs);
        }

        // typed existing property definitions without a new definition counterpart are preserved
        if (!osType2existingPropDefs.isEmpty()) {
            // These leftover existing groups are appended as they are, without any merge.
            for (OSType osType : osType2existingPropDefs.keySet()) {
                OSTypedPropertyDefinitions remainingDefs = osType2existingPropDefs.get(osType);
                if (remainingDefs == null) {
                    throw new NullPointerException("failed lookup for OS type [" + osType + "] in map: " + osType2existingPropDefs);
                }
                mergedDefs.add(remainingDefs);
            }
        }

        return CollectionHelper.collectionToArray(mergedDefs, new OSTypedPropertyDefinitions[mergedDefs.size()]);
    }

    /**
     * Adds nothing when both groups are null, and the one non-null group when only one is present.
     * When both are present it adds their merge. Passing a null list throws NullPointerException.
     */
    private void mergeAndAddToList(List<OSTypedPropertyDefinitions> mergedDefs, OSTypedPropertyDefinitions existingDefs, OSTypedPropertyDefinitions newDefs) {
        if (mergedDefs == null) {
            throw new NullPointerException("merged OS typed property definitions list is null");
        }

        if (existingDefs == null) {
            if (newDefs != null) {
                mergedDefs.add(newDefs);
            }
            return;
        }

        if (newDefs != null) {
            mergedDefs.add(merge(existingDefs, newDefs));
        } else {
            mergedDefs.add(existingDefs);
        }
    }

    /**
     * Both groups must be non-null and carry the same OS type, either both null or equal;
     * otherwise it throws NullPointerException or IllegalArgumentException. The result is a fresh
     * container whose definitions come from the name-based merge, so it may still hold definition
     * instances from either input.
     */
    private OSTypedPropertyDefinitions merge(OSTypedPropertyDefinitions existingDefs, OSTypedPropertyDefinitions newDefs) {
        if (existingDefs == null) {
            throw new NullPointerException("OS typed existing property definitions is null");
        } else if (newDefs == null) {
            throw new NullPointerException("OS typed new property definitions is null");
        } else if (existingDefs.getOsType() != null) {
            if (!existingDefs.getOsType().equals(newDefs.getOsType())) {
                throw new IllegalArgumentException("OS type [" + newDefs.getOsType() + "] for new property definitions does not match OS type [" +
                        existingDefs.getOsType() + "] for existing property definitions");
            }
        } else if (newDefs.getOsType() != null) {
            throw new IllegalArgumentException("cannot merge [" + newDefs.getOsType() + "] typed new property definitions with untyped existing property definitions");
        }

        OSTypedPropertyDefinitions merged = new OSTypedPropertyDefinitions();
        merged.setOsType(newDefs.getOsType());
        merged.setPropertyDefinitions(merge(existingDefs.getPropertyDefinitions(), newDefs.getPropertyDefinitions()));
        return merged;
    }
}
