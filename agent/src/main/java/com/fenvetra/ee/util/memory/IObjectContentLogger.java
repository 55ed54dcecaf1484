package com.fenvetra.ee.util.memory;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Interface for logging (parts of) object contents.
 *
 */
public interface IObjectContentLogger
{

	/**
	 * Sets the maximum file size limit for the log files.
	 *
	 * @param maxFileSize
	 *            desired limit
	 */
	public void setMaxFileSize(long maxFileSize);

	/**
	 * Logs the given objects.
	 *
	 * @param root
	 *            this will be not null
	 * @param name
	 * @param id
	 *            if the object is top level metric tree, then this id ends with
	 *            -1
	 * @param contents
	 * @param mapContents
	 */
	public void logObjectContent(Object root, String name, long id, Set<Collection<Object>> contents,
			Set<Map<Object, Object>> mapContents);

}
