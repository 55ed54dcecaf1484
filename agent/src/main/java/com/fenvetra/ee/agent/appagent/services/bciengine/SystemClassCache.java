/*
 * Returns raw class-file bytes for boot-classpath classes, first from an in-memory map and then by
 * searching archives on disk. A disk hit is stored in the map, and clear empties it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.util.loader.ArchiveResourceFinder;

import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public class SystemClassCache {

	/**
	 * The map is static, so every instance shares one cache, and clear on any instance empties it
	 * for all.
	 */
	private static Map<String, byte[]> systemClassesCache = new ConcurrentHashMap<String, byte[]>();

	public byte[] getClassFileBuffer(String className) {

		byte[] classFileBuffer = null;

		//check inmemory cache
		classFileBuffer = systemClassesCache.get(className.replace('/', '.'));

		if (classFileBuffer != null) {
			return classFileBuffer;
		}

		//check if it is there on disk
        try {
            classFileBuffer = findSystemClassFromDisk(className);
        } catch (final Throwable t) {
            // If the search throws, for example when the property is unset, the trace is printed
            // and the call is treated as a miss.
            t.printStackTrace(Console.out());
        }
        if (classFileBuffer != null) {
			// Only hits are cached, so a missing class is searched for on disk again on every
			// call.
			systemClassesCache.put(className.replace('/', '.'), classFileBuffer);
			return classFileBuffer;
		}

		return null;
	}

	private byte[] findSystemClassFromDisk(String className) throws Throwable {

		String bootClassPath = System.getProperty("sun.boot.class.path");
		StringTokenizer cpTokenizer = new StringTokenizer(bootClassPath, File.pathSeparator);

		while (cpTokenizer.hasMoreTokens()) {

			String jar = cpTokenizer.nextToken();

			// Only entries ending in "classes.jar" are searched, and the first archive holding the
			// class wins; "java.lang.String" is looked up as "java/lang/String.class".
			if (jar.endsWith("classes.jar")) {
				Console.out().println("do arhive resource finder..." + jar + "---" + className.replace('.', '/') + ".class");
				ArchiveResourceFinder arhiveResourceFinder = new ArchiveResourceFinder();
				arhiveResourceFinder.addArchiveToSearchPath(jar);
				byte[] classFileBuffer = arhiveResourceFinder.findClassfromPath(className.replace('.', '/') + ".class");
				Console.out().println("return >>>>" + classFileBuffer);

				if (classFileBuffer != null) {
                    Console.out().println("returning class file buffer >>>>>" + classFileBuffer);
					return classFileBuffer;
				}
			}
		}

		return null;

	}

	public void clear() {
		systemClassesCache.clear();
	}
}
