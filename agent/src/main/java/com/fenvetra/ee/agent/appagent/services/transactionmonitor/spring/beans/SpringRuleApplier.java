/*
 * Installs bytecode interception rules for Spring: one fixed rule on AbstractBeanFactory with
 * resolveBeanClass as its equals-match, BeanResolveInterceptor, plus one SpringBeanInterceptor
 * rule per known bean class name. Integration, batch and MVC rules are delegated to their own
 * appliers. Calls must run in order: init stores the service properties and subscribes to property
 * changes, start builds the appliers and binds the interceptor classes, then applyRules installs
 * everything. The bean class set grows from properties and registerClass, and defineRules rebuilds
 * the rule set when it grows or when the observable toggles detection. A shared
 * TransformationLimiter caps how many classes these rules transform.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationLimiter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointDetectionObservable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch.SpringBatchRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration.SpringIntegrationRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.mvc.SpringMVCRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpringRuleApplier extends AEntryPointRuleApplier implements IServicePropertyListener, Observer {
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SpringRuleApplier");

  public static final String ABSTRACT_BEAN_FACTORY_CLASS_NAME = "org.springframework.beans.factory.support.AbstractBeanFactory";
  public static final String BEAN_FACTORY_RESOLVE_BEAN_CLASS_METHOD = "resolveBeanClass";
  public static final String CUSTOM_SPRING_INTERCEPTORS = "springbean.interceptors";

  /**
   * Default caps, 200 classes in total and 50 per package prefix; both can be overridden by the
   * max-spring-bean-transformed-classes properties.
   */
  private static final int TOTAL_SPRING_BEAN_TRANSFORMATION_LIMIT = 200;
  private static final int SPRING_BEAN_TRANSFORMATION_BY_PACKAGE_LIMIT = 50;

  private Map<String, String> serviceProperties;
  private BCIRuleApplier springBeanRuleApplier;
  /**
   * Replaced through setMatchPointConfig while other threads read it; volatile makes the new
   * reference visible to them.
   */
  private volatile TransactionMatchPointConfig transactionMatchPointConfig;
  private volatile ServiceEndPointConfiguration serviceEndPointConfig;
  private SpringIntegrationRuleApplier springIntegrationRuleApplier;
  private SpringBatchRuleApplier springBatchRuleApplier;
  private BCIRuleApplier beanResolveMappingsRuleApplier;
  private SpringMVCRuleApplier springMVCRuleApplier;
  private EntryPointDetectionObservable entryPointDetectionObservable;
  /**
   * False until defineRules first reaches the apply step; it chooses between starting a new rule
   * set and modifying the current one.
   */
  private boolean beanRulesApplied;
  /**
   * Last discovery state passed to defineRules, compared there so that an unchanged state does not
   * rebuild the rules.
   */
  private boolean rulesCurrentlyEnabled;
  /**
   * Only ever added to, and duplicate names collapse in the set.
   */
  private Set<String> springBeans;
  private TransformationLimiter transformationLimiter;
  private volatile int totalTransformLimit = TOTAL_SPRING_BEAN_TRANSFORMATION_LIMIT;
  private volatile int transformLimitByPackage = SPRING_BEAN_TRANSFORMATION_BY_PACKAGE_LIMIT;

  @Inject
  public SpringRuleApplier() {
    springBeans = new HashSet<String>();
    // Built with the defaults before any property is read; later changes only reset its maximums,
    // so every rule keeps sharing this one instance.
    transformationLimiter = new TransformationLimiter(totalTransformLimit, transformLimitByPackage);
  }

  /**
   * Must be called before start, which passes this observable to SpringMVCRuleApplier; subscribing
   * here is what routes detection toggles to update.
   */
  public void setEntryPointDetectionObservable(EntryPointDetectionObservable observable) {
    entryPointDetectionObservable = observable;
    entryPointDetectionObservable.addObserver(this);
  }

  @Override
  public void init(IServiceConfig serviceConfig, IConfigManager configManager) {
    serviceProperties = serviceConfig.getConfigProperties();
    // Subscribes to exactly the four names that servicePropertyChanged handles.
    configManager.registerConfigPropertyChangeListener("TransactionMonitoringService",
        new String[]{"spring-bean-classes", "spring-integration-receive-marker-classes",
            "max-spring-bean-transformed-classes", "max-spring-bean-transformed-classes-by-package"}, this);
  }

  @Override
  public void start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngineService,
                    ITransactionSnapshotServiceBase snapshotService,
                    TransactionMatchPointConfig matchPointConfig, ServiceEndPointConfiguration srvEndPointConfig) {
    transactionMatchPointConfig = matchPointConfig;
    serviceEndPointConfig = srvEndPointConfig;
    // Once this is non-null, update starts acting on notifications.
    springBeanRuleApplier = new BCIRuleApplier(logger, bciEngineService);
    springIntegrationRuleApplier = new SpringIntegrationRuleApplier(bciEngineService);
    // The injector can be null here, leaving springBatchRuleApplier unset; the batch rules are then
    // skipped.
    ServiceComponent dagger = LifeCycleManager.getInjector();
    if (dagger != null) {
      springBatchRuleApplier = dagger.springBatchRuleApplier();
    }
    springMVCRuleApplier = new SpringMVCRuleApplier(dynamicRulesManager, bciEngineService, entryPointDetectionObservable);
    springMVCRuleApplier.setTransactionMatchPointConfig(transactionMatchPointConfig);
    springMVCRuleApplier.setServiceEndPointConfig(serviceEndPointConfig);

    // Both interceptor classes are bound before applyRules creates the rules that name them.
    InterceptorClassRegistryBoot.bindClass(SpringBeanInterceptor.class.getName(), SpringBeanInterceptor.class);
    InterceptorClassRegistryBoot.bindClass(BeanResolveInterceptor.class.getName(), BeanResolveInterceptor.class);
    beanResolveMappingsRuleApplier = new BCIRuleApplier(logger, bciEngineService);
    if (springBatchRuleApplier != null) {
      springBatchRuleApplier.bindInterceptors();
    }
  }

  @Override
  public void setTransientBTMatchPointConfig(TransactionMatchPointConfig config) {
    super.setTransientBTMatchPointConfig(config);
    // springMVCRuleApplier exists only after start, so this must not be called earlier.
    springMVCRuleApplier.setTransientBTMatchPointConfig(config);
  }

  @Override
  public void applyRules() {
    // The resolve-bean rule goes in first, then the per-bean rules, then the delegated rule sets.
    addBeanresolveMappings();
    addNamesFromXML();
    springIntegrationRuleApplier.applyRules();
    if (springBatchRuleApplier != null) {
      springBatchRuleApplier.apply();
    }
    springMVCRuleApplier.applyRules();
  }

  private void addBeanresolveMappings() {
    try {
      beanResolveMappingsRuleApplier.startApplyingNewSet();

      // filter on AbstractBeanFactory
      MatchClassNameFilter abstractBeanFactoryFilter = new MatchClassNameFilter(ABSTRACT_BEAN_FACTORY_CLASS_NAME,
          new StringMatchBoot(StringMatchBootType.EQUALS, BEAN_FACTORY_RESOLVE_BEAN_CLASS_METHOD));
      TransformationRule abstractBeanFactoryRule = new TransformationRule(abstractBeanFactoryFilter, BeanResolveInterceptor.class);

      // apply
      beanResolveMappingsRuleApplier.applyInterceptor(abstractBeanFactoryRule);
      beanResolveMappingsRuleApplier.finishApplyingNewSet();
    } catch (UnableToRetransformException e) {
      // A retransform failure is logged and does not stop applyRules from installing the remaining
      // rule sets.
      logger.error(e.getMessage(), e);
    }
  }

  public void addNamesFromXML() {
    // Requires transactionMatchPointConfig, set in start, to be non-null; nothing is read unless
    // one of the three configs is enabled.
    if (transactionMatchPointConfig.isEnabled() || (serviceEndPointConfig != null && serviceEndPointConfig.isEnabled())
        || isTransientBTConfigEnabled()) {
      springBeans.addAll(StringOperations.parseCommaSeparatedString(serviceProperties.get(CUSTOM_SPRING_INTERCEPTORS)));
      springBeans.addAll(StringOperations.parseCommaSeparatedString(serviceProperties.get("spring-bean-classes")));
      // An unparseable value keeps the current limit, e.g. "abc" leaves the total at 200.
      this.totalTransformLimit = StringOperations.safeParseInteger(serviceProperties.get("max-spring-bean-transformed-classes"),
          this.totalTransformLimit);
      this.transformLimitByPackage = StringOperations.safeParseInteger(serviceProperties.get("max-spring-bean-transformed-classes-by-package"),
          this.transformLimitByPackage);
      this.transformationLimiter.setMaxTransformations(totalTransformLimit);
      this.transformationLimiter.setMaxTransformationsPerPackagePrefix(transformLimitByPackage);

      // Passing the current state with newRuleDefined true rebuilds the rules only if discovery is
      // already on or an endpoint or transient config is enabled.
      defineRules(rulesCurrentlyEnabled, true);
    }
  }

  @Override
  public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
    logger.info("Property " + propertyName + ", value " + newPropertyValue);
    if ("spring-bean-classes".equals(propertyName)) {
      // Stored back into the map because addNamesFromXML re-reads the property from there; during
      // premain only the map is updated.
      serviceProperties.put(propertyName, newPropertyValue);
      if (!AgentProperties.getInstance().isInPreMain()) {
        addNamesFromXML();
      }
    } else if ("spring-integration-receive-marker-classes".equals(propertyName)) {
      if (springIntegrationRuleApplier != null) {
        springIntegrationRuleApplier.applyReceiveMarkerRules(newPropertyValue);
      } else {
        // Before start the applier does not exist yet, so the value is kept in the static field
        // instead.
        SpringIntegrationRuleApplier.springIntegrationReceiveMarkerClasses = newPropertyValue;
      }
    } else if ("max-spring-bean-transformed-classes".equals(propertyName) && transformationLimiter != null) {
      // An unparseable value keeps the previous limit and reapplies it.
      this.totalTransformLimit = StringOperations.safeParseInteger(newPropertyValue, this.totalTransformLimit);
      this.transformationLimiter.setMaxTransformations(totalTransformLimit);
    } else if ("max-spring-bean-transformed-classes-by-package".equals(propertyName)
        && transformationLimiter != null) {
      this.transformLimitByPackage = StringOperations.safeParseInteger(newPropertyValue, this.transformLimitByPackage);
      this.transformationLimiter.setMaxTransformationsPerPackagePrefix(transformLimitByPackage);
    }
  }

  @Override
  public void update(Observable observable, Object notifyObject) {
    if (springBeanRuleApplier != null) {
      try {
        // A notification object that is not a Boolean, or is null, fails here and is logged by the
        // Throwable handler.
        Boolean detectionDisabled = (Boolean) notifyObject;
        // Detection disabled with service endpoints off gives discoveryEnabled false, which clears
        // the bean rules.
        defineRules(!detectionDisabled || isServiceEndPointConfigEnabled(), false);
      } catch (Throwable t) {
        logger.error(t.toString(), t);
      }
    }
  }

  /**
   * This method is called to add a new Spring MBean Class Name at Runtime to discovered list along with the appropriate
   * rule set to the SpringBeanRuleApplier.
   */
  public synchronized void registerClass(String springMBeanClassName) {
    // Adding a name already present changes nothing in the set, but the rules are still rebuilt
    // when enabled.
    springBeans.add(springMBeanClassName);
    defineRules(rulesCurrentlyEnabled, true);
  }

  public void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {
    this.transactionMatchPointConfig = matchPointConfig;
    springMVCRuleApplier.setTransactionMatchPointConfig(matchPointConfig);
  }

  public void setServiceEndPointConfig(ServiceEndPointConfiguration serviceEndPointConfig) {
    this.serviceEndPointConfig = serviceEndPointConfig;
    springMVCRuleApplier.setServiceEndPointConfig(serviceEndPointConfig);
  }

  private boolean isServiceEndPointConfigEnabled() {
    return null != serviceEndPointConfig && serviceEndPointConfig.isEnabled();
  }

  /**
   * Example: with rules enabled, a notification that disables detection passes false; the state
   * differs, so rulesCurrentlyEnabled becomes false, and if rules exist they are cleared. With no
   * rules and nothing enabled, the applier is not touched at all.
   */
  private synchronized void defineRules(boolean discoveryEnabled, boolean newRuleDefined) {
    if (discoveryEnabled != rulesCurrentlyEnabled || (newRuleDefined && discoveryEnabled)
        || isServiceEndPointConfigEnabled() || isTransientBTConfigEnabled()) {
      rulesCurrentlyEnabled = discoveryEnabled;
      if (discoveryEnabled || (springBeanRuleApplier.getCurrentTransformationRules().size() > 0)
          || isServiceEndPointConfigEnabled() || isTransientBTConfigEnabled()) {
        try {
          if (!beanRulesApplied) {
            springBeanRuleApplier.startApplyingNewSet();
          } else {
            springBeanRuleApplier.startModifyingCurrentSet();
          }
          // Clearing the current list and then finishing leaves an empty rule set, removing the
          // bean interception.
          if (!discoveryEnabled && !isServiceEndPointConfigEnabled() && !isTransientBTConfigEnabled()) {
            springBeanRuleApplier.getCurrentTransformationRules().clear();
          } else {
            for (String springBeanClassName : springBeans) {
              if (logger.isDebugEnabled()) {
                logger.debug("Added rule for Spring bean class Name [" + springBeanClassName + "]");
              }
              // Only the bean's business methods are intercepted.
              MatchClassNameFilter customSBFilter = new MatchClassNameFilter(springBeanClassName,
                  BeanResolveInterceptor.SPRING_BEAN_BUSINESS_METHOD_FILTER);
              TransformationRule springBeanRule = new TransformationRule(customSBFilter, SpringBeanInterceptor.class);
              // Every bean rule shares the one limiter, so the caps apply across all bean classes
              // together.
              springBeanRule.setTransformationLimiter(transformationLimiter);
              springBeanRuleApplier.applyInterceptor(springBeanRule);
            }
          }
          // Set before finishing so that the next call modifies the current set instead of
          // starting over.
          beanRulesApplied = true;
          springBeanRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
          // rulesCurrentlyEnabled already holds the new state, so repeating the same state
          // re-enters only through the newRuleDefined or config checks.
          e.sendError(logger, getClass().getSimpleName() + ".defineRules()");
        }
      }
    }
  }
}
