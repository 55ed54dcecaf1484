/*
 * Helpers for rules built from configured match types instead of fixed class names. createRule
 * turns a match type, class, method and optional parameter types into a ClassMethodFilter, and
 * pairs it with an interceptor and a custom activity context that carries a validator.
 * buildValidatorConfig wraps class match conditions into such a validator. isValidPayload later
 * checks a call against that validator. populateHeaders copies header names and values out of a
 * message event by reflective getter chains.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ClassMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyUtils {
    @Inject
    public NettyUtils() {
    }

    /**
     * Builds the filter with createClassMethodFilter and attaches a context that carries the given
     * validator config.
     */
    public TransformationRule createRule(String className, String methodName, String[] paramTypes,
                                         POJOMatchType matchType, ValidatorConfig validatorConfig,
                                         MethodInvocationDataGathererConfig dataGathererConfig,
                                         Class<? extends AMethodInterceptor> interceptor) {
        ClassMethodFilter classNameFilter = createClassMethodFilter(matchType, className, methodName, paramTypes);
        // Here the context flags are true then false and the validator config is passed in, unlike
        // NettyRules, which passes false, a caller-chosen flag and no validator.
        TransformationRule rule = new TransformationRule(classNameFilter,
                (Class) interceptor, (ATransformationRuleContext) CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false,
                validatorConfig));
        return rule;
    }

    public ClassMethodFilter createClassMethodFilter(POJOMatchType matchType, String className, String methodName,
                                                     String[] paramTypes) {
        ClassMethodFilter classMatchFilter = null;
        // Switching on a null matchType throws NullPointerException before any filter is built.
        switch (matchType) {

            case MATCHES_CLASS:
                // Without parameter types the filter matches the method by name alone, so every
                // overload qualifies.
                if (paramTypes == null) {
                    classMatchFilter = new MatchClassNameFilter(className,
                            new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
                } else {
                    // With parameter types, MethodInfo narrows the match to the overload with that
                    // signature, and the class name becomes an EQUALS string match.
                    MethodInfo methodInfo = new MethodInfo(methodName, paramTypes);
                    classMatchFilter = new MatchClassNameFilter(new StringMatchBoot(StringMatchBootType.EQUALS,
                            className), methodInfo);
                }
                break;
            case IMPLEMENTS_INTERFACE:
                classMatchFilter = new MatchInterfaceFilter(className,
                        new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
                break;
            case INHERITS_FROM_CLASS:
                classMatchFilter = new MatchSuperClassNameFilter(className,
                        new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
                break;
            // Any other match type leaves the filter null, and null is what the method returns.
            default:
                break;
        }
        return classMatchFilter;
    }

    public ValidatorConfig buildValidatorConfig(List<ClassMatchCondition> classMatchConditions) {
        ValidatorConfig validatorConfig = new ValidatorConfig();
        // The array is sized to the list before copying; a null list fails at size() with
        // NullPointerException.
        validatorConfig.setClassMatchConditions((ClassMatchCondition[]) CollectionHelper.collectionToArray(classMatchConditions, new ClassMatchCondition[classMatchConditions.size()]));
        return validatorConfig;
    }


    public boolean isValidPayload(ValidatorConfig validatorConfig, Object invokedObject, String className,
                                  String methodName, Object[] paramValues, Throwable thrownException, Object returnValue) {
        // A missing validator or one without class match conditions accepts every payload; only a
        // failed condition match returns false.
        if (validatorConfig != null && validatorConfig.getClassMatchConditions() != null) {
            if (!InstrumentationPointUtil.matchClassUsingStringMatch(validatorConfig.getClassMatchConditions(), invokedObject, className, methodName, paramValues,
                    thrownException, returnValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the set of header names through one getter chain. For each name it reads that header's
     * value list through a second chain with the name appended as an argument, and stores the
     * values joined with commas under the name.
     */
    public void populateHeaders(Map<String, String> headerValuesMap, Object messageEvent,
                                String headerNamesGetterChain, String headerValuesGetterChain) {
        Set<String> headers = null;
        Object headersObj = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(messageEvent, headerNamesGetterChain);
        if (headersObj != null) {
            // The names result is cast to Set<String>; a null result means nothing is added to the
            // map.
            headers = (Set<String>) headersObj;
            for (String header : headers) {
                // The chain is built by appending the header name in parentheses; for example a
                // values chain "getHeaders" and header "Host" give "getHeaders(Host)".
                Object valuesObj = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(messageEvent, new StringBuilder(headerValuesGetterChain).append("(").append(header).append(")").toString());
                // Headers whose value lookup yields null are skipped rather than stored as empty.
                if (valuesObj != null) {
                    List<String> values = (List<String>) valuesObj;
                    String commaSepValues = StringOperations.convertToCommaSeparateString(values);
                    // put replaces any value already in the map under the same header name.
                    headerValuesMap.put(header, commaSepValues);
                }
            }
        }
    }

}
