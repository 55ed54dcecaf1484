/*
 * Holds the result of evaluating one rule node: a status, a data map and a path of node ids, each
 * id prefixed by ":". Parents build their own response by merging children that share their
 * status, which collects the data and appends the paths; a root response becomes an Event. VStatus
 * here is a type parameter, not the enum.
 */
package com.fenvetra.ee.agent.appagent.stream.filter;

import com.fenvetra.ee.agent.appagent.event.Event;
import com.fenvetra.ee.agent.appagent.parser.rule.tree.VisitResponse;

import java.util.HashMap;
import java.util.Map;

public class FilterResponse<VStatus, K, V> implements VisitResponse<VStatus, Map> {

   private static String ACTIVEPATHSEPARATOR = ":";
   /**
    * A null node id gives the path ":<NULL>".
    */
   private static String NULLNODEID = "<NULL>";
   private VStatus vstatus;
   private Map<K, V> userData;
   private String activatedFilterPath;

   public FilterResponse(final String nodeId, final VStatus status) {
      // A fresh mutable map, so later merges have somewhere to put data.
      this(nodeId, status, new HashMap<K, V>());
   }

   public FilterResponse(final String nodeId, VStatus status, final Map<K, V> data) {
      this.vstatus = status;
      // The given map is kept by reference; merges write into it.
      this.userData = data;

      String id = nodeId;
      if (id == null) {
         id = NULLNODEID;
      }

      this.activatedFilterPath = ACTIVEPATHSEPARATOR + id;
   }

   public VStatus getStatus() {
      return vstatus;
   }

   public Map<K, V> getUserData() {
      return userData;
   }

   public String getActivatedFilterPath() {
      return activatedFilterPath;
   }

   private void appendActivatedFilterPath(String pathentry) {
      activatedFilterPath = activatedFilterPath + pathentry;
   }

   public void mergeResponse(final FilterResponse<VStatus, K, V> response) {
      // A null response or one whose status is not the same object is ignored. putAll lets later
      // keys overwrite earlier ones. For example, ":a" merging ":b" gives ":a:b".
      if (response != null && this.vstatus == response.vstatus) {
         this.userData.putAll(response.getUserData());
         this.appendActivatedFilterPath(response.getActivatedFilterPath());
      }
   }

   public Event generateEvent(String source, String type, long sequenceNo) {
      // The event gets the path, the current wall-clock time and the live data map.
      return new Event<K, V>(getActivatedFilterPath(), type, sequenceNo, System.currentTimeMillis(), userData);
   }

   @Override
   public String toString() {
      return "FilterResponse{" +
              "vstatus=" + vstatus +
              ", userData=" + userData +
              ", activatedFilterPath='" + activatedFilterPath + '\'' +
              '}';
   }
}
