package com.fenvetra.ee.util.collections;

import com.fenvetra.ee.util.logging.ILogger;

import java.util.Collection;

/**
 * Logs the elements of a collection on one line, cut to a maximum length.
 */
public final class CollectionUtils
{
    public enum LogType
    {
        TRACE, DEBUG, INFO, WARN, ERROR
    }

    private CollectionUtils()
    {
    }

    /**
     * Logs "[a, b, ...]" at the level given, cut to maxChars characters with "..." added when
     * cut; nothing for an empty collection or when the level is off.
     */
    public static void logElements(Collection<?> elements, ILogger logger, LogType type, int maxChars)
    {
        // A null or empty collection, or a null logger, logs nothing and skips building the text.
        if (elements == null || elements.isEmpty() || logger == null)
        {
            return;
        }
        String text = elements.toString();
        // A negative maxChars means no cut. For example, "[a, b, c]" with maxChars 4 becomes "[a,
        // ...".
        if (maxChars >= 0 && text.length() > maxChars)
        {
            text = text.substring(0, maxChars) + "...";
        }
        // Only TRACE and DEBUG check the level first. They are the levels most often off.
        switch (type)
        {
            case TRACE:
                if (logger.isTraceEnabled())
                {
                    logger.trace(text);
                }
                break;
            case DEBUG:
                if (logger.isDebugEnabled())
                {
                    logger.debug(text);
                }
                break;
            // INFO, WARN and ERROR go to the logger without a level check here.
            case INFO:
                logger.info(text);
                break;
            case WARN:
                logger.warn(text);
                break;
            default:
                logger.error(text);
        }
    }
}
