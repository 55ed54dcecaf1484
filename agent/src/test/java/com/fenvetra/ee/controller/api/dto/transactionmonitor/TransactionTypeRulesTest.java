/*
 * Covers the helpers behind transaction detection settings. They include enum lookup from
 * configuration strings, which exit point types count as synchronous, entry and exit type lookups,
 * and the ordering and de-duplication of custom match point definitions. The definition helper
 * gives each definition a servlet rule with a priority, and the comparator sorts on that priority
 * first.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.EnumValueLookup;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.asp.ASPDotNetNamingSchemeType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchTypeHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.spring.beans.SpringBeanNamingSchemeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class TransactionTypeRulesTest {

    @Test
    void enumLookupByConfigurationValue() {
        // Configuration strings in lower case with hyphens map to their constants, and the
        // constant name with surrounding spaces is accepted as well.
        assertEquals(POJOMatchType.IMPLEMENTS_INTERFACE, POJOMatchTypeHelper.getEnumValue("implements-interface"));
        assertEquals(POJOMatchType.MATCHES_CLASS, POJOMatchTypeHelper.getEnumValue(" MATCHES_CLASS "));
        // controllerAction finds ControllerAction, so this lookup accepts a difference in case.
        assertEquals(ASPDotNetNamingSchemeType.ControllerAction, EnumValueLookup.lookup(ASPDotNetNamingSchemeType.class, "controllerAction"));
        // getEnumValue throws on an unknown value or on null, whereas EnumValueLookup.find returns
        // null for an empty string.
        assertThrows(IllegalArgumentException.class, () -> POJOMatchTypeHelper.getEnumValue("matches-method"));
        assertThrows(IllegalArgumentException.class, () -> POJOMatchTypeHelper.getEnumValue(null));
        assertTrue(SpringBeanNamingSchemeType.contains("bean-id-and-method-name"));
        // contains needs the whole value, and the prefix bean alone does not match.
        assertFalse(SpringBeanNamingSchemeType.contains("bean"));
        assertNull(EnumValueLookup.find(POJOMatchType.class, ""));
    }

    @Test
    void messagingExitsAreAsynchronous() {
        // JMS and the custom async type are asynchronous, and lookups by name and by constant
        // agree.
        assertFalse(TransactionExitPointTypeHelper.isSynchronous("JMS"));
        assertFalse(TransactionExitPointTypeHelper.isSynchronous(TransactionExitPointType.CUSTOM_ASYNC));
        assertTrue(TransactionExitPointTypeHelper.isSynchronous("HTTP"));
        // generic exit type names are not exit point types and count as synchronous
        assertTrue(TransactionExitPointTypeHelper.isSynchronous("Mongo DB"));
        // Exit points are numbered by ordinal, so the count equals the number of constants and an
        // ordinal maps back to its constant.
        assertEquals(TransactionExitPointType.values().length, TransactionExitPointTypeHelperLanguageSpecific.getNumExitPoints());
        assertEquals(TransactionExitPointType.JDBC,
                TransactionExitPointTypeHelperLanguageSpecific.getExitPointType(TransactionExitPointType.JDBC.ordinal()));
        assertTrue(TransactionEntryPointTypeHelper.isLegacyType("SERVLET"));
        assertFalse(TransactionEntryPointTypeHelper.isLegacyType("PHP_WEB"));
    }

    @Test
    void customDefinitionsOrderByPriorityThenName() {
        CustomMatchPointDefinition low = definition("a", 1);
        CustomMatchPointDefinition high = definition("z", 9);
        CustomMatchPointDefinition sameHighB = definition("b", 9);
        CustomMatchPointDefinition noRule = new CustomMatchPointDefinition("c");
        List<CustomMatchPointDefinition> list = new ArrayList<CustomMatchPointDefinition>(Arrays.asList(noRule, low, high, sameHighB));
        Collections.sort(list, new TransactionMatchPointConfig.CustomMatchPointDefinitionComparator());
        // Higher priority sorts first, equal priorities are ordered by name (b before z), and a
        // definition without a rule goes last.
        assertEquals(Arrays.asList(sameHighB, high, low, noRule), list);

        TransactionMatchPointConfig config = new TransactionMatchPointConfig(true, null, null);
        config.addCustomMatchPointDefinition(low);
        // A second definition with the same name and priority as one already added is not stored
        // again.
        config.addCustomMatchPointDefinition(definition("a", 1));
        assertEquals(1, config.getCustomMatchPointDefinitionsAsArrayList().size());
    }

    /**
     * The priority is set on the match rule, not on the definition.
     */
    private static CustomMatchPointDefinition definition(String name, int priority) {
        ServletMatchRule rule = new ServletMatchRule();
        rule.setPriority(priority);
        return new CustomMatchPointDefinition(name, rule);
    }
}
