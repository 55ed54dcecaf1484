package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.util.string.StringOperations;

/**
 * Static helpers only; the private constructor prevents instantiation.
 */
public final class TibcoSelfServiceHelper {

	private TibcoSelfServiceHelper(){}

	/**
	 * <p>Returns the node name based on the value determined from the <code>wrapper.tra.file</code> system property.
	 * The value is determined based on splitting up the value of the property by doing following:
	 * <ul>
	 *   <li>Assuming everything after the last delimiter, dirSep (forward '/' or back '\') is the tra file name</li>
	 *   <li>Assuming everything upto the last '.' is the tra archive name</li>
	 * </ul>
	 * </p>
	 *
	 *
	 * @param traFilePath Path to the tra file obtained from the <code>wrapper.tra.file</code> system property.
	 * @return the tra name, or null if the path is empty
	 */
	static String getTraName(String traFilePath){
		if(StringOperations.isEmpty(traFilePath)){
			return null;
		}
		// Splits on either slash or backslash, so mixed separators work. Example:
		// "C:\\tra/bw\\app.tra" gives "app.tra", which then yields "app".
		String[] tokens = traFilePath.split("[\\\\/]");
		// A path ending in a separator leaves an empty last token, and split drops trailing
		// empties; e.g. "a/b/" yields "b".
		String traName = tokens[tokens.length - 1];
		if(!StringOperations.isEmpty(traName)){
			int index = traName.lastIndexOf(".");
			// Only the last dot is removed, so "my.app.tra" becomes "my.app"; names without a dot
			// are kept whole.
			if(index != -1){
				traName = traName.substring(0, index);
			}
		}
		return traName;
	}
}
