/*
 * A mutable record with a getter and setter per field; getKey is a second way to read the unique
 * key. Equality and hashing cover all seven fields declared here. The byte details and both arrays
 * are compared by contents, so a copy rebuilt from the same values equals the original. Because
 * the hash follows the field values, changing a field after putting the object into a hash-based
 * collection changes its hash.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;

/**
 * A piece of application diagnostic data the agent registers with the controller (an error, a stack trace, a tracked object, ...): its name, type, unique key, summary and details, and the entities it relates to.
 */
public class ApplicationDiagnosticData extends APersistentObject implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private ApplicationDiagnosticDataType diagnosticType;
    private String uniqueKey;
    private String summary;
    /**
     * Raw bytes; equality compares them one by one, so two arrays holding the same bytes match,
     * while a null array never matches an empty one.
     */
    private byte[] details;
    private NameValuePair[] metaInfo;
    private EntityDefinition[] configEntities;

    public ApplicationDiagnosticData() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ApplicationDiagnosticDataType getDiagnosticType() {
        return diagnosticType;
    }

    public void setDiagnosticType(ApplicationDiagnosticDataType diagnosticType) {
        this.diagnosticType = diagnosticType;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public byte[] getDetails() {
        return details;
    }

    public void setDetails(byte[] details) {
        this.details = details;
    }

    public NameValuePair[] getMetaInfo() {
        return metaInfo;
    }

    public void setMetaInfo(NameValuePair[] metaInfo) {
        this.metaInfo = metaInfo;
    }

    public EntityDefinition[] getConfigEntities() {
        return configEntities;
    }

    public void setConfigEntities(EntityDefinition[] configEntities) {
        this.configEntities = configEntities;
    }

    /** The unique key the data is registered under. */
    public String getKey() {
        // Reads the same field as getUniqueKey, so setUniqueKey changes what both return.
        return uniqueKey;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact-class check: an instance of a subclass is never equal to one of this class, and
        // fields declared in APersistentObject are not compared.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ApplicationDiagnosticData that = (ApplicationDiagnosticData) o;
        return java.util.Objects.equals(name, that.name)
                && java.util.Objects.equals(diagnosticType, that.diagnosticType)
                && java.util.Objects.equals(uniqueKey, that.uniqueKey)
                && java.util.Objects.equals(summary, that.summary)
                && java.util.Arrays.equals(details, that.details)
                && java.util.Arrays.equals(metaInfo, that.metaInfo)
                && java.util.Arrays.equals(configEntities, that.configEntities);
    }

    @Override
    public int hashCode() {
        // Uses the same fields in the same order as equals: start at 17, then 31 * result + hash
        // for each field, with arrays hashed by content.
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(name);
        result = 31 * result + java.util.Objects.hashCode(diagnosticType);
        result = 31 * result + java.util.Objects.hashCode(uniqueKey);
        result = 31 * result + java.util.Objects.hashCode(summary);
        result = 31 * result + java.util.Arrays.hashCode(details);
        result = 31 * result + java.util.Arrays.hashCode(metaInfo);
        result = 31 * result + java.util.Arrays.hashCode(configEntities);
        return result;
    }

    @Override
    public String toString() {
        // Details print as a bracketed list of signed byte values, for example [104, -1], so the
        // text grows with the size of the payload.
        return "ApplicationDiagnosticData{" + "name=" + name + ", diagnosticType=" + diagnosticType + ", uniqueKey=" + uniqueKey + ", summary=" + summary + ", details=" + java.util.Arrays.toString(details) + ", metaInfo=" + java.util.Arrays.toString(metaInfo) + ", configEntities=" + java.util.Arrays.toString(configEntities) + "}";
    }
}
