/*
 * Holds one learned event: its key, type index, arguments, stack, an occurrence count with summed
 * latency, and an excluded flag. writeExcludeFileRecord turns the event into one line delimited by
 * ":::", and readExcludeFileRecord parses that line back. getStack builds and caches the stack
 * text that ends each line.
 */
package com.cisco.argento.events.learning;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.events.TrackEvents;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.FileOutputStream;

import lombok.Getter;

public class LearnedEvent extends TrackEvents
{
    @Getter String key;
    @Getter int type;
    @Getter String[] args;
    /**
     * latency is the sum of every value passed to update, not an average, and instances counts
     * those calls.
     */
    @Getter long latency, instances;
    private String stack;
    @Getter boolean excluded;
    /**
     * LearnedEventUtils.addLearnedEvent sets this to the map size at insertion, and
     * writeExcludeFileRecords matches it against the selected ids.
     */
    @Getter String id;
    
    @Getter StackTraceElement[] stackTraceElements;
    
    public static final int LEARNED_TYPE_PERMISSION = 0;
    public static final int LEARNED_TYPE_EXCEPTION = 1;
    public static final int LEARNED_TYPE_GENERIC = 2;
    public static final int LEARNED_TYPE_OTHER = 3;
    
    public static final String OTHER_KEY = "Other";
    
    private final String[] learnedEventTypes = new String[]{"Permission", "Exception", "Generic", "Other"}; 
    /**
     * Indexed [type][argIndex], so args must have no more entries than the row for its type, or
     * getArgString throws.
     */
    private final String[][] argNames = new String[][]{{"Permission", "action", "target"}, 
        {"Exception", "Message"}, {"Event", "Message"}, {"Other"}};
  
    private final String DELIMITER = ":::";
    private final String NO_STACK = "NoStack";
    
    public LearnedEvent(String key, int type, String[] args, StackTraceElement[] stackTraceElements)
    {
    	super(null);
        this.key = key;
        this.type = type;
        this.args = args;
        // With stack recording off, an empty array is kept and getStack returns NO_STACK.
        this.stackTraceElements = AgentPolicy.getPolicy().isEventTrackLearnedEventsRecordStack() ? 
        		stackTraceElements : new StackTraceElement[0];
    }

    public LearnedEvent()
    {
    	super(null);
    }
    
    public void update(long latency)
    {
        instances++;
        this.latency += latency;
    }
    
    public void setExcluded(boolean yesNo) 
    {
    	this.excluded = yesNo;
    }

    public void writeExcludeFileRecord(FileOutputStream fos) throws Exception
    {
        String record = null;
        	
        StringBuilder sbuf = new StringBuilder();
        for (int i = 0; i < args.length; i++)
        {
            if (sbuf.length() > 0) sbuf.append(DELIMITER);
            // Carriage returns and newlines become spaces so each record stays on one line.
            sbuf.append(String.valueOf(args[i]).replace('\r', ' ').replace('\n', ' '));
        }
        // Key "k", type 1, args {"a","b\nc"} and stack "<br>x" give "k:::1:::a:::b c:::<br>x" plus
        // a newline; calling getStack here means stack is non-null for the check below.
        record = key + DELIMITER + type + DELIMITER + sbuf.toString() + DELIMITER + getStack() + "\n";
        if (stack.length() == 0) throw new Exception("Invalid stack, it's empty...");
        // excluded is set only after the write succeeds, so a failed record is picked up again by
        // a later writeExcludeFileRecords.
        fos.write(record.getBytes());
        this.excluded = true;
    }
    
    public String getStack()
    {
    	if (!AgentPolicy.getPolicy().isEventTrackLearnedEventsRecordStack()) {
    		stack = NO_STACK;
    		return NO_STACK;
    	}
    	
        if (stack != null) return stack;
    
        StringBuilder sbuf = new StringBuilder();
        // Elements before the index returned for this key are skipped; if that index is at or past
        // the end, the stack is empty and writeExcludeFileRecord throws.
        int start = ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class).getStackIdValue(key, 0);
        for (int i = start; i < stackTraceElements.length; i++)
        {
            StackTraceElement element = stackTraceElements[i];
            sbuf.append("<br>" + element);
        }
        stack = sbuf.toString();
        return stack;
    }
    
    public String getTypeName() {return(learnedEventTypes[type]);}
    
    public String getArgString(boolean forHTML)
    {
        StringBuilder sbuf = new StringBuilder();
        for (int i = 0; i < args.length; i++)
        {
            // A separator follows every argument, so the result ends with ", " or "<br><br>".
            sbuf.append(argNames[type][i] + ": " + args[i]);
            if (forHTML) sbuf.append("<br><br>");
            else sbuf.append(", ");
        }
        return(sbuf.toString());
    }
    
    public void readExcludeFileRecord(String record) throws Exception
    {	
    	 // Field 0 is the key, field 1 the type, the last field the stack, and everything between
    	 // is args, so "k:::1:::a:::b:::<br>x" gives args {"a","b"}.
    	 String[] recordArgs = record.split(DELIMITER);
    	 this.key = recordArgs[0];
         this.type = Integer.parseInt(recordArgs[1]);
         this.stack = recordArgs[recordArgs.length-1];
         this.args = new String[recordArgs.length-3];
       
         for (int i = 0; i < args.length; i++)
             this.args[i] = recordArgs[2+i];
       
       if (this.stack.length() == 0) throw new Exception("Invalid stack, it's empty...");   
    }
    
    @Override
    public String toString()
    {
        return("Type: " + learnedEventTypes[type] + ", Key: " + key + " Args: " + getArgString(false));
    }

}
