/*
 * Renders a caller chain, a list of ComponentLinks, as a metric path by appending named links to a
 * CategoryNav. For each link, in list order, it adds the source component, then the thread id if
 * there is one, then the exit call name if an exit type is set, then the target component through
 * addToComponentIdToCallerChain. convertToString starts from a new CategoryNav and returns its
 * string form. addToMetricString appends the same sequence to a CategoryNav the caller supplies
 * and returns nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitTypeConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.List;

public abstract class ComponentLinkHelper {
	
	public static String convertToString(List<ComponentLink> componentLinks)
	{
		CategoryNav callerChain = new CategoryNav(null);
		// With an empty list nothing is added, and the result is the string form of an empty
		// CategoryNav.
		if (!componentLinks.isEmpty())
		{
			for (ComponentLink componentLink : componentLinks) {
				
				callerChain.addMetricLink("Component", componentLink.getFromComponentID());
				String latestThreadAddId = componentLink.getLatestThreadAddId();
				if (latestThreadAddId != null )
				{
					callerChain.addMetricLink("Th", latestThreadAddId); 
				}
				TransactionExitPointType exitType = componentLink.getExitPointType();
				String exitSubtype = componentLink.getExitPointSubType();
				if (exitType != null)
				{
                    String instance;
                    // A generic exit type is labeled by its subtype; any other exit type is
                    // labeled by its own name.
                    if (ExitTypeConfiguration.isGenericExitType(exitType, exitSubtype))
                    {
                        instance = componentLink.getExitPointSubType();
                    }
                    else
                    {
                        instance = EnumHelper.getName(exitType, exitType);
                    }
                    callerChain.addMetricLink("Exit Call", instance);
				}
				addToComponentIdToCallerChain(callerChain, componentLink);
			}
		}
		return callerChain.getStringRepresentation();
	}

	public static void addToMetricString(CategoryNav callerChain, List<ComponentLink> componentLinks)
	{
		// Same sequence of links as convertToString, but written into the caller's CategoryNav so
		// a caller can prefix or extend the path.
		if (!componentLinks.isEmpty())
		{
			for (ComponentLink componentLink : componentLinks) {
				
				callerChain.addMetricLink("Component",  componentLink.getFromComponentID());
				String latestThreadAddId = componentLink.getLatestThreadAddId();
				if (latestThreadAddId != null )
				{
					callerChain.addMetricLink("Th",  latestThreadAddId) ; 
				}
				
				TransactionExitPointType exitPointType = componentLink.getExitPointType();
				String exitSubtype = componentLink.getExitPointSubType();
				if (exitPointType != null)
				{
                    String exitQualifier;
                    if (ExitTypeConfiguration.isGenericExitType(exitPointType, exitSubtype))
                    {
                        // For generic exit point types the exit point subtype holds the name.
                        exitQualifier = exitSubtype;
                    }
                    else
                    {
                        exitQualifier =  EnumHelper.getName(exitPointType, exitPointType);
                    }
                    callerChain.addMetricLink("Exit Call", exitQualifier);
				}
				ComponentLinkHelper.addToComponentIdToCallerChain(callerChain, componentLink);
			}
		}
	}
	
    /**
     * Adds the link's target component to the caller chain, if it has one.
     */
    public static void addToComponentIdToCallerChain(CategoryNav callerChain, ComponentLink componentLink)
    {
        // Returns quietly on null arguments and on links without a target, so the callers above
        // can call it for every link.
        if (callerChain == null || componentLink == null)
        {
            return;
        }
        if (componentLink.getToComponentID() != null)
        {
            String nextToExitPointId = componentLink.getToComponentID();
            // Remove id prefix "A" from the nextToExitPointId
            if (nextToExitPointId.startsWith("A"))
            {
            	nextToExitPointId = nextToExitPointId.substring("A".length());
            	// For example, a target of "A42" is added under To as App:42, while a target such
            	// as "17" goes through the else branch unchanged.
            	callerChain.addMetricLink("To", String.format("%s:%s", "App", nextToExitPointId));
            }
            else
            {
            	callerChain.addMetricLink("To", nextToExitPointId);
            }
        }
    }

}
