/*
 * Builds a TurboPOJOIdentifierContext from an XML rule parsed into a DOM element, with a snapshot
 * frequency of 0 and a user-defined name, and checks that needSnapshot answers false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.appdynamics.javax.xml.parsers.DocumentBuilderFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config.CustomRuleConfigurationContext;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TurboPOJOIdentifierContextTest {

    @Test
    void aSnapshotFrequencyOfZeroTakesNoSnapshot() throws Exception {
        // A snapshot-frequency of 0 is the edge case under test.
        String xml = "<rule><snapshot-frequency>0</snapshot-frequency><naming-config type='user-defined-name' user-defined-name='Orders'/></rule>";
        TurboPOJOIdentifierContext context = new TurboPOJOIdentifierContext(new CustomRuleConfigurationContext(
                DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement()));

        // Every intercepted call asks this; it threw ArithmeticException for a frequency of 0.
        assertFalse(context.needSnapshot());
        // A second call must also answer false, so repeated calls with a zero frequency never lead
        // to a snapshot.
        assertFalse(context.needSnapshot());
    }
}
