/*
 * Single shared instance that acts as both the naming-scheme parser and the naming scheme. It
 * produces no business transaction names itself.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.php;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;

import java.util.Map;

public final class PHPNamingSchemeParser implements INamingSchemeParser, INamingScheme {

    private static PHPNamingSchemeParser instance = new PHPNamingSchemeParser();

    private PHPNamingSchemeParser()
    {

    }

    public static PHPNamingSchemeParser getInstance() {
        return instance;
    }

    public INamingScheme parseNamingScheme(String data) {

        // The configuration text is ignored; the parser returns itself as the scheme.
        return this;
    }

    public String getName(IMatchPointPayload matchPointPayload, Map<String, String> map) {
        // With assertions enabled this throws AssertionError; otherwise the method returns null.
        assert (false) : "C++ part of the php agent names business transactions!";

        return null;
    }
}
