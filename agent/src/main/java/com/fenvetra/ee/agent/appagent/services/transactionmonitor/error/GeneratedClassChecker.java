/*
 * Decides whether a stack frame's class is generated, using user prefixes from the
 * generated-class-patterns property and built-in substring and prefix/suffix lists. It also hashes
 * whole stacks so that frames from such classes count as equal. Before hashing, each matching
 * frame's class name is replaced by a fixed label such as generated{...}, and that replacement can
 * be written into a map the caller supplies. Config callbacks rewrite the shared pattern set, and
 * enable-generated-class-patterns decides whether the built-in lists take part in hashing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.string.StringRegexOperations;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Used to collapse error group hierarchies where stack traces contain Generated classes!
 * <p/>
 * Instances of this class are passed around to figure out if a class is generated or
 * not. Also contains logic to generate new hashcodes for same (but obfuscated) stack traces
 */
@Singleton
@NodePropertyListener(id="GeneratedClassChecker")
public class GeneratedClassChecker
{
    /**
     * Label for a frame matched by a user prefix or a built-in substring; the matched text goes
     * inside the braces.
     */
    private static final String GENERATED_FORMAT_STRING = "generated{%s}";
    /**
     * Label for a built-in prefix/suffix match, e.g. weblogic. and _WLStub give
     * generated{weblogic..*_WLStub}.
     */
    private static final String GENERATED_START_END_FORMAT_STRING = "generated{%s.*%s}";

    /**
     * Starts false, so until enable-generated-class-patterns is set only user prefixes change
     * stack hashes.
     */
    private boolean defaultPatternsEnabled = false;

    private static final List<String> CONTAINS_DEFAULTS = CollectionHelper.asList(
        "$$EnhancerByCGLIB$$",
        "$$EnhancerBySpringCGLIB$$",
        "$$FastClassByCGLIB$$"
    );

    /**
     * An empty start or end matches anything, because startsWith("") and endsWith("") are true:
     * ("", "_EOImpl") catches every name ending in _EOImpl, and com.sun.proxy.$Proxy12 matches the
     * first entry by prefix alone.
     */
    private static final List<StartEndMatch> START_END_DEFAULTS = CollectionHelper.asList(
        new StartEndMatch("com.sun.proxy.$Proxy", ""),
        new StartEndMatch("sun.reflect.Generated", ""),
        new StartEndMatch("weblogic.", "_WLStub"),
        new StartEndMatch("amdocs.", "_WLStub"),
        new StartEndMatch("", "_EOImpl"),
        new StartEndMatch("", "_WLSkel")
    );
                    
    /**
     * User prefixes in a HashSet, so when two prefixes both match one class, iteration order
     * decides which one names the label.
     */
    private final Set<String> patterns = new HashSet<String>();


    @Inject
    public GeneratedClassChecker(IConfigManager configManager)
    {
        // Registers this instance as a config-change listener as soon as it is built.
        configManager.registerConfigPropertyChangeListener(this);
    }


    @NodeProperty(key = "generated-class-patterns", defaultValue = "", description = "Sets what kind of stack traces should be recognized as the same")
    public void resetConfig(String newConfigString)
    {
        // Clears first so that a new value replaces the old prefixes rather than adding to them.
        cleanUp();

        // Whitespace is removed everywhere, not only trimmed: " com.a.Gen$ , com.b " becomes
        // "com.a.Gen$,com.b", giving the two prefixes com.a.Gen$ and com.b.
        newConfigString = StringRegexOperations.replaceAll(newConfigString, "\\s+", "");
        String[] patternStrings = StringRegexOperations.split(newConfigString, ",");
        for (String patternString : patternStrings)
        {
            // Skips the empty pieces left by doubled or trailing commas and by the empty default,
            // so no "" prefix ends up matching every class.
            if (patternString.length() != 0)
            {
                patterns.add(patternString);
            }
        }
    }


    @NodeProperty(key = "enable-generated-class-patterns", defaultValue = "false", description = "Sets whether the default value patterns should or should NOT be looked at")
    public void enableDefault(String enable)
    {
        // Any value other than "true" in any letter case, including null, yields false.
        defaultPatternsEnabled = Boolean.valueOf(enable);
    }


