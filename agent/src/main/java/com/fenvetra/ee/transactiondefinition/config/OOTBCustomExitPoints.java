/*
 * Builds, once when the class loads, a fixed catalogue of custom exit point definitions that the
 * agent provides without user setup: one generic OSB dispatch entry, plus a "turbo" group covering
 * Coherence, EhCache, two Memcached clients, SAP JCo, JavaMail, LDAP and Jedis Redis. Each group
 * factory pairs an instrumentation point (match type, class name, method name) with optional
 * identifier gatherers and wraps the resulting list in a single-entry map keyed by a display name.
 * The static initializer then walks both catalogues and stamps every definition with a negative id
 * taken from one shared counter, before wrapping the outer lists as unmodifiable.
 * getNewCustomExitDefId draws from that same counter, so ids issued later keep counting down below
 * the built-in ones.
 */
package com.fenvetra.ee.transactiondefinition.config;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.InstrumentationPoint;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds only static state and static factories; nothing here depends on an instance, and all
 * definitions are built during class initialization.
 */
public class OOTBCustomExitPoints {


    /**
     * Class targeted by all three Redis definitions, and also the class whose sendCommand, connect
     * and readProtocolWithCheckingBroken calls are instrumented.
     */
    public static final String REDIS_CLIENTS_JEDIS_CONNECTION = "redis.clients.jedis.Connection";

    /**
     * Same text as the name given to the single OSB definition, which is written there as a
     * literal rather than through this constant.
     */
    public static final String OSB_GENERIC_EXIT = "OSB Exit";
    // issued from top of the range first
    private static AtomicInteger lastIssuedCustomExitDefId = new AtomicInteger(-1);

    /**
     * Assigned once in the static block; only the outer list is read-only, the maps and
     * definitions inside it remain ordinary mutable objects.
     */
    private final static List<Map<String, List<CustomExitPointDefinition>>> ootbExitPoints;
    /**
     * Same structure as the plain catalogue; each element is a one-entry map from a group name to
     * that group's definitions.
     */
    private final static List<Map<String, List<CustomExitPointDefinition>>> ootbTurboExitPoints;

    /**
     * Returns the shared list itself, so every caller sees the same definition objects and the ids
     * already stamped on them.
     */
    public static List<Map<String, List<CustomExitPointDefinition>>> getOOTBCustomExitPoints(){
        return ootbExitPoints;
    }

    public static List<Map<String, List<CustomExitPointDefinition>>> getOOTBTurboExitPoints(){
        return ootbTurboExitPoints;
    }

    /**
     * Hands out the next free negative id; getAndDecrement returns the current value, then lowers
     * it by one.
     */
    public static int getNewCustomExitDefId(){
        // Worked example: the static block issues -1 for OSB and -2 through -48 for the 47 turbo
        // definitions, so the first call here returns -49, the next -50.
        return lastIssuedCustomExitDefId.getAndDecrement();
    }

    static {
        // Static initializers run in source order, so the counter declared above is already
        // created when this block uses it; moving that field below this block would leave it null
        // here.
        ArrayList<Map<String, List<CustomExitPointDefinition>>> _ootbExitPoints = new ArrayList<Map<String, List<CustomExitPointDefinition>>>();
        ArrayList<Map<String, List<CustomExitPointDefinition>>> _ootbTurboExitPoints = new ArrayList<Map<String, List<CustomExitPointDefinition>>>();

        // The order of these additions fixes the ids, since ids are issued in list order;
        // inserting or reordering a group shifts every id that follows it.
        _ootbExitPoints.add(getOSBExitPoint());
        _ootbTurboExitPoints.add(getCoherenceExitPoints());
        _ootbTurboExitPoints.add(getEhCacheExitPoints());
        _ootbTurboExitPoints.add(getMemcachedExitPoints());
        _ootbTurboExitPoints.add(getDangaMemcachedExitPoints());
        _ootbTurboExitPoints.add(getSAPExitPoints());
        _ootbTurboExitPoints.add(getMailExitPoints());
        _ootbTurboExitPoints.add(getLDAPExitPoints());
        _ootbTurboExitPoints.add(getRedisExitPoints());

        // assign ids accordingly
        assignCustomExitPointId(_ootbExitPoints);
        // Runs after the plain catalogue, so the OSB entry always takes -1 and the turbo entries
        // start at -2 with Coherence Put.
        assignCustomExitPointId(_ootbTurboExitPoints);
        // Wrapping happens only after ids are assigned; afterwards, adding or removing groups
        // through the returned list throws UnsupportedOperationException.
        ootbExitPoints = Collections.unmodifiableList(_ootbExitPoints);
        ootbTurboExitPoints = Collections.unmodifiableList(_ootbTurboExitPoints);
    }


