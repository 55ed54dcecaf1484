/*
 * Parses a comma-separated list of name=value pairs into ${name} placeholders and their
 * replacements. It then rewrites each XML line by replacing every occurrence of each placeholder,
 * applying the pairs in the order given.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi.IAgentXMLEditor;

import java.util.ArrayList;
import java.util.List;

class AgentXMLSubstitutionEditor implements IAgentXMLEditor
{
	private List<String[]> listOfSubstitutions;
	
	AgentXMLSubstitutionEditor(String substitutionString) throws Exception
	{
		this.createListOfSubstitions(substitutionString);
	}
	
	private void createListOfSubstitions(String substitutionString) throws Exception
	{
		this.listOfSubstitutions = new ArrayList<String[]>();
		// An empty string, or an entry with an empty value or a second =, splits into the wrong
		// number of parts and throws.
		String[] parsedSubstitutionStrings = substitutionString.trim().split(",");
		for( String nextSubstitutionString : parsedSubstitutionStrings )
		{
			String[] parsedSubstitution = nextSubstitutionString.trim().split("=");
			if( parsedSubstitution.length == 2 )
			{
				parsedSubstitution[0] = "${" + parsedSubstitution[0].trim() + "}";
				parsedSubstitution[1] = parsedSubstitution[1].trim();
				this.listOfSubstitutions.add(parsedSubstitution);
			}
			else
				throw( new Exception("Invalid Substitution String element: " + nextSubstitutionString) );
		}
	}
	
	@Override
	public String editXMLLine(String originalLine)
	{
		StringBuilder sb = new StringBuilder(originalLine);
		// Example: with a=b, the line ${a}-${a} becomes b-b; later pairs also see text inserted by
		// earlier ones.
		for( String[] nextSubstitution : this.listOfSubstitutions )
		{
			int offsetOfVar;
			// Continue searching just past the inserted replacement text
			for( int nextPos = 0; nextPos < sb.length() && (offsetOfVar = sb.indexOf(nextSubstitution[0], nextPos)) >= 0; nextPos = offsetOfVar + nextSubstitution[1].length() )
			{
				sb.delete(offsetOfVar, offsetOfVar + nextSubstitution[0].length());
				sb.insert(offsetOfVar, nextSubstitution[1]);
			}
		}
		return(sb.toString());
	}
}
