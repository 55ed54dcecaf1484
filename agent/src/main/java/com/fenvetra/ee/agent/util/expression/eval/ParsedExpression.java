/*
 * Turns a template of constant text and ${...} references into an ordered array of segments and
 * evaluates it against a target. getParsedExpression caches each parsed text, and caches parse
 * failures as a sentinel so a bad text is parsed only once. parse scans the characters in one pass
 * and rejects nested, unopened or unclosed references. evaluate passes each segment the previous
 * result, so the output is all segment texts joined.
 */
package com.fenvetra.ee.agent.util.expression.eval;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.ArrayList;
import java.util.List;

/**
 * An expression made of constant text and ${...} target references, evaluated against a target object.
 *
 */
public class ParsedExpression
{

    /** Logger that all logging for ParsedExpression goes through. */
    protected static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ParsedExpression");

    // constant text
    private static final byte SEGMENT_TYPE_CONSTANT_STRING = 1;
    // ${...}
    private static final byte SEGMENT_TYPE_TARGET_REFERENCE = 2;

    private IEvalSegment[] segments = null;

    /**
     * Sentinel cached for texts that failed to parse; it is compared by identity, holds null
     * segments and is never returned to callers.
     */
    private static final ParsedExpression INVALID_EXPRESSION = new ParsedExpression(null);

    /**
     * Keyed by the exact expression text and holds both parsed results and the sentinel.
     */
    private static ADConcurrentHashMap<String, ParsedExpression> mapOfParsedExpressions = new ADConcurrentHashMap<String, ParsedExpression>();

    private String originalExpression;

    // set once evaluation of this expression has failed, so that later
    // failures are marked as repeating and not logged again
    private volatile boolean previousRuntimeError = false;

    private ParsedExpression(IEvalSegment[] segments)
    {
        this.segments = segments;
    }

    public static ParsedExpression getParsedExpression(String expression) throws InvalidExpressionException
    {
        if(logger.isDebugEnabled())
        {
            logger.debug("Received expression: " + expression);
        }

        ParsedExpression returnObject = mapOfParsedExpressions.get(expression);
        if( returnObject == null)
        {
            try
            {
                returnObject = parse(expression);
                mapOfParsedExpressions.put(expression, returnObject);
            }
            catch(InvalidExpressionException e)
            {
                mapOfParsedExpressions.put(expression, INVALID_EXPRESSION);
                // The failure is cached before rethrowing, so the next call for this text takes
                // the repeating branch below.
                throw e;
            }
        }
        else if( returnObject == INVALID_EXPRESSION)
        {
            // A known-bad text is not reparsed, and the new exception is flagged repeating so
            // callers can skip logging it again.
            throw new InvalidExpressionException(expression, "Error previously found in exception", true);
        }

        return returnObject;
    }

    public static ParsedExpression parse(String expression) throws InvalidExpressionException
    {
        char[] chars = expression.toCharArray();
        IEvalSegment[] segments = null;
        List<IEvalSegment> listOfSegments = new ArrayList<IEvalSegment>();

        StringBuilder currentSegmentString = new StringBuilder();

        int index = -1;
        byte currentType = 0;

        while (++index < chars.length)
        {
            // A "${" opens a reference only if at least one character follows it; for "a${"
            // (length 3) the check 1 < 1 fails, so "$" and "{" stay plain text.
            if (chars[index] == '$' && index < chars.length - 2 && chars[index + 1] == '{')
            {
                if (currentType == SEGMENT_TYPE_TARGET_REFERENCE)
                    throw new InvalidExpressionException(expression, "Nested \"${}\" expression found");

                // Add the previous segment, if it was there
                if (currentSegmentString.length() > 0 && currentType == SEGMENT_TYPE_CONSTANT_STRING)
                {
                    // create a segment out of the old one
                    listOfSegments.add(createSegment(currentType, currentSegmentString.toString()));
                    // and create a new one for the next segment
                    currentSegmentString = new StringBuilder();
                }

                currentType = SEGMENT_TYPE_TARGET_REFERENCE;
                index++;
            }
            else if (chars[index] == '}')
            {
                if (currentType != SEGMENT_TYPE_TARGET_REFERENCE)
                    throw new InvalidExpressionException(expression, "Found \"}\" without prior \"${\"");

                // create a segment out of the "target reference"
                listOfSegments.add(createSegment(currentType, currentSegmentString.toString()));
                // and create a new one for the next segment
                currentSegmentString = new StringBuilder();
                // Resetting to no type lets the next plain character open a fresh constant
                // segment; "${}" yields a reference with empty text.
                currentType = 0;
            }
            else
            {
                // Characters inside a reference, including "$" and "{", become its text; "Hello
                // ${name}!" produces constant "Hello ", reference "name", constant "!".
                if (currentType == 0)
                    currentType = SEGMENT_TYPE_CONSTANT_STRING;

                // plain character: part of the current segment
                currentSegmentString.append(chars[index]);
            }
        }

        // trailing segment
        if (currentSegmentString.length() > 0)
        {
            // Leftover text is valid only as a constant; leftover reference text means a "${" was
            // never closed.
            if (currentType != 1)
                throw new InvalidExpressionException(expression, "Found \"${\" without following \"}\"");

            listOfSegments.add(createSegment(currentType, currentSegmentString.toString()));
        }

        // An empty expression gives zero segments, and evaluate then returns null.
        segments = CollectionHelper.collectionToArray(listOfSegments, new IEvalSegment[listOfSegments.size()]);
        ParsedExpression parsedExpression = new ParsedExpression(segments);
        parsedExpression.originalExpression = expression;
        return parsedExpression;
    }

    /**
     * @param segmentType
     * @param segmentText
     * @return Expression segment to evaluate
     */
    private static IEvalSegment createSegment(byte segmentType, String segmentText)
    {
        IEvalSegment returnObject = null;

        // Callers here pass only the two known types, so the missing default never leaves a null
        // segment.
        switch (segmentType)
        {
        case SEGMENT_TYPE_CONSTANT_STRING:
            returnObject = new ConstantStringEvalSegment(segmentText);
            break;
        case SEGMENT_TYPE_TARGET_REFERENCE:
            returnObject = new TargetReferenceEvalSegment(segmentText);
            break;
        }
        return returnObject;
    }

    /**
     * Each segment appends to the string built so far; for "Hello ${name}!" with name resolving to
     * "World" the result is "Hello World!".
     */
    public Object evaluate(Object target) throws RuntimeExpressionError
    {
        Object returnObject = null;
        try
        {
            for (IEvalSegment nextSegment : segments)
                returnObject = nextSegment.evaluate(target, returnObject);
            if(logger.isDebugEnabled())
            {
                logger.debug("Return value for expression \"" + originalExpression + "\" is " + String.valueOf(returnObject));
            }
        }
        catch(RuntimeExpressionError e)
        {
            // The first failure keeps the flag false so it gets logged; every later failure of
            // this cached instance is marked repeating, and the flag is never cleared.
            e.setRepeatingException(previousRuntimeError);
            previousRuntimeError = true;
            throw e;
        }

        return returnObject;
    }

    @Override
    public String toString()
    {
        return super.toString() + "  expression: " + originalExpression;
    }
}
