/*
 * Exercises the factory that builds GC log line filters from a JVM type, a collector and a Java
 * version. A young-generation filter for CMS on Java 1.6 is run over sample log lines through a
 * filter visitor. The visitor returns a status, fields captured by name, and the path of the
 * filter branch that matched.
 */
package com.fenvetra.ee.agent.appagent.stream.source.log.gc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenvetra.ee.agent.appagent.parser.Expression;
import com.fenvetra.ee.agent.appagent.parser.rule.tree.VStatus;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GarbageCollectorType;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.JvmType;
import com.fenvetra.ee.agent.appagent.stream.filter.FilterNodeVisitor;
import com.fenvetra.ee.agent.appagent.stream.filter.FilterResponse;

import org.junit.jupiter.api.Test;

class GCFilterFactoryTest
{
    @Test
    void youngGcFilterParsesParNewLineAndRejectsFullGcLine() throws Exception
    {
        Expression young = GCFilterFactory.getYoungGCEventFilter(JvmType.HOTSPOT, GarbageCollectorType.CMS, 1.6);

        FilterResponse hit = (FilterResponse) young.accept(new FilterNodeVisitor(),
            "[GC 3.250: [ParNew: 3000K->300K(4000K), 0.0200 secs] 9000K->6300K(20000K), 0.0210 secs]");
        assertEquals(VStatus.SUCCESS, hit.getStatus());
        // The ParNew section 3000K->300K(4000K) supplies es-start, and the heap totals
        // 9000K->6300K(20000K) supply total-end, so each named capture takes one side of an arrow.
        assertEquals("3000K", hit.getUserData().get("es-start"));
        assertEquals("6300K", hit.getUserData().get("total-end"));
        assertEquals(":OR:CMSPARNEW_Young", hit.getActivatedFilterPath());

        FilterResponse miss = (FilterResponse) young.accept(new FilterNodeVisitor(),
            "[Full GC 5.000: [Tenured: 100K->90K(200K), 0.0300 secs] 300K->290K(400K), [Perm : 10K->10K(20K)], 0.0310 secs]");
        // A Full GC line with a Tenured section matches no young branch and comes back as a FAIL
        // response.
        assertEquals(VStatus.FAIL, miss.getStatus());
    }

    @Test
    void noLogFilterForJava7AndLater() throws Exception
    {
        // With version 1.8 the factory returns null instead of a filter, so callers must handle
        // having no log filter on newer JVMs.
        assertNull(GCFilterFactory.getFullGCEventFilter(JvmType.HOTSPOT, GarbageCollectorType.CMS, 1.8));
    }
}
