/*
 * Tracks the transformation rules wanted now against a snapshot of the earlier ones, and pushes
 * the difference to the BCI engine. A caller opens a round with startApplyingNewSet, which
 * snapshots and empties the current set, or with startModifyingCurrentSet, which snapshots but
 * keeps it. It then adds or removes rules and calls finishApplyingNewSet, which registers new
 * rules, unregisters dropped ones and asks the engine to retransform. In premain, unless
 * needsRetransformInPreMain is set, all three round methods return without touching the sets.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the current and previous sets of {@link AClassTransformationRule}s and registers
 * or unregisters their differences with the BCI Engine, triggering a retransform when needed.
 *
 */
public abstract class ABCIRuleApplier
{
	protected IADLogger logger;

	protected IBCIEngineService bciEngine;

	private final Set<AClassTransformationRule> currentTransformationRules = new HashSet<AClassTransformationRule>();
	private final Set<AClassTransformationRule> olderTransformationRules = new HashSet<AClassTransformationRule>();
	/**
	 * Stays false when the two-argument constructor is used.
	 */
	protected boolean needsRetransformInPreMain;
	/**
	 * When true, newly added rules go through registerTransformationRuleIfAbsent instead of
	 * registerTransformationRule.
	 */
	private boolean checkDuplicateRules = false;

	public ABCIRuleApplier(IADLogger logger, IBCIEngineService bciEngine, boolean needsRetransformInPreMain) {
		this.logger = logger;
		this.bciEngine = bciEngine;
		this.needsRetransformInPreMain = needsRetransformInPreMain;
	}

	public ABCIRuleApplier(IADLogger logger, IBCIEngineService bciEngine) {
		this.logger = logger;
		this.bciEngine = bciEngine;
	}

	public void setCheckDuplicateRules(boolean checkduplicate) {
		this.checkDuplicateRules = checkduplicate;
	}

	public void startApplyingNewSet() {
		if (isInPreMain() && !needsRetransformInPreMain) {
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("In premain: " + isInPreMain() + ", Before applying new rules copying to old rules");
			for (AClassTransformationRule currentTransformationRule : currentTransformationRules) {
				logger.debug("[" + currentTransformationRule + "]");
			}
		}
		// The old set is replaced, not merged, so it reflects the current set as of the latest
		// start call.
		olderTransformationRules.clear();
		olderTransformationRules.addAll(currentTransformationRules);
		currentTransformationRules.clear();
	}

	public void startModifyingCurrentSet() {
		if (isInPreMain() && !needsRetransformInPreMain) {
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("In premain:" + isInPreMain() + ", Before modifying current rules copying to old rules ");
			for (AClassTransformationRule currentTransformationRule : currentTransformationRules) {
				logger.debug("[" + currentTransformationRule + "]");
			}
		}
		olderTransformationRules.clear();
		olderTransformationRules.addAll(currentTransformationRules);
	}

	/**
	 * Diff example: with old {A, B} and current {B, C}, it registers C, unregisters A,
	 * retransforms with added {C} and removed {A}, and returns true. Membership uses the rules'
	 * equals and hashCode. A rule whose register or unregister throws IllegalArgumentException is
	 * logged at info and is left out of both result sets.
	 */
	public boolean finishApplyingNewSet() throws UnableToRetransformException {
		if (isInPreMain() && !needsRetransformInPreMain) {
			logger.debug("In premain and 'needsRetransformInPreMain' setting is not set.");
			return false;
		}
		boolean reTransformRequired = false;
		if (logger.isDebugEnabled()) {
			logger.debug("In premain:" + isInPreMain() + ", finish applying new rule set");
			logger.debug("Existing rule set:");
			for (AClassTransformationRule olderTransformationRule : olderTransformationRules)
				logger.debug("[" + olderTransformationRule + "]");
			logger.debug("Current rule set:");
			for (AClassTransformationRule currentTransformationRule : currentTransformationRules)
				logger.debug("[" + currentTransformationRule + "]");
		}

		Set<AClassTransformationRule> addedRules = new HashSet<AClassTransformationRule>();
		for (AClassTransformationRule crule : currentTransformationRules) {
			if (olderTransformationRules.contains(crule)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Rule [" + crule + "] already exists in the old rule set, ignoring.");
				}
				continue;
			}
			try {
				if (logger.isDebugEnabled())
					logger.debug("Rule [" + crule + "] is a new rule, will attempt to register in BCIEngine.");
				if (checkDuplicateRules)
					bciEngine.geTransformationRuleEngine().registerTransformationRuleIfAbsent(crule);
				else
					bciEngine.geTransformationRuleEngine().registerTransformationRule(crule);
				addedRules.add(crule);
				reTransformRequired = true;
			} catch (IllegalArgumentException e) {
				logger.info(e.getMessage());
			}

		}

		Set<AClassTransformationRule> removedRules = new HashSet<AClassTransformationRule>();
		for (AClassTransformationRule orule : olderTransformationRules) {

			if (currentTransformationRules.contains(orule)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Old rule [" + orule + "] is already in the rule set, ignoring.");
				}
				continue;
			}
			try {

				if (logger.isDebugEnabled()) {
					logger.debug("Old rule [" + orule + "] is removed from the new set, " + "will attempt to delete from BCIEngine");
				}
				bciEngine.geTransformationRuleEngine().unregisterTransformationRule(orule);
				removedRules.add(orule);
				reTransformRequired = true;
			} catch (IllegalArgumentException e) {
				logger.info(e.getMessage());
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Transformation Rules ADDED for retransform ");
			for (AClassTransformationRule transformationRule : addedRules) {
				logger.debug("[" + transformationRule + "]");
			}

			logger.debug("Transformation Rules REMOVED for retransform ");
			for (AClassTransformationRule transformationRule : removedRules) {
				logger.debug("[" + transformationRule + "]");
			}
		}
		if (reTransformRequired) {
			// Past the early return this flag equals isInPreMain(), telling the engine whether the
			// retransform happens during premain.
			bciEngine.retransformClassesForRule(addedRules, removedRules, isInPreMain() && needsRetransformInPreMain);
		}
		// True exactly when at least one rule was registered or unregistered. The old set is not
		// updated here, so calling again without a new start computes the same diff.
		return (addedRules.size() + removedRules.size()) > 0;
	}

	protected void addTransformationRule(AClassTransformationRule rule) {
		currentTransformationRules.add(rule);
	}

	public void removeTransformationRule(AClassTransformationRule rule) {
		currentTransformationRules.remove(rule);
	}

	/**
	 * Returns the live set, so changes made through it feed into the next diff.
	 */
	public Set<AClassTransformationRule> getCurrentTransformationRules() {
		return currentTransformationRules;
	}

	/**
	 * Queried on every call rather than cached.
	 */
	protected boolean isInPreMain() {
		return AgentProperties.getInstance().isInPreMain();
	}

}
