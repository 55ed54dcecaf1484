/*
 * Extends EventDetails with the fields of a policy event: name, incident id, evaluation window,
 * summary, description and triggered conditions. All fields are set through setters. The array
 * constructor fills only the inherited details. toString prints only the fields declared here.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * Details of a policy (health rule) event: the policy, incident, evaluation period, summary and description, and the triggered conditions.
 */
public class PolicyEventDetails extends EventDetails implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String policyName;
    /**
     * A plain long, so an unset incident id reads as 0.
     */
    private long incidentId;
    /**
     * Together with evaluationEndTime this marks the evaluation window. Both are raw longs, and no
     * check here keeps start at or before end.
     */
    private long evaluationStartTime;
    private long evaluationEndTime;
    private String summary;
    private String description;
    private AggregationScopeTriggeredConditions conditions;

    public PolicyEventDetails() {
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public long getIncidentId() {
        return incidentId;
    }

    public void setIncidentId(long incidentId) {
        this.incidentId = incidentId;
    }

    public long getEvaluationStartTime() {
        return evaluationStartTime;
    }

    public void setEvaluationStartTime(long evaluationStartTime) {
        this.evaluationStartTime = evaluationStartTime;
    }

    public long getEvaluationEndTime() {
        return evaluationEndTime;
    }

    public void setEvaluationEndTime(long evaluationEndTime) {
        this.evaluationEndTime = evaluationEndTime;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public AggregationScopeTriggeredConditions getConditions() {
        return conditions;
    }

    public void setConditions(AggregationScopeTriggeredConditions conditions) {
        this.conditions = conditions;
    }

    /**
     * Passes the pairs to the inherited setEventDetails and leaves every field of this class at
     * its default (null or 0).
     */
    public PolicyEventDetails(NameValuePair[] eventDetails) {
        setEventDetails(eventDetails);
    }
    
    @Override
    public String toString() {
        // The inherited event details are not printed, and conditions prints through
        // AggregationScopeTriggeredConditions.toString.
        return "PolicyEventDetails{" + "policyName=" + policyName + ", incidentId=" + incidentId + ", evaluationStartTime=" + evaluationStartTime + ", evaluationEndTime=" + evaluationEndTime + ", summary=" + summary + ", description=" + description + ", conditions=" + conditions + "}";
    }
}
