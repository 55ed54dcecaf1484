package com.fenvetra.ee.agent.appagent.services.instrumentationsdk.signing;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks that every signed entry of a jar is signed by one given certificate. Entries without
 * certificates are only tolerated under META-INF, and anything else unsigned throws
 * SecurityException.
 */
public class JarChecker {
  static boolean isJarSignedByCertificate(IADLogger logger, JarFile jarFile,
      Certificate certificate) throws IOException, TamperedException {
    final boolean debug = logger.isDebugEnabled();
    final boolean trace = logger.isTraceEnabled();

    if (debug) {
      logger.debug("Checking " + jarFile.getName());
    }

    boolean signedAsExpected = false;
    // Force the 'jarFile's entire contents to be read
    // because otherwise entry.getCertificates() returns null.
    Vector<JarEntry> jarEntries = checkAndGetSignedJarEntries(jarFile);
    for (JarEntry jarEntry : jarEntries) {
      if (trace) {
        logger.trace("Checking " + jarEntry.getName());
      }
      // JarEntry only reports certificates after its stream was read to the end, which
      // checkAndGetSignedJarEntries has already done.
      Certificate[] jarEntryCertificates = jarEntry.getCertificates();
      if (jarEntryCertificates == null || jarEntryCertificates.length == 0) {
        if (!jarEntry.getName().startsWith("META-INF")) {
          throw new SecurityException("The provider has unsigned class files.");
        }
      } else {
        // Pull out all certificate chains from the jarEntry. A jarEntry can have
        // multiple chains if it is signed more than once.
        int startIndex = 0;
        boolean entrySignedAsExpected = false;
        Certificate[] certificateChain;
        // The entry's certificates may hold several chains back to back, so each chain is checked
        // in turn, advancing startIndex by its length until getAChain returns null.
        while ((certificateChain = getAChain(logger, jarEntryCertificates, startIndex)) != null) {
          // Only the leaf, the first certificate of each chain, is compared, and the chain's other
          // certificates are not checked against the expected one.
          if (certificateChain[0].equals(certificate)) {
            // Our certificate is the first one of the chain, so we are good to go.
            entrySignedAsExpected = true;
            if (trace) {
              logger.trace("Found trusted signer: " + certificate);
            }
            break;
          }
          startIndex += certificateChain.length;
        }

        if (!entrySignedAsExpected) {
          logger.debug("Unable to find trusted signer for " + jarEntry.getName());
          // A single signed entry lacking the expected signer rejects the whole jar.
          return false;
        }
        signedAsExpected = true;
      }
    }
    // This stays false when no entry carried any certificate, as in a jar holding only META-INF
    // files, so an unsigned jar never passes.
    return signedAsExpected;
  }

  /**
   * Returns every non-directory entry after reading each fully. An IOException, which a signature
   * mismatch found while reading also raises, becomes TamperedException.
   */
  private static Vector<JarEntry> checkAndGetSignedJarEntries(JarFile jarFile)
      throws TamperedException {
    Vector<JarEntry> jarEntries = new Vector<JarEntry>();

    try {
      byte[] buffer = new byte[8192];
      Enumeration<JarEntry> entries = jarFile.entries();
      while (entries.hasMoreElements()) {
        JarEntry jarEntry = entries.nextElement();
        // Directories are skipped; only file entries are checked.
        if (jarEntry.isDirectory()) {
          continue;
        }
        jarEntries.addElement(jarEntry);
        InputStream is = jarFile.getInputStream(jarEntry);
        // Read the full stream to make sure we have the certificates in jarEntry.
        while ((is.read(buffer, 0, buffer.length)) != -1) {
          // We just read. We don't care about data.
        }
        is.close();
      }
    } catch (IOException e) {
      throw new TamperedException(e);
    }
    return jarEntries;
  }

  /**
   * For a given certificate chain (jarEntryCertificates) of certificates in the Jar (jarEntry),
   * return a certificate chain per object ownership. I.e. An array of certificates where
   * cert[index] is signed by cert[index+1]. The last certificate in the chain is the root certificate
   * that signed the chain.
   * Also remember that a jarEntry can have multiple signing certificate chains.
   *
   * @param jarEntryCertificates a certificate chain in the 'jarEntry'
   * @return the chain starting at startIndex, or null if startIndex is past the last certificate
   */
  private static Certificate[] getAChain(IADLogger logger, Certificate[] jarEntryCertificates,
      int startIndex) {
    final boolean debug = logger.isDebugEnabled();

    // This holds the last valid index, not the count. For 3 certificates it is 2.
    int nJarEntryCertificates = jarEntryCertificates.length - 1;

    if (startIndex > nJarEntryCertificates) {
      if (debug) {
        logger.debug("startIndex " + startIndex + " > " + nJarEntryCertificates);
      }
      return null;
    }

    int i = startIndex;
    // The chain grows while the next certificate's subject equals the current one's issuer. The
    // first mismatch ends it at index i.
    for (i = startIndex; i < nJarEntryCertificates; i++) {
      X509Certificate child = (X509Certificate) jarEntryCertificates[i + 1];
      X509Certificate parent = (X509Certificate) jarEntryCertificates[i];
      Principal subjectDN = child.getSubjectDN();
      Principal issuerDN = parent.getIssuerDN(); // this is child's issuer
      if (subjectDN.equals(issuerDN)) {
        continue;
      }
      if (debug) {
        logger.debug("Found root - subjectDN " + subjectDN
            + "issuerDN " + issuerDN);
      }
      break;
    }
    // Example: startIndex 0 with a break at i 1 gives a chain of 2, and the next search starts at
    // 2.
    int foundCertificateChainSize = i - startIndex + 1;
    X509Certificate[] result = new X509Certificate[foundCertificateChainSize];
    for (int j = 0; j < foundCertificateChainSize; j++) {
      result[j] = (X509Certificate) jarEntryCertificates[startIndex + j];
    }
    return result;
  }
}
