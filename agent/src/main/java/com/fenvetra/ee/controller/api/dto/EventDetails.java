/*
 * Base serializable event details holding raw name/value pairs, typed properties, user comments
 * and an event id. Subclasses hand their raw pairs to the protected constructor, which rejects
 * null, and getValues searches those pairs by a substring of the name.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@UiCodeGen
@TSCodeGen(exclude = true)
public class EventDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    private NameValuePair[] eventDetails;
    private TypedNameValuePair[] eventProperties;
    private UserComment[] userComments;
    private long eventId;

    @SuppressWarnings({"UnusedDeclaration"})
    public EventDetails() {
    }

    /**
     * Unlike the public no-argument constructor, this one requires a non-null array; a null
     * argument throws NullPointerException.
     */
    protected EventDetails(NameValuePair[] eventDetails) {
        if (eventDetails == null) {
            throw new NullPointerException("name-value pair event details is null");
        }

        this.eventDetails = eventDetails;
    }

    /**
     * Collects the value of every pair whose name contains key, case-sensitively and in array
     * order. Example: key "Param" matches "httpParam1" and "Param2" but not "param3", and an empty
     * key matches every pair. A null details array or a null name throws NullPointerException.
     */
    public String[] getValues(String key) {
        List<String> vals = new ArrayList<String>();
        for (NameValuePair pair : getEventDetails()) {
            if (pair.getName().indexOf(key) >= 0) {
                vals.add(pair.getValue());
            }
        }
        return CollectionHelper.collectionToArray(vals, new String[vals.size()]);
    }

    public NameValuePair[] getEventDetails() {
        return eventDetails;
    }

    public void setEventDetails(NameValuePair[] eventDetails) {
        this.eventDetails = eventDetails;
    }

    public UserComment[] getUserComments() {
        return userComments;
    }

    public void setUserComments(UserComment[] userComments) {
        this.userComments = userComments;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public long getEventId() {
        return eventId;
    }

    public TypedNameValuePair[] getEventProperties() {
        return eventProperties;
    }

    public void setEventProperties(TypedNameValuePair[] eventProperties) {
        this.eventProperties = eventProperties;
    }
}
