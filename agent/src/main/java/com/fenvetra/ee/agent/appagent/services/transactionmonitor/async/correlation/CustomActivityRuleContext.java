/*
 * Holds per-rule settings for custom activity instrumentation and builds segment names from an
 * intercepted object. getSegmentName and getSegmentNameWithTier both go through getSegmentName0,
 * which uses the configured extractor only when one was set and the rule came from XML, and
 * otherwise takes the default name. getName0 falls back to the simple class name when the
 * extractor yields nothing, and appends '@' plus this tier's component name on request. Equality
 * and hashing cover the XML flag, the naming extractor and the retention settings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomObjectExtractor;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class CustomActivityRuleContext extends ATransformationRuleContext
{
    private boolean isParsedFromXml = false;
    private CustomObjectExtractor segmentNameExtractor;
    private AsyncObjectRetentionCountConfig retentionCountConfig;
    private CustomObjectExtractor fulcrumExtractor;

    public CustomActivityRuleContext()
    {
        super();
    }

    /**
     * Replaces any earlier extractor; the operation and its type together decide which value names
     * the segment.
     */
    public void setNamingOperationAndType(String operation, int operationType)
    {
        this.segmentNameExtractor = new CustomObjectExtractor(operationType, operation);
    }

    /**
     * True when there is no extractor, since the default name then comes from the invoked object,
     * or when the extractor is not thread based.
     */
    public boolean segmentNameDoesNotDependOnCurrentThread()
    {
        return segmentNameExtractor == null || 
               ! segmentNameExtractor.isThreadBased();
    }

    public boolean isParsedFromXml()
    {
        return isParsedFromXml;
    }

    public void setParsedFromXml(boolean parsedFromXml)
    {
        isParsedFromXml = parsedFromXml;
    }

    public CustomObjectExtractor getFulcrumExtractor()
    {
        return this.fulcrumExtractor;
    }

    public void setFulcrumExtractor(CustomObjectExtractor ext)
    {
        this.fulcrumExtractor = ext;
    }

    public AsyncObjectRetentionCountConfig getRetentionConfiguration()
    {
        return retentionCountConfig;
    }

    public void setRetentionCountConfig(AsyncObjectRetentionCountConfig keepConfig)
    {
        this.retentionCountConfig = keepConfig;
    }

    /**
     * WITHOUT Tier Name for reverse correlation naming.
     *
     * @return Name of Custom Activity for reverse-correlation use.
     */
    public String getSegmentName(Object invokedObject, String className, String methodName, Object[] methodParameters)
    {
        return getSegmentName0(invokedObject, className, methodName, methodParameters, false);
    }

    /**
     * WITH Tier Name for display/visualization use.
     *
     * @return Name of Custom Activity for visualization use, with Tier Name attached.
     */
    public String getSegmentNameWithTier(Object invokedObject, String className, String methodName, Object[] methodParameters)
    {
        return getSegmentName0(invokedObject, className, methodName, methodParameters, true);
    }

    private String getSegmentName0(Object invokedObject, String className, String methodName, Object[] methodParameters, boolean addTierName)
    {
        String name;

        // Both conditions are needed: an extractor set on a context that was not parsed from XML
        // is ignored here.
        if (segmentNameExtractor != null &&
            isParsedFromXml())
        {
            name = getName0(invokedObject, className, methodName, methodParameters, addTierName);
        }
        else
        {
            // no configured naming: fall back to the default name
            name = CustomActivityUtil.getDefaultName(invokedObject);
        }

        return name;
    }

    private String getName0(Object invokedObject, String className, String methodName, Object[] methodParameters, boolean addTierName)
    {
        // invokedObject must not be null, as its class is read before anything else.
        Class<?> clazz = invokedObject.getClass();
        String simpleName = CustomObjectExtractor.fixLambdaClassName(ReflectionUtility.getClassSimpleName(clazz));
        Object value = segmentNameExtractor.extractValue(invokedObject, className, methodName, methodParameters, simpleName);
        // A null extraction result is passed on as null, not as the text "null".
        String stringValue = (value == null) ? null : value.toString();
        StringBuilder name = new StringBuilder(CustomObjectExtractor.fixLambdaClassName(stringValue));

        // in case something failed. Possibly an unsupported lambda class.
        if (name.length() == 0)
        {
            String fqn = CustomObjectExtractor.fixLambdaClassName(clazz.getName());
            int index = fqn.lastIndexOf('.');
            if (index > 0 && (index + 1) < fqn.length())
            {
                return fqn.substring(index + 1);
            }
            return fqn;
        }

        // With addTierName, a name such as Worker becomes Worker@ followed by the component name
        // from the monitor's configuration channel.
        if (addTierName)
        {
            name.append("@")
                .append(TransactionMonitoringService.getTransactionMonitor()
                                                    .getConfigChannel()
                                                    .getComponentName());
        }

        return name.toString();
    }

    @Override
    protected boolean _equals(ATransformationRuleContext o)
    {
        CustomActivityRuleContext that = (CustomActivityRuleContext) o;

        // Compares the same three fields that _hashCode combines, so equal contexts hash alike.
        if (isParsedFromXml != that.isParsedFromXml)
        {
            return false;
        }
        if (segmentNameExtractor != null ? !segmentNameExtractor.equals(that.segmentNameExtractor) : that.segmentNameExtractor != null)
        {
            return false;
        }
        if (retentionCountConfig != null ? !retentionCountConfig.equals(that.retentionCountConfig) : that.retentionCountConfig != null)
        {
            return false;
        }

        return true;
    }

    @Override
    protected int _hashCode()
    {
        // Starts from the XML flag as 1 or 0 and folds in each field hash with the usual 31
        // multiplier; a null field contributes 0.
        int result = isParsedFromXml ? 1 : 0;
        result = 31 * result + (segmentNameExtractor != null ? segmentNameExtractor.hashCode() : 0);
        result = 31 * result + (retentionCountConfig != null ? retentionCountConfig.hashCode() : 0);

        return result;
    }
}
