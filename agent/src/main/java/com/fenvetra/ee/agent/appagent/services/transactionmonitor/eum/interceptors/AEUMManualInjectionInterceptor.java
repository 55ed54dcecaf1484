/*
 * Writes the end-user monitoring header or footer into a page's output where manual
 * instrumentation rules select it. Two constructor flags choose the variant: header picks header
 * or footer, and onBegin picks whether process runs at method begin or at method end; the same
 * pair also selects the logger, interceptor id, name and description. process looks up the
 * transformation info for the id and requires a client request with a current business
 * transaction. For each matching rule whose context is an EUMManualRuleContext targeting that
 * transaction's id, it locates the writer and injects. Each inject method returns early once the
 * context says it has already injected, and marks the context only after a successful write.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMManualRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.EUMJspParseConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

/**
 * A ABC for logic employed by end-user monitoring instrumentation which augment JSP output with either EUM header and footer.
 */
public abstract class AEUMManualInjectionInterceptor extends AFastTrackedMethodInterceptor
{
	/**
	 * Logger name encodes both flags, e.g. header and on-end gives
	 * "com.fenvetra.eum.EUMManualHeaderOnEnd".
	 */
	final IADLogger localLogger;
	/**
	 * True for the header variants, false for the footer variants. Never reassigned after
	 * construction.
	 */
	private boolean header;
	/**
	 * True to inject from onMethodBeginTracked, false to inject from onMethodEndTracked.
	 * shouldCallOnMethodEnd follows the same flag.
	 */
	private boolean onBegin;

	protected AEUMManualInjectionInterceptor(boolean isHeader, boolean isOnBegin) {
		this.header = isHeader;
		this.onBegin = isOnBegin;
		// For example, (false, true) gives the logger suffix FooterOnBegin.
		this.localLogger = ADLoggerFactory.getLogger("com.fenvetra.eum.EUMManual" + (isHeader?"Header":"Footer") + (isOnBegin?"OnBegin":"OnEnd"));
	}

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
		if (this.onBegin) {
			// No exception or return value exists yet at begin, hence the nulls. The writer must
			// come from the target or the arguments.
			process(invokedObject, className, methodName, paramValues, null, null, transformationId, true);
		}
		return null;
	}

	@Override
	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
		if (!this.onBegin) {
			// At end the return value is passed as well, so a rule's output-stream pointer can
			// refer to it.
			process(invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId, false);
		}
	}

	private void process(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId, boolean isBegin) {
		TransactionMonitor tm = TransactionMonitoringService.getTransactionMonitor();
		TransformationInfo info = tm.getBciEngine().geTransformationRuleEngine().getTransformationInfo(transformationId);
		// An id with no transformation info has no rules to match, so nothing is written.
		if (info == null) {
			return;
		}
		IEndUserDataContext eumContext = tm.getEUMContext();
		// Outside a client request nothing is written.
		if (!eumContext.isInClientRequest()) {
			return;
		}

		ICurrentTransactionContext ctc = tm.getCurrentTransaction();
		if (ctc == null) {
			return;
		}

		AgentBusinessTransaction bt = ctc.getTransaction();
		if (bt == null) {
			return;
		}

		// This id is matched against each rule's targets; rules for other business transactions
		// are skipped.
		long currentBTID = bt.getId();

		// Several matching rules may target the same transaction. The injected flags on the
		// context keep later ones from writing again.
		for (TransformationRule rule : info.getMatchingTransformationRules()) {
			ATransformationRuleContext ruleContext = rule.getTransformationRuleContext();
			if(ruleContext instanceof EUMManualRuleContext)
			{
				EUMManualRuleContext ctx = (EUMManualRuleContext)ruleContext;
				if (ctx.isTargetBT(currentBTID))
				{
					// The rule's output-stream pointer chooses which of the target, the arguments
					// or the return value is the writer.
					Object writerObject = InstrumentationPointUtil.extractObjectForMethod(invokedObject, className, methodName, paramValues, returnValue, ctx.getOutputStreamPointer());
					// Optional text written before the script; null means no prefix.
					String prefix = ctx.getHeaderPrefix();
					if (this.header) {
						injectHeader(eumContext, ctx.getOutputStreamMethodName(), prefix, writerObject);
					} else {
						injectFooter(eumContext, writerObject, ctx.getOutputStreamMethodName(), prefix);
					}
				}
			}
		}
	}

	@Override
	public int getInterceptorId() {
		// Maps the flag pair to one of four registry ids. For example, header=false and
		// onBegin=false give EUMManualFooterOnEndInterceptor.
		return this.header ?
				this.onBegin ? FastInterceptorClassRegistry.Id.EUMManualHeaderOnBeginInterceptor.ordinal() : FastInterceptorClassRegistry.Id.EUMManualHeaderOnEndInterceptor.ordinal() :
				this.onBegin ? FastInterceptorClassRegistry.Id.EUMManualFooterOnBeginInterceptor.ordinal() : FastInterceptorClassRegistry.Id.EUMManualFooterOnEndInterceptor.ordinal();
	}

	@Override
	public String getName() {
		return "com.fenvetra.EUMManual" + (this.header?"Header":"Footer") + (this.onBegin?"OnBegin":"OnEnd");
	}

	@Override
	public String getDescription() {
		return "data.eum..manual." + (this.header?"header":"footer") + (this.onBegin?".OnBegin":".OnEnd");
	}

	/**
	 * The prefix and the header go out as two separate writes, and then the context is marked. A
	 * failed write skips the mark, so a later matching call can try again.
	 */
	private void injectHeader(IEndUserDataContext eumContext, String methodName, String prefix, Object writerObject) {
		if (eumContext.hasInjectedHeader()) {
			return;
		}
		try {
			if (prefix != null) {
				EUMJspParseConfig.writeJasperStyleString(writerObject, methodName, prefix);
			}
			EUMJspParseConfig.writeJasperStyleString(writerObject, methodName, eumContext.generateHeader());
			eumContext.notifyInjectedHeader();
		} catch (ReflectionException e) {
			if (!e.isCached()) {
				localLogger.error("Error injecting footer", e);
			}
		}
	}

	/**
	 * The prefix and footer are built into one string and written once. The context is notified
	 * before the footer is generated and is marked injected only after the write succeeds.
	 */
	private void injectFooter(IEndUserDataContext eumContext, Object writerObject, String methodName, String prefix)
	{
		if (eumContext.hasInjectedFooter()) {
			return;
		}
		StringBuilder builder = new StringBuilder();
		if (prefix != null) {
			builder.append(prefix);
		}
		eumContext.notifyAboutToInjectFooter();
		eumContext.generateFooter(builder);
		try {
			EUMJspParseConfig.writeJasperStyleString(writerObject,methodName,builder.toString());
			eumContext.notifyInjectedFooter();
		} catch (ReflectionException e) {
			if (!e.isCached()) {
				localLogger.error("Error injecting footer", e);
			}
		}
	}

	@Override
	public boolean shouldPassReturnValueToOnMethodEnd() {
		return true;
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
		// End is only needed by the on-end variants.
		return !this.onBegin;
	}
}