    /**
     * Literal string constants are compile-time constants, so their placement after the static
     * block does not affect their availability to the factories it calls.
     */
    public static final String COHERENCE_NAMED_CACHE_INTERFACE = "com.tangosol.net.NamedCache";
    public static final String MEMCACHED_CLIENT_CLASS_NAME = "net.spy.memcached.MemcachedClient";
    public static final String DANGA_MEMCACHED_CLIENT_CLASS_NAME = "com.danga.MemCached.MemCachedClient";
    public static final String EHCACHE_CLASS_NAME = "net.sf.ehcache.Cache";
    /**
     * Property names under which the gathered identifying value is reported; cache groups use the
     * first, the Mongo group the second.
     */
    public static final String CACHE_NAME_IDENTIFIER = "Cache Name";
    public static final String DB_NAME_IDENTIFIER = "DB Name";
    public static final String RMI_METHOD_NAME_IDENTIFIER = "Remote Method";

    /**
     * Six Coherence definitions, all matched through classes implementing NamedCache; every one
     * carries a cache-name identifier read from the invoked object.
     */
    private static Map<String, List<CustomExitPointDefinition>> getCoherenceExitPoints(){
        List<CustomExitPointDefinition> definitionList = new ArrayList<>();
        // Computed once and shared by every entry in this group, so all six report the same exit
        // type string.
        String type = EnumHelper.getNameForEnumConstant(TransactionExitPointType.CACHE, TransactionExitPointType.CACHE);

        // Identifier built from the invoked object at position 0 with the getter chain
        // getCacheName(); each call to getExitPointIdentifiers makes a fresh array, so no two
        // definitions share one.
        definitionList.add(getCustomExitPoint(type, "Coherence Put", getInstrumentationPoint(POJOMatchType.IMPLEMENTS_INTERFACE, COHERENCE_NAMED_CACHE_INTERFACE, "put"), getExitPointIdentifiers(CACHE_NAME_IDENTIFIER, "INVOKED_OBJECT_GATHERER_TYPE", 0, "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE", "getCacheName()")));
        definitionList.add(getCustomExitPoint(type, "Coherence PutAll",getInstrumentationPoint(POJOMatchType.IMPLEMENTS_INTERFACE, COHERENCE_NAMED_CACHE_INTERFACE, "putAll"), getExitPointIdentifiers(CACHE_NAME_IDENTIFIER, "INVOKED_OBJECT_GATHERER_TYPE", 0, "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE", "getCacheName()")));
        definitionList.add(getCustomExitPoint(type, "Coherence EntrySet", getInstrumentationPoint(POJOMatchType.IMPLEMENTS_INTERFACE, COHERENCE_NAMED_CACHE_INTERFACE, "entrySet"), getExitPointIdentifiers(CACHE_NAME_IDENTIFIER, "INVOKED_OBJECT_GATHERER_TYPE", 0, "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE", "getCacheName()")));
        definitionList.add(getCustomExitPoint(type, "Coherence KeySet", getInstrumentationPoint(POJOMatchType.IMPLEMENTS_INTERFACE, COHERENCE_NAMED_CACHE_INTERFACE, "keySet"), getExitPointIdentifiers(CACHE_NAME_IDENTIFIER, "INVOKED_OBJECT_GATHERER_TYPE", 0, "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE", "getCacheName()")));
        definitionList.add(getCustomExitPoint(type, "Coherence Get", getInstrumentationPoint(POJOMatchType.IMPLEMENTS_INTERFACE, COHERENCE_NAMED_CACHE_INTERFACE, "get"), getExitPointIdentifiers(CACHE_NAME_IDENTIFIER, "INVOKED_OBJECT_GATHERER_TYPE", 0, "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE", "getCacheName()")));
        definitionList.add(getCustomExitPoint(type, "Coherence Remove", getInstrumentationPoint(POJOMatchType.IMPLEMENTS_INTERFACE, COHERENCE_NAMED_CACHE_INTERFACE, "remove"), getExitPointIdentifiers(CACHE_NAME_IDENTIFIER, "INVOKED_OBJECT_GATHERER_TYPE", 0, "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE", "getCacheName()")));
        return getExitPointMap("Coherence", definitionList);
    }

