/*
 * Turns a SQL string into a value key made of its 32-character MD5 hex digest and its length; two
 * keys are equal only when both match, and a null string is rejected at construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import org.apache.commons.codec.digest.DigestUtils;

public class SqlDigestHexKey
{

    private final String digest;
    private final int sqlLength;
    /**
     * -1 marks the hash as not yet computed; if the computed value happens to be -1 it is simply
     * recomputed on each call, with the same result.
     */
    private int hashcode = -1;

    public SqlDigestHexKey(final String sql) {
        if (sql == null) {
            throw new IllegalArgumentException("Digest string cannot be null.");
        }

        String md5 = DigestUtils.md5Hex(sql);

        // A hex MD5 is always 16 bytes, which gives 32 characters, so this check only guards the
        // library's output.
        if (md5.length() != 32) {
            throw new IllegalStateException("MD5 Digest produced should be 32 characters.");
        }

        this.digest = md5;
        this.sqlLength = sql.length();
    }

    public String getDigest() {
        return digest;
    }

    public int getSqlLength() {
        return sqlLength;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SqlDigestHexKey that = (SqlDigestHexKey) o;

        // Comparing lengths first is a cheap way to reject most unequal keys before the string
        // comparison.
        if (sqlLength != that.sqlLength) return false;
        return digest.equals(that.digest);

    }

    @Override
    public int hashCode() {
        if (hashcode != -1) {
            return hashcode;
        }
        int result = digest.hashCode();
        // Example: a digest hash of h and a length of 10 give 31 * h + 10, which uses the same two
        // fields as equals.
        hashcode = 31 * result + sqlLength;
        return hashcode;
    }
}
