/*
 * Carries a naming scheme type string plus an array of name-value properties, with value-based
 * equals and hashCode and a clone that rebuilds each property pair. Both fields may be null. The
 * constructor and the setter store the array as given, while clone always produces a non-null
 * array.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.util.collections.ArrayUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.List;

@GenProto(protoFile="TransactionMonitor.proto")
@UiCodeGen
@TSCodeGen(exclude = true)
public class DiscoveryNamingConfig
        implements SingularitySerializable
{
    @IgnoreProtoGen
    public static final String PHP_VIRTUAL_HOST_ENABLED = "PHP_VIRTUAL_HOST_ENABLED";

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    @FieldPosition(2)
    private String namingSchemeType;

    @FieldPosition(3)
    private NameValuePair[] properties;

    public DiscoveryNamingConfig()
    {
    }

    /**
     * Calling with no properties yields an empty array, not null; passing an explicit null array
     * stores null.
     */
    public DiscoveryNamingConfig(String namingSchemeType, NameValuePair... properties)
    {
        this.namingSchemeType = namingSchemeType;
        this.properties = properties;
    }

    public String getNamingSchemeType()
    {
        return namingSchemeType;
    }

    public void setNamingSchemeType(String namingSchemeType)
    {
        this.namingSchemeType = namingSchemeType;
    }

    public NameValuePair[] getProperties()
    {
        return properties;
    }

    public void setProperties(NameValuePair[] properties)
    {
        this.properties = properties;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("DiscoveryNamingConfig");
        sb.append("{namingSchemeType='").append(namingSchemeType).append('\'');
        // Properties are printed through the collection helper, so the output shows the array
        // contents rather than the array's identity.
        sb.append(", properties=").append(CollectionHelper.arrayToString(properties));
        sb.append('}');
        return sb.toString();
    }

    /**
     * Builds a new instance without super.clone. Each pair is recreated from its name and value,
     * so the clone shares no pair objects with the original. Null or empty properties both give a
     * clone with a length-0 array.
     */
    @Override
    public DiscoveryNamingConfig clone()
    {
        DiscoveryNamingConfig discoveryNamingConfig = new DiscoveryNamingConfig();
        discoveryNamingConfig.setNamingSchemeType(namingSchemeType);

        List<NameValuePair> propertiesClone = CollectionHelper.createLinkedList();
        if(properties != null && properties.length > 0) {
            for (NameValuePair property : properties) {
                propertiesClone.add(new NameValuePair(property.getName(), property.getValue()));
            }
        }

        discoveryNamingConfig.setProperties((NameValuePair[]) CollectionHelper.collectionToArray(propertiesClone,
                new NameValuePair[propertiesClone.size()]));
        return discoveryNamingConfig;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        // getClass is compared rather than instanceof, so an instance never equals an instance of
        // a subclass.
        if(o == null || getClass() != o.getClass()) return false;

        DiscoveryNamingConfig that = (DiscoveryNamingConfig) o;

        // A null type equals only another null type; otherwise String.equals decides.
        if(namingSchemeType != null ? !namingSchemeType.equals(that.namingSchemeType) : that.namingSchemeType != null)
        {
            return false;
        }

        return CollectionHelper.arrayEquals(properties, that.properties);
    }

    @Override
    public int hashCode()
    {
        int result;
        // A null type contributes 0; for example, with a null type the result is just the
        // properties hash, because 31 * 0 + h is h.
        result = (namingSchemeType != null ? namingSchemeType.hashCode() : 0);
        result = 31 * result + ArrayUtils.getHashCode(properties);
        return result;
    }
}
