/*
 * Turns dotted reflection scripts such as "java.lang.System.out" into ReflectionChain objects,
 * keeps them in a map by name, and evaluates them by walking the segments with ReflectionUtils. A
 * chain starts either from a supplied seed instance or from a static class. Each later segment
 * reads a field, or calls a no-argument method when it ends in "()". A script may embed earlier
 * chains by name, so a chain must be added after the chains it refers to. Evaluation errors go
 * into a caller's StringBuilder rather than being thrown.
 */
package com.cisco.mtagent.boot.reflection;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.utils.BootUtils;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReflectionChainUtils {
	private final Map<String, ReflectionChain> reflectionChainMap;
	private final ReflectionUtils reflectionUtils;
	private final BootUtils bootUtils;
	private final Logger logger;
	
	/**
	 * Holds a parsed script: its segments, which of them are methods, and where evaluation starts.
	 * The start is the seed instance or static class, plus the index of the first member segment,
	 * or -1 when the script names only a class.
	 */
	public class ReflectionChain {
		String seedClassForStatic;
		final Object seedInstance;
		int seedMethodOrFieldIndex;
		String[] scriptArgs;
		final boolean isMethodFlag[];
		String script;
		
		ReflectionChain(String name, String script, Object seedInstance) {
			this.script = script;
			this.seedInstance = seedInstance;
			this.scriptArgs = getArgs(this.script);
			this.script = substituteArgs();
			this.scriptArgs = getArgs(this.script);
			this.isMethodFlag  = new boolean[scriptArgs.length];
			
			setSeed();
		}
		
		
		/**
		 * Replaces any segment that is the name of a registered chain with that chain's stored,
		 * already expanded script, then rejoins the segments with dots. For example, with "rt"
		 * registered as "java.lang.Runtime.getRuntime()", "rt.availableProcessors()" becomes
		 * "java.lang.Runtime.getRuntime().availableProcessors()". Only whole segments match, and
		 * the stored script keeps its "()" suffixes because setSeed strips them only from the
		 * segment array.
		 */
		private String substituteArgs() {
			for (int i=0; i < scriptArgs.length; i++) {
				ReflectionChain rc = reflectionChainMap.get(scriptArgs[i]);  
				
				if (rc != null) {
					scriptArgs[i] = rc.script;
				}
			}
			StringBuilder sbuf = new StringBuilder();
			
			for (String arg : scriptArgs) {
				if (sbuf.length() > 0) {
					sbuf.append(".");
				}
				sbuf.append(arg);
			}
			return sbuf.toString();
		}
		
		/**
		 * With a seed instance, its runtime class is used and seedMethodOrFieldIndex stays 0, so
		 * evaluation begins at the first segment. Without one, "java.lang.System.out" gives the
		 * class "java.lang.System" and index 3. If no segment starts upper case, the class stays
		 * null and no segment is flagged as a method. An empty segment, as from "a..b", makes
		 * charAt throw while the class name is still being built.
		 */
		private void setSeed() {
			StringBuilder seedClassForStaticBuf = new StringBuilder();
			
			if (seedInstance != null) {
				seedClassForStatic = seedInstance.getClass().getName();
			}
			
			for (int i=0; i < scriptArgs.length; i++) {
				if (seedInstance == null && seedClassForStatic == null) {
					//a segment starting with an upper case letter ends the class name
					boolean isSimpleName = Character.isUpperCase(scriptArgs[i].charAt(0));
					
					if (seedClassForStaticBuf.length() > 0) {
						seedClassForStaticBuf.append(".");
					}
					seedClassForStaticBuf.append(scriptArgs[i]);
					
					if (isSimpleName) {
						seedClassForStatic = seedClassForStaticBuf.toString();
						seedMethodOrFieldIndex = i + 1;
						
						if (seedMethodOrFieldIndex == scriptArgs.length) {
							//Its a class only....
							seedMethodOrFieldIndex = -1;
						}
					}
				}

				if (seedClassForStatic != null && scriptArgs[i].endsWith("()")) {
					isMethodFlag[i] = true;
					scriptArgs[i] = scriptArgs[i].substring(0, scriptArgs[i].length() - "()".length());
				}
			}
		}

		private String[] getArgs(String script) {
			return script.split("\\.");
		}
	}
	
	public ReflectionChainUtils(ReflectionUtils reflectionUtils, BootUtils bootUtils, Logger logger) {
		this.reflectionUtils = reflectionUtils;
		this.bootUtils = bootUtils;
		this.logger = logger;
		reflectionChainMap = new ConcurrentHashMap<String, ReflectionChain>();
	}
	
	/**
	 * Lists the chains by running every registered one, so their methods are invoked just to show
	 * a value; any error text replaces that value.
	 */
	public String showChains() {
		StringBuilder sbuf = new StringBuilder();
		
		sbuf.append("<br>Reflection Chains==>");
		for (String name : reflectionChainMap.keySet()) {
			StringBuilder errorBuffer = new StringBuilder();
			Object result = executeScriptByName(name, errorBuffer);
			
			if (errorBuffer.length() > 0) {
				result = errorBuffer.toString();
			}
			sbuf.append("<br><br>Name: " + name + "    Script: " + reflectionChainMap.get(name).script + "  Value:    " + result);
		}
		return sbuf.toString();
	}
	
	public Object executeScriptByName(String name, StringBuilder errorBuffer) {
		ReflectionChain chain = reflectionChainMap.get(name);
		if (chain == null) {
			return "No Reflection chain by the name of " + name;
		}
		return executeScript(chain, errorBuffer);
	}
	
	/**
	 * Runs the named script with its static classes looked up in this loader (a tenant's loader).
	 */
	public Object executeScriptByName(String name, StringBuilder errorBuffer, ClassLoader loader) {
		ReflectionChain chain = reflectionChainMap.get(name);
		if (chain == null) {
			return "No Reflection chain by the name of " + name;
		}
		return executeScript(chain, errorBuffer, loader);
	}

	public Object executeScriptByName(String name) {
		return executeScriptByName(name, null);
	}
	
	public ReflectionChain addScript(String name, String script)
			throws Exception {
		return addScript(name, script, null);
	}

	/**
	 * The chain is built before the duplicate check, so its substitutions see only chains already
	 * in the map. In unit-testing mode a duplicate name returns the new chain without registering
	 * it, and the old one stays in place.
	 */
	public ReflectionChain addScript(String name, String script, Object seedInstance) throws Exception {
		ReflectionChain reflectionChain = new ReflectionChain(name, script, seedInstance);

		if (reflectionChainMap.get(name) != null) {
			if (Controller.getController().isUnitTesting()) {
				return reflectionChain;
			}

			throw new Exception("Reflection script already using name: " + name);
		}


		reflectionChainMap.put(name, reflectionChain);

		return reflectionChain;
	}
	
	public String getCode(String input) {
		return Long.toString(bootUtils.getCRC(input));
	}
	
	public void removeScript(String name) {
		reflectionChainMap.remove(name);
	}
	
	public void clearScripts() {
		reflectionChainMap.clear();
	}

	/**
	 * Runs a one-off script under a time-based temporary name. The finally block removes that
	 * entry whether parsing or evaluation succeeded.
	 */
	public Object executeScript(String script, StringBuilder errorBuffer) {
		String tempName = "temp_" + Long.toHexString(System.currentTimeMillis());
		Object result = null;
		
		try {
			ReflectionChain refChain = addScript(tempName, script);
			result = executeScript(refChain, errorBuffer);
		}
		catch (Exception e) {
			errorBuffer.append(e.toString());
		}
		finally {
			removeScript(tempName);
		}
		
		return result;
		
	}

	private Object executeScript(ReflectionChain reflectionChain, StringBuilder errorBuffer) {
		return executeScript(reflectionChain, errorBuffer, null);
	}

	/**
	 * Starting at the seed index, each step resolves a class and then reads a field or calls a
	 * method on it. The class is the current instance's runtime class, or else the static class
	 * name loaded through the given loader, or through the default lookup when no loader is given.
	 * A lookup failure is recorded and leaves the next value null. A null before the last segment
	 * ends the walk with null, while a null from the last segment is simply the result.
	 */
	private Object executeScript(ReflectionChain reflectionChain, StringBuilder errorBuffer, ClassLoader loader) {
		if (errorBuffer == null) {
			errorBuffer = new StringBuilder();
		}
		if (reflectionChain.seedMethodOrFieldIndex < 0) {
			return "Not an execution script";
		}
		
		Object currentInstance = reflectionChain.seedInstance;
		String currentClass = reflectionChain.seedClassForStatic;
		int currentScriptSegment = reflectionChain.seedMethodOrFieldIndex;
		boolean isEnd = false;
		String name = null;
		
		int length = reflectionChain.scriptArgs.length;
		
		do {
			//keep loop logic in this order...
			name = reflectionChain.scriptArgs[currentScriptSegment];

			// A "$" segment ends evaluation at once and returns the helper's result on the current
			// value; any segments after it are never run.
			if (name.startsWith("$")) {
				return helperMethods(name, currentInstance);
			}

			Object nextInstance = null;
			try {
				Class clazz = (currentInstance != null) ? currentInstance.getClass() : (loader != null ? Class.forName(currentClass, true, loader) : Class.forName(currentClass));

				nextInstance = !reflectionChain.isMethodFlag[currentScriptSegment] ?
						reflectionUtils.getFieldValue(name, clazz, currentInstance) : 
							reflectionUtils.executeMethod(name, clazz, currentInstance);
			
			}
			catch (Throwable t) {
				// A class-not-found error naming one particular agent entry-point class returns a
				// fixed message instead of being recorded as an error.
				if (t.toString().contains("ClassNotFoundException: com/fenvetra/ee/agent/appagent/AgentEntryPoint")) {
					return "APM Agent is not installed, so the reflection chain is not being executed...";
				}

				errorBuffer.append("Method or Field lookup Error is " + t);
				errorBuffer.append("\nDeeper Cause:  " + t.getCause());
			}
			
			isEnd = ++currentScriptSegment >= length;
			
			if (isEnd) {
				currentInstance = nextInstance;
				currentClass = null;
			}
			else {
				if (nextInstance != null) {
					currentInstance = nextInstance;
					currentClass = null;
				}
				else {
					if (errorBuffer.length() > 0) {
						logger.logError(false, "ReflectionChain: Null instance generated on instance " + currentInstance + " and " + reflectionChain.scriptArgs[currentScriptSegment] + " , Error: " + errorBuffer.toString());
					}

					currentInstance = null;

					return currentInstance;
				}
			}
		} while (! isEnd);
		
		return currentInstance;
	}

	/**
	 * Only "$length" is recognised, case-insensitively. An array gives its length; any other
	 * value, including null, is wrapped as a one-element list and gives 1. Unknown helper names
	 * give null.
	 */
	private Object helperMethods(String name, Object arg) {
		
		if (name.equalsIgnoreCase("$length")) {
			if (arg != null && arg.getClass().isArray()) {
				return Array.getLength(arg);
			}
			return Arrays.asList(arg).size();
		}
		
		return null;
	}
	
}
