/*
 * Static helpers for the HTML sniffer: an ASCII uppercase-to-lowercase shift and a content
 * comparison of char arrays.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

import java.util.Arrays;

public class EUMHtmlParserHelper {

	
	public static char toCharLowerCase(char ch){
		return (char) (ch + 32);
	}
	
	public  static boolean arrayEquals(char[] src,char[] dest){
		return  Arrays.equals(src, dest);
	}
}