    /**
     * Nine Memcached definitions matched on the exact client class, with no identifiers: the null
     * passes straight through into each definition.
     */
    private static Map<String, List<CustomExitPointDefinition>> getMemcachedExitPoints(){
        List<CustomExitPointDefinition> definitionList = new ArrayList<>();
        String type = EnumHelper.getNameForEnumConstant(TransactionExitPointType.CACHE, TransactionExitPointType.CACHE);
        definitionList.add(getCustomExitPoint(type, "Memcache Add", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, MEMCACHED_CLIENT_CLASS_NAME, "add"), null));
        definitionList.add(getCustomExitPoint(type, "Memcache Set", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, MEMCACHED_CLIENT_CLASS_NAME, "set"), null));
        definitionList.add(getCustomExitPoint(type, "Memcache Replace", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, MEMCACHED_CLIENT_CLASS_NAME, "replace"), null));
        definitionList.add(getCustomExitPoint(type, "Memcache CAS", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, MEMCACHED_CLIENT_CLASS_NAME, "cas"), null));
        definitionList.add(getCustomExitPoint(type, "Memcache Delete", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, MEMCACHED_CLIENT_CLASS_NAME, "delete"), null));
        definitionList.add(getCustomExitPoint(type, "Memcache Get", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, MEMCACHED_CLIENT_CLASS_NAME, "get"), null));
        definitionList.add(getCustomExitPoint(type, "Memcache GetBulk", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, MEMCACHED_CLIENT_CLASS_NAME, "getBulk"), null));
        definitionList.add(getCustomExitPoint(type, "Memcache Decr", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, MEMCACHED_CLIENT_CLASS_NAME, "decr"), null));
        definitionList.add(getCustomExitPoint(type, "Memcache Incr", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, MEMCACHED_CLIENT_CLASS_NAME, "incr"), null));
        return getExitPointMap("Memcache", definitionList);
    }

    /**
     * Same pattern as the spy client group but for the Danga client class, with eight methods and
     * its own map key.
     */
    private static Map<String, List<CustomExitPointDefinition>> getDangaMemcachedExitPoints() {
        List<CustomExitPointDefinition> definitionList = new ArrayList<CustomExitPointDefinition>();
        String type = EnumHelper.getNameForEnumConstant(TransactionExitPointType.CACHE, TransactionExitPointType.CACHE);
        definitionList.add(getCustomExitPoint(type, "Memcache Danga API Add", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, DANGA_MEMCACHED_CLIENT_CLASS_NAME, "add"), null));
        definitionList.add(getCustomExitPoint(type, "Memcache Danga API Set", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, DANGA_MEMCACHED_CLIENT_CLASS_NAME, "set"), null));
        definitionList.add(getCustomExitPoint(type, "Memcache Danga API Replace", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, DANGA_MEMCACHED_CLIENT_CLASS_NAME, "replace"), null));
        definitionList.add(getCustomExitPoint(type, "Memcache Danga API Delete", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, DANGA_MEMCACHED_CLIENT_CLASS_NAME, "delete"), null));
        definitionList.add(getCustomExitPoint(type, "Memcache Danga API Get", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, DANGA_MEMCACHED_CLIENT_CLASS_NAME, "get"), null));
        definitionList.add(getCustomExitPoint(type, "Memcache Danga API GetBulk", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, DANGA_MEMCACHED_CLIENT_CLASS_NAME, "getBulk"), null));
        definitionList.add(getCustomExitPoint(type, "Memcache Danga API GetMultiArray", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, DANGA_MEMCACHED_CLIENT_CLASS_NAME, "getMultiArray"), null));
        definitionList.add(getCustomExitPoint(type, "Memcache Danga API getMulti", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, DANGA_MEMCACHED_CLIENT_CLASS_NAME, "getMulti"), null));
        return getExitPointMap("DangaMemcache", definitionList);
    }


    /**
     * Uses the plain string REDIS as both the exit type and the map key, not a name resolved
     * through EnumHelper.
     */
    private static Map<String, List<CustomExitPointDefinition>> getRedisExitPoints() {
        // Initial capacity matches the three entries added below.
        List<CustomExitPointDefinition> definitionList = new ArrayList<CustomExitPointDefinition>(3);
        String type = "REDIS";
        definitionList.add(getCustomExitPoint(type, "REDIS-write", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, REDIS_CLIENTS_JEDIS_CONNECTION, "sendCommand"), null));
        definitionList.add(getCustomExitPoint(type, "REDIS-connect", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, REDIS_CLIENTS_JEDIS_CONNECTION, "connect"), null));
        definitionList.add(getCustomExitPoint(type, "REDIS-read", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, REDIS_CLIENTS_JEDIS_CONNECTION, "readProtocolWithCheckingBroken"), null));
        return getExitPointMap(type, definitionList);
    }


    /**
     * A single definition; the class name uses the binary form with $ to address a nested class.
     */
    private static Map<String, List<CustomExitPointDefinition>> getSAPExitPoints() {
        List<CustomExitPointDefinition> definitionList = new ArrayList<>();
        definitionList.add(getCustomExitPoint(EnumHelper.getNameForEnumConstant(TransactionExitPointType.SAP, TransactionExitPointType.SAP), "SAP JCO", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, "com.sap.mw.jco.rfc.MiddlewareRFC$Client", "execute"), null));
        return getExitPointMap("SAP", definitionList);
    }

    /**
     * Eight EhCache definitions on the exact Cache class; their identifier uses the getter chain
     * getName() instead of Coherence's getCacheName().
     */
    private static Map<String, List<CustomExitPointDefinition>> getEhCacheExitPoints(){
        List<CustomExitPointDefinition> definitionList = new ArrayList<>();
        String type  = EnumHelper.getNameForEnumConstant(TransactionExitPointType.CACHE, TransactionExitPointType.CACHE);
        definitionList.add(getCustomExitPoint(type, "EHCache Get", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, EHCACHE_CLASS_NAME, "get"), getExitPointIdentifiers(CACHE_NAME_IDENTIFIER, "INVOKED_OBJECT_GATHERER_TYPE", 0, "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE", "getName()")));
        definitionList.add(getCustomExitPoint(type, "EHCache Put", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, EHCACHE_CLASS_NAME, "put"), getExitPointIdentifiers(CACHE_NAME_IDENTIFIER, "INVOKED_OBJECT_GATHERER_TYPE", 0, "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE", "getName()")));
        definitionList.add(getCustomExitPoint(type, "EHCache PutIfAbsent", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, EHCACHE_CLASS_NAME, "putIfAbsent"), getExitPointIdentifiers(CACHE_NAME_IDENTIFIER, "INVOKED_OBJECT_GATHERER_TYPE", 0, "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE", "getName()")));
        definitionList.add(getCustomExitPoint(type, "EHCache Put Quiet", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, EHCACHE_CLASS_NAME, "putQuiet"), getExitPointIdentifiers(CACHE_NAME_IDENTIFIER, "INVOKED_OBJECT_GATHERER_TYPE", 0, "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE", "getName()")));
        definitionList.add(getCustomExitPoint(type, "EHCache Remove", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, EHCACHE_CLASS_NAME, "remove"), getExitPointIdentifiers(CACHE_NAME_IDENTIFIER, "INVOKED_OBJECT_GATHERER_TYPE", 0, "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE", "getName()")));
        definitionList.add(getCustomExitPoint(type, "EHCache RemoveAll", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, EHCACHE_CLASS_NAME, "removeAll"), getExitPointIdentifiers(CACHE_NAME_IDENTIFIER, "INVOKED_OBJECT_GATHERER_TYPE", 0, "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE", "getName()")));
        definitionList.add(getCustomExitPoint(type, "EHCache RemoveQuiet", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, EHCACHE_CLASS_NAME, "removeQuiet"), getExitPointIdentifiers(CACHE_NAME_IDENTIFIER, "INVOKED_OBJECT_GATHERER_TYPE", 0, "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE", "getName()")));
        definitionList.add(getCustomExitPoint(type, "EHCache Put Replace", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, EHCACHE_CLASS_NAME, "replace"), getExitPointIdentifiers(CACHE_NAME_IDENTIFIER, "INVOKED_OBJECT_GATHERER_TYPE", 0, "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE", "getName()")));
        return getExitPointMap("EHCache", definitionList);
    }


    /**
     * Three JavaMail definitions, all typed as mail server exits.
     */
    private static Map<String, List<CustomExitPointDefinition>> getMailExitPoints(){
        List<CustomExitPointDefinition> definitionList = new ArrayList<>();
        definitionList.add(getCustomExitPoint(EnumHelper.getNameForEnumConstant(TransactionExitPointType.MAIL_SERVER, TransactionExitPointType.MAIL_SERVER), "Java Mail Send", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, "javax.mail.Transport", "send"), null));
        // INHERITS_FROM_CLASS widens the match to subclasses of Transport, while the first entry
        // matches only Transport itself; this entry and the next share a display name and are told
        // apart only by their ids.
        definitionList.add(getCustomExitPoint(EnumHelper.getNameForEnumConstant(TransactionExitPointType.MAIL_SERVER, TransactionExitPointType.MAIL_SERVER), "Java Mail SendMessage", getInstrumentationPoint(POJOMatchType.INHERITS_FROM_CLASS, "javax.mail.Transport", "sendMessage"), null));
        //not inheriting from parent
        definitionList.add(getCustomExitPoint(EnumHelper.getNameForEnumConstant(TransactionExitPointType.MAIL_SERVER, TransactionExitPointType.MAIL_SERVER), "Java Mail SendMessage", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, "com.sun.mail.smtp.SMTPTransport", "sendMessage"), null));
        return getExitPointMap("Mail", definitionList);
    }

    /**
     * Nine LDAP definitions spread over InitialDirContext and three com.sun.jndi.ldap classes,
     * none carrying identifiers.
     */
    private static Map<String, List<CustomExitPointDefinition>> getLDAPExitPoints(){
        List<CustomExitPointDefinition> definitionList = new ArrayList<>();
        definitionList.add(getCustomExitPoint(EnumHelper.getNameForEnumConstant(TransactionExitPointType.LDAP, TransactionExitPointType.LDAP), "LDAP Bind",  getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, "javax.naming.directory.InitialDirContext", "bind"), null));
        definitionList.add(getCustomExitPoint(EnumHelper.getNameForEnumConstant(TransactionExitPointType.LDAP, TransactionExitPointType.LDAP), "LDAP Rebind",  getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, "javax.naming.directory.InitialDirContext", "rebind"), null));
        definitionList.add(getCustomExitPoint(EnumHelper.getNameForEnumConstant(TransactionExitPointType.LDAP, TransactionExitPointType.LDAP), "LDAP Search",  getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, "javax.naming.directory.InitialDirContext", "search"), null));
        definitionList.add(getCustomExitPoint(EnumHelper.getNameForEnumConstant(TransactionExitPointType.LDAP, TransactionExitPointType.LDAP), "LDAP ModifyAttributes",  getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, "javax.naming.directory.InitialDirContext", "modifyAttributes"), null));
        // These two entries target the enumeration class that fetches further result batches,
        // apart from the search call itself.
        definitionList.add(getCustomExitPoint(EnumHelper.getNameForEnumConstant(TransactionExitPointType.LDAP, TransactionExitPointType.LDAP), "LDAP NamingEnumeration GetNextBatch",  getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, "com.sun.jndi.ldap.LdapNamingEnumeration", "getNextBatch"), null));
        definitionList.add(getCustomExitPoint(EnumHelper.getNameForEnumConstant(TransactionExitPointType.LDAP, TransactionExitPointType.LDAP), "LDAP NamingEnumeration NextAux",  getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, "com.sun.jndi.ldap.LdapNamingEnumeration", "nextAux"), null));
        definitionList.add(getCustomExitPoint(EnumHelper.getNameForEnumConstant(TransactionExitPointType.LDAP, TransactionExitPointType.LDAP), "LDAP CientFactory Connect",  getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, "com.sun.jndi.ldap.LdapClientFactory", "createPooledConnection"), null));
        definitionList.add(getCustomExitPoint(EnumHelper.getNameForEnumConstant(TransactionExitPointType.LDAP, TransactionExitPointType.LDAP), "LDAP Client Search",  getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, "com.sun.jndi.ldap.LdapClient", "search"), null));
        definitionList.add(getCustomExitPoint(EnumHelper.getNameForEnumConstant(TransactionExitPointType.LDAP, TransactionExitPointType.LDAP), "LDAP Client Modify",  getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, "com.sun.jndi.ldap.LdapClient", "modify"), null));
        return getExitPointMap("LDAP", definitionList);
    }

    /**
     * Builds two MongoDB definitions whose identifier is the database name, reached by calling
     * getDB() and then getName() on the invoked collection.
     */
    private static Map<String, List<CustomExitPointDefinition>> getMongoExitPoints(){

        List<CustomExitPointDefinition> definitionList = new ArrayList<>();
        String type = "MongoDB";
        // Insert uses INHERITS_FROM_CLASS so subclasses of DBCollection are covered, while find
        // below matches DBCollection only.
        CustomExitPointDefinition customExitDef = getCustomExitPoint(type, "MongoDB insert", getInstrumentationPoint(POJOMatchType.INHERITS_FROM_CLASS, "com.mongodb.DBCollection", "insert"), getExitPointIdentifiers(DB_NAME_IDENTIFIER, "INVOKED_OBJECT_GATHERER_TYPE", 0, "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE", "getDB()", "getName()"));
        // Adds a gatherer for parameter 0 on the instrumentation point; with no getter names,
        // createDataGatherer picks the toString transformer for it.
        customExitDef.getInstrumentationPoint().setDataGathererConfigurations(createDataGatherer("InsertData", "POSITION_GATHERER_TYPE", 0));
        definitionList.add(customExitDef);

        // Same identifier chain as insert; only the match type, method name and gatherer label
        // differ.
        CustomExitPointDefinition customExitDef1 = getCustomExitPoint(type, "MongoDB find", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, "com.mongodb.DBCollection", "find"), getExitPointIdentifiers(DB_NAME_IDENTIFIER, "INVOKED_OBJECT_GATHERER_TYPE", 0, "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE", "getDB()", "getName()"));
        customExitDef1.getInstrumentationPoint().setDataGathererConfigurations(createDataGatherer("QueryData", "POSITION_GATHERER_TYPE", 0));
        definitionList.add(customExitDef1);
        return getExitPointMap(type, definitionList);
    }

    //Generic CUSTOM exit point for OSB service dispatch
    //CustomExitType = CUSTOM

    private static Map<String, List<CustomExitPointDefinition>> getOSBExitPoint() {
        // One definition whose identifiers come from the dispatched call's first argument rather
        // than from the invoked object.
        List<CustomExitPointDefinition> definitionList = new ArrayList<>();

        // CUSTOM is used as both the exit type and, at the end, the map key.
        String type = EnumHelper.getNameForEnumConstant(TransactionExitPointType.CUSTOM,TransactionExitPointType.CUSTOM);
        //Protocol and authority are read from the URI of the first parameter's options
        MethodInvocationDataGathererConfig scheme = createDataGatherer("Protocol", "POSITION_GATHERER_TYPE", 0, "getOptions()", "getURI()", "getScheme()");
        // Follows the same getter chain as the Protocol gatherer but ends in getAuthority(), so
        // the two identifiers differ only in the last getter.
        MethodInvocationDataGathererConfig url = createDataGatherer("URL", "POSITION_GATHERER_TYPE", 0, "getOptions()", "getURI()", "getAuthority()");
        // Unlike the other groups, the identifier array here holds two gatherers, built directly
        // rather than through getExitPointIdentifiers.
        CustomExitPointDefinition customExitDef = getCustomExitPoint(type, "OSB Exit", getInstrumentationPoint(POJOMatchType.MATCHES_CLASS, "com.bea.wli.sb.service.handlerchain.handlers.TransportProviderInvoker", "dispatch"), new MethodInvocationDataGathererConfig[]{scheme, url});
        definitionList.add(customExitDef);
        return getExitPointMap(type, definitionList);
    }


    /**
     * Produces an instrumentation point that holds only the method definition; gatherer
     * configurations are left unset unless a caller adds them, as the Mongo factory does.
     */
    private static InstrumentationPoint getInstrumentationPoint(POJOMatchType matchType, String className, String methodName){
        InstrumentationPoint instPoint = new InstrumentationPoint();
        POJOMethodDefinition methodDef = new POJOMethodDefinition(matchType, className, methodName);
        instPoint.setMethodDefinition(methodDef);
        return instPoint;
    }


    /**
     * The varargs operation names form the getter chain applied in order, for example getDB() then
     * getName(); the single config is wrapped in a new one-element array on every call.
     */
    private static MethodInvocationDataGathererConfig[] getExitPointIdentifiers(String identifyingPropertyName, String gathererType, int position, String transformerType, String... operation){

        MethodInvocationDataGathererConfig getMethods = MIDCUtils.createDataGathererConfig(identifyingPropertyName, gathererType, position, transformerType, operation);
        return new MethodInvocationDataGathererConfig[]{getMethods};

    }

    /**
     * Assembles a definition from its parts but leaves the id unset; ids are stamped later by
     * assignCustomExitPointId, and a null identifier array is stored unchanged.
     */
    private static CustomExitPointDefinition getCustomExitPoint(String type, String name, InstrumentationPoint instrumentationPoint, MethodInvocationDataGathererConfig[] exitPointIdentifiers){
        CustomExitPointDefinition customDef = new CustomExitPointDefinition();
        customDef.setType(type);
        customDef.setName(name);
        customDef.setInstrumentationPoint(instrumentationPoint);
        customDef.setExitPointIdentifiers(exitPointIdentifiers);
        return customDef;
    }


    /**
     * The list goes into the map by reference, so ids set later on its definitions are visible
     * through the map and through the public getters.
     */
    private static Map<String, List<CustomExitPointDefinition>> getExitPointMap(String displayName, List<CustomExitPointDefinition> definitionList){
        Map<String, List<CustomExitPointDefinition>> exitPointMap = new HashMap<>();
        exitPointMap.put(displayName, definitionList);
        return exitPointMap;
    }


    /**
     * Chooses the transformer from the getter list: no getters, as for InsertData, gives
     * TO_STRING_OBJECT_DATA_TRANSFORMER_TYPE; three getters, as for Protocol, gives
     * GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE.
     */
    private static MethodInvocationDataGathererConfig createDataGatherer(String name, String gathererType, int position, String... getterMethods){
        String transformerType;
        if (getterMethods.length > 0){
            transformerType = "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE";
        }
        else{
            transformerType = "TO_STRING_OBJECT_DATA_TRANSFORMER_TYPE";
        }

        return MIDCUtils.createDataGathererConfig(name, gathererType, position, transformerType, getterMethods);
    }

    /**
     * Walks groups in list order, then each group's lists, then each list's definitions, giving
     * every definition one id; a definition reachable twice would be renumbered.
     */
    private static void assignCustomExitPointId(List<Map<String, List<CustomExitPointDefinition>>> exitPointMap) {
        for(Map<String, List<CustomExitPointDefinition>> ootbExitPoint : exitPointMap ) {
            for (List<CustomExitPointDefinition> customExitPointDefinitions : ootbExitPoint.values()) {
                for (CustomExitPointDefinition customExitPointDefinition : customExitPointDefinitions) {
                    // Shares the counter with getNewCustomExitDefId, so built-in and later ids
                    // come from one descending sequence.
                    customExitPointDefinition.setId(lastIssuedCustomExitDefId.getAndDecrement());
                }
            }
        }
    }
}
