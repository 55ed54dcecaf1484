/*
 * Turns a REST call payload into a transaction name. Each configured naming parameter appends its
 * piece to one shared builder, in list order, and repeated slashes are then collapsed. Anything
 * other than a RestPayload yields a null name and an info log.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class JaxRsNamingScheme implements INamingScheme {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jaxrs.RestNamingScheme");

    @Inject
    public JaxRsNamingScheme(JaxRsConfiguration jaxRsConfiguration){
        this.jaxRsConfiguration = jaxRsConfiguration;
    }

    private final JaxRsConfiguration jaxRsConfiguration;

    public String getName(IMatchPointPayload matchPointPayload,  Map<String, String> properties) {
        String transactionName;

        if(matchPointPayload != null && matchPointPayload instanceof RestPayload){
            RestPayload restPayload = (RestPayload) matchPointPayload;

            // Building these messages calls restPayload.toString(), which runs the payload's
            // reflective lookups and caches their results, so it is kept behind the debug check.
            if(logger.isDebugEnabled()){
                logger.debug("Received REST Payload " + restPayload.toString());
                logger.debug("REST configuration " + StringOperations.objectArrayToString(this.jaxRsConfiguration.getNamingConfig().toArray()));
            }

            StringBuilder sb = new StringBuilder();
            List<NamingParameter> namingConfig = this.jaxRsConfiguration.getNamingConfig();
            // The order of the configured list is the order of the pieces in the name. A parameter
            // that finds no value appends nothing, and the fallback parameter may reset the whole
            // builder.
            for(int i = 0; i < namingConfig.size(); i++){
                NamingParameter namingParameter = namingConfig.get(i);
                namingParameter.appendFormattedParameter(restPayload, sb);
            }

            // remove double slashes
            int i;
            // Deletes one slash per match until none remain. For example, "/api/" followed by
            // "/users" gives "/api//users", which becomes "/api/users".
            while((i = sb.indexOf("//")) != -1) {
                sb.deleteCharAt(i);
            }
            transactionName = sb.toString();
        } else {
            logger.info("Did not receive a RESTPayload for REST Transaction naming");
            transactionName = null;
        }

        return transactionName;
    }
}
