package com.fenvetra.ee.util.io;

import com.fenvetra.ee.util.logging.ILogger;

import java.io.File;
import java.io.IOException;

/**
 * File helpers: access checks on the agent's own files, safe file names, recursive delete.
 */
public final class FileUtil
{
    /**
     * The characters Windows forbids in file names; control characters are handled separately.
     */
    private static final String INVALID_FILE_NAME_CHARS = "\\/:*?\"<>|";

    private FileUtil()
    {
    }

    /**
     * Makes sure the agent can read (and, if asked, write) the file or directory, granting the
     * missing access to the owner; a RuntimeException when it still cannot.
     */
    public static void checkAccessPermissionsForFile(File file, boolean read, boolean write)
    {
        // A null or missing file passes without a check.
        if (file == null || !file.exists())
        {
            return;
        }
        if (read && !file.canRead())
        {
            // Grants read to the owner only; the re-check below decides, since the result of
            // setReadable is ignored.
            file.setReadable(true, true);
            if (!file.canRead())
            {
                throw new RuntimeException("The agent cannot read " + file.getAbsolutePath());
            }
        }
        if (write && !file.canWrite())
        {
            file.setWritable(true, true);
            if (!file.canWrite())
            {
                throw new RuntimeException("The agent cannot write " + file.getAbsolutePath());
            }
        }
    }

    /**
     * As checkAccessPermissionsForFile for a directory, which also needs to be listable.
     */
    public static void checkAccessPermissionsForDirectory(File dir, boolean read, boolean write)
    {
        checkAccessPermissionsForFile(dir, read, write);
        // Listing a directory needs its execute bit, which is asked for only when read access is
        // requested.
        if (dir != null && dir.isDirectory() && read && !dir.canExecute())
        {
            dir.setExecutable(true, true);
            if (!dir.canExecute())
            {
                throw new RuntimeException("The agent cannot list " + dir.getAbsolutePath());
            }
        }
    }

    /**
     * Checks the directory and everything below it.
     */
    public static void checkAccessPermissionsRecursively(String path, boolean read, boolean write)
    {
        checkRecursively(new File(path), read, write);
    }

    /**
     * A directory is checked before its children, so it is made listable before listFiles runs;
     * when listFiles still returns null, the children are skipped silently.
     */
    private static void checkRecursively(File f, boolean read, boolean write)
    {
        if (!f.exists())
        {
            return;
        }
        if (f.isDirectory())
        {
            checkAccessPermissionsForDirectory(f, read, write);
            File[] children = f.listFiles();
            if (children != null)
            {
                for (File c : children)
                {
                    checkRecursively(c, read, write);
                }
            }
        }
        else
        {
            checkAccessPermissionsForFile(f, read, write);
        }
    }

    /**
     * The name with every character not allowed in a file name (\ / : * ? " &lt; &gt; | and
     * control characters) replaced by '_'.
     */
    public static String makeValidFileName(String name)
    {
        if (name == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            // For example "a:b\tc" becomes "a_b_c".
            sb.append(c < 32 || INVALID_FILE_NAME_CHARS.indexOf(c) >= 0 ? '_' : c);
        }
        return sb.toString();
    }

    /**
     * A name usable as one directory or file name on every platform: invalid characters become
     * '_', and a name of only dots becomes underscores so it cannot climb out of its directory.
     */
    public static String sanitizeToValidFilePath(String name)
    {
        String s = makeValidFileName(name);
        // Only names made entirely of dots change: ".." becomes "__", while "a..b" stays as it is;
        // empty and null stay unchanged.
        if (s != null && s.length() > 0 && s.replace(".", "").length() == 0)
        {
            s = s.replace('.', '_');
        }
        return s;
    }

    /**
     * Deletes the file, or the directory with everything in it, as far as it can; IOException
     * (each failure logged as a warning) when something could not be deleted.
     */
    public static void deleteRecursive(File file, ILogger logger) throws IOException
    {
        // A null or missing file counts as deleted, so no exception follows.
        if (!deleteTree(file, logger))
        {
            throw new IOException("Could not delete all of " + file.getAbsolutePath());
        }
    }

    private static boolean deleteTree(File file, ILogger logger)
    {
        if (file == null || !file.exists())
        {
            return true;
        }
        boolean ok = true;
        // The children go first because a directory must be empty to be deleted.
        if (file.isDirectory())
        {
            File[] children = file.listFiles();
            if (children != null)
            {
                for (File c : children)
                {
                    // The recursive call is always made, so one failure does not stop the other
                    // children from being deleted.
                    ok &= deleteTree(c, logger);
                }
            }
        }
        // A directory whose child remains cannot be deleted either, so it is also logged and
        // reported.
        if (!file.delete())
        {
            ok = false;
            if (logger != null)
            {
                logger.warn("Could not delete " + file.getAbsolutePath());
            }
        }
        return ok;
    }
}
