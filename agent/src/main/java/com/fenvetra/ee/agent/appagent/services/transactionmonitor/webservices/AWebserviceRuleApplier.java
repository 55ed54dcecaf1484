/*
 * Shared helper that routes the named servlet classes through the servlet interceptor for web
 * service support. All rules from one call are applied as a single set on the BCI rule applier. A
 * retransform failure is reported through the subclass's logger and is not propagated to the
 * caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletRuleApplier;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * A generic rule applier onto ServletInterceptor for various web services interception.
 */
/**
 * A util class to apply servlet rule
 * used for keeping code dry
 */
public abstract class AWebserviceRuleApplier {
	
	private final BCIRuleApplier ruleApplier;

	/**
	 * getLogger is abstract and is called here during construction, so a subclass's implementation
	 * runs before that subclass's own fields are initialised.
	 */
	public AWebserviceRuleApplier(IBCIEngineService bciEngine) {
		this.ruleApplier = new BCIRuleApplier(getLogger(), bciEngine);
	}


	/**
	 * Each class name gets a filter on the servlet methods, bound to ServletInterceptor; with no
	 * names, an empty set is started and finished.
	 */
	protected void applyServletRule(String... servletClassNames){

		try {
			ruleApplier.startApplyingNewSet();
			for (String servletClassName : servletClassNames){
				final MatchClassNameFilter servFilter = new MatchClassNameFilter(servletClassName,
																				 ServletRuleApplier.getServletMethods());
				final TransformationRule servletRule = new TransformationRule(servFilter, ServletInterceptor.class);
				ruleApplier.applyInterceptor(servletRule);
			}
			ruleApplier.finishApplyingNewSet();
		} catch (UnableToRetransformException utre) {
			// The error is tagged with the concrete subclass name, for example
			// "XRuleApplier.applyServletRule()", so the report shows which applier failed.
			utre.sendError(getLogger(), getClass().getSimpleName()+ ".applyServletRule()");
		}
	}

	protected abstract IADLogger getLogger();

}
