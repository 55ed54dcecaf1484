/*
 * Represents a PHP-side error as a Java Throwable chain so it can pass through the throwable error
 * pipeline. Each link carries a PHP class name and a count, and its cause is set only at
 * construction. toString renders the class name and adds ": message" only when the message is
 * non-empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

public final class PHPThrowable extends Throwable
{
    private final String klass;
    private int count;

    public PHPThrowable(String klass, PHPThrowable throwable, String message, int count)
    {
        super(message, throwable);
        assert klass != null;
        assert message != null;
        this.klass = klass;
        this.count = count;
    }

    public String getKlass()
    {
        return klass;
    }

    public int getCount()
    {
        return count;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getKlass());
        String message = getMessage();
        assert message != null : "PHPThrowables should never have a null message";
        if (message.length() != 0)
        {
            sb.append(": ");
            sb.append(message);
        }
        return sb.toString();
    }
}