    /**
     * Folds frame hashes the way Arrays.hashCode does: for two frames with hashes a and b the
     * result is 31*(31+a)+b. Frame order matters, and an empty stack gives 1.
     */
    public int getHashCode(StackTraceElement[] stack, Map<String, String> renamedClasses)
    {
        int result = 1;
        for (StackTraceElement element : stack)
        {
            result = 31 * result + getNewHashCode(element, renamedClasses);
        }
        return result;
    }

    public boolean isGeneratedClass(StackTraceElement element)
    {
        return isGeneratedClass(element.getClassName());
    }

    /**
     * Checks user prefixes, then built-in substrings, then built-in prefix/suffix pairs, and
     * returns true on the first hit.
     */
    public boolean isGeneratedClass(String declaringClass)
    {
        for (String pattern : patterns)
        {
            if (declaringClass.startsWith(pattern))
            {
                return true;
            }
        }

        for (String containsFilter : CONTAINS_DEFAULTS)
        {
            if (declaringClass.contains(containsFilter))
            {
                return true;
            }
        }

        for (StartEndMatch startEndMatch : START_END_DEFAULTS)
        {
            if (startEndMatch.getStart() != null && declaringClass.startsWith(startEndMatch.getStart()) && startEndMatch.getEnd() != null && declaringClass.endsWith(startEndMatch.getEnd()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the hash of a relabelled frame on the first match, checking in the same order as
     * isGeneratedClass, except that the built-in lists count only when enabled. The label keeps
     * the method name and line, so $$EnhancerByCGLIB$$ classes with different suffixes collide
     * only at the same method and line.
     */
    private int getNewHashCode(StackTraceElement element, Map<String, String> renamedClasses)
    {
        for (String pattern : patterns)
        {
            if (element.getClassName().startsWith(pattern))
            {
                // e.g. the pattern com.a.Gen turns com.a.Gen42 into generated{com.a.Gen}.
                String newClassName = String.format(GENERATED_FORMAT_STRING, pattern);
                if (renamedClasses != null)
                {
                    // Records the original name against its label so callers can rewrite the
                    // frames they show; a null map skips this.
                    renamedClasses.put(element.getClassName(), newClassName);
                }
                return getHashCode(newClassName, element.getMethodName(), element.getLineNumber());
            }
        }

        if (defaultPatternsEnabled)
        {
            for (String containsFilter : CONTAINS_DEFAULTS)
            {
                if (element.getClassName().contains(containsFilter))
                {
                    String newClassName = String.format(GENERATED_FORMAT_STRING, containsFilter);
                    if (renamedClasses != null)
                    {
                        renamedClasses.put(element.getClassName(), newClassName);
                    }
                    return getHashCode(newClassName, element.getMethodName(), element.getLineNumber());
                }
            }

            for (StartEndMatch startEndMatch : START_END_DEFAULTS)
            {
                if (startEndMatch.getStart() != null && element.getClassName().startsWith(startEndMatch.getStart()) &&  startEndMatch.getEnd() != null && element.getClassName().endsWith(startEndMatch.getEnd()))
                {
                    String newClassName = String.format(GENERATED_START_END_FORMAT_STRING, startEndMatch.getStart(), startEndMatch.getEnd());
                    if (renamedClasses != null)
                    {
                        renamedClasses.put(element.getClassName(), newClassName);
                    }
                    return getHashCode(newClassName, element.getMethodName(), element.getLineNumber());
                }
            }
        }

        // With no match the frame's own hash is used, so ordinary frames still tell stacks apart.
        return element.hashCode();
    }

    private int getHashCode(String declaringClass, String methodName, int lineNumber)
    {
        int result;
        // Only the label, method name and line feed this hash; the file name is ignored.
        result = 31 * declaringClass.hashCode() + methodName.hashCode();
        result = 31 * result + lineNumber;
        return result;
    }


    void addPattern(String pattern)
    {
        patterns.add(pattern);
    }

    /**
     * Returns the live set, not a copy, so changes made through it affect matching.
     */
    Set<String> getPatterns()
    {
        return patterns;
    }

    /**
     * Empties the user prefixes only; the built-in lists stay as they are.
     */
    public void cleanUp()
    {
        patterns.clear();
    }

    /**
     * A prefix/suffix pair for the built-in list; both ends must match, and a null start or end
     * never matches because both checks test for null.
     */
    static class StartEndMatch
    {
        private final String start;
        private final String end;


        StartEndMatch(String start, String end)
        {
            this.start = start;
            this.end = end;
        }


        String getStart()
        {
            return start;
        }


        String getEnd()
        {
            return end;
        }
    }

}
