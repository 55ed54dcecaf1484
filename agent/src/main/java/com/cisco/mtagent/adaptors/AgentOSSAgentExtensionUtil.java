/*
 * Helper operations for the extension launcher: reading properties and single entries from jars,
 * unpacking a jar into a folder, finding a jar across a comma-separated list of locations, loading
 * and invoking an adaptor through the system class loader, and turning SDK resource attributes
 * into a string map. Messages are not printed as they occur; they are collected in one list that
 * is also handed to the launched adaptor, and flushLogBuffer writes them out. A single instance
 * carries that buffer through a launch, so every step's messages land in the same list.
 */
package com.cisco.mtagent.adaptors;

import io.opentelemetry.javaagent.bootstrap.InstrumentationHolder;
import io.opentelemetry.javaagent.bootstrap.JavaagentFileHolder;
import io.opentelemetry.sdk.resources.Resource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class AgentOSSAgentExtensionUtil {
    /**
     * Name of the public static method the adaptor class must declare; launchAdaptor looks it up
     * with six parameter types: Instrumentation, List, String, Map, ClassLoader, String.
     */
    final String ADAPTOR_LAUNCH_METHOD = "fromOTELExtension";
    
    /*
     * Get Properties for extension
     */
    public Properties getPropertiesForExtension(JarFile jarFile, String propName) throws Exception {
        // Either the loaded properties are returned or an exception is thrown; null is never
        // returned.
        Properties props = null;
        InputStream is = jarFile.getInputStream(jarFile.getEntry(propName));
        if (is != null) {
            props = new Properties();
            props.load(is);
            log("Properties are: " + props);
        } else {
            throw new Exception("Unable to get stream for properties " + propName);
        }
        return props;
    }
    
       
    /**
     * Writes every file entry of the jar under destDir, keeping its inner path, and returns how
     * many files were written. Directory entries are skipped because parent folders are created on
     * demand. Example: entry lib/a.jar with destDir deploy becomes deploy/lib/a.jar.
     */
    public int extractFilesFromDeploymentFolder(JarFile jarfile, String destDir) throws Exception {
        Enumeration<JarEntry> enu = jarfile.entries();
        int count = 0;
        while (enu.hasMoreElements()) {
            JarEntry je = enu.nextElement();
            if (!je.isDirectory()) {
                File fl = new File(destDir, je.getName());
                // Parent folders are created only when the target file is new; an existing file is
                // simply overwritten by the stream below.
                if (!fl.exists()) {
                    fl.getParentFile().mkdirs();
                    fl = new File(destDir, je.getName());
                }
                count++;
                log("Extracting file " + je.getName());
                InputStream is = jarfile.getInputStream(je);
                FileOutputStream fo = new FileOutputStream(fl);
                transfer(is, fo, 8192);
                fo.close();
                is.close();
            }
        }
        log("Extracted " + count + " files from the deployment jar " + jarfile.getName() + " to local folder " +
        		new File(destDir).getAbsolutePath() + "!!!");
        return count;
    }

    /**
     * Copies in chunks, reusing the buffer size parameter as the per-read byte count; a read
     * returning 0 or -1 ends the loop.
     */
    private void transfer(InputStream is, FileOutputStream fo, int buffer) throws Exception {
        byte[] read = new byte[buffer];
        while (0 < (buffer = is.read(read)))
            fo.write(read, 0, buffer);
    }

    public void launchAdaptor(String relativeJar, String className, String launchComponentName, 
    		String extensionFolder, Map<String, String> resourceAttributesMap, boolean isInFatJar, String ossAgentJarName)
            throws Exception {
        // A relative jar path resolves against the working directory.
        String dynamicServiceJar = new File(relativeJar).getAbsolutePath();
        File f  = new File(dynamicServiceJar);
        if (!f.exists()) {
            throw new Exception("Cannot find the Adaptor Jar " + dynamicServiceJar + " to launch the component "
                    + launchComponentName);
        }
        // Appending the jar to the system class loader's search path through the agent's
        // Instrumentation is what lets the next line find the adaptor class there.
        InstrumentationHolder.getInstrumentation().appendToSystemClassLoaderSearch(new JarFile(f.getAbsolutePath()));
        // Passing true runs the class's static initializers before the method lookup.
        Class cl = Class.forName(className, true, ClassLoader.getSystemClassLoader());
        Method m = cl.getMethod(this.ADAPTOR_LAUNCH_METHOD, Instrumentation.class, List.class, String.class, Map.class, ClassLoader.class, String.class);
        m.setAccessible(true);
        // In the fat-jar case this class's own loader is passed as the agent's loader, otherwise
        // its parent loader is passed.
        ClassLoader ossAgentClassLoader = isInFatJar ? 
        		getClass().getClassLoader() : getClass().getClassLoader().getParent();
        log("Launching the " + launchComponentName + " component via OSS Agent extensions..., OSS Agent Class Loader is " +
        		ossAgentClassLoader);
        // The null receiver requires the entry point to be static; the adaptor gets this same
        // buffer list, so messages it adds are written when the launcher flushes.
        m.invoke(null, InstrumentationHolder.getInstrumentation(), extensionLogBufferList, extensionFolder, 
        		resourceAttributesMap, ossAgentClassLoader, ossAgentJarName);
    }

    /**
     * Ordered buffer of messages, visible within the package; nothing is written until
     * flushLogBuffer runs.
     */
    List<String> extensionLogBufferList = new ArrayList<String>();

    /*
     * Log info within the extension.
     */
    public void log(String msg) {
        extensionLogBufferList.add(msg);
    }

    /**
     * Does nothing on an empty buffer. Otherwise it writes each message as a line to a timestamped
     * file in the given folder, then prints the messages to standard output whether or not the
     * file write worked.
     */
    public void flushLogBuffer(File ossAgentFolderF) {
        if (extensionLogBufferList.size() > 0) {
            try {
                // The stamp uses the MM-dd-yyyy-HH.mm.ss pattern, so two flushes into the same
                // folder within one second produce the same name, and the later one truncates the
                // file.
                String logFile = ossAgentFolderF + File.separator + "ossAgentArgentoExtensionService_error_shutdown_"
                        + getFileTimeStamp() + ".log";
                FileOutputStream logStream = new FileOutputStream(logFile);
                for (String msg : extensionLogBufferList) {
                    // getBytes encodes with the platform default charset.
                    logStream.write((msg + "\n").getBytes());
                }
                System.out.println("Shutdown log file written to " + logFile);
            } catch (Exception e) {
                System.out.println("Could not write the shutdown log file " + e);
            }
            for (String msg : extensionLogBufferList) {
                System.out.println(msg);
            }
        }
    }
    
    /*
     * Delete local deployment folder
     */
    protected void deleteFolder(File file) {
        // Depth-first: a folder's children are removed before the folder itself, because
        // File.delete only removes empty directories.
        for (File subFile : file.listFiles()) {
            if (subFile.isDirectory()) {
                deleteFolder(subFile);
            } else {
                subFile.delete();
            }
        }
        file.delete();
    }
    
    private String getFileTimeStamp() {
        return new SimpleDateFormat("MM-dd-yyyy-HH.mm.ss").format(new Date());
    }
    /**
     * Each comma-separated entry is trimmed and checked in order. An entry that itself ends with
     * the jar name is returned as a path; otherwise it is treated as a folder whose files are
     * matched by name suffix. Example: "ext, tools/x.jar" with jar x.jar scans folder ext first,
     * then returns tools/x.jar resolved. Returns null if nothing matched.
     */
    public String findJarInFolder(String folder, String jar, File agentJarParentFile) {
        String[] locations = folder.split(",");
        for (String location : locations) {
            location = location.trim();

            if (location.endsWith(jar)) {
                return returnAbsoluteOrRelativeToAgent(location);
            }
            folder = returnAbsoluteOrRelativeToAgent(location);
            // listFiles gives null for a path that is not a readable folder, and that entry is
            // then skipped.
            File[] locations2 = new File(folder).listFiles();
            if (locations2 != null) {
                for (File location2 : locations2) {
                    if (location2.getName().endsWith(jar)) {
                        return location2.getAbsolutePath();
                    }
                }
            }
        }
        return null;
    }
    /**
     * With writeTo set, the entry is streamed to that file and null is returned; with writeTo
     * null, its bytes are collected and returned. Throws when the entry is absent.
     */
    protected byte[] extractFileFromJar(String jarFilePath, String entryName, String writeTo) throws Exception {
  		JarFile jarFile = new JarFile(jarFilePath);
		JarEntry entry = jarFile.getJarEntry(entryName);
		if (entry == null) {
			throw new Exception("Could not find entry " + entryName + " in jar " + jarFile);
		}
		InputStream is = jarFile.getInputStream(entry);
		OutputStream os = writeTo != null ? new FileOutputStream(new File(writeTo)) : null;
    	ByteArrayOutputStream bout = writeTo == null ? new ByteArrayOutputStream() : null;
		byte[] buffer = new byte[4096];
		int bytesRead;
		while ((bytesRead = is.read(buffer)) != -1) {
			if (os != null) {
				os.write(buffer, 0, bytesRead);
			}
			else {
				bout.write(buffer, 0, bytesRead);
			}
		}
    	return bout != null ? bout.toByteArray() : null;
    }
    
    /**
     * Keeps the location when it exists as given, absolute or relative to the working directory;
     * otherwise it joins the location onto the agent jar's folder without checking that the result
     * exists.
     */
    public String returnAbsoluteOrRelativeToAgent(String location) {
    	if (new File(location).exists()) {
    		return location;
    	}
    	return JavaagentFileHolder.getJavaagentFile().getAbsoluteFile().getParentFile().getAbsolutePath() + 
    			File.separator + location;
    }
    /**
     * Calls the SDK's createEnvironmentResource by reflection and returns the resource's string
     * form; any failure, such as the class or method not existing, is logged and yields null.
     */
    private String getEnvironmentResourceAttributes () {
        try {
			Class envClass = Class.forName("io.opentelemetry.sdk.autoconfigure.ResourceConfiguration");
			Method m = envClass.getDeclaredMethod("createEnvironmentResource");
			return m.invoke(null).toString();
        } catch (Throwable t) {
        	log("ERROR: Could not get the Environmental Resource Attributes..." + t);
        	return null;
        }

    }
    /**
     * Merges the default resource attributes first and the environment ones second, so an
     * environment key replaces a default key of the same name. A null from the reflective call
     * returns an empty map, which the launcher treats as an unsupported agent.
     */
    public Map<String, String> convertResourceToMap() {
    	Map<String, String> map = new HashMap<String, String>();
        String envAttributes = getEnvironmentResourceAttributes();
        if (envAttributes == null) {
        	return map;
        }
        // Strips braces and double quotes from the attributes' string form, leaving
        // comma-separated key=value items for addToMap.
        String defaultAttributes = Resource.getDefault().getAttributes().toString().replace("{","").replace("}", "").replace("\"", "");
    	addToMap(map, defaultAttributes);
    	
    	/*
    	 * Now add the environmental resource attributes.
    	 */
    	String startAttributes = "attributes={";
    	String endAttributes = "}";
    	int startIndex = envAttributes.indexOf(startAttributes);
    	// Searching for the closing brace from the opening marker finds the first brace after it.
    	// Example: for Resource{schemaUrl=null, attributes={k="v"}}, the 12 characters of the
    	// marker are skipped and the substring up to that brace, with quotes removed, is k=v.
    	int endIndex = envAttributes.indexOf(endAttributes, startIndex);
    	String envResourceAttributes = envAttributes.substring(startIndex + startAttributes.length(), endIndex).replace("\"", "");
    	addToMap(map, envResourceAttributes);
        return map;
    }
    private void addToMap(Map<String, String> map, String attributes) {
    	// Skips empty items and assumes every other comma-separated item holds a "=". A value that itself contains a comma or
    	// "=" is split wrongly, and a later duplicate key replaces the earlier one.
    	String[] args = attributes.split(",") ;
    	for (String arg : args) {
    		if (arg.trim().isEmpty()) {
    			continue;
    		}
    		String[] propArgs = arg.split("=");
    		String key = propArgs[0].trim();
    		String val = propArgs[1].trim();
    		map.put(key, val);
    	}
    }
    
}
