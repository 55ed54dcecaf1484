/*
 * Templates that time a socket read whose result is a long byte count and report it to the current
 * boot transaction context. The entry template fetches the context, opens a read scope on it and
 * stores a start time. The normal-exit template reports the time and the saved return value, and
 * both exit templates close the scope. The context and start time pass between the templates only
 * through the static wrappers over ASocketInterceptorTemplate storage, so entry must run first.
 * The NonInline overrides run the same static bodies.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.network;

import com.fenvetra.ee.agent.appagent.boot.transactionmonitor.IBootTransactionContext;
import com.fenvetra.ee.agent.appagent.boot.transactionmonitor.TransactionMonitorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.template.TemplateMethod;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.template.TemplateMethodDef;
import com.fenvetra.ee.agent.appagent.services.bciengine.network.ASocketInterceptorTemplate;

public class NIOSocketReadLongInterceptorTemplate extends ASocketInterceptorTemplate implements DoNotObfuscate {

    /**
     * Both shared values are set on every path, including the catch, so the exit templates never
     * see values left by an earlier call; a start time of 0 means the call is not timed.
     */
    @TemplateMethodDef(type = {TemplateMethod.MethodType.methodEntry})
    private static void methodEntryTemplate() {

        try {

            setCTC(TransactionMonitorBoot.getInstance().getBootCurrentTransaction());


            if (getCTC() != null) {

                int callType = getCTC().startOfSocketRead();

                // only the outermost socket call is timed
                if (callType == 1) {

                    setStartTime(System.currentTimeMillis());
                } else {
                    setStartTime(0L);
                }
            } else {
                setStartTime(0L);
            }
        } catch (Throwable t) {
            // After a failure the context is also cleared, so neither exit template reports bytes
            // or calls endOfSocketRead.
            BaseMethodInterceptorDelegatorBoot.safeError(t);
            setCTC(null);
            setStartTime(0L);
        }
    }

    @TemplateMethodDef(type = {TemplateMethod.MethodType.normalMethodExit})
    private static Object methodExitTemplate() {

        try {


            if (getCTC() != null) {

                // A zero start time covers a nested call, a missing context and a failed entry; in
                // each case only the scope is closed.
                if (getStartTime() > 0L) {

                    long timeTaken = System.currentTimeMillis() - getStartTime();
                    long bytesRead = getreturnValuePrimitive();
                    // A negative result is reported as 0 bytes, so -1 becomes 0, while 512 bytes
                    // read in 3 ms reports (3, 512).
                    getCTC().socketBytesRead(timeTaken, bytesRead >= 0 ? bytesRead : 0L);
                }

                // This runs whether or not the call was timed, which keeps it paired with
                // startOfSocketRead on entry.
                getCTC().endOfSocketRead();
            }

        } catch (Throwable t) {
            BaseMethodInterceptorDelegatorBoot.safeError(t);
        }

        return null;
    }

    /**
     * An exceptional exit reports no time or bytes and only closes the read scope.
     */
    @TemplateMethodDef(type = {TemplateMethod.MethodType.exceptionMethodExit})
    private static Object exceptionMethodExitTemplate() {

        try {

            if (getCTC() != null) {
                getCTC().endOfSocketRead();
            }

        } catch (Throwable t) {
            BaseMethodInterceptorDelegatorBoot.safeError(t);
        }

        return null;
    }

    protected static void setStartTime(long startTime) {

        ASocketInterceptorTemplate.setStartTime(startTime);
    }

    protected static long getStartTime() {

        return ASocketInterceptorTemplate.getStartTime();
    }

    /**
     * Returns the value saved for the current call in refToCurrentTopOfStack, or 0 when none is
     * saved, which is then reported as 0 bytes.
     */
    private static long getreturnValuePrimitive() {

        SavedVars sv = refToCurrentTopOfStack.get();

        if (sv != null) {

            return sv.getReturnValue();
        }

        return 0L;
    }

    protected static IBootTransactionContext getCTC() {

        return ASocketInterceptorTemplate.getCTC();
    }

    protected static void setCTC(IBootTransactionContext ctc) {

        ASocketInterceptorTemplate.setCTC(ctc);
    }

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
