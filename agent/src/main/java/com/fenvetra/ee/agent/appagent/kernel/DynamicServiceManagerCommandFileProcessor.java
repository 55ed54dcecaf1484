/*
 * Runs a text file of JMX commands against MBeans and writes a transcript of each line and its
 * outcome to a results file. processCommands reads the file line by line and splits each line on
 * ';' into an ObjectName, a verb (get, set or invoke) and a target. It resolves the MBeanServer
 * through DynamicServiceMBeanManager and then dispatches to a handler. The handlers share per-line
 * state in instance fields that processCommands sets before each dispatch. Set and invoke values
 * are re-read from the raw line and parsed into quoted strings, booleans or longs, then narrowed
 * to the numeric types that the MBean metadata declares.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

@Singleton
public class DynamicServiceManagerCommandFileProcessor
{
    /**
     * Checked exception for argument values that cannot be parsed or matched to an MBean
     * signature. The set and invoke handlers catch it ahead of Exception and report it as an
     * invalid-values line rather than a reflection error.
     */
    private static class InvalidValueException extends Exception
    {

        private static final long serialVersionUID = 1L;

        InvalidValueException(String reason)
        {
            super(reason);
        }

        InvalidValueException(String reason, Throwable cause)
        {
            super(reason, cause);
        }
    }

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.dynamicservice.DynamicServiceManagerCommandFileProcessor");

    /**
     * The same delimiter appears as a String for splitting whole lines and as a char for
     * re-scanning them; the two must stay equal, because fields are counted with one and values
     * are located with the other.
     */
    private static final String COMMAND_DELIM = ";";
    private static final char COMMAND_DELIM_CHAR = ';';

    /**
     * Character class that matches a single backslash or a single double quote, the only
     * characters with meaning inside a quoted string value.
     */
    private static final String STRING_PARSER_REGEX = "[\\\\\"]";
    private static final Pattern STRING_PARSER_PATTERN = Pattern.compile(STRING_PARSER_REGEX);

    private final DynamicServiceMBeanManager manager;
    /**
     * Results writer for the current processCommands call; every handler writes its outcome line
     * here.
     */
    private Writer writer;
    /**
     * Per-line state set by processCommands before a handler runs: the resolved server, the parsed
     * ObjectName, and the trimmed command text that getCommandContentsAfterDelimiters re-scans.
     */
    private MBeanServer mbeanServer;
    private ObjectName on;
    private String commandBeingProcessed;

    /**
     * Primitive numeric type names that a parsed Long may be passed to. Wrapper names such as
     * java.lang.Integer are not in this set, so they only match by exact class name.
     */
    private static Set<String> NUMERIC_CLASS_NAMES = initializeNumericClassNameSet();

    private static Set<String> initializeNumericClassNameSet()
    {
        Set<String> setOfClassNames = new HashSet<String>();
        setOfClassNames.add("byte");
        setOfClassNames.add("short");
        setOfClassNames.add("int");
        setOfClassNames.add("long");
        setOfClassNames.add("float");
        setOfClassNames.add("double");

        return setOfClassNames;
    }

    @Inject
    DynamicServiceManagerCommandFileProcessor(DynamicServiceMBeanManager manager)
    {
        this.manager = manager;
    }

    /**
     * Processes every line of file and returns {successes, failures}. Each line, including blanks
     * and '#' comments, is echoed and followed by a blank line. Only lines with at least three
     * ';'-separated fields count toward either total, so 'a;b' is echoed but counted nowhere. Any
     * Throwable, such as an unreadable input file, adds one failure and ends processing, and the
     * counts so far are kept.
     */
    int[] processCommands(File file, File writeResultsToFile)
    {
        int numSuccesses = 0;
        int numFailures = 0;

        LineNumberReader lnr = null;

        try
        {
            lnr = new LineNumberReader(new FileReader(file));
            // each input command is written to the results file, followed by its results
            writer = new BufferedWriter(new FileWriter(writeResultsToFile));
            String nextLine;
            String[] parsedNextLine;
            String command;

            while ((nextLine = lnr.readLine()) != null)
            {
                // The raw line is echoed before trimming, so the transcript shows it exactly as
                // read; the handler's outcome line follows it.
                writer.write(nextLine + "\n");
                commandBeingProcessed = nextLine.trim();

                if (commandBeingProcessed.length() > 0 && !commandBeingProcessed.startsWith("#"))
                {
                    // split drops trailing empty fields. For example, 'x;set;attr;' yields three
                    // fields and then fails the set branch's four-field test.
                    parsedNextLine = commandBeingProcessed.split(COMMAND_DELIM);

                    if (parsedNextLine.length >= 3)
                    {
                        try
                        {
                            on = new ObjectName(parsedNextLine[0].trim());

                            // A null server means no MBeanServer is known for this name; the line
                            // counts as a failure and its verb is never examined.
                            mbeanServer = manager.getMBeanServerForObjectName(on);
                            if (mbeanServer == null)
                            {
                                writer.write("Unable to locate MBeanServer " + on.toString() + '\n');
                                numFailures++;
                            }
                            else
                            {

                                command = parsedNextLine[1].trim();

                                // Verbs match case-insensitively. get needs exactly three fields;
                                // set needs at least four, because its value follows the third
                                // delimiter; invoke accepts three, which means an operation with
                                // no arguments.
                                if (command.equalsIgnoreCase("get"))
                                {
                                    if (parsedNextLine.length == 3)
                                    {
                                        if (processGetAttributeCommand(parsedNextLine[2].trim()))
                                        {
                                            numSuccesses++;
                                        }
                                        else
                                        {
                                            numFailures++;
                                        }
                                    }
                                    else
                                    {
                                        writer.write("Invalid number of arguments for get command\n");
                                        numFailures++;
                                    }
                                }
                                else if (command.equalsIgnoreCase("set") && parsedNextLine.length >= 4)
                                {
                                    if (processSetAttributeCommand(parsedNextLine[2].trim()))
                                    {
                                        numSuccesses++;
                                    }
                                    else
                                    {
                                        numFailures++;
                                    }
                                }
                                else if (command.equalsIgnoreCase("invoke") && parsedNextLine.length >= 3)
                                {
                                    if (processInvokeCommand(parsedNextLine[2].trim()))
                                    {
                                        numSuccesses++;
                                    }
                                    else
                                    {
                                        numFailures++;
                                    }
                                }
                                else
                                {
                                    writer.write("Invalid MBean operation: " + command + "\n");
                                    numFailures++;
                                }

                            }
                        }
                        catch (MalformedObjectNameException mone)
                        {
                            writer.write("Invalid MBean ObjectName: " + parsedNextLine[0].trim() + "\n");
                            numFailures++;
                        }
                    }
                }

                // Blank separator after each line's output, written for skipped and comment lines
                // too.
                writer.write("\n");
            }
        }
        catch (Throwable t)
        {
            logger.error("Error attempting to process commands from " + file.getAbsolutePath(), t);
            numFailures++;
        }
        finally
        {
            // Both streams are closed whether the loop ended normally or by exception; lnr stays
            // null if opening the input file threw.
            try
            {
                if (lnr != null)
                {
                    lnr.close();
                }
                if (writer != null)
                {
                    writer.close();
                }
            }
            catch (IOException e)
            {
                logger.error("IOException attempting to close " + file.getAbsolutePath(), e);
            }
        }

        return new int[] { numSuccesses, numFailures };
    }

    /**
     * Reads attributeName from the current on and mbeanServer and writes its value; String.valueOf
     * prints a null value as 'null'. Any exception becomes a written message and a false return,
     * logged with its stack trace only at debug level.
     */
    private boolean processGetAttributeCommand(String attributeName) throws IOException
    {
        try
        {
            Object attributeValue = mbeanServer.getAttribute(on, attributeName);
            writer.write("Value of attribute " + attributeName + " is " + String.valueOf(attributeValue) + "\n");
            return true;
        }
        catch (Exception e)
        {
            writer.write("Exception caught trying to obtain value of attribute" + attributeName + "   " + e.toString()
                    + "\n");
            if (logger.isDebugEnabled())
            {
                logger.debug("Exception attempting to process get command", e);
            }
            return false;
        }
    }

    /**
     * Sets one attribute from the text after the third delimiter and returns true only when
     * setAttribute completes. A single numeric value is narrowed to the type declared in
     * MBeanInfo. For example, for an attribute of type java.lang.Integer, 42 parsed as a Long maps
     * through primitiveTypeNameFor to 'int' and becomes Integer 42. Booleans and strings pass
     * unchanged, and an attribute name missing from MBeanInfo leaves the Long for setAttribute to
     * judge.
     */
    private boolean processSetAttributeCommand(String attributeName) throws IOException
    {
        boolean bReturn = false;

        // The value is re-read from the raw line rather than taken from the split fields, because
        // a quoted value may contain ';'. For example, 'x;set;Name;"a;b"' gives '"a;b"'.
        String attributeValue = getCommandContentsAfterDelimiters(3).trim();

        try
        {
            Object[] parsedValues = parseValues(attributeValue);

            if (parsedValues != null)
            {
                // More than one parsed value is refused here: 'x;set;N;1;2' writes the
                // multiple-values message and returns false.
                if (parsedValues.length == 1)
                {
                    if (parsedValues[0] instanceof Number)
                    {
                        for (MBeanAttributeInfo attrInfo : mbeanServer.getMBeanInfo(on).getAttributes())
                        {
                            if (attrInfo.getName().equals(attributeName))
                            {
                                parsedValues[0] = normalizeArgumentForType(parsedValues[0],
                                        primitiveTypeNameFor(attrInfo.getType()));
                                break;
                            }
                        }
                    }
                    mbeanServer.setAttribute(on, new Attribute(attributeName, parsedValues[0]));
                    writer.write("Value of attribute " + attributeName + " has been set to " + parsedValues[0] + "\n");
                    bReturn = true;
                }
                else
                {
                    writer.write("Multiple values specified trying to set attribute " + attributeName + "\n");
                }
            }
        }
        catch (InvalidValueException e1)
        {
            writer.write("Invalid argument values trying to set attribute " + attributeName + "   " + e1.toString() + "\n");
            if (logger.isDebugEnabled())
            {
                logger.debug("Exception attempting to process set command", e1);
            }
        }
        catch (Exception e)
        {
            writer.write("Reflection exception caught trying to set value of attribute " + attributeName + "   "
                    + e.toString() + "\n");
            if (logger.isDebugEnabled())
            {
                logger.debug("Exception attempting to process set command", e);
            }
        }

        return bReturn;
    }

    /**
     * Invokes operationName with the values after the third delimiter and writes the result's
     * toString. The values are parsed, then matched against the operation's signatures, which
     * supplies both the converted arguments and the signature strings that MBeanServer.invoke
     * requires. Returns true only if invoke returns; an unmatched signature and a failed
     * invocation both return false, with different messages.
     */
    private boolean processInvokeCommand(String operationName) throws IOException
    {
        boolean bReturn = false;

        // Taken from the raw line so that quoted arguments containing ';' survive; an empty
        // remainder yields no arguments and so matches a no-argument signature.
        String parameters = getCommandContentsAfterDelimiters(3).trim();

        try
        {
            Object[] parsedValues = parseValues(parameters);

            if (parsedValues != null)
            {
                // determine the parameter types for the parsed values from the MBean's operation signatures
                String[] arrayOfTypes = new String[parsedValues.length];

                // On return, parsedValues has been converted in place and arrayOfTypes holds the
                // matched signature. If nothing matches, this throws InvalidValueException and
                // invoke is never reached.
                normalizeOperationArguments(parsedValues, arrayOfTypes, operationName);

                Object result = mbeanServer.invoke(on, operationName, parsedValues, arrayOfTypes);
                writer.write("Operation: " + operationName + " was invoked.  Result: "
                        + ((result != null) ? result.toString() : "null") + "\n");
                bReturn = true;
            }
        }
        catch (InvalidValueException e1)
        {
            writer.write("Invalid argument values trying to invoke operation " + operationName + "   " + e1.toString() + "\n");
            if (logger.isDebugEnabled())
            {
                logger.debug("Exception attempting to process invoke command", e1);
            }
        }
        catch (Exception e)
        {
            writer.write("Reflection exception caught trying to invoke operation " + operationName + "   " + e.toString() + "\n");
            if (logger.isDebugEnabled())
            {
                logger.debug("Exception attempting to process invoke command", e);
            }
        }

        return bReturn;
    }

    /**
     * Scans the MBean's operations in getOperations order and picks the first one with the same
     * name, the same arity and every argument compatible; overloads are told apart only by these
     * tests. For op(int) with args {Long 5}, 'int' accepts any Number, so args becomes {Integer 5}
     * and argTypes becomes {"int"}. A failure to read MBeanInfo is rethrown as
     * InvalidValueException, and so is finding no match.
     */
    private void normalizeOperationArguments(Object[] args, String[] argTypes, String operationName) throws InvalidValueException
    {
        boolean foundOperation = false;

        try
        {
            MBeanInfo mbeanInfo = mbeanServer.getMBeanInfo(on);
            MBeanOperationInfo[] operations = mbeanInfo.getOperations();
            MBeanOperationInfo nextOperInfo;
            for (int j = 0; j < operations.length; j++)
            {
                nextOperInfo = operations[j];
                if (nextOperInfo.getName().equals(operationName))
                {
                    MBeanParameterInfo[] parmInfo = nextOperInfo.getSignature();

                    // An operation with the right name but a different parameter count is skipped
                    // silently, so a later overload can still match.
                    if (parmInfo.length == args.length)
                    {
                        // found the operation.  Compare to see if types compatible
                        foundOperation = true;
                        for (int i = 0; i < parmInfo.length; i++)
                        {
                            if (!isArgValueCompatibleWithExpectedType(args[i], parmInfo[i].getType()))
                            {
                                // A mismatch clears the flag, so the outer loop goes on to the
                                // next operation of that name.
                                foundOperation = false;
                                break;
                            }
                        }

                        if (foundOperation)
                        {
                            // normalize the arguments to match the target types
                            for (int i = 0; i < parmInfo.length; i++)
                            {
                                args[i] = normalizeArgumentForType(args[i], parmInfo[i].getType());
                                argTypes[i] = parmInfo[i].getType();
                            }
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw new InvalidValueException(e.toString(), e);
        }

        if (!foundOperation)
        {
            throw new InvalidValueException("Unable to find operation " + operationName + " with compatible arguments");
        }
    }

    /**
     * Accepts either an exact class-name match (such as java.lang.String, java.lang.Long or
     * java.lang.Boolean) or a wrapper for a primitive expected type: Boolean for boolean,
     * Character for char, and any Number for the six numeric primitives. A parsed Long is
     * therefore refused for java.lang.Integer. argValue must be non-null; parseValues only ever
     * collects non-null values.
     */
    private boolean isArgValueCompatibleWithExpectedType(Object argValue, String expectedType)
    {
        boolean bReturn = false;
        String classNameOfArgValue = argValue.getClass().getName();

        if (classNameOfArgValue.equals(expectedType))
        {
            bReturn = true;
        }
        else if (expectedType.equals("boolean") && argValue instanceof Boolean)
        {
            bReturn = true;
        }
        else if (expectedType.equals("char") && argValue instanceof Character)
        {
            bReturn = true;
        }
        else if (NUMERIC_CLASS_NAMES.contains(expectedType) && argValue instanceof Number)
        {
            bReturn = true;
        }

        return bReturn;
    }

    /**
     * Converts a Number to the wrapper of the primitive named by expectedType using Java
     * narrowing. For example, 300 to 'byte' gives 44, and 3 to 'float' gives 3.0f. A value already
     * of the expected class passes through, as do expected types boolean and char; other
     * non-primitive names leave the Number unchanged. The caller must ensure that any other
     * mismatch holds a Number, or the cast throws ClassCastException.
     */
    private Object normalizeArgumentForType(Object originalArgValue, String expectedType)
    {
        Object returnValue = originalArgValue;

        String classNameOfArgValue = originalArgValue.getClass().getName();

        if (!classNameOfArgValue.equals(expectedType) && !expectedType.equals("boolean") && !expectedType.equals("char"))
        {
            Number number = (Number) originalArgValue;
            if(expectedType.equals("byte"))
            {
                returnValue = number.byteValue();
            }
            if(expectedType.equals("short"))
            {
                returnValue = number.shortValue();
            }
            if(expectedType.equals("int"))
            {
                returnValue = number.intValue();
            }
            if(expectedType.equals("long"))
            {
                returnValue = number.longValue();
            }
            if(expectedType.equals("float"))
            {
                returnValue = number.floatValue();
            }
            if(expectedType.equals("double"))
            {
                returnValue = number.doubleValue();
            }
        }

        return returnValue;
    }

    /**
     * Maps a numeric wrapper class name to its primitive name; any other name is returned as is.
     */
    private static String primitiveTypeNameFor(String typeName)
    {
        // Lets processSetAttributeCommand reuse normalizeArgumentForType, whose branches test only
        // primitive names.
        if (typeName.equals("java.lang.Byte")) return "byte";
        if (typeName.equals("java.lang.Short")) return "short";
        if (typeName.equals("java.lang.Integer")) return "int";
        if (typeName.equals("java.lang.Long")) return "long";
        if (typeName.equals("java.lang.Float")) return "float";
        if (typeName.equals("java.lang.Double")) return "double";
        return typeName;
    }

    /**
     * Returns the trimmed command text after the first numDelimiters ';' characters, or an empty
     * string if there are fewer. For example, 'x;invoke;op;1;2' with 3 gives '1;2'. Quotes are not
     * considered here, so the first three fields must not contain ';'.
     */
    private String getCommandContentsAfterDelimiters(int numDelimiters)
    {
        String returnString = this.commandBeingProcessed;
        int indexOfNextDelim;

        while (numDelimiters-- > 0)
        {
            indexOfNextDelim = returnString.indexOf(COMMAND_DELIM_CHAR);
            if (indexOfNextDelim < 0)
            {
                returnString = "";
                break;
            }

            returnString = returnString.substring(indexOfNextDelim + 1);
        }

        return returnString;
    }

    /**
     * Parses a ';'-separated list into Objects in order. An empty string gives an empty array,
     * never null; the first token that fails throws InvalidValueException.
     */
    private Object[] parseValues(String valueString) throws InvalidValueException
    {
        List<Object> listOfValues = new ArrayList<Object>();
        StringBuilder sb = new StringBuilder(valueString);

        Object nextParsedArg;

        while (sb.length() > 0)
        {
            nextParsedArg = parseArg(sb);

            if (nextParsedArg == null)
            {
                break;
            }

            listOfValues.add(nextParsedArg);
        }
        return listOfValues.toArray(new Object[listOfValues.size()]);
    }

    /**
     * Consumes one value from the front of sb, together with its trailing ';'. A leading '"'
     * starts a quoted string; otherwise the token up to the next ';' becomes a Boolean for true or
     * false in any case, or else a Long. Tokens are not trimmed, so '1; 2' fails on ' 2', and
     * decimals such as '1.5' are rejected.
     */
    private Object parseArg(StringBuilder sb) throws InvalidValueException
    {
        Object returnObject = null;
        final String DELIM = ";";

        try
        {
            if (sb.charAt(0) == '"')
            {
                returnObject = parseStringFromBuffer(sb);
            }
            else
            {
                // parse out the next delimited word and convert appropriately
                String valueAsString;
                int indexOfDelim = sb.indexOf(DELIM);
                if (indexOfDelim < 0)
                {
                    valueAsString = sb.toString();
                    sb.setLength(0);
                }
                else
                {
                    valueAsString = sb.substring(0, indexOfDelim);
                    sb.delete(0, indexOfDelim + 1);
                }

                // everything except true and false is treated as a numeric
                if (valueAsString.equalsIgnoreCase("true"))
                {
                    returnObject = Boolean.TRUE;
                }
                else if (valueAsString.equalsIgnoreCase("false"))
                {
                    returnObject = Boolean.FALSE;
                }
                else
                {
                    // Every number becomes a Long here; narrowing to the target type happens
                    // later, from the MBean metadata.
                    returnObject = Long.parseLong(valueAsString);
                }
            }

            return returnObject;
        }
        catch (NumberFormatException e)
        {
            throw new InvalidValueException(e.toString(), e);
        }
    }

    /**
     * Reads a quoted string beginning at sb's opening quote and removes it from sb, along with its
     * closing quote and any following ';'. A backslash followed by a quote yields a literal quote;
     * any other backslash is kept as is. The closing quote must be followed by ';' or by the end
     * of the buffer. Trace: for "a\"b";5 the result is a"b, and sb becomes 5.
     */
    private String parseStringFromBuffer(StringBuilder sb) throws InvalidValueException
    {
        StringBuilder returnObject = new StringBuilder();
        Matcher matcher = STRING_PARSER_PATTERN.matcher(sb.toString());

        char matchingChar;
        char nextChar;

        int curLoc = 1; // skip first char (the " that starts the string)
        int matchLocation;

        boolean foundEntireString = false;

        // Each find jumps to the next backslash or quote at or after curLoc, so the plain text in
        // between is copied in a single append.
        while (matcher.find(curLoc))
        {
            matchLocation = matcher.start();
            matchingChar = sb.charAt(matchLocation);
            // 0 marks that the match is the buffer's last character.
            nextChar = matchLocation == sb.length() - 1 ? 0 : sb.charAt(matchLocation + 1);

            if (matchLocation > curLoc)
            {
                // got some unescaped chars
                returnObject.append(sb.substring(curLoc, matchLocation));
            }

            switch (matchingChar)
            {
                case '\\':
                    if (nextChar == '"')
                    {
                        returnObject.append(nextChar);
                        curLoc = matchLocation + 2; // move past this
                    }
                    else
                    {
                        returnObject.append(matchingChar);
                        curLoc = matchLocation + 1; // move past this
                    }
                    break;

                case '"':
                    // Text after the closing quote other than ';' is an error, for example "ab"c.
                    if (nextChar != COMMAND_DELIM_CHAR && nextChar != 0)
                    {
                        throw new InvalidValueException("Invalid argument: " + sb.toString());
                    }
                    foundEntireString = true;

                    if (nextChar == 0)
                    {
                        sb.setLength(0);
                    }
                    else
                    {
                        // the next char is a ";" delimiter, delete it from the buffer by including it in the delete
                        // operation
                        sb.delete(0, matchLocation + 2);
                    }
                    break;
            }

            if (foundEntireString)
            {
                break;
            }

            // An escape that consumes the last character leaves no room for a closing quote; for
            // example, "ab\" ends inside the string.
            if (curLoc >= sb.length())
            {
                throw new InvalidValueException("Invalid argument: " + sb.toString()); 
            }
        }

        // Reached when there is no closing quote at all, for example "abc with no further matches.
        if (!foundEntireString)
        {
            throw new InvalidValueException("Invalid argument: " + sb.toString()); 
        }

        return returnObject.toString();
    }

}
