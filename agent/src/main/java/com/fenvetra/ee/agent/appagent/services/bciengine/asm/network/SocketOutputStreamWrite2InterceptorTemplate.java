/*
 * Templates that time a socket write and report the length of the byte array in the first argument
 * to the current boot transaction context. The entry template fetches the context, opens a write
 * scope on it and stores a start time. The normal-exit template reports the elapsed time and the
 * array length, and both exit templates close the scope. The context, start time and argument come
 * through static wrappers over ASocketInterceptorTemplate storage, so entry must run first. The
 * NonInline overrides run the same static bodies.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.network;

import com.fenvetra.ee.agent.appagent.boot.transactionmonitor.IBootTransactionContext;
import com.fenvetra.ee.agent.appagent.boot.transactionmonitor.TransactionMonitorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.template.TemplateMethod;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.template.TemplateMethodDef;
import com.fenvetra.ee.agent.appagent.services.bciengine.network.ASocketInterceptorTemplate;

public class SocketOutputStreamWrite2InterceptorTemplate extends ASocketInterceptorTemplate implements DoNotObfuscate {

    /**
     * Both shared values are set on every path, including the catch, so the exit templates never
     * see values left by an earlier call; a start time of 0 means the call is not timed.
     */
    @TemplateMethodDef(type = {TemplateMethod.MethodType.methodEntry})
    private static void methodEntryTemplate() {

        try {

            setCTC(TransactionMonitorBoot.getInstance().getBootCurrentTransaction());


            if (getCTC() != null) {

                int callType = getCTC().startOfSocketWrite();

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
            BaseMethodInterceptorDelegatorBoot.safeError(t);
            // After a failure the context is also cleared, so neither exit template reports or
            // calls endOfSocketWrite.
            setCTC(null);
            setStartTime(0L);
        }
    }

    @TemplateMethodDef(type = {TemplateMethod.MethodType.normalMethodExit})
    private static Object methodExitTemplate() {

        try {

            if (getCTC() != null) {

                // A zero start time covers a nested call, a missing context and a failed entry; in
                // each case only the write scope is closed.
                if (getStartTime() > 0L) {

                    long timeTaken = System.currentTimeMillis() - getStartTime();
                    byte[] buffer = getarg0();

                    // The whole array length is the byte count, so a 1024-byte array written in 5
                    // ms reports (5, 1024). A null array reports nothing, but the scope is still
                    // closed below.
                    if (buffer != null) {
                        getCTC().socketBytesWritten(timeTaken, buffer.length);
                    }
                }

                // This runs whether or not anything was reported, which keeps it paired with
                // startOfSocketWrite on entry.
                getCTC().endOfSocketWrite();
            }

        } catch (Throwable t) {
            BaseMethodInterceptorDelegatorBoot.safeError(t);
        }

        return null;
    }

    /**
     * An exceptional exit reports no time or bytes and only closes the write scope.
     */
    @TemplateMethodDef(type = {TemplateMethod.MethodType.exceptionMethodExit})
    private static Object exceptionMethodExitTemplate() {

        try {

            if (getCTC() != null) {
                getCTC().endOfSocketWrite();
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

    protected static IBootTransactionContext getCTC() {

        return ASocketInterceptorTemplate.getCTC();
    }

    protected static void setCTC(IBootTransactionContext ctc){

        ASocketInterceptorTemplate.setCTC(ctc);
    }

    /**
     * Returns the first argument of the intercepted call as stored by ASocketInterceptorTemplate.
     */
    protected static byte[] getarg0(){

        return ASocketInterceptorTemplate.getarg0();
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
