/*
 * Resolves the store file, with relative names taken against configDir, and loads it through
 * KeyStoreReader. When an alias is given, that key entry plus every trusted-certificate entry is
 * copied into a fresh in-memory store of the same type. Callers then read the store and the key
 * password through the two getters.
 */
package com.fenvetra.ee.util.keystore;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;

/**
 * The key store holding the agent's client key for TLS client authentication. With an alias, only
 * that key (and its certificate chain) is kept, so the TLS layer cannot pick another one.
 */
public class AsymmetricKeysStoreWrapper
{
    private final KeyStore keyStore;
    private final String keyPassword;

    public AsymmetricKeysStoreWrapper(String configDir, String storeFileName, String storePassword, String keyPassword,
                                      String alias) throws Exception
    {
        if (storeFileName == null)
        {
            throw new FileNotFoundException("No client key store file given");
        }
        File f = new File(storeFileName);
        if (!f.isAbsolute() && configDir != null)
        {
            f = new File(configDir, storeFileName);
        }
        if (!f.isFile())
        {
            throw new FileNotFoundException(f.getAbsolutePath());
        }
        KeyStore loaded = KeyStoreReader.load(f, storePassword);
        // A null key password falls back to the store password; if both are null it stays null.
        this.keyPassword = keyPassword != null ? keyPassword : storePassword;
        if (alias == null || alias.length() == 0)
        {
            this.keyStore = loaded;
            return;
        }
        // isKeyEntry is false both for a missing alias and for an alias that holds only a
        // certificate, so either case ends here.
        if (!loaded.isKeyEntry(alias))
        {
            throw new IllegalArgumentException("No key with alias [" + alias + "] in " + f.getAbsolutePath());
        }
        // The same char array unlocks the key and protects it in the copy, so getKeyPassword stays
        // valid for the new store.
        char[] pw = this.keyPassword == null ? new char[0] : this.keyPassword.toCharArray();
        Key key = loaded.getKey(alias, pw);
        Certificate[] chain = loaded.getCertificateChain(alias);
        KeyStore single = KeyStore.getInstance(loaded.getType());
        // load(null, null) initialises an empty store; KeyStore methods such as setKeyEntry throw
        // KeyStoreException on a store that was never loaded.
        single.load(null, null);
        single.setKeyEntry(alias, key, pw, chain);
        // Other key entries are dropped but certificate entries are kept: from keys a and b plus
        // certificate c, with alias a, the copy holds a and c.
        for (String other : Collections.list(loaded.aliases()))
        {
            if (!other.equals(alias) && loaded.isCertificateEntry(other))
            {
                single.setCertificateEntry(other, loaded.getCertificate(other));
            }
        }
        this.keyStore = single;
    }

    public KeyStore getKeyStore()
    {
        return keyStore;
    }

    public String getKeyPassword()
    {
        return keyPassword;
    }
}
