/*
 * Groups helpers for writing and reading files, collecting jar entries whose names match given
 * patterns, substituting empty defaults for null values and rejecting JSON-bound objects that
 * carry nulls. File path resolution, name matching, stream reading and error logging go to the
 * tenant API supplied at construction. Jar reads chain downward: the string-list call decodes the
 * arrays from the byte-array call, which reads each entry from the single-name lookup, which wraps
 * the name in an array for the pattern scan. The reflective field check hands each public Map
 * field to the map check.
 */
package com.cisco.argento.utils;

import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import lombok.Getter;

/**
 * This class provides handler utilities per multi-tenant support.
 * We use the constructor parameter @param mtAgentTenantAPI to find the appropriate tenant configurations.
 */
@Getter
public class HandlerUtils {
	/**
	 * Supplies logging, path, matching and stream helpers to every instance method, and the
	 * class-level Lombok annotation generates a getter for it.
	 */
	private final MTAgentTenantAPI mtAgentTenantAPI;
	
	// TODO must use cache as it may become slow
	private Field stackTraceField = null; 
	
	public static final String EMPTY_STRING = "";
	/**
	 * The null-list and null-map helpers return these same shared instances to every caller.
	 */
	public static final List EMPTY_LIST = new ArrayList(); 
	public static final Map EMPTY_MAP = new HashMap();
	
	public HandlerUtils(MTAgentTenantAPI mtAgentTenantAPI) {
		this.mtAgentTenantAPI = mtAgentTenantAPI;
	}

	public void writeToFile(String file, String content) {
		FileWriter fw;
		try {
			// FileWriter replaces any existing content of the file, and any failure is logged
			// through the tenant API rather than rethrown.
			fw = new FileWriter(file);
			BufferedWriter bw = new BufferedWriter(fw); 
			bw.write(content);
			bw.flush();
			bw.close();	
			fw.close();
        } catch (Exception e) {
        	mtAgentTenantAPI.logError("Could not write " + file + " to disk: " + e);
        } 
		
	}
	
	/**
	 * read file from disk and store in string
	 * 
	 * @param path
	 * @return
	 * @throws IOException 
	 */
	public  String readFile(String path) throws IOException {
		byte[] encoded = Files.readAllBytes(mtAgentTenantAPI.pathsGetMethodWithWindowsCheck(path));
		// Bytes are decoded with the platform default charset.
		return new String(encoded);
	}
	
	/**
	 * find path from set of path (agent jar entries)
	 * 
	 * @param jarFile
	 * @param name
	 * @return
	 */
	public List<JarEntry> getJarEntries(JarFile jarFile,  String name) {
		return getJarEntries(jarFile,  new String[] {name});	
	}
	public List<JarEntry> getJarEntries(JarFile jarFile,  String[] names) {
		List<JarEntry> jarEntryList = new ArrayList<JarEntry>();
		Enumeration<JarEntry> en = jarFile.entries();
		while (en.hasMoreElements()) {
			JarEntry je = en.nextElement();
			// Entries are scanned in jar order, so the result keeps that order and is empty when
			// nothing matches.
			if (mtAgentTenantAPI.doesMatchBasic(je.getName(), names)) {
				jarEntryList.add(je);
			}	
		}
		return jarEntryList;	
	}
	
	public List<String> getJarEntryContentStringList(JarFile jarFile,  String name) throws Exception {
		List<String> jarEntryContentList = new ArrayList<String>();

		List<byte[]> jarEntryContentByteArrayList = getJarEntryContentByteArrayList(jarFile,  name);;
		for (byte[] content : jarEntryContentByteArrayList) {
			jarEntryContentList.add(new String(content));
		}
		return jarEntryContentList;
	}
	
	
	public List<byte[]> getJarEntryContentByteArrayList(JarFile jarFile,  String name)
			throws Exception {
		
		List<JarEntry> jarEntryList = getJarEntries( jarFile,  name);
		List<byte[]> jarEntryContentList = new ArrayList<byte[]>();
		byte[] content = null;
		for (JarEntry je : jarEntryList) {
			// Each matching entry is read fully into its own array, in the same order as the entry
			// list.
			content = mtAgentTenantAPI.streamToByteArray(jarFile.getInputStream(je));
			jarEntryContentList.add(content);
		}
		return jarEntryContentList;
	}
	
	public static String checkAndFixNullString(String string) {
		if (string == null) return "";
		return string;
	}
	
	public static <T> List<T> checkAndFixNullList(List<T> list) {
		if (list == null) return EMPTY_LIST;
		return list;
	}
	
	public static <T> Map<T,T> checkAndFixNullMap(Map<T,T> map) {
		if (map == null) return EMPTY_MAP;
		return map;
	}
	
	
	/**
	 * For example, an empty String or an empty List gives true, while an empty Map or an empty
	 * array gives false because neither is a String or a Collection.
	 */
	public boolean isNullOrEmpty(Object obj) {
		if (obj == null) return true;
		if (obj instanceof java.lang.String) {
			return ((java.lang.String)obj).length() == 0;
		}
		if (obj instanceof java.util.Collection<?>) {
			return ((Collection<?>) obj).size() == 0;
		}
		return false;
	}
	
	@SuppressWarnings("rawtypes")
	public <T> void checkNullMap(Map<T, T> map, String name, String className) throws Exception {
		if (map == null ) throw new Exception("Invalid (null) Json map " + name + " encountered in class " + className);
		
		for (T  key : map.keySet()) {
			// An empty map passes, but the first null key or null value throws, naming the field
			// and the class.
			if (key == null || map.get(key) == null) {
				throw new Exception("Invalid (null) Json map field " + name + " encountered in class " + className);
			}
		}
	}
	
	public <T> void checkNullList(List<T> list, String name, String className) throws Exception {
		if (list == null ) throw new Exception("Invalid (null) Json list " + name + " encountered in class " + className);
		
		for (T  obj : list) {
			if (obj == null ) throw new Exception("Invalid (null) Json list value " + name + " encountered in class " + className);
		}
	}
	
	public void checkNullJsonField(Object inst ) throws Exception {
		// Only fields declared on the runtime class are checked, not inherited ones. Non-public
		// fields are skipped, and List fields get only the null check, not the per-element check.
		Field[] fields = inst.getClass().getDeclaredFields();
		for (Field f : fields) {
			int modifiers = f.getModifiers();
			if (Modifier.isPublic(modifiers)) {
				String name = f.getName();
				Object value = f.get(inst);
				if (value == null) throw new Exception("Invalid (null) Json field " + name + " encountered in class " + inst.getClass().getName());
				if (value instanceof Map) {
					checkNullMap((Map) value, name, inst.getClass().getName());
				}
			}
		}
		
	}

}
