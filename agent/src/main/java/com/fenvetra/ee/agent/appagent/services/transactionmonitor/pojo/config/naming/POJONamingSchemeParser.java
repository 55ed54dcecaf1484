/*
 * Maps a configured naming scheme type string to one of two shared scheme instances. When the
 * helper resolves the string to FULLY_QUALIFIED_CLASS_NAME the fully qualified class name scheme
 * is returned, and in every other case the simple class name scheme. The instances are static, so
 * every parser instance returns the same objects.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJONamingSchemeType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJONamingSchemeTypeHelper;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class POJONamingSchemeParser implements INamingSchemeParser {

    private static FQClassNameNamingScheme fqClassNameNamingScheme = new FQClassNameNamingScheme();
    private static SimpleClassNameNamingScheme simpleClassNameNamingScheme = new SimpleClassNameNamingScheme();

    @Inject
    public POJONamingSchemeParser() {
    }

    @Override
    public INamingScheme parseNamingScheme(String namingSchemeType) throws IllegalArgumentException {
        // Every other resolved value falls through to the simple-name scheme, so this parser never
        // returns the class-and-method scheme.
        if (POJONamingSchemeTypeHelper.getEnumValue(namingSchemeType) == POJONamingSchemeType.FULLY_QUALIFIED_CLASS_NAME) {
            return fqClassNameNamingScheme;
        }
        else {
            return simpleClassNameNamingScheme;
        }
    }

}
