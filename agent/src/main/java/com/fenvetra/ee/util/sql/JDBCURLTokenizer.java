/*
 * Parses a JDBC connection URL into a database type, host, port and database name by walking the
 * tokens that nextToken cuts from the inherited buffer. processURL is the entry point. It finds
 * the jdbc prefix (including the bea and jtds forms) and reads the vendor keyword through getType.
 * It then runs a vendor-specific branch that calls setHost, setPort and setDbName, each moving the
 * shared token cursor forward. Results stay in the dbType, host, port and dbName fields and are
 * read through the getters once processURL returns true. setHost can swap a localhost address for
 * unique host information when the configuration asks for it.
 */
package com.fenvetra.ee.util.sql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Every parsing method reads and moves the same tokenPos/tokenLength cursor from the base class,
 * so the order of calls decides which token each method sees.
 */
public class JDBCURLTokenizer extends BaseTokenizer {
    /**
     * Read only in setHost, to decide whether a localhost host is replaced.
     */
    private final JDBCConfiguration jdbcConfiguration;


    public JDBCURLTokenizer(String url, JDBCConfiguration jdbcConfiguration) {
        super(url);
        this.jdbcConfiguration = jdbcConfiguration;
    }

    /**
     * Each of these characters becomes a one-character token in nextToken and also ends a word in
     * isNormal.
     */
    private static final char[] SEPERATORS = {':', '/', '@', '?', '=', ',', ';', '(', ')'};
    private static final char[] DOUBLE_SLASH_STR = "//".toCharArray();
    /**
     * Keyword arrays are written in upper case and compared with isMatch against the current
     * position.
     */
    private static final char[] JDBC_STR = "JDBC".toCharArray();

    // jdbc:bea:oracle:@host:1521:app
    private static final char[] JDBC_BEA_STR = "JDBC:BEA".toCharArray();
    /**
     * Prefix for jTDS URLs, where one more colon-separated segment comes before the vendor
     * keyword.
     */
    private static char[] JDBC_JTDS_STR = "JDBC:JTDS".toCharArray();
    /**
     * Keys recognised only inside parenthesised Oracle descriptors by
     * parseOracleURLInTNSNAMESFormat.
     */
    private static char[] ORACLE_HOST_KEY = "HOST".toCharArray();
    private static char[] ORACLE_PORT_KEY = "PORT".toCharArray();
    private static char[] ORACLE_INSTANCE_NAME_KEY = "INSTANCE_NAME".toCharArray();
    private static char[] ORACLE_SERVICE_NAME_KEY = "SERVICE_NAME".toCharArray();

    /**
     * processURL returns false as soon as getType yields OTHER, so only the named vendors are ever
     * parsed further.
     */
    public enum DBType {
        ORACLE, MYSQL, POSTGRES, DB2, SQLSERVER, SYBASE, ODBC_BRIDGE, MARIADB, OTHER
    }
    private static char[] ORACLE_STR = "ORACLE".toCharArray();
    private static char[] MICROSOFT_STR = "MICROSOFT".toCharArray();
    /**
     * Tested before SYBASE_STR in getType so that the longer TDS form is matched first.
     */
    private static char[] SYBASE_TDS_STR = "SYBASE:TDS".toCharArray();
    private static char[] SYBASE_STR = "SYBASE".toCharArray();
    private static char[] SQLSERVER_STR = "SQLSERVER".toCharArray();
    private static char[] ODBC_STR = "ODBC".toCharArray();
    private static char[] MYSQL_STR = "MYSQL".toCharArray();
    private static char[] POSTGRESQL_STR = "POSTGRESQL".toCharArray();
    private static char[] DB2_STR = "DB2".toCharArray();
    private static char[] MARIADB_STR = "MARIADB".toCharArray();
    /**
     * Compared in isLocalHost after the host is lower-cased.
     */
    private static final String LOCALHOST_STR = "localhost";
    private static final String LOCALHOST_IP = "127.0.0.1";

    /**
     * Passed to isMember as one-character sets when reading KEY=value pairs in Oracle descriptors.
     */
    private static char[] EQUALS = "=".toCharArray();
    private static char[] RIGHT_PAREN = ")".toCharArray();


