/*
 * Describes one method to match: a match type, class and method name, optional parameter types and
 * extra match conditions, a module name, a file name with start and end line numbers, a
 * no-args-only flag and a gatherer type. Besides bean accessors, it offers two identities. One is
 * equals with a cached hashCode over every field. The other is getRuleContextID, a separate
 * 31-based hash that leaves out moduleName and matchConditions and adds a fixed tag. copy builds a
 * new instance field by field, with a fresh parameter-type array and conditions passed through
 * APersistentObject.getCopies. toString and toAuditMap render the fields as text and as a sorted
 * audit map.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.AuditHelper;
import com.fenvetra.ee.controller.api.dto.Auditing;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.collections.HashCodeUtil;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@UiCodeGen
@TSCodeGen(exclude = true)
@GenProto(protoFile = "TransactionMonitor.proto")
public class POJOMethodDefinition extends APersistentObject implements SingularitySerializable, Auditing
{

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    /**
     * getRuleContextID calls hashCode on this without a null check, so it must be set before that
     * method is used.
     */
    @FieldPosition(2)
    private POJOMatchType matchType;

    /**
     * Like matchType, getRuleContextID dereferences this directly, so it must be non-null there.
     */
    @FieldPosition(3)
    private String className;

    @FieldPosition(4)
    private String methodName;

    /**
     * The constructor and setter store the caller's array; copy makes a new one. An empty array is
     * left out of the audit map but still prints as [] in toString.
     */
    @FieldPosition(5)
    private String[] methodParameterTypes;

    /**
     * In toAuditMap, each non-null condition becomes its own nested event, and null entries are
     * skipped.
     */
    @FieldPosition(6)
    private MethodInvocationDataMatchCondition[] matchConditions;

    @FieldPosition(7)
    private String moduleName;

    /**
     * fileName, both line numbers, matchNoArgsOnly and gathererType have no FieldPosition, yet
     * they take part in equals, hashCode, copy and getRuleContextID.
     */
    @IgnoreProtoGen
    private String fileName;
    @IgnoreProtoGen
    private int startLineNo;
    @IgnoreProtoGen
    private int endLineNo;
    @IgnoreProtoGen
    private boolean matchNoArgsOnly;

    @IgnoreProtoGen
    private POJOGathererType gathererType;

    public POJOMethodDefinition()
    {
    }

    /**
     * moduleName, matchConditions and the file and line fields keep their defaults: null, 0 and
     * false.
     */
    public POJOMethodDefinition(POJOMatchType matchType, String className, String methodName, String... methodParameterTypes)
    {
        this.matchType = matchType;
        this.className = className;
        this.methodName = methodName;
        this.methodParameterTypes = methodParameterTypes;
    }

    public POJOMatchType getMatchType()
    {
        return matchType;
    }

    public void setMatchType(POJOMatchType matchType)
    {
        this.matchType = matchType;
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    public String getMethodName()
    {
        return methodName;
    }

    public void setMethodName(String methodName)
    {
        this.methodName = methodName;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public void setModuleName(String moduleName)
    {
        this.moduleName = moduleName;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public int getStartLineNo()
    {
        return startLineNo;
    }

    public void setStartLineNo(int startLineNo)
    {
        this.startLineNo = startLineNo;
    }

    public int getEndLineNo()
    {
        return endLineNo;
    }

    public void setEndLineNo(int endLineNo)
    {
        this.endLineNo = endLineNo;
    }

    public boolean isMatchNoArgsOnly()
    {
        return matchNoArgsOnly;
    }

    public void setMatchNoArgsOnly(boolean matchNoArgsOnly)
    {
        this.matchNoArgsOnly = matchNoArgsOnly;
    }

    /**
     * @return the gathererType
     */
    public POJOGathererType getGathererType() {
        return gathererType;
    }

    /**
     * @param gathererType the gathererType to set
     */
    public void setGathererType(POJOGathererType gathererType) {
        this.gathererType = gathererType;
    }

    public String[] getMethodParameterTypes()
    {
        return methodParameterTypes;
    }

    public void setMethodParameterTypes(String... methodParameterTypes)
    {
        this.methodParameterTypes = methodParameterTypes;
    }

    public MethodInvocationDataMatchCondition[] getMatchConditions()
    {
        return matchConditions;
    }

    public void setMatchConditions(MethodInvocationDataMatchCondition... matchConditions)
    {
        this.matchConditions = matchConditions;
    }

    /**
     * Recomputed from the fields on every call, with no caching. References other than matchType
     * and className count as 0 when null, and int arithmetic wraps on overflow. Each value is
     * folded in as result*31 plus the value. startLineNo is followed by five more multiplications,
     * so raising it by 1 shifts the ID by 31^5 = 28629151, modulo 2^32. moduleName and
     * matchConditions are not included, so definitions that differ only there share an ID.
     */
    public int getRuleContextID()
    {
        int result = matchType.hashCode();
        result = 31 * result + className.hashCode();
        result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
        result = 31 * result + (fileName != null ? fileName.hashCode() : 0);
        result = 31 * result + startLineNo;
        result = 31 * result + endLineNo;
        result = 31 * result + (matchNoArgsOnly ? 1 : 0);
        result = 31 * result + (gathererType != null ? gathererType.hashCode() : 0);
        result = 31 * result + (methodParameterTypes != null ? CollectionHelper.getJavaAlgorithmArrayHashCode(methodParameterTypes) : 0);
        result = 31 * result + "POJO_METHOD".hashCode();
        return result;
    }

    /**
     * Ignores its argument, so the ID always comes from getRuleContextID's computation over the
     * current fields.
     */
    public void setRuleContextID(int ruleContextID)
    {
        //NOOP
    }

    @Override
    public POJOMethodDefinition copy() {
        // matchType and gathererType are passed by reference; the String fields are immutable, so
        // sharing them is harmless.
        POJOMethodDefinition result = new POJOMethodDefinition();
        result.setClassName(this.className);
        result.setMatchType(this.matchType);
        result.setMethodName(this.methodName);
        result.setModuleName(this.moduleName);
        result.setFileName(this.fileName);
        result.setStartLineNo(this.startLineNo);
        result.setEndLineNo(this.endLineNo);
        result.setMatchNoArgsOnly(this.matchNoArgsOnly);
        result.setGathererType(this.gathererType);
        // A null array stays null. Otherwise the names go into a new array of the same length, so
        // later changes to either array's elements do not reach the other.
        result.setMethodParameterTypes(
                this.methodParameterTypes == null ? null :
                CollectionHelper.collectionToArray(CollectionHelper.asList(this.methodParameterTypes), new String[this.methodParameterTypes.length]));
        // The copy gets the result of getCopies instead of this instance's array reference.
        result.setMatchConditions(
                APersistentObject.getCopies(MethodInvocationDataMatchCondition.class, matchConditions));
        return result;
    }

    /**
     * Cache for hashCode. Being transient, it is not carried by Java serialization, so a
     * deserialized instance recomputes on first use.
     */
    @IgnoreProtoGen
    private transient volatile int hashValue;
    @IgnoreProtoGen
    private transient volatile boolean hashValueDetermined;

    public int getHashValue()
    {
        return hashValue;
    }

    public void setHashValue(int hashValue)
    {
        this.hashValue = hashValue;
    }

    public boolean isHashValueDetermined()
    {
        return hashValueDetermined;
    }

    /**
     * Passing false forces recomputation on the next hashCode call; property setters never reset
     * it.
     */
    public void setHashValueDetermined(boolean hashValueDetermined)
    {
        this.hashValueDetermined = hashValueDetermined;
    }

    @Override
    public int hashCode()
    {
        // Computed once. A field set after the first call is not reflected until the flag is
        // reset.
        if (!hashValueDetermined)
        {
            int newHashValue = HashCodeUtil.calculateHashCode3(matchType, className, methodName);
            // The six scalar and reference fields are hashed together as one array: the ints are
            // boxed to Integer and the boolean becomes 1 or 0. The result is XORed with the
            // name-based hash.
            newHashValue ^= HashCodeUtil.calculateHashCodeForArray(
                    new Object[] {moduleName, fileName, startLineNo, endLineNo, gathererType, matchNoArgsOnly?1:0});
            newHashValue ^= HashCodeUtil.calculateHashCodeForArray(methodParameterTypes);
            newHashValue ^= HashCodeUtil.calculateHashCodeForArray(matchConditions);

            // The hash is stored before the flag is raised. Since both are volatile, a reader that
            // sees true also sees the matching value.
            this.hashValue = newHashValue;
            this.hashValueDetermined = true;
        }
        return hashValue;
   }

    @Override
    public boolean equals(Object o)
    {
        boolean bReturn = this == o;
        if (!bReturn && o instanceof POJOMethodDefinition)
        {
            POJOMethodDefinition other = (POJOMethodDefinition) o;
            // Checks every field hashCode reads, keeping equal objects' hashes equal. The int and
            // boolean fields are autoboxed to pass through safeCompareObjects.
            bReturn = EqualsUtil.safeCompareObjects(this.matchType, other.matchType) &&
                      EqualsUtil.safeCompareObjects(this.className, other.className) &&
                      EqualsUtil.safeCompareObjects(this.methodName, other.methodName) &&
                      EqualsUtil.safeCompareObjects(this.moduleName, other.moduleName) &&
                      EqualsUtil.safeCompareObjects(this.fileName, other.fileName) &&
                      EqualsUtil.safeCompareObjects(this.startLineNo, other.startLineNo) &&
                      EqualsUtil.safeCompareObjects(this.endLineNo, other.endLineNo) &&
                      EqualsUtil.safeCompareObjects(this.matchNoArgsOnly, other.matchNoArgsOnly) &&
                      EqualsUtil.safeCompareObjects(this.gathererType, other.gathererType) &&
                      EqualsUtil.safeCompareArrays(this.methodParameterTypes, other.methodParameterTypes) &&
                      EqualsUtil.safeCompareArrays(this.matchConditions, other.matchConditions);
        }

        return bReturn;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("POJOMethodDefinition");
        sb.append("{matchType=").append(matchType);
        sb.append(", className='").append(className).append('\'');
        sb.append(", methodName='").append(methodName).append('\'');
        sb.append(", moduleName='").append(moduleName).append('\'');
        sb.append(", fileName='").append(fileName).append('\'');
        // The line numbers and the flag are quoted here just like the strings.
        sb.append(", startLineNo='").append(startLineNo).append('\'');
        sb.append(", endLineNo='").append(endLineNo).append('\'');
        sb.append(", matchNoArgsOnly='").append(String.valueOf(matchNoArgsOnly)).append('\'');
        sb.append(", gathererType='").append(gathererType).append('\'');

        sb.append(", methodParameterTypes=")
          .append(methodParameterTypes == null ? "null" : CollectionHelper.asList(methodParameterTypes).toString());
        sb.append(", matchConditions=")
          .append(matchConditions == null ? "null" : CollectionHelper.asList(matchConditions).toString());
        
        sb.append('}');
        return sb.toString();
    }

    @Override
    public Map<String, Object> toAuditMap()
    {
        // Keys come out in alphabetical order. Null or empty fields are omitted, startLineNo and
        // endLineNo are never audited, and matchNoArgsOnly is always present.
        Map<String, Object> map = new TreeMap<String, Object>();
        if (matchType != null)
            map.put("matchType", this.matchType);
        if (className != null)
            map.put("className", this.className);
        if (methodName != null)
            map.put("methodName", this.methodName);
        if (moduleName != null)
            map.put("moduleName", this.moduleName);
        if (fileName != null)
            map.put("fileName", this.fileName);
        map.put("matchNoArgsOnly", this.matchNoArgsOnly);
        if (gathererType != null)
            map.put("gathererType", this.gathererType);
        if (methodParameterTypes != null && methodParameterTypes.length > 0)
        {
            // The map holds this instance's own array object, not a list or string form of it.
            map.put("methodParameterTypes", methodParameterTypes);
        }
        if (matchConditions != null && matchConditions.length > 0)
        {
            List<PropertyChangeEvent> changes = new ArrayList<PropertyChangeEvent>();
            for (MethodInvocationDataMatchCondition condition : matchConditions)
            {
                if (condition != null)
                {
                    Collection<PropertyChangeEvent> col = AuditHelper.generatePropertyChangeEvents(condition, null, condition.toAuditMap());
                    // The event is named matchCondition and uses the condition as its source. Its
                    // new value is the collection of that condition's own property events, built
                    // against a null old value.
                    changes.add(new PropertyChangeEvent(condition, "matchCondition", null, col));
                }
            }
            map.put("matchConditions", changes);
        }
        return map;
    }
}
