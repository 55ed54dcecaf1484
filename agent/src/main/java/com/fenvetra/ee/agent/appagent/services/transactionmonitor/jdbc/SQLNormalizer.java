/*
 * Turns a raw SQL string into a NormalizedQuery that holds a display string and one of the
 * category constants below, and rebuilds queries with bind values put into their placeholders.
 * getNormalizedQuery takes one of two paths. With no bind values and capture off, SQLTokenizer
 * reduces the text and supplies the statement type. Otherwise the raw text is kept, its category
 * comes from a keyword scan of its first 20 characters, and its bind map travels with it.
 * Substitution waits until NormalizedQuery.getNormalizedQuery is called, and it uses the same
 * quote-aware scan that getNumberOfBindVariablePlaceHolders counts with.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.sql.SQLTokenizer;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;

/**
 * A normalized query generator that attempts to reduce a SQL query string into a less specific variant suitable for
 * pattern-matching and generally more human-readable.
 *
 */
public class SQLNormalizer {

    static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SQLNormalizer");

    /**
     * Length of the prefix that contains scans for keywords, so a longer query is checked only in
     * its first 20 characters.
     */
    private static final int INT_SIZE_20 = 20;

    /**
     * Extra capacity added to the query length when sizing the substitution builder, leaving room
     * for values longer than their placeholders.
     */
    private static final int STRING_SIZE_16 = 16;

    /**
     * Category labels handed to NormalizedQuery; every category that getNormalizedQuery or
     * cheapSQLTypeFind assigns is one of these.
     */
    public static final String SQL_DELETE = "Delete";
    public static final String SQL_INSERT = "Insert";
    public static final String SQL_QUERY = "Query";
    public static final String SQL_UPDATE = "Update";
    public static final String DDL = "DDL";
    public static final String OTHER = "Other";
    public static final String STORED_PROC = "Stored Procedure";

    private static final String ORACLE_NUMBER = "oracle.sql.NUMBER";

    /**
     * Compared by identity in getBindVariableToString: a bind value that is this object prints as
     * an unquoted null, while a missing or Java null value prints as nothing.
     */
    public static final Object NULL_MARKER = new Object();

    /**
     * Keywords for cheapSQLTypeFind; they must stay lower case because getIndexOf lowercases only
     * the source characters before comparing.
     */
    private static final String INSERT = "insert";
    private static final String UPDATE = "update";
    private static final String DELETE = "delete";
    private static final String SELECT = "select";
    private static final String CALL = "call";
    private static final String CREATE = "create";
    private static final String DROP = "drop";
    private static final String ALTER = "alter";

    /**
	 * Returns the NormalizedQuery data for a RawSQLData instance.
	 */
	public static NormalizedQuery getNormalizedQuery(RawSQLData rawQuery) {
        String query = rawQuery.getRawSQL();
        // Text that is empty once trimmed gets a fixed label and the Other category without being
        // tokenized.
        if (StringOperations.isEmptyAfterTrim(query)) {
            return new NormalizedQuery("Empty Query", OTHER, null);
        }

        // With no injector, bind capture counts as off, so the tokenizer path is taken unless the
        // raw data already carries bind values.
        ServiceComponent injector = LifeCycleManager.getInjector();
        // Injector may be null
        boolean bindVarCaptured = false;
        if (injector != null) {
        	bindVarCaptured = injector.getJDBCConfiguration().areBindVariablesCaptured();
        }
        // Tokenizes only when no bind values are present and capture is disabled; the reduced
        // string then replaces the original and no bind map is kept.
        if (rawQuery.getBindVariables() == null && !bindVarCaptured) {
        	SQLTokenizer sqlTokenizer = new SQLTokenizer(query);
        	SQLTokenizer.StatementType statementType = sqlTokenizer.getStatementType();

    		String queryCategory;
            // Maps each tokenizer statement type onto a category label; any type not listed here
            // falls to Other.
            switch (statementType) {
                case INSERT:
                    queryCategory = SQL_INSERT;
                    break;
                case QUERY:
                    queryCategory = SQL_QUERY;
                    break;
                case UPDATE:
                    queryCategory = SQL_UPDATE;
                    break;
                case DELETE:
                    queryCategory = SQL_DELETE;
                    break;
                case CALLABLE:
                    queryCategory = STORED_PROC;
                    break;
                case DDL:
                    queryCategory = DDL;
                    break;
                default:
                	queryCategory = OTHER;
                	break;
            }
            return new NormalizedQuery(sqlTokenizer.getReducedString(), queryCategory, null);
        }

        // Bind path: the original text is kept so its placeholders line up with the bind map for
        // later substitution, and the category comes from the cheap keyword scan instead of the
        // tokenizer.
        return new NormalizedQuery(query, cheapSQLTypeFind(query), rawQuery.getBindVariables());
    }

