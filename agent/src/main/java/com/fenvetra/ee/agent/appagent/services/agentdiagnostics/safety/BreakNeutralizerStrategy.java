/*
 * Neutralizes instrumentation points by throwing a BreakTracker breaker for a transformation id.
 * The first time an id is disabled, it also notifies InterceptorStatusMediator and sends an error
 * event naming the method. The tracker and event sender can be injected, or are created by the
 * no-argument constructor. Reverting and hot-disable are passed on to the tracker.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BreakTracker;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

/**
 * A neutralization strategy that uses a break tracker to disable
 * instrumentation points.
 *
 */
public class BreakNeutralizerStrategy extends ANeutralizerStrategy implements IBTDataLifecycleListener
{
	private final BreakTracker breaker;

	private final ErrorEventSender eventSender;

	public BreakNeutralizerStrategy()
	{
		this(new BreakTracker(), new ErrorEventSender());
	}

	public BreakNeutralizerStrategy(BreakTracker breaker, ErrorEventSender eventSender)
	{
		this.breaker = breaker;
		this.eventSender = eventSender;
	}

	public BreakTracker getBreaker()
	{
		return breaker;
	}

	public void blacklistInstrumentationPoint(String className, String methodName, int transformationId)
	{
		// The unlocked check avoids taking the lock when the id is already disabled. The check is
		// repeated under the breaker's lock so that only one thread throws the breaker and sends
		// the event.
		if (!breaker.isDisabled(transformationId)) {
			synchronized (breaker) {
				if (!breaker.isDisabled(transformationId)) {
					String methodDescriptor = null;
					TransformationInfo transformationInfo = getTransformationInfo(transformationId);
					// If the rule engine has no info for the id, the descriptor stays null and the
					// event is still sent.
					if (transformationInfo != null)
						methodDescriptor = transformationInfo.getMethodInfo().getDesc();

					breaker.throwBreaker(transformationId);
					InterceptorStatusMediator.alertErrorNeutralized(transformationId);
					eventSender.sendErrorEvent(className, methodName, methodDescriptor);
				}
			}
		}
	}

	protected TransformationInfo getTransformationInfo(int transformationId)
	{
		return TransactionMonitoringService.getTransactionMonitor().getBciEngine().geTransformationRuleEngine().getTransformationInfo(transformationId);
	}

	public void revertAllInstrumentationNeutralization()
	{
		breaker.reset();
	}

	/**
	 * Does nothing here. Breakers are cleared only through revertAllInstrumentationNeutralization.
	 */
	@Override
	public void reset()
	{
	}

	/**
	 * @see IBTDataLifecycleListener
	 * {@inheritDoc}
	 */
	@Override
	public void onTransactionMonitorHotDisable()
	{
		if (breaker != null) {
			breaker.onTransactionMonitorHotDisable();
		}
	}

	/**
	 * @see IBTDataLifecycleListener
	 * {@inheritDoc}
	 */
	@Override
	public void onTransactionMonitorHotEnable()
	{
		// Do nothing
	}

}
