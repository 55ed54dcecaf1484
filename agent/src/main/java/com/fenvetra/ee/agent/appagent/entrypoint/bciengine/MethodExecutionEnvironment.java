package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Holds one intercepted call: the invoked object, class and method names, parameters, and once
 * the method has ended, its return value or thrown exception. Instrumented code creates one per
 * call and hands it to the method interceptor delegator.
 */
public class MethodExecutionEnvironment
{
    private Object invokedObject;
    private String className;
    private String methodName;
    private Object[] paramValues;
    private Object returnValue;
    private Throwable thrownException;
    private String reportingThreadName;

    /**
     * An empty environment, filled later with {@link #init}; holders reuse one per call site.
     */
    public MethodExecutionEnvironment()
    {
    }

    public MethodExecutionEnvironment(Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        // Delegates to init so the thread name is captured at construction.
        init(invokedObject, className, methodName, paramValues);
    }

    /**
     * Sets the call this environment describes; the return value and exception are cleared.
     */
    public void init(Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        this.invokedObject = invokedObject;
        this.className = className;
        this.methodName = methodName;
        this.paramValues = paramValues;
        // Clearing the result matters when a holder reuses one environment: a value from the
        // previous call would otherwise be reported for this one.
        this.returnValue = null;
        this.thrownException = null;
        // The thread name is taken here, so it names the thread that called init, not the one
        // reading it later.
        this.reportingThreadName = Thread.currentThread().getName();
    }

    /**
     * Drops every reference, so a reused environment keeps no application object reachable.
     */
    public void reset()
    {
        init(null, null, null, null);
        // This must come after init, which just recorded the current thread's name.
        this.reportingThreadName = null;
    }

    public Object getInvokedObject()
    {
        return invokedObject;
    }

    public String getClassName()
    {
        return className;
    }

    /**
     * Class name of the invoked object when there is one, else the instrumented class name.
     */
    public String safeGetClassName()
    {
        if (invokedObject != null)
        {
            try
            {
                return invokedObject.getClass().getName();
            }
            catch (Throwable t)
            {
                // fall back to the instrumented class name
            }
        }
        return className;
    }

    public String getMethodName()
    {
        return methodName;
    }

    public String getClassAndMethodName()
    {
        // Uses the instrumented class name, not the runtime class; a missing part prints as null,
        // giving "null.null" after reset.
        return className + "." + methodName;
    }

    public Object[] getParamValues()
    {
        return paramValues;
    }

    /**
     * Class names of the parameter values; a null parameter gives a null entry.
     */
    public String[] getParamClasses()
    {
        if (paramValues == null)
        {
            // An empty array rather than null, so callers can loop without a check.
            return new String[0];
        }
        String[] classes = new String[paramValues.length];
        for (int i = 0; i < paramValues.length; i++)
        {
            // These are runtime classes, so a subclass instance gives the subclass name, not a
            // declared type.
            classes[i] = paramValues[i] == null ? null : paramValues[i].getClass().getName();
        }
        return classes;
    }

    public Object getReturnValue()
    {
        return returnValue;
    }

    public void setReturnValue(Object returnValue)
    {
        this.returnValue = returnValue;
    }

    public Throwable getThrownException()
    {
        return thrownException;
    }

    public void setThrownException(Throwable thrownException)
    {
        this.thrownException = thrownException;
    }

    public String getReportingThreadName()
    {
        return reportingThreadName;
    }

    @Override
    public String toString()
    {
        return toString(invokedObject, className, methodName, paramValues, thrownException, returnValue);
    }

    public static String toString(Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        return toString(invokedObject, className, methodName, paramValues, null, null);
    }

    /**
     * Never calls toString() on the invoked object or the values, since that could run application
     * code; only class names and identity hashes are printed.
     */
    public static String toString(Object invokedObject, String className, String methodName, Object[] paramValues,
                                  Throwable thrownException, Object returnValue)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(className).append(".").append(methodName).append("(");
        if (paramValues != null)
        {
            for (int i = 0; i < paramValues.length; i++)
            {
                if (i > 0)
                {
                    sb.append(", ");
                }
                sb.append(describe(paramValues[i]));
            }
        }
        sb.append(")] invokedObject=").append(describe(invokedObject));
        if (thrownException != null)
        {
            // Only the exception's class name is printed; its message is not read.
            sb.append(" thrown=").append(thrownException.getClass().getName());
        }
        // A null return value is left out, so a null result prints the same as no result set.
        if (returnValue != null)
        {
            sb.append(" returned=").append(describe(returnValue));
        }
        return sb.toString();
    }

    private static String describe(Object o)
    {
        if (o == null)
        {
            return "null";
        }
        if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character)
        {
            return String.valueOf(o);
        }
        // Example: an instance of a.B whose identity hash is 255 prints as a.B@ff.
        return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
    }
}
