/*
 * Base for interceptors whose hooks are wrapped in error handling. The final onMethodBegin and
 * onMethodEnd delegate to the subclass's tracked variants and log any Exception instead of letting
 * it reach the instrumented method. Afterwards, whether or not the hook threw, they report the
 * environment to the boot service provider's interceptor status mediator when a provider exists.
 * Subclasses can keep transaction state in the protected context field.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.boot.IJavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ICurrentTransactionContextBase;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

@Deprecated
public abstract class ATrackedMethodInterceptor extends AMethodInterceptor
{

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ATrackedMethodInterceptor");

    protected ICurrentTransactionContextBase context;

    private IJavaAgentBootExtension javaAgentBootExtension = JavaAgentBootExtension.getInstance();

    public final void onMethodBegin(MethodExecutionEnvironment env)
    {
    	try
        {
    		// Only Exception is caught. An Error from the subclass hook still propagates, after
    		// the finally block has reported status.
    		onMethodBeginTracked(env);
        }
        catch (Exception t)
        {
            logger.error("Error in" + this.getName() + " interceptor for " + env, t);
        }
        finally
        {
            // The null check skips status reporting when no boot service provider is available.
            if (javaAgentBootExtension.getBootServiceProvider() != null)
            {
                javaAgentBootExtension.getBootServiceProvider().safeReportStatusToInterceptorStatusMediator(env);
            }
        }
    }


    public final void onMethodEnd(MethodExecutionEnvironment env)
    {
    	try
        {

    		onMethodEndTracked(env);
        }
        catch (Exception t)
        {
            logger.error("Error in" + this.getName() + " interceptor for " + env, t);
        }
        finally
        {
            if (javaAgentBootExtension.getBootServiceProvider() != null)
            {
                javaAgentBootExtension.getBootServiceProvider().safeReportStatusToInterceptorStatusMediator(env);
            }
        }
    }

    public abstract void onMethodBeginTracked(MethodExecutionEnvironment env);

    public abstract void onMethodEndTracked(MethodExecutionEnvironment env);

    @Override
    public int getPriority()
    {
        return 4000;
    }
}
