/*
 * Reads the raw class-file bytes of an already loaded class. A class with a class loader is read
 * as a resource from that loader; a bootstrap class, whose loader is null, is searched for along
 * the boot class path, each entry read by a jar finder if it is a file or a directory finder if it
 * is a directory. One instance is built when the class initialises and is reached through
 * getInstance, and the two finders are shared stateless objects. Any failure is logged and gives
 * null.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class OriginalClassCache {

    /**
     * Declared before _self because static fields initialise in textual order and the constructor
     * already logs through this logger.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OriginalClassCache");

    // Collection of bootstrap classpath strings. Used to try to locate bootstrap
    // classes.
    private String [] bootClassPath = new String[0];

    private OriginalClassCache() {
        logger.info("Boot class path = " + System.getProperty("sun.boot.class.path"));
        String bootPath = System.getProperty("sun.boot.class.path");
        // The property is absent on newer JVMs; keep the empty path list then
        if (bootPath != null) {
            // Splits on the platform path separator, so on Unix a value of "a.jar:classes" gives
            // the two entries "a.jar" and "classes".
            bootClassPath = bootPath.split(System.getProperty("path.separator"));
        }
    }

    private static final OriginalClassCache _self = new OriginalClassCache();

    private final static JarFinder JAR_FINDER = new JarFinder();
    private final static DirFinder DIR_FINDER = new DirFinder();

    public static OriginalClassCache getInstance() {
        return _self;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes it; a 2500-byte
     * class takes reads of 1024, 1024 and 452 bytes.
     */
    private static byte[] readBytesAndClose(InputStream stream) throws IOException {
        ByteArrayOutputStream boas = new ByteArrayOutputStream();

        byte[] buf = new byte[1024];
        int len;
        while ((len = stream.read(buf)) != -1) {
            boas.write(buf, 0, len);
        }

        stream.close();
        return boas.toByteArray();
    }

    public byte[] getBytes(Class clazz) {
        ClassLoader classLoader = clazz.getClassLoader();
        // The same resource name is the key for loader resources, jar entries and files under boot
        // directories.
        String name = ASMTypes.getInstance().getClassInternalName(clazz) + ".class";
        // fail-fast. if class loader available, use it directly and dont check the boot classpath
        if (classLoader != null) {
            try {
                logger.info("class [" + clazz.getName() + "] found in classloader.");
                InputStream stream = clazz.getClassLoader().getResourceAsStream(name);
                if (stream == null) {
                    logger.info("Failed to load bytes for " + name);
                    return null;
                }
                return readBytesAndClose(stream);
            } catch (Exception e) {
                logger.warn("ignore error:", e);
                return null;
            }
        }
        // boot class path search
        for (String path : bootClassPath) {
            File file = new File(path);
            Finder finder = null;
            // An entry that is neither an existing file nor a directory, such as a missing path,
            // gets no finder and is skipped.
            if (file.isFile() && file.exists()) {
                finder = JAR_FINDER;
            } else if (file.isDirectory()) {
                finder = DIR_FINDER;
            }
            if (finder != null) {
                byte[] bytes = finder.find(name, file);
                if (bytes != null) {
                    return bytes;
                }
            }
        }
        return null;
    }

    static abstract class Finder {

        public abstract byte[] find(String name, File path);

    }

    static class DirFinder extends Finder {
        @Override
        public byte[] find(String name, File path) {
            if (path == null) {
                return null;
            }
            // A read error is logged and yields null, which lets getBytes carry on with the next
            // path entry.
            File filePath = new File(path.getAbsolutePath() + File.separator + name);
            if (filePath.exists()) {
                try {
                    logger.info("class [" + name + "] found under directory [" + path + "]");
                    FileInputStream stream = new FileInputStream(filePath);
                    return readBytesAndClose(stream);
                } catch (Exception e) {
                    logger.error("Unable to read file: " + path.getAbsolutePath(), e);
                }
            }
            return null;
        }

    }

    static class JarFinder extends Finder {

        @Override
        public byte[] find(String name, File path) {
            ZipFile zip = null;

            try {
                // Entries are scanned one by one for an exact name match.
                zip = new ZipFile(path);
                Enumeration entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();

                    if (entry.getName().equals(name)) {
                        logger.info("class [" + name + "] found in jar [" + path + "]");
                        // The entry is read fully here, before the finally block closes the zip
                        // file, since closing the ZipFile would also close the entry's stream.
                        return readBytesAndClose(zip.getInputStream(entry));
                    }
                }
            } catch (Exception e) {
                // Guards the log message against a null path.
                String jarPath = path == null ? "null" : path.getAbsolutePath();
                logger.error("Error occurred while processing archive: " + jarPath, e);
            } finally {
                try {
                    if (zip != null) {
                        // Errors while closing are ignored, so they cannot replace the bytes
                        // already returned.
                        zip.close();
                    }
                } catch (Exception e) {
                }
            }

            return null;
        }

    }


}
