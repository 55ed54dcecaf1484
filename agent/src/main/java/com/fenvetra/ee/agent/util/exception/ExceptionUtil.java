package com.fenvetra.ee.agent.util.exception;

/**
 * Message text of throwables.
 */
public final class ExceptionUtil
{
    private ExceptionUtil()
    {
    }

    /**
     * "SimpleName: message", or the simple name alone when the throwable has no message.
     */
    public static String getExceptionMessage(String simpleName, Throwable t)
    {
        // A given simpleName wins over the class name; when both simpleName and t are null the
        // result is the text "null".
        String name = simpleName != null ? simpleName : (t == null ? "null" : t.getClass().getSimpleName());
        String message = t == null ? null : t.getMessage();
        // An empty message is kept, giving "Name: " with nothing after the colon.
        return message == null ? name : name + ": " + message;
    }
}
