/*
 * Times socket writes and reports them to the current transaction, through three static templates
 * for method entry, normal exit and exceptional exit. Entry looks up the boot transaction context
 * and stores it, along with a start time, in state shared through ASocketInterceptorTemplate's
 * static accessors. Both exit templates read that state back, so entry must run first. Any context
 * found at entry gets startOfSocketWrite at entry and endOfSocketWrite on either exit path. Errors
 * are passed to safeError and never escape into the intercepted write.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.network;

import com.fenvetra.ee.agent.appagent.boot.transactionmonitor.IBootTransactionContext;
import com.fenvetra.ee.agent.appagent.boot.transactionmonitor.TransactionMonitorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.template.TemplateMethod;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.template.TemplateMethodDef;
import com.fenvetra.ee.agent.appagent.services.bciengine.network.ASocketInterceptorTemplate;

public class SocketOutputStreamWriteInterceptorTemplate extends
		ASocketInterceptorTemplate implements DoNotObfuscate {
	/**
	 * This method is used as a template to generate the methodEntry() method in
	 * each interceptor.
	 */
	@TemplateMethodDef(type = TemplateMethod.MethodType.methodEntry)
	private static void methodEntryTemplate() {
		try {
			// Stored before the check so that both exit templates see the same context, or null,
			// that entry saw.
			setCTC(TransactionMonitorBoot.getInstance()
					.getBootCurrentTransaction());
			// The short-circuit means startOfSocketWrite runs only when a context exists. A start
			// time is kept only when it returns exactly 1. Any other value stores 0, so the exit
			// skips timing but still calls endOfSocketWrite.
			if (getCTC() != null && getCTC().startOfSocketWrite() == 1) {
				setStartTime(System.currentTimeMillis());
			} else {
				setStartTime(0l);
			}
		} catch (Throwable t) {
			BaseMethodInterceptorDelegatorBoot.safeError(t);
			// Clearing both values after a failure makes both exits do nothing, rather than act on
			// half-set state.
			setCTC(null);
			setStartTime(0l);
		}
	}

	@TemplateMethodDef(type = TemplateMethod.MethodType.normalMethodExit)
	private static Object methodExitTemplate() {
		try {
			if (getCTC() != null) {
				// A start time of 0 means entry chose not to time this call. Example: a start of
				// 1000 and an exit at 1025 pass 25 ms along with the getarg2() value.
				if (getStartTime() > 0l) {
					long timeTaken = System.currentTimeMillis() - getStartTime();
					getCTC().socketBytesWritten(timeTaken, getarg2());
				}
				getCTC().endOfSocketWrite();
			}
			return null;
		} catch (Throwable t) {
			BaseMethodInterceptorDelegatorBoot.safeError(t);
			return null;
		}
	}

	@TemplateMethodDef(type = TemplateMethod.MethodType.exceptionMethodExit)
	private static Object exceptionMethodExitTemplate() {
		try {
			if (getCTC() != null) {
				// Only endOfSocketWrite is called here, so a write that throws reports no timing.
				getCTC().endOfSocketWrite();
			}
			return null;
		} catch (Throwable t) {
			BaseMethodInterceptorDelegatorBoot.safeError(t);
			return null;
		}
	}

	protected static void setStartTime(long inTime) {
		ASocketInterceptorTemplate.setStartTime(inTime);
	}

	protected static long getStartTime() {
		return ASocketInterceptorTemplate.getStartTime();
	}

	protected static int getarg2() {
		return ASocketInterceptorTemplate.getarg2();
	}

	protected static IBootTransactionContext getCTC() {
		return ASocketInterceptorTemplate.getCTC();
	}

	protected static void setCTC(IBootTransactionContext ctc) {
		ASocketInterceptorTemplate.setCTC(ctc);
	}

	/**
	 * The non-inline hooks run the same template bodies as the inlined ones.
	 */
	@Override
	protected void methodExitTemplateNonInline() {
		methodExitTemplate();
	}

	@Override
	protected void methodEntryTemplateNonInline() {
		methodEntryTemplate();
	}

	@Override
	protected void methodExitExceptionTemplateNonInline() {
		exceptionMethodExitTemplate();
	}
}
