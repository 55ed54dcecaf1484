package com.fenvetra.ee.util.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Loads key and trust stores. The store type follows the file name: .p12 / .pfx are PKCS12,
 * anything else the JVM's default type (with PKCS12 tried when that fails).
 */
public final class KeyStoreReader
{
    private KeyStoreReader()
    {
    }

    /**
     * The store in fileName (relative names are read from configDir). A missing file gives
     * FileNotFoundException when throwIfMissing, else null.
     */
    public static KeyStore getKeyStore(String fileName, String password, String configDir, boolean throwIfMissing)
            throws IOException, GeneralSecurityException
    {
        if (fileName == null)
        {
            // With throwIfMissing false, a null name and a missing file both give null, so callers
            // must check for it.
            if (throwIfMissing)
            {
                throw new FileNotFoundException("No key store file given");
            }
            return null;
        }
        File f = new File(fileName);
        if (!f.isAbsolute() && configDir != null)
        {
            f = new File(configDir, fileName);
        }
        if (!f.isFile())
        {
            if (throwIfMissing)
            {
                throw new FileNotFoundException(f.getAbsolutePath());
            }
            return null;
        }
        return load(f, password);
    }

    static KeyStore load(File f, String password) throws IOException, GeneralSecurityException
    {
        String name = f.getName().toLowerCase();
        // The name is lowered first, so "client.P12" is read as PKCS12.
        String type = name.endsWith(".p12") || name.endsWith(".pfx") ? "PKCS12" : KeyStore.getDefaultType();
        char[] pw = password == null ? null : password.toCharArray();
        try
        {
            return load(f, type, pw);
        }
        catch (IOException e)
        {
            // Only the first attempt is retried. A wrong password also comes out of KeyStore.load
            // as IOException, so it too leads to the PKCS12 attempt, whose exception is the one
            // thrown.
            if (!"PKCS12".equals(type))
            {
                return load(f, "PKCS12", pw);
            }
            throw e;
        }
    }

    private static KeyStore load(File f, String type, char[] password) throws IOException, GeneralSecurityException
    {
        KeyStore ks = KeyStore.getInstance(type);
        InputStream in = new FileInputStream(f);
        try
        {
            ks.load(in, password);
        }
        finally
        {
            // Closed in finally, so a failed load leaves no open handle.
            in.close();
        }
        return ks;
    }
}