    /**
     * Checks keywords in a fixed order: insert, update, delete, select, call, then
     * create/drop/alter. It returns the category of the first one that occurs anywhere in the
     * first 20 characters, ignoring case, and returns Query if none occurs. For example, "  SELECT
     * * FROM T" finds select at index 2 and yields Query, and "{call p(?)}" yields Stored
     * Procedure.
     */
    public static String cheapSQLTypeFind(String rawSQL) {
        if (contains(rawSQL, INSERT)) {
            return SQL_INSERT;
        } else if (contains(rawSQL, UPDATE)) {
                return SQL_UPDATE;
            } else if (contains(rawSQL, DELETE)) {
                    return SQL_DELETE;
                } else if (contains(rawSQL, SELECT)) {
                        return SQL_QUERY;
                    } else if (contains(rawSQL, CALL)) {
                            return STORED_PROC;
                        } else  if ((contains(rawSQL, CREATE)) || (contains(rawSQL, DROP)) || (contains(rawSQL, ALTER))) {
                                return DDL;
                            } else {
                                return SQL_QUERY;
                            }
    }

    private static boolean contains(String rawSql, String target) {
        // Caps the searched length at 20; a shorter string is searched whole, and a string shorter
        // than the keyword cannot match.
        int firstNChars = rawSql.length() > INT_SIZE_20 ? INT_SIZE_20 : rawSql.length();
        int result = SQLNormalizer.getIndexOf(rawSql, 0, firstNChars, target, 0, target.length(), 0);
        return result > -1;
    }

    /**
     * Works like String.indexOf but accepts CharSequence and ignores the case of the source.
     * The target is expected to be in lower case.
     */
    private static int getIndexOf(CharSequence source, int sourceOffset, int sourceCount,
            CharSequence target, int targetOffset, int targetCount,
            int fromIndex) {
        // Mirrors String.indexOf: a start at or past the end matches only an empty target, whose
        // position is reported as the source length.
        if (fromIndex >= sourceCount) {
            return (targetCount == 0 ? sourceCount : -1);
        }
        if (fromIndex < 0) {
            fromIndex = 0;
        }
        if (targetCount == 0) {
            return fromIndex;
        }

        char first = target.charAt(targetOffset);
        // Last start position where the whole target still fits. For a 20-character source and the
        // 6-character "insert" this is 14, and it is negative when the target is longer than the
        // source, so the loop never runs.
        int max = sourceOffset + (sourceCount - targetCount);

        for (int i = sourceOffset + fromIndex; i <= max; i++) {
            /* Look for first character. */
            if (Character.toLowerCase(source.charAt(i)) != first) {
                while (++i <= max && Character.toLowerCase(source.charAt(i)) != first);
            }

            /* Found first character, now look at the rest of target */
            if (i <= max) {
                int j = i + 1;
                int end = j + targetCount - 1;
                // Advances j while each following source character, lowercased, equals the target
                // character; reaching end means all targetCount characters matched.
                for (int k = targetOffset + 1; j < end && Character.toLowerCase(source.charAt(j)) == target.charAt(k); j++, k++);

                if (j == end) {
                    /* Found whole string. */
                    return i - sourceOffset;
                }
            }
        }
        return -1;
    }

    /**
     * @param bindVariables Constructs one query from the normalisedQuery and bindVariables. query should contain '?'
     * or ':name' parts and bindVariables object should be either a Map or Array
     * @return Query with the placeholder parts replaced by bindVariables string
     */
    static String constructQueryWithBindVariablesInserted(String normalizedQuery,
    		Object bindVariables, StringBuilder querySB) {
        // Builds the trace message only when tracing is on; arrays are formatted element by
        // element because an array's own toString does not show its contents.
        if (logger.isTraceEnabled()) {
        	if (bindVariables instanceof Object[]) {
        		logger.trace("Constructing complete SQL with query: " + normalizedQuery + " with bind variables: " +
        				StringOperations.objectArrayToString((Object[]) bindVariables));
        	} else {
        		logger.trace("Constructing complete SQL with query: " + normalizedQuery + " with bind variables: " + bindVariables.toString());
        	}
        }
        CharSequence queryChars = normalizedQuery;
        int length = queryChars.length();
        boolean inQuery = true;
        // index is the 1-based position of the next bind value. Each placeholder consumes one
        // value, left to right, so named placeholders are matched by position and not by name.
        for (int index = 1, i = 0; i < length; i++) {
            char c = queryChars.charAt(i);

            // Each single quote flips inQuery, so placeholders inside string literals are copied
            // as text; the quote itself is still appended by the else branch.
            if (c == '\'') {
                inQuery = !inQuery;
            }
            if ((c == ':') && inQuery) {
            	String val = getBindVariableToString(bindVariables, index);
                querySB.append(val);
                index++;
                // Skips the placeholder name's letters and digits so that neither the colon nor
                // the name reaches the output; in "A = :id1 AND" the value replaces ":id1" and
                // copying resumes at the space.
                for (; (i + 1 < length)
                        && (Character.isLetter(queryChars.charAt(i + 1)) || Character.isDigit(queryChars.charAt(i + 1))); i++);
            } else if ((c == '?') && inQuery) {
            	String val = getBindVariableToString(bindVariables, index);
                querySB.append(val);
                index++;
                continue;
            } else {
                querySB.append(c);
            }
        }

        // Returns everything in the builder, including any text it held before this call.
        return querySB.toString();
	}