    /**
     * Default ports are applied when a URL gives no numeric port after the host.
     */
    private static int MYSQL_DEFAULT_PORT = 3306;
    private static int ORACLE_DEFAULT_PORT = 1521;
    private static int POSTGRES_DEFAULT_PORT = 5432;
    private static int SQLSERVER_DEFAULT_PORT = 1433;
    private static int SYBASE_DEFAULT_PORT = 7100;
    private static int DB2_DEFAULT_PORT = 1527;
    // MariaDB default port is the same as MySQL
    private static int MARIADB_DEFAULT_PORT = 3306;

    /**
     * Null until processURL reaches getType; it keeps the detected type even when processURL later
     * returns false.
     */
    private DBType dbType;

    /**
     * Checks if the hostname is local host or not
     * @param host String to be checked
     * @return true if local host, false otherwise
     */
    public boolean isLocalHost(String host) {
        if (host == null) {
            return false;
        }
        // Check for case insensitive matches
        String lowerCaseHost = host.toLowerCase();
        return (lowerCaseHost.equals(LOCALHOST_STR) || lowerCaseHost.equals(LOCALHOST_IP));
    }

    /**
     * We assume that words are made up anything that isn't a number, whitespace, a seperator character
     * or a "//"
     */
    public boolean isNormal() {
        // A single '/' fails as a separator, while '//' is excluded by its own check first.
        if (isNumeric()) {
            return false;
        }
        if (isMatch(DOUBLE_SLASH_STR)) {
            return false;
        }
        if (isMember(WHITESPACE)) {
            return false;
        }
        else if (isMember(SEPERATORS)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean nextToken() {
        // Each call starts where the previous token ended, so callers must leave tokenPos and
        // tokenLength as nextToken set them.
        tokenPos += tokenLength;
        tokenLength = 0;

        // At the end of input the method returns false and leaves tokenLength at 0.
        if (tokenPos >= fullLength) {
            return false;
        }
        // Skip whitespace
        while (isMember(WHITESPACE)) {
            tokenPos++;
            if (tokenPos >= fullLength) {return false;}
        }

        // // is a singleton
        if (isMatch(DOUBLE_SLASH_STR)) {
            tokenLength = 2;
            return true;
        }

        // Handle selected single char seperators
        if (isMember(SEPERATORS)) {
            tokenLength = 1;
            return true;
        }

        // Handle quoted values
        // BTW, this tokenizer does NOT support nested quoted strings
        if (isQuote()) {
            int curTokenPos = tokenPos;
            tokenPos++;
            while (!isQuote()) {
                tokenPos++;
            }
            tokenLength = tokenPos - curTokenPos;
            tokenLength++;
            // The start position is restored so that the token spans tokenPos up to tokenPos +
            // tokenLength, the same pattern the number and word branches use.
            tokenPos = curTokenPos;
            return true;
        }

        // handle numbers (like IP address sections)
        if (isNumeric()) {
            // A run of numeric characters forms one token, like the host section or the port after
            // ':'.
            int numStart = tokenPos;
            while (isNumeric()) {
                tokenPos++;
            }
            tokenLength = tokenPos - numStart;
            tokenPos = numStart;
            return true;
        }

        // Anything not matching the above is a word running to the next non-word character or the end of the String
        if (isNormal()) {
            int startPos = tokenPos;
            while (isNormal()) {
                tokenPos++;
                // Reaching the end of the string inside the loop still returns the partial word as
                // a token.
                if (tokenPos >= fullLength) {
                    tokenLength = tokenPos - startPos;
                    tokenPos = startPos;
                    return true;
                }
            }

            tokenLength = tokenPos - startPos;
            tokenPos = startPos;
            return true;
        }

        // When no case applies, it returns true with tokenLength 0, so the cursor stays where it
        // is.
        return true;
    }

    /**
     * Maps the current token to a vendor. The Sybase and Microsoft cases also advance the cursor,
     * so the token left current differs by vendor, and later branches start their searches from
     * there.
     */
    public DBType getType() {
        if (isMatch(ORACLE_STR)) {
            return DBType.ORACLE;
        }
        else if (isMatch(SYBASE_TDS_STR)) {
            // On the SYBASE token, three advances leave the cursor on the ':' after TDS, so
            // setHost's first nextToken lands on the host, as in
            // jdbc:sybase:Tds:dbhost:5000/sales.
            nextToken(); // skip 'SYBASE'
            nextToken(); // skip ':'
            nextToken(); // skip 'TDS'
            return DBType.SYBASE;
        }
        else if (isMatch(SYBASE_STR)) {
            nextToken(); // skip 'SYBASE'
            nextToken(); // skip ':'
            return DBType.SYBASE;
        } else if (isMatch(MICROSOFT_STR)) {
            // Only "microsoft" followed by ':' and then "sqlserver" counts as SQL Server; any
            // other continuation yields OTHER.
            if (nextToken() && isMatch(':')) {
                if (nextToken() && isMatch(SQLSERVER_STR)) {
                    return DBType.SQLSERVER;
                }
                return DBType.OTHER;

            }
            return DBType.OTHER;
        }
        else if (isMatch(SQLSERVER_STR)) {
            return DBType.SQLSERVER;
        }
        else if (isMatch(MYSQL_STR)) {
            return DBType.MYSQL;
        }
        else if (isMatch(POSTGRESQL_STR)) {
            return DBType.POSTGRES;
        }
        else if (isMatch(DB2_STR)) {
            return DBType.DB2;
        }
        // Check for ODBC bridge in order to cover the below Urls
        // "jdbc:sun:jdbc:odbc:PostgreSQL"
        // "jdbc:odbc:PostgreSQL"
        else if (isMatch(ODBC_STR)) {
            return DBType.ODBC_BRIDGE;
        }
        // Check for MariaDB (open source MySQL db fork)
        else if (isMatch(MARIADB_STR)) {
            return DBType.MARIADB;
        }
        else {
            return DBType.OTHER;
        }
    }


    private static char[] DATABASENAME_STR = new String("DATABASENAME").toCharArray();

    /**
     * Tries the JDBC:BEA prefix, then JDBC:JTDS, then plain JDBC, calling reset() before each
     * fallback search. The two vendor-prefixed forms need one more ':' found before the common ':'
     * that precedes the vendor keyword.
     */
    public boolean processURL() {
        if (findNext(JDBC_BEA_STR)) {
            if (!findNext(':')) {return false;}
        } else  {
            reset();
            if (findNext(JDBC_JTDS_STR)) {
                // there will be either ss or sybase db
                if (!findNext(':')) {
                    return false;
                }
            } else {
                reset();
                if (!findNext(JDBC_STR)) { return false; }
            }
        }

        if (!findNext(':')) {
            return false;
        }

        // The vendor keyword must be a word token; a digit run or a separator here makes the URL
        // unparseable.
        if (nextToken() && isNormal()) {
            dbType = getType();
            if (dbType == DBType.OTHER) {return false;}

            if (dbType == DBType.MYSQL) {
                if (!findNext(DOUBLE_SLASH_STR)) {
                    return false;
                }
                boolean valid = setHost();
                if (! valid) {return false;}

                // A MySQL server's port can be specified or blank...
                // jdbc:mysql://dbserv.example/?
                if (isMatch(':') && !nextToken()) {
                    return false;
                }
                if (isNumeric()) {
                    setPort(tokenToInt());
                }
                else {
                    setPort(MYSQL_DEFAULT_PORT);
                }

                // jdbc:mysql://dbserv.example/BigDB
                if (!isMatch('/') && !nextToken()) {return false;}
                if (!isMatch('/')) {return false;}
                if (!nextToken() || !isNormal()) {return false;}
                setDbName();
            }

            if (dbType == DBType.SQLSERVER) {

                if (!findNext(DOUBLE_SLASH_STR)) {
                    return false;
                }
                boolean valid = setHost();
                if (! valid) {return false;}

                // An MS SqlServer's port can be specified or blank...
                if (isMatch(':') && !nextToken()) {
                    // Unlike MySQL, running out of input after ':' returns true, so the host and
                    // port found so far count as a result.
                    return true;
                }
                if (isNumeric()) {
                    setPort(tokenToInt());
                    if (! nextToken()) {
                        return true;
                    }
                } else {
                    setPort(SQLSERVER_DEFAULT_PORT);
                }

                if (isMatch('/')) {
                    if (!nextToken() || !isNormal()) {return false;}
                    setDbName();
                }
                else  {
                    // Scan in the database name
                    if (!findNext(DATABASENAME_STR)) {return false;}
                    if (!findNext('=')) {return false;}
                    if (!nextToken() || !isNormal()) {return false;}
                    setDbName();
                }
            }

            // No "//" search is made here; setHost starts from the token that getType left
            // current.
            if (dbType == DBType.SYBASE) {
                if (isMatch(DOUBLE_SLASH_STR)) {
                }

                boolean valid = setHost();
                if (! valid) {return false;}

                // An Sybase server's port can be specified or blank...
                if (isMatch(':') && !nextToken()) {
                    return true;
                }
                if (isNumeric()) {
                    setPort(tokenToInt());
                    if (! nextToken()) {
                        return true;
                    }
                } else {
                    setPort(SYBASE_DEFAULT_PORT);
                }

                if (isMatch('/')) {
                    if (!nextToken() || !isNormal()) {return false;}
                    setDbName();
                }
                else  {
                    // must be Sybase. Scan in the database name
                    if (!findNext(DATABASENAME_STR)) {return false;}
                    if (!findNext('=')) {return false;}
                    if (!nextToken() || !isNormal()) {return false;}
                    setDbName();
                }


            }

            // Same flow as MySQL with default port 5432; both the '/' and a database word are
            // required.
            if (dbType == DBType.POSTGRES) {
                if (!findNext(DOUBLE_SLASH_STR)) {
                    return false;
                }
                boolean valid = setHost();
                if (! valid) {return false;}

                // A postgres server's port can be specified or blank...
                // jdbc:postgresql://dbserv.example/?
                if (isMatch(':') && !nextToken()) {
                    return false;
                }
                if (isNumeric()) {
                    setPort(tokenToInt());
                } else {
                    setPort(POSTGRES_DEFAULT_PORT);
                }

                // jdbc:postgresql://dbserv.example/BigDB
                if (!isMatch('/') && !nextToken()) {return false;}
                if (!isMatch('/')) {return false;}
                if (!nextToken() || !isNormal()) {return false;}
                setDbName();

            }
            // Same flow as MySQL with default port 1527, except that a missing '/' or database
            // word still returns true, with dbName unset.
            if (dbType == DBType.DB2) {
                if (!findNext(DOUBLE_SLASH_STR)) {
                    return false;
                }
                boolean valid = setHost();
                if (! valid) {return false;}

                // A DB2 server's port can be specified or blank...
                // jdbc:db2://dbserv.example/?
                if (isMatch(':') && !nextToken()) {
                    return false;
                }
                if (isNumeric()) {
                    setPort(tokenToInt());
                } else {
                    setPort(DB2_DEFAULT_PORT);
                }

                // jdbc:db2://dbserv.example/BigDB
                if (!isMatch('/') && !nextToken()) {return true;}
                if (!isMatch('/')) {return true;}
                if (!nextToken() || !isNormal()) {return true;}
                setDbName();
            }

            // The host follows '@'. When the code's getChar(1) check finds '(', the parenthesised
            // descriptor parser takes over and its outcome never fails the URL.
            if (dbType == DBType.ORACLE) {
                if (!findNext('@')) {
                    return false;
                }

                // URL in format of jdbc:oracle:thin:@(description= ....
                if (getChar(1) == '(') {
                    parseOracleURLInTNSNAMESFormat();
                }
                else {
                    boolean valid = setHost();
                    if (!valid) {
                        return false;
                    }

                    // An Oracle server's port can be specified or blank...
                    if (isMatch(':') && !nextToken()) {
                        return false;
                    }
                    // Example: @db1:1521:orcl gives port 1521, then findNext(':') and one step
                    // reach "orcl". For @db1:orcl the word "orcl" is not numeric, so the port
                    // defaults to 1521 and "orcl" becomes dbName.
                    if (isNumeric()) {
                        setPort(tokenToInt());
                        if (!findNext(':')) {
                            return false;
                        }
                        if (!nextToken()) {
                            return false;
                        }
                    } else {
                        setPort(ORACLE_DEFAULT_PORT);
                    }

                    if (!isNormal()) {
                        return false;
                    }
                    setDbName();
                }
            }
            // The port is not set in this branch, so it keeps its earlier value (0 for a fresh
            // instance).
            if(dbType == DBType.ODBC_BRIDGE){
                // "jdbc:sun:jdbc:odbc:PostgreSQL"
                if(!findNext(':')){
                    return false;
                }
                // For ODBC bridge URLs, the data source name after the next ':' is stored as host.
                // A missing data source name does not fail the URL.
                StringBuilder dsn = new StringBuilder();
                // Word and full-numeric tokens are joined, so "jdbc:odbc:PostgreSQL" stores
                // "PostgreSQL" as host; the loop stops at the first separator.
                while (nextToken() && (isNormal() || isFullNumeric(0))) {
                    dsn.append(tokenToString());
                }
                if (dsn.length() > 0) {
                    host = dsn.toString();
                }

            }
            // MariaDB uses the same logic as MySQL
            if (dbType == DBType.MARIADB) {
                if (!findNext(DOUBLE_SLASH_STR)) {
                    return false;
                }
                boolean valid = setHost();
                if (!valid) { return false;}

                // A MariaDB server's port can be specified or blank...
                // jdbc:mariadb://dbserv.example/?
                if (isMatch(':') && !nextToken()) {
                    return false;
                }
                if (isNumeric()) {
                    setPort(tokenToInt());
                } else {
                    setPort(MARIADB_DEFAULT_PORT);
                }

                // jdbc:mariadb://dbserv.example/BigDB
                if (!isMatch('/') && !nextToken()) {return false;}
                if (!isMatch('/')) {return false;}
                if (!nextToken() || !isNormal()) {return false;}
                setDbName();
            }

            // Reached after any branch that did not bail out, so ODBC URLs succeed even with no
            // data source name.
            return true;
        }
        return false;
    }

    public DBType getDbType() {
        return dbType;
    }

    public void setDbType(DBType dbType) {
        this.dbType = dbType;
    }

    public String getHost() {
        return host;
    }

    /**
     * Advances to the first host token. Word hosts are built by alternating word and full-numeric
     * tokens until neither matches. Otherwise the token must be numeric, and four numbers
     * separated by '.' are read from inside that single token by offset, as in 10.0.0.5. It leaves
     * the cursor on the token after the host and returns false if the URL ends right after the
     * host.
     */
    public boolean setHost() {
        StringBuilder buf = new StringBuilder();
        if (!nextToken()) {return false;}
        if (isNormal()) {
            boolean done = false;
            while (!done) {
                if (isNormal()) {
                    buf.append(tokenToString());
                    if (! nextToken()) {
                        return false;
                    }

                }
                done = true;
                if (isFullNumeric(0)) {
                    buf.append(tokenToString());
                    done = false;
                    if (! nextToken()) {
                        return false;
                    }
                }
            }
        } else {
            if (!isNumeric(0)) {return false;}
            int curPos = 0;
            for (int i=0; i < 4; i++) {
                if (! isNumeric(curPos)) {return false;}
                buf.append(tokenToInt(curPos));
                if (i < 3) {
                    // Looks for the next '.' inside the current token; failing to find one before
                    // the fourth number rejects the host.
                    while (getChar(curPos) != '.') {
                        curPos++;
                        if (curPos >= tokenLength) {
                            return false;
                        }
                    }
                    curPos++;
                    buf.append('.');
                }
            }
            if (!nextToken()){return false;}
        }

        // Resolve host name if it is a localhost
        host = buf.toString();
        if (jdbcConfiguration.isResolveLocahostDatabaseHostToUniqueHostName()){
            if (isLocalHost(host))  {
                String resolvedHost = getUniqueHostInformation();
                if(!StringOperations.isEmpty(resolvedHost)){
                   host = resolvedHost;
                }
            }
        }
        return true;
    }
    /**
     * Returns the unique host information used in place of a local database host.
     *
     * @return unique host information associated with the TransactionMonitoringService
     */
    protected String getUniqueHostInformation() {
        return TransactionMonitoringService.getTransactionMonitor().getConfigChannel().getUniqueHostInformation();
    }

    private String host;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    private int port;
    public String getDbName() {
        return dbName;
    }

    /**
     * Uses the same word and number joining as setHost, but reaching the end of input just stops
     * the loop. It always returns true and stores an empty string if the current token is neither
     * kind.
     */
    public boolean setDbName() {
        StringBuilder buf = new StringBuilder();
        boolean done = false;
        while (! done) {
            if (isNormal()) {
                buf.append(tokenToString());
                if (!nextToken()) {
                    break;
                }
            }
            done = true;
            if (isFullNumeric(0)) {
                buf.append(tokenToString());
                done = false;
                if (!nextToken()) {
                    break;
                }
            }
        }
        dbName = buf.toString();
        return true;
    }

    private String dbName;

    /**
     * Scans every remaining token. HOST values are joined with commas, only the first numeric PORT
     * is kept, and INSTANCE_NAME or SERVICE_NAME values go into dbName. Example:
     * (ADDRESS=(HOST=a)(PORT=1521))(ADDRESS=(HOST=b)(PORT=1522))(CONNECT_DATA=(SERVICE_NAME=svc))
     * gives host "a,b", port 1521 and dbName "svc".
     */
    private void parseOracleURLInTNSNAMESFormat() {
        boolean gotPort = false;
        StringBuilder sbHost = new StringBuilder();
        StringBuilder sbDataBase = new StringBuilder();

        while (isEOF() == false && nextToken() == true) {
            if (isNormal()) {
                if (isMatch(ORACLE_HOST_KEY)) {
                    appendNewURLValue(sbHost);
                    continue;
                } else if (isMatch(ORACLE_PORT_KEY)) {
                    // Once a port is taken, later PORT keys are skipped, and their numbers are
                    // ignored because numeric tokens are not words.
                    if (gotPort) {
                        continue;
                    }
                    if (nextToken() == false) {
                        break;
                    }
                    if (isMember(EQUALS) == false) {
                        continue;
                    } else {
                        if (nextToken() == false) {
                            break;
                        }
                        if (isNumeric()) {
                            port = tokenToInt();
                            gotPort = true;
                        }
                    }
                } else if (isMatch(ORACLE_INSTANCE_NAME_KEY) || isMatch(ORACLE_SERVICE_NAME_KEY)){
                    appendNewURLValue(sbDataBase);
                    continue;
                }
            }
        }
        // Port defaults to 1521; host and dbName are overwritten only when the descriptor supplied
        // a value.
        if (!gotPort){
            port = ORACLE_DEFAULT_PORT;
        }
        if (sbHost.length() > 0){
            host = sbHost.toString();
        }
        if (sbDataBase.length() > 0){
            dbName = sbDataBase.toString();
        }
    }

    /**
     * Expects the cursor on a key followed by '=' and joins every token up to the next ')' into
     * one value, separators included, so HOST=h:1 yields "h:1". Values are appended with a ','
     * between them, and an empty value adds nothing.
     */
    private void appendNewURLValue(StringBuilder sbAppendTo) {
        if (nextToken()){
            if (isMember(EQUALS)) {
                StringBuilder sb = new StringBuilder();
                while (nextToken() && isMember(RIGHT_PAREN) == false){
                    sb.append(tokenToString());
                    if (isEOF()){
                        break;
                    }
                }
                if (sb.length() > 0){
                    if (sbAppendTo.length() > 0){
                        sbAppendTo.append(',');
                    }
                    sbAppendTo.append(sb);
                }
            }
        }
    }

    /**
     * Shows the four parsed fields, printing null for host or dbName if they were never set.
     */
    @Override
    public String toString() {
        return "JDBCURLTokenizer{" +
                "dbType=" + dbType +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", dbName='" + dbName + '\'' +
                '}';
    }
}
