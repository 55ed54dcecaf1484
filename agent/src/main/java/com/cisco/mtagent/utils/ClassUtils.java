package com.cisco.mtagent.utils;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;

import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javassist.ClassPool;

/**
 * Class helpers: loaded classes, class bytes, redefinition, and the Javassist class cache.
 */
public class ClassUtils {

	private final Controller controller;
	private final Logger logger;
	private Set<Object> savedCtClassNames;

	public ClassUtils(Controller controller, Logger logger) {
		this.controller = controller;
		this.logger = logger;
	}

	public Class[] getLoadedClasses() {
		return controller.getInstrumentationHandle().getAllLoadedClasses();
	}

	/**
	 * "a/b/C" (the JVM's internal form) to "a.b.C".
	 */
	public String convertClassName(String className) {
		return className == null ? null : className.replace('/', '.');
	}

	/**
	 * One key per class per loader: the same class name in two loaders gives two keys.
	 */
	public String getClassKey(Class cl) {
		ClassLoader loader = cl.getClassLoader();
		// For example "a.b.C@boot" for the bootstrap loader, which is null, or "a.b.C@<loader
		// class>:<hex identity hash>" otherwise.
		return cl.getName() + "@" + (loader == null ? "boot" : loader.getClass().getName() + ":" + Integer.toHexString(System.identityHashCode(loader)));
	}

	/**
	 * The class file's major version (52 = Java 8, 55 = Java 11, ...); -1 when the bytes are not
	 * a class file.
	 */
	public int getClassVersion(byte[] classfileBuffer) {
		if (classfileBuffer == null || classfileBuffer.length < 8 || (classfileBuffer[0] & 0xff) != 0xCA || (classfileBuffer[1] & 0xff) != 0xFE
				|| (classfileBuffer[2] & 0xff) != 0xBA || (classfileBuffer[3] & 0xff) != 0xBE) {
			return -1;
		}
		// Bytes 4-5 hold the minor version and bytes 6-7 the big-endian major version. For
		// example, 0x00 0x34 gives 52. The length check guarantees bytes 6 and 7 exist.
		return ((classfileBuffer[6] & 0xff) << 8) | (classfileBuffer[7] & 0xff);
	}

	private Class findLoadedClass(String className) throws Exception {
		// Scans every loaded class on each call and returns the first name match. If several
		// loaders hold the same name, which one is returned depends on the JVM's ordering.
		for (Class cl : getLoadedClasses()) {
			if (cl.getName().equals(className)) return cl;
		}
		throw new ClassNotFoundException("Class " + className + " is not loaded");
	}

	/**
	 * The bytes of a loaded class, read from its loader's resources (the system loader for boot
	 * classes).
	 */
	public byte[] getClassBytes(String className) throws Exception {
		Class cl = findLoadedClass(className);
		// Boot classes have a null loader, so their class file is looked up through the system
		// loader's resources.
		ClassLoader loader = cl.getClassLoader() != null ? cl.getClassLoader() : ClassLoader.getSystemClassLoader();
		try (InputStream is = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
			if (is == null) throw new Exception("No class file found for " + className + " in " + loader);
			return is.readAllBytes();
		}
	}

	/**
	 * entryName is the path inside the jar, such as "a/b/C.class".
	 */
	public byte[] getClassBytesFromJar(String jarPath, String entryName) throws Exception {
		try (JarFile jar = new JarFile(jarPath)) {
			ZipEntry entry = jar.getEntry(entryName);
			if (entry == null) throw new Exception("No entry " + entryName + " in jar " + jarPath);
			try (InputStream is = jar.getInputStream(entry)) {
				return is.readAllBytes();
			}
		}
	}

	public void redefineClass(String className, byte[] bytes) throws Exception {
		Class cl = findLoadedClass(className);
		// Throws if the JVM does not support redefinition or the new bytes change the class's
		// shape.
		controller.getInstrumentationHandle().redefineClasses(new ClassDefinition(cl, bytes));
		logger.log("Redefined class " + className + " in loader " + controller.getLoaderObjectString(cl.getClassLoader()));
	}

	@SuppressWarnings("unchecked")
	private Hashtable<Object, Object> getCtClassCache() throws Exception {
		// Reads Javassist's private "classes" table by reflection. If the field is absent or
		// access is refused, this throws, and both callers catch it.
		Field f = ClassPool.class.getDeclaredField("classes");
		f.setAccessible(true);
		return (Hashtable<Object, Object>) f.get(ClassPool.getDefault());
	}

	/**
	 * Remembers which classes are in the default Javassist pool now; clearCtClassCache later
	 * drops every class cached after this point.
	 */
	public synchronized void saveCtClassCache() {
		try {
			// A copy, not a live view, so classes cached later are not part of the snapshot.
			savedCtClassNames = new HashSet<Object>(getCtClassCache().keySet());
		} catch (Throwable t) {
			logger.log(false, "Could not save the CtClass cache: " + t);
		}
	}

	/**
	 * Drops the classes cached in the default Javassist pool since saveCtClassCache, so the pool
	 * does not keep growing; returns how many were dropped.
	 */
	public synchronized int clearCtClassCache() {
		try {
			Hashtable<Object, Object> cache = getCtClassCache();
			int before = cache.size();
			if (savedCtClassNames != null) {
				// retainAll on the key-set view removes the entries from the pool's table itself.
				// If nothing was saved, nothing is dropped and 0 is returned.
				cache.keySet().retainAll(savedCtClassNames);
			}
			int dropped = before - cache.size();
			logger.log(false, "Cleared " + dropped + " classes from the CtClass cache...");
			return dropped;
		} catch (Throwable t) {
			logger.log(false, "Could not clear the CtClass cache: " + t);
			return 0;
		}
	}
}
