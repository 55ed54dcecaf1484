package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;

import java.util.HashMap;
import java.util.Map;

/**
 * A class to represent the contents of the object. Includes size by field name and contained objects.
 *
 */
public class ObjectHistogram
{

	public static final String SEPARATOR = ":";
	public static final char NEW_LINE = '\n';
	/** Must be unique to this tree of objects.*/
	private long id;

	private String name;

	private String className;

	/** Size in bytes of the object. */
	private long size;
	/** Map of field name to instance count.*/
	private Map<String, IAgentAtomicInteger> containedObjectCount;
	/** Map of field name to accumulated size of objects in bytes.*/
	private Map<String, IAgentAtomicLong> containedObjectSize;

	/**
	 * A message set by the calculator when something anomalous occurs, i.e. a
	 * collection had more stuff than we visited or an infinite loop was
	 * detected.
	 */
	private String errorMessage;

	public ObjectHistogram(long id, String name, String className, long size,
						   Map<String, IAgentAtomicInteger> containedObjectCount,
						   Map<String, IAgentAtomicLong> containedObjectSize, String errorSummary)
	{
		this.id = id;
		this.name = name;
		this.className = className;
		this.size = size;
		// The maps are stored by reference, not copied, so later updates by the caller show
		// through.
		this.containedObjectCount = containedObjectCount;
		this.containedObjectSize = containedObjectSize;
		this.errorMessage = errorSummary;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}

	public  long getSize()
	{
		return size;
	}

	/**
	 * Returns the live map, so callers see and can make changes to the histogram's counts.
	 */
	public Map<String, IAgentAtomicInteger> getContainedObjectCount()
	{
		return containedObjectCount;
	}

	/**
	 * Returns the instance counts and sizes as a {@link Map} with the key as the type and the value as
	 * [instance count]:[ size by bytes].
	 *
	 * @return see description.
	 */
	public Map<String,String> getContainedObjectDetailAsMap()
	{
		// Assumes every key in the count map is also in the size map; a missing size key throws
		// NullPointerException. For count 3 and size 48 the value is "3:48".
		Map<String,String> map = new HashMap<String,String>(containedObjectCount.size());
		for (String key : containedObjectCount.keySet())
		{
			// Count and size are read separately, so under concurrent updates the pair may not be
			// from one moment.
			StringBuilder value = new StringBuilder().append(containedObjectCount.get(key).get()).append(SEPARATOR).
					append(containedObjectSize.get(key).get());
			map.put(key, value.toString());
		}
		return map;
	}

	/**
	 * Returns a new map each call; changes to it do not affect the histogram.
	 */
	public Map<String,String> getContainedObjectCountAsMap()
	{
		Map<String,String> map = new HashMap<String,String>();
		for (String key : containedObjectCount.keySet())
		{
			map.put(key, String.valueOf(containedObjectCount.get(key).get()));
		}
		return map;
	}

	public  Map<String, IAgentAtomicLong> getContainedObjectSize()
	{
		return containedObjectSize;
	}

	public Map<String,String> getContainedObjectSizeAsMap()
	{
		Map<String,String> map = new HashMap<String,String>();
		for (String key : containedObjectSize.keySet())
		{
			map.put(key, String.valueOf(containedObjectSize.get(key).get()));
		}
		return map;
	}

	@Override
	public String toString()
	{
		StringBuilder objectLogSummary = new StringBuilder();
		// No separator precedes "Total Size", so it runs straight on after the class name.
		objectLogSummary.append("id " + id + ", name " + name + ", classname " + className);
		objectLogSummary.append("Total Size = ").append(getSize());
		objectLogSummary.append(NEW_LINE).append("Content Summary");
		for (String s : getContainedObjectCount().keySet())
		{
			// Appends the atomic holders themselves, relying on their toString for the numbers; a
			// size key missing for a count key prints null.
			objectLogSummary.append(NEW_LINE).append(s).append(": instance count [")
					.append(getContainedObjectCount().get(s)).append("], size in bytes [")
					.
					append(getContainedObjectSize().get(s)).append(']');
		}
		objectLogSummary.append(NEW_LINE);
		return objectLogSummary.toString();
	}


}
