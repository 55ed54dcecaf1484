/*
 * Decides whether a learned event is reported, and manages the exclude file that silences chosen
 * events. Each check asks LearnedEventUtils for the event matching the current stack, and returns
 * -1 when that event is excluded or suppressed. processExistingExcludeFile loads earlier records
 * as excluded events. writeExcludeFileRecords appends the selected ids through one stream that
 * stays open, and a shutdown hook writes every event.
 */
package com.cisco.argento.events.learning;

import com.cisco.argento.loadhandlers.BootstrapLoadHandler;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LearnedEventExcludeUtils
{

	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final LearnedEventUtils learnedEventUtils;
	
	public LearnedEventExcludeUtils (MTAgentTenantAPI mtAgentTenantAPI, LearnedEventUtils learnedEventUtils)
	{
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.learnedEventUtils = learnedEventUtils;
	}

	public static final int IS_EXCLUDED_OR_SUPPRESSED = -1;
	
	public long isLearnedEventExcludedOrSuppressed(boolean isBlocking, int type, String[] args, String skipTo, 
    		String msg, long quietPeriod)
	{
		// A null stack makes the lookup capture a fresh stack trace inside LearnedEventUtils.
		return isLearnedEventExcludedOrSuppressed(isBlocking, type, args, skipTo, null, msg, quietPeriod);
	}

	public long isLearnedEventExcludedOrSuppressed(boolean isBlocking, int type, String[] args, String skipTo, 
    		StackTraceElement[] existingStackTraceElements, String msg, long quietPeriod)
	{
		LearnedEvent learnedEvent = learnedEventUtils.getLearnedEvent(type, args, skipTo, existingStackTraceElements);
		if (learnedEvent.isExcluded()) return IS_EXCLUDED_OR_SUPPRESSED;
	
		// Blocking events are never held back by the quiet period; other events ask shouldEvent.
		boolean doEvent = isBlocking? true : learnedEvent.shouldEvent(quietPeriod);
		learnedEvent.update(doEvent, msg, quietPeriod);
		return !doEvent ? IS_EXCLUDED_OR_SUPPRESSED : learnedEvent.getSuppressedEventsDelta();
	}
	
	/**
	 * Opened on the first write in append mode, then reused; this class never closes it.
	 */
	private FileOutputStream excludeFileStream = null;

	private String getExcludeFileName()
	{
		return(mtAgentTenantAPI.getLogsDir() + File.separator + BootstrapLoadHandler.getAppdAppName() + "_excludeFile.csv");
	}
	
	public void processExistingExcludeFile()
	{
		try
		{
			File f = new File(getExcludeFileName());
			if (!f.exists()) return;

			final List<String> excludeList = mtAgentTenantAPI.readLinesFromFile(getExcludeFileName());

			for (String exclude : excludeList)
	        {
				LearnedEvent learnedEvent = new LearnedEvent();
				learnedEvent.readExcludeFileRecord(exclude);
				learnedEvent.excluded = true;
	            // Re-added under its stored key, so addLearnedEvent gives it a new id equal to the
	            // map size; a malformed line stops the loop, and the lines before it stay loaded.
	            learnedEventUtils.addLearnedEvent(learnedEvent.key, learnedEvent);
	        }
			mtAgentTenantAPI.log("Processed the exclude file " + getExcludeFileName());
		}
		catch (Exception e)
		{
			mtAgentTenantAPI.log("Could not process the exclude file " + e.toString());
		}
	}

	public void registerShutdownHookToWriteLearnedExcludeList()
	{
		mtAgentTenantAPI.addShutdownHookExt(new Runnable()
		{
			@Override
			public void run()
			{
	            String results = writeExcludeFileRecords("*");
	            mtAgentTenantAPI.log(results);
			}
		});
	}

	public String writeExcludeFileRecords(String excludes)
	{
		try 
		{
			if (excludeFileStream == null)
				excludeFileStream = new FileOutputStream(getExcludeFileName(), true);
			
	        // Ids run from 1 to the map size, so "*" expands against the current size.
	        List<String> excludeList = processExcludeList(excludes, learnedEventUtils.getLearnedEventMap().size());

	        int records = 0;
	        for (LearnedEvent record : learnedEventUtils.getLearnedEventMap().values())
	        {
	        	// Events already excluded are skipped, so a manual call followed by the shutdown
	        	// hook writes no duplicate records.
	        	if (!record.isExcluded() && excludeList.contains(record.getId()))
	        	{
	        		records++;
	        		record.writeExcludeFileRecord(excludeFileStream);
	        	}
	        }

	        return("Added " + records + " records to the Event exclude file " + getExcludeFileName());
		}
		catch (Exception e) 
		{
			return("Could not write Exclude File Record: " + e.toString());
		}	
	}

	public List<String> processExcludeList(String excludes, int maxId)
	{
		// "2,4-6" gives ["2","4","5","6"], and "*" with maxId 3 gives ["1","2","3"]; entries are
		// not trimmed, so " 3" matches no id, and a reversed range like "6-4" adds nothing.
		List<String> excludeList = Arrays.asList(excludes.split(","));

		List<String> finalExcludeList = new ArrayList<String>();

		for (String exclude : excludeList)
		{
		    if (exclude.contains("*"))
		    {
		        for (int i = 1; i < maxId+1; i++) finalExcludeList.add(Integer.toString(i));
		    }
		    else if (exclude.contains("-"))
		    {
		    	int index = exclude.indexOf("-");
		        // Non-numeric range ends throw NumberFormatException, which
		        // writeExcludeFileRecords reports in its returned message.
		        int[] args = new int[]{Integer.parseInt(exclude.substring(0, index)), Integer.parseInt(exclude.substring(index+1))};
		        for (int i = args[0]; i < args[1]+1; i++) finalExcludeList.add(Integer.toString(i));
		    }
		    else finalExcludeList.add(exclude);
		}
		return(finalExcludeList);
	}

}
