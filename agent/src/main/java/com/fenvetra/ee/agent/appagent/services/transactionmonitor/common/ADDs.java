/*
 * Static builders for ApplicationDiagnosticData. The four-argument method sets type, name, summary
 * and unique key. Both richer overloads call it first and then add either config entities plus a
 * details byte array, or meta-information converted to name/value pairs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.Map;

public class ADDs {

    public static ApplicationDiagnosticData createAppDiagnosticData(String key, String addName, String addSummary,
            ApplicationDiagnosticDataType type, EntityDefinition[] entityDefinitions, byte[] details) {
        // The arrays are passed through unchanged on top of the base fields.
        ApplicationDiagnosticData data = createAppDiagnosticData(key, addName, addSummary, type);
        data.setConfigEntities(entityDefinitions);
        data.setDetails(details);
        return data;
    }

    public static ApplicationDiagnosticData createAppDiagnosticData(String key, String addName, String addSummary,
            ApplicationDiagnosticDataType type, Map<String, String> metaInfo) {
        ApplicationDiagnosticData data = createAppDiagnosticData(key, addName, addSummary, type);
        // Meta-information is converted by NameValuePair.convertMap instead of being stored as a
        // map.
        data.setMetaInfo(NameValuePair.convertMap(metaInfo));
        return data;
    }

    public static ApplicationDiagnosticData createAppDiagnosticData(String key, String addName, String addSummary,
            ApplicationDiagnosticDataType type) {
        // Builds a fresh object on every call, so the returned data is never shared between
        // callers.
        ApplicationDiagnosticData data = new ApplicationDiagnosticData();
        data.setDiagnosticType(type);
        data.setName(addName);
        data.setSummary(addSummary);
        data.setUniqueKey(key);
        return data;
    }

}
