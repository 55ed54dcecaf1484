/*
 * Checks that for an ODBC bridge URL the data source name after "jdbc:odbc:" is reported as the
 * host, upper-cased.
 */
package com.fenvetra.ee.util.sql;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JDBCURLTokenizerTest
{
    @Test
    void odbcBridgeDataSourceNameAtTheEndIsTheHost()
    {
        JDBCURLTokenizer tokenizer = new JDBCURLTokenizer("jdbc:odbc:PostgreSQL", null);
        assertTrue(tokenizer.processURL());
        assertEquals(JDBCURLTokenizer.DBType.ODBC_BRIDGE, tokenizer.getDbType());
        assertEquals("POSTGRESQL", tokenizer.getHost());
    }
}
