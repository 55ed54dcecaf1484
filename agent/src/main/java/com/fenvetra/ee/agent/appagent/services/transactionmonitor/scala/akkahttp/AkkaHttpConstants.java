/*
 * Holds string constants naming the Scala immutable Vector class and two members, headers and
 * appendBack.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

public class AkkaHttpConstants {
    public static final String VECTOR_CLASS = "scala.collection.immutable.Vector";
    public static final String HEADERS = "headers";
    public static final String APPEND_BACK = "appendBack";
}
