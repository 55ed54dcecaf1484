package com.fenvetra.ee.util.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads class files straight out of jar or zip archives, without a class loader.
 */
public class ArchiveResourceFinder
{
    private final List<String> archives = new ArrayList<String>();

    public void addArchiveToSearchPath(String archivePath)
    {
        // Duplicates are ignored; archives are searched in the order they were added.
        if (archivePath != null && !archives.contains(archivePath))
        {
            archives.add(archivePath);
        }
    }

    /**
     * The bytes of the entry (a class file path such as "java/lang/String.class") from the first
     * archive holding it, or null.
     */
    public byte[] findClassfromPath(String entryName)
    {
        for (String archive : archives)
        {
            ZipFile zip = null;
            try
            {
                // Each lookup opens and closes every archive it tries, so nothing is held open
                // between calls.
                zip = new ZipFile(archive);
                // Zip entry names use '/' separators whatever the platform.
                ZipEntry entry = zip.getEntry(entryName);
                if (entry != null)
                {
                    InputStream in = zip.getInputStream(entry);
                    try
                    {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0)
                        {
                            out.write(buf, 0, n);
                        }
                        // The bytes come from the first archive holding the entry; the finally
                        // block still closes that archive.
                        return out.toByteArray();
                    }
                    finally
                    {
                        in.close();
                    }
                }
            }
            catch (IOException e)
            {
                // not readable: try the next archive
            }
            finally
            {
                if (zip != null)
                {
                    try
                    {
                        zip.close();
                    }
                    catch (IOException e)
                    {
                        // nothing more to do
                    }
                }
            }
        }
        // Also null when no archive has been added.
        return null;
    }
}
