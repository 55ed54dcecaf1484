package com.fenvetra.ee.util.collections;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What the controller answered to a registration of application diagnostic data: the ids of the
 * names it registered, and the names it refused because a limit was reached. The null response
 * (nothing registered, nothing refused) stands for a registration that failed.
 */
public class ADDRegistrationResponse
{
    /**
     * The one null response. isNullResponse tests identity, so a response built with an empty map
     * and an empty list is not a null response.
     */
    private static final ADDRegistrationResponse NULL_RESPONSE =
            new ADDRegistrationResponse(Collections.<String, Long>emptyMap(), Collections.<String>emptyList());

    private final Map<String, Long> verifiedRegisteredADDs;
    private final List<String> controllerLimitedADDKeyList;

    public ADDRegistrationResponse(Map<String, Long> verifiedRegisteredADDs, List<String> controllerLimitedADDKeyList)
    {
        // Null arguments become empty collections, so the getters never return null. Non-null
        // arguments are kept as given and are not copied.
        this.verifiedRegisteredADDs = verifiedRegisteredADDs == null ? Collections.<String, Long>emptyMap() : verifiedRegisteredADDs;
        this.controllerLimitedADDKeyList = controllerLimitedADDKeyList == null ? Collections.<String>emptyList() : controllerLimitedADDKeyList;
    }

    public static ADDRegistrationResponse getNullADDRegistrationResponse()
    {
        return NULL_RESPONSE;
    }

    public boolean isNullResponse()
    {
        return this == NULL_RESPONSE;
    }

    /** Registered name to id. */
    public Map<String, Long> getVerifiedRegisteredADDs()
    {
        return verifiedRegisteredADDs;
    }

    public List<String> getControllerLimitedADDKeyList()
    {
        return controllerLimitedADDKeyList;
    }

    @Override
    public String toString()
    {
        return "ADDRegistrationResponse{registered=" + verifiedRegisteredADDs + ", limited=" + controllerLimitedADDKeyList + "}";
    }
}