	private static String getBindVariableToString(Object bindVariables, int index) {
		Object ret = null;
		if (bindVariables instanceof Object[]) {
			// Arrays are zero-based, so the 1-based placeholder index is shifted down by one; maps
			// are looked up by the 1-based index itself.
			ret = ((Object[]) bindVariables)[index-1];
		} else if (bindVariables instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<Integer, Object> mapBindVariables = (Map<Integer, Object>)bindVariables;
			ret = mapBindVariables.get(index);
		}
		// A missing entry, a null value, or a container that is neither an array nor a Map all
		// produce an empty string.
		if (ret == null) {
			return "";
		} else {
			// Oracle NUMBER values are matched by class name and read through reflection. Their
			// stringValue is returned without quotes, and if the call fails the code falls through
			// to the quoted toString form.
			if (ReflectionUtility.getClassName(ret).equals(ORACLE_NUMBER)){
				try {
					return (String)ReflectionUtility.invokeSimpleGetter(ret, "stringValue");
				} catch (ReflectionException e) {
					if (logger.isDebugEnabled()) {
						logger.debug("Could not get stringValue() of " + ret);
					}
				}
			}
			if (ret == NULL_MARKER) {
				return "null";
			}
			// Any other value is wrapped in single quotes, so 5 becomes '5'.
			return '\'' + ret.toString() + '\'';
		}
	}


	/**
	 * Counts placeholders with the same quote toggling and name skipping as the substitution loop,
	 * so the count equals the number of values substitution consumes; for "A = :id AND B = ? AND C
	 * = ':x'" the result is 2.
	 */
	public static int getNumberOfBindVariablePlaceHolders(String rawSql) {
		CharSequence queryChars = rawSql;
        boolean inQuery = true;
        int n = 0;

        for (int i = 0; i < queryChars.length(); i++) {
            char c = queryChars.charAt(i);

            if (c == '\'') {
                inQuery = !inQuery;
            }
            if ((c == ':') && inQuery) {
                n++;
                for (; (i + 1 < queryChars.length())
                        && (Character.isLetter(queryChars.charAt(i +1)) || Character.isDigit(queryChars.charAt(i + 1))); i++);
            } else if ((c == '?') && inQuery) {
                n++;
            }
        }
        return n;
	}



	private static String constructQueryWithBindVariablesInserted(
			String normalizedQuery, Map<Integer,Object> bindVariables) {
		// Sizes the builder at the query length plus 16 so typical substitutions fit without
		// regrowing.
		StringBuilder querySB = new StringBuilder(normalizedQuery.length() + STRING_SIZE_16);
        return constructQueryWithBindVariablesInserted(normalizedQuery, bindVariables, querySB);
	}

	/**
     * Data holder for a modified query.
     */
    public static class NormalizedQuery {

        private String normalizedQuery;
        private String queryCategory;
        private Map<Integer, Object> bindVariables;

        /**
         * Uppercases the text using English locale rules, so both the reduced form and the raw
         * form are stored in upper case; bind values are not affected because they are inserted
         * later.
         */
        NormalizedQuery(String normalizedQuery, String queryCategory, Map<Integer, Object> bindVariables) {
            this.normalizedQuery = StringOperations.toUppercaseEnglishLocale(normalizedQuery);
            this.queryCategory = queryCategory;
            this.bindVariables = bindVariables;
        }

        /**
         * Substitutes bind values on every call when a non-empty map is present, producing a new
         * string each time; otherwise it returns the stored text.
         */
        public String getNormalizedQuery() {
        	if (bindVariables != null && bindVariables.size() > 0) {
        		return constructQueryWithBindVariablesInserted(normalizedQuery, bindVariables);
        	} else {
        		return normalizedQuery;
        	}
        }

        /**
         * Stores the text as given, without the uppercasing that the constructor applies.
         */
        public void setNormalizedQuery(String normalizedQuery) {
            this.normalizedQuery = normalizedQuery;
        }

        public String getQueryCategory() {
            return queryCategory;
        }

        public void setQueryCategory(String queryCategory) {
            this.queryCategory = queryCategory;
        }
    }

    /**
     * Prints the normalized form of a sample select passed with no bind values, so the output
     * depends on whether an injector reports bind capture.
     */
    public static void main(String[] args) {
    	String sql = "select this_.id as id2_0_, this_.item_id as item2_2_0_, this_.user_id as user3_2_0_ from cart this_";
    	System.out.println("" + SQLNormalizer.getNormalizedQuery(new RawSQLData(sql, null, 0)).getNormalizedQuery());
    }
}
