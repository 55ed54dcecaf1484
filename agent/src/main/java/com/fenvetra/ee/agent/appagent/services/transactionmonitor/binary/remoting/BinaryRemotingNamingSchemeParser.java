/*
 * Adapts the naming-scheme mappings to INamingSchemeParser for the entry-point delegate; parsing
 * is a direct lookup, so an unrecognised type name yields null rather than an
 * IllegalArgumentException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;

public class BinaryRemotingNamingSchemeParser implements INamingSchemeParser {

    @Override
    public INamingScheme parseNamingScheme(String namingSchemeType) throws IllegalArgumentException {
        return BinaryRemotingNamingSchemeMappings.getNamingScheme(namingSchemeType);
    }
}
