/*
 * Writes a readable text dump of objects met during an object graph traversal, one file per
 * traversal. beforeStartingObjectGraphTraversal opens the file and must run first. Each
 * writeContent call then appends one block for one object, and
 * afterCompletionOfObjectGraphTraversal closes the file. Every line is built in a StringBuilder
 * and passed to writeEntry, which writes it and empties the builder, so one builder serves a whole
 * block. Nested values are not followed: references print as identity hash codes with class names,
 * strings, numbers, characters and booleans print inline, and primitive arrays print element by
 * element.
 */
package com.fenvetra.ee.util.memory.calc;

import com.fenvetra.ee.util.logging.ILogger;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class ContentDumpHelper {

    /**
     * Full path of the current dump file. It is set to null once the traversal completes, after
     * which getContentDumpFileName returns null.
     */
    private StringBuilder contentDumpFileName = new StringBuilder();
    /**
     * Created on first use and kept across traversals. The date pattern gives month abbreviation,
     * day and year, and the time pattern gives 24-hour hours, minutes and seconds joined by
     * underscores, so the result fits in a file name.
     */
    private SimpleDateFormat dateFormat, timeFormat;

    private PrintWriter writer;
    private ILogger logger;

    private FieldCache fieldCache;
    /**
     * Gates every write. It is false until the file opens and stays false if opening fails, so
     * writeContent and afterCompletionOfObjectGraphTraversal then do nothing.
     */
    private boolean initialized = false;
    /**
     * The "value" field of StringBuilder's superclass, which lets writeEntry read the builder's
     * backing array without copying. It stays null when the field is not found or the lookup
     * throws.
     */
    private Field _valueField = null;

    /**
     * Resets the file name, then builds dir + separator + "MemoryDump_" + date + "_" + time + "_"
     * + registeredNameForObject + ".dump" and opens a PrintWriter on it, replacing any file of
     * that name. It must be called before writeContent for anything to be dumped.
     */
    void beforeStartingObjectGraphTraversal(String agentRuntimeLogsDir, String registeredNameForObject, FieldCache _fieldCache, ILogger _logger) {
        this.fieldCache = _fieldCache;
        this.logger = _logger;
        /*
         * Initialize the content file dump.
         */
        contentDumpFileName = new StringBuilder();
        try {
            if (null == dateFormat) {
                dateFormat = new SimpleDateFormat("MMMddyyyy");
                timeFormat = new SimpleDateFormat("HH_mm_ss"); //24 hr time format
            }

            contentDumpFileName.append(agentRuntimeLogsDir).append(File.separator);

            Date now = new Date();
            contentDumpFileName.append("MemoryDump").append("_").append(dateFormat.format(now))
                    .append("_").append(timeFormat.format(now)).append("_").append(registeredNameForObject).append(".dump");
            writer = new PrintWriter(contentDumpFileName.toString());
            try {
                // Errors here are swallowed. Without the field, writeEntry copies the characters
                // out instead, so the dump still works.
                Field[] fields = StringBuilder.class.getSuperclass().getDeclaredFields();
                for (Field field : fields) {
                    if ("value".equals(field.getName())) {
                        _valueField = field;
                        _valueField.setAccessible(true);
                        break;
                    }
                }
            } catch (Throwable e) {
            }
            initialized = true;
            logger.info("Initialized content dump writer to file [" + contentDumpFileName.toString() + "]");
        } catch (Exception ex) {
            initialized = false;
            logger.error("Error occurred while accessing file [" + contentDumpFileName.toString() + "], exception : ", ex);
            try {
                closeAnyIOStreams();
            } catch (Exception e) {
                logger.warn("Unable to close stream for file [" + contentDumpFileName.toString() + "], exception : ", e);
            }
        }
    }

    /**
     * Only an initialized dump is closed. Otherwise the file name is kept and the method returns
     * at once.
     */
    void afterCompletionOfObjectGraphTraversal() {
        if (!initialized) {
            return;
        }
        if (contentDumpFileName != null) {
            logger.info("Writing object content dump to [" + contentDumpFileName.toString() + "]");
        }
        // Cleared before closing, so getContentDumpFileName returns null from here on.
        contentDumpFileName = null;
        closeAnyIOStreams();
    }

    public String getContentDumpFileName() {
        if (contentDumpFileName != null) {
            return contentDumpFileName.toString();
        }
        return null;
    }

    /**
     * Any Throwable from dumping is logged and swallowed, so one bad object cannot stop the
     * caller's traversal.
     */
    void writeContent(Object obj) {
        try {
            _writeContent(obj);
        } catch (Throwable t) {
            logger.error("Error occurred while writing content dump, ", t);
        }
    }

    /**
     * Writes one block: a header line "Object : <identityHash> (class)" indented two spaces, then
     * detail lines indented four, then a dashed separator from the final writeEntry. An
     * ArrayMarker is first replaced by the object it holds.
     */
    void _writeContent(Object obj) {
        if (!initialized) {
            return;
        }
        if (null == obj) {
            return;
        }
        StringBuilder sb = new StringBuilder(256);
        final int level = 1;
        indent(sb, level);
        Class cls = obj.getClass();
        if (obj instanceof ArrayMarker) {
            cls = ((ArrayMarker) obj).object.getClass();
            obj = ((ArrayMarker) obj).object;
        }
        if (cls.isArray()) {
            if (!cls.getComponentType().isPrimitive()) { //is non primitive array so iterate and write its content
                // The component type is not primitive, so this is a reference array and can be
                // read as Object[].
                Object[] arr = (Object[]) obj;
                Class type = arr.getClass().getComponentType();
                sb.append("Object : ").append("<").append(System.identityHashCode(arr)).append(">").append(" (")
                        .append(cls).append(" )");
                if (logger.isTraceEnabled()) {
                    logger.trace(sb.toString());
                }
                writeEntry(writer, sb, false);
                for (int i = 0; i < arr.length; i++) {
                    Object element = arr[i];
                    if (null == element) {
                        continue;
                    }
                    // Map entry arrays are recognized by the array's component type, not by each
                    // element's class. dumpEntry writes key and value on their own lines and
                    // leaves the builder empty, so the writeEntry after this branch adds an empty
                    // line.
                    if ((type == FieldCache.hmEntryClazz)) {
                        dumpEntry(element, writer, sb, FieldCache.hmEntryFields, level + 1);
                    } else if ((type == FieldCache.htEntryClazz)) {
                        dumpEntry(element, writer, sb, FieldCache.htEntryFields, level + 1);
                    } else if ((type == FieldCache.chmEntryClazz)) {
                        dumpEntry(element, writer, sb, FieldCache.chmEntryFields, level + 1);
                    } else if ((element instanceof Character
                            || element instanceof String
                            || element instanceof Number || element instanceof java.lang.Boolean
                            || element instanceof AtomicBoolean)) {
                        indent(sb, level + 1);
                        sb.append(element).append(" : ").append(" ( ").append(element.getClass()).
                                append(" )");
                    } else if (!(element.getClass().isArray() && element.getClass().getComponentType().isPrimitive())) {
                        indent(sb, level + 1);
                        sb.append("Object : ").append("<").append(System.identityHashCode(element)).append(">").
                                append(" (").append(element.getClass()).append(" )");
                        if (logger.isTraceEnabled()) {
                            logger.trace(sb.toString());
                        }
                    } else {
                        indent(sb, level + 1);
                        sb.append("Object : ").append("<").append(System.identityHashCode(element)).append(">")
                                .append(" (").append(element.getClass()).append(" )");
                        if (logger.isTraceEnabled()) {
                            logger.trace("cls name [" + element.getClass() + "]");
                        }
                        writeEntry(writer, sb, false);
                        int len = Array.getLength(element);
                        // Each element adds 2 to inARow, and a line is flushed once inARow passes
                        // 30, giving 16 values per line. After index 15 inARow is 32, so at index
                        // 16 the line is written and the count restarts. Each value is preceded by
                        // four spaces.
                        int maxInARow = 30;
                        int inARow = 0;
                        for (int index = 0; index < len; index++) {
                            if (inARow > maxInARow) {
                                inARow = 0;
                                writeEntry(writer, sb, false);
                            }
                            indent(sb, level + 1);
                            Object elem = Array.get(element, index);
                            sb.append(elem).append(",");
                            inARow += 2;
                        }
                    }
                    // Ends this element's line; the array's header line was written before the
                    // loop.
                    writeEntry(writer, sb, false);
                }
            } else {
                sb.append("Object : ").append("<").append(System.identityHashCode(obj)).append(">").append(" (")
                        .append(cls).append(" )");
                if (logger.isTraceEnabled()) {
                    logger.trace("cls name [" + cls + "]");
                }
                writeEntry(writer, sb, false);
                int len = Array.getLength(obj);
                int maxInARow = 30;
                int inARow = 0;
                for (int i = 0; i < len; i++) {
                    if (inARow > maxInARow) {
                        inARow = 0;
                        writeEntry(writer, sb, false);
                    }
                    indent(sb, level + 1);
                    Object element = Array.get(obj, i);
                    sb.append(element).append(",");
                    inARow += 2;
                }
            }
        } else if (obj instanceof Character
                || obj instanceof String
                || obj instanceof Number || obj instanceof java.lang.Boolean
                || obj instanceof AtomicBoolean) {
            sb.append(obj).append(" : ").append(" ( ").append(obj.getClass()).append(" )");
        } else {
            sb.append("Object : ").append("<").append(System.identityHashCode(obj)).append(">")
                    .append(" (").append(cls).append(" )");
            if (logger.isTraceEnabled()) {
                logger.trace(sb.toString());
            }
            writeEntry(writer, sb, false);
            // Only the fields FieldCache keeps are listed, one line each: non-static reference
            // fields it has not filtered out, cached per class. Null fields are skipped.
            FieldWrapper[] fields = fieldCache.getAllFilteredDeclaredFields(cls);
            for (FieldWrapper wrapper : fields) {
                wrapper.field.setAccessible(true);
                try {
                    Object fieldValue = wrapper.field.get(obj);
                    if (null == fieldValue) {
                        continue;
                    }
                    // An AtomicReference is unwrapped one level so its current value is shown. An
                    // empty one is skipped like a null field.
                    if (fieldValue instanceof AtomicReference) {
                        fieldValue = ((AtomicReference) fieldValue).get();
                        if (null == fieldValue) {
                            continue;
                        }
                    }
                    indent(sb, level + 1);
                    if (fieldValue instanceof Character
                            || fieldValue instanceof String
                            || fieldValue instanceof Number || fieldValue instanceof java.lang.Boolean
                            || fieldValue instanceof AtomicBoolean) {
                        sb.append(wrapper.field.getName()).append(" : ").append(fieldValue).append(" ( ").append(fieldValue.getClass()).
                                append(" )");
                    } else {
                        sb.append(wrapper.field.getName()).append(" : ").append("<").append(System.identityHashCode(fieldValue)).append(">").append(" (").append(fieldValue.getClass()).
                                append(" )");
                    }
                    writeEntry(writer, sb, false);
                } catch (IllegalAccessException e) {
                    logger.warn("Exception while accessing field [" + wrapper + "], ", e);
                }
            }
        }
        // Flushes whatever remains in the builder, then the dashed separator that closes the
        // block. For the object and reference-array cases the builder is already empty, so this
        // writes an empty line first.
        writeEntry(writer, sb, true);
    }

    /**
     * Appends two spaces per level: level 1 gives 2 spaces, level 2 gives 4.
     */
    private void indent(StringBuilder sb, int level) {
        for (int j = 0; j < 2 * level; j++) {
            sb.append(" ");
        }
    }

    /**
     * Writes two lines, "key : ..." then "value : ...", reading the entry through the cached key
     * and value Field handles. A null key or value still yields a line holding only the indent.
     * Keys print inline only for characters, strings and numbers, while values also print booleans
     * and AtomicBoolean inline.
     */
    private void dumpEntry(Object entry, PrintWriter writer, StringBuilder sb, EntryFieldWrapper entryFields, int level) {
        try {
            indent(sb, level);
            Object key = entryFields.key.get(entry);
            if (null != key) {
                if (key instanceof Character
                        || key instanceof String
                        || key instanceof Number) {
                    sb.append("key : ").append(key).append(" ( ").append(key.getClass()).append(" )");
                } else {
                    // Identity hashes here are padded with spaces, as in "< 123 >", unlike the
                    // "<123>" form used in _writeContent.
                    sb.append("key : ").append("<").append(" ").append(System.identityHashCode(key)).append(" >").append(" ( ").append(key.getClass()).append(" )");
                }
            }
            writeEntry(writer, sb, false);
            indent(sb, level);
            Object value = entryFields.value.get(entry);
            if (null != value) {
                if (value instanceof Character
                        || value instanceof String
                        || value instanceof Number || value instanceof java.lang.Boolean
                        || value instanceof AtomicBoolean) {
                    sb.append("value : ").append(value).append(" ( ").append(value.getClass()).append(" )");
                } else {
                    sb.append("value : ").append("<").append(" ").append(System.identityHashCode(value)).append(" >").append(" ( ").append(value.getClass()).append(" )");
                }
            }
            writeEntry(writer, sb, false);
        } catch (IllegalAccessException e) {
            logger.warn("Exception handling map entry[" + entry + "], ", e);
        }
    }

    /**
     * Writes exactly sb.length() characters, since the backing array is usually longer than the
     * content, then a line break and, when isEnd is set, the separator. setLength(0) empties the
     * builder but keeps its capacity for the next line.
     */
    private void writeEntry(PrintWriter writer, StringBuilder sb, boolean isEnd) {
        //Cast and access the StringBuilder char value (internal field)
        boolean written = false;
        try {
            if (null != _valueField) {

                char[] valueChars = (char[]) _valueField.get(sb);
                writer.write(valueChars, 0, sb.length());
                written = true;

            }

        } catch (Throwable e) {
        }
        // The direct read was unavailable or failed, for example because the backing array is not
        // a char[], so the content is copied out first.
        if (!written) {
            char[] temp = new char[sb.length()];
            sb.getChars(0, sb.length(), temp, 0);
            writer.write(temp);
        }
        writer.println();
        if (isEnd) {
            writer.println("------------------------------------------------------------------------------------------------------");
        }
        sb.setLength(0);
    }

    /**
     * Nulling the writer makes any further call do nothing.
     */
    private void closeAnyIOStreams() {
        if (null != writer) {
            writer.flush();
            writer.close();
            writer = null;
        }
    }
}
