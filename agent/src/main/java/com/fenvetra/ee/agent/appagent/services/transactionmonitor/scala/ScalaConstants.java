/*
 * Holds string, descriptor and matcher constants for the Play, Akka and Akka HTTP instrumentation,
 * plus the selector values that PlayFrameworkClassFilter switches on.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

public class ScalaConstants {
    /**
     * Selector values for PlayFrameworkClassFilter; any other value makes that filter fall back to
     * match-all byte-code, runtime and method filters.
     */
    public static final int JAVA_PLAY = 0;
    public static final int SCALA_PLAY = 1;
    public static final String PLAY_BT_ROOT = "Play";
    /**
     * JVM type descriptors, compared with the text after the last ')' of a method descriptor,
     * which is the return type.
     */
    public static final String JAVA_PLAY_RETURN_TYPESPEC = "Lplay/mvc/Result;";
    public static final String SCALA_PLAY_RETURN_TYPESPEC = "Lplay/api/mvc/Action;";
    /**
     * Slash-separated internal class names are used here, so controllers/Application matches.
     */
    public static final StringMatch PLAY_CONTROLLERS_PKG_PFX_MATCH =
            new StringMatch(StringMatchType.STARTSWITH, "controllers/");
    /**
     * The dotted class name is used both as a plain string and wrapped in an EQUALS matcher below.
     */
    public static final String PLAY_JAVA_CONTROLLER = "play.mvc.Controller";
    public static final StringMatch PLAY_JAVA_CONTROLLER_MATCH =
            new StringMatch(StringMatchType.EQUALS, PLAY_JAVA_CONTROLLER);
    public static final String PLAY_SCALA_CONTROLLER = "play.api.mvc.Controller";
    public static final StringMatch PLAY_SCALA_CONTROLLER_MATCH =
            new StringMatch(StringMatchType.EQUALS, PLAY_SCALA_CONTROLLER);
    /**
     * Slash form, so it can be compared against internal names by the class filter that excludes
     * it.
     */
    public static final String SCALA_ASSETS_BUILDER_CLASS_NAME = "controllers/AssetsBuilder";
    public static final String REMOTE_ACTOR = "akka.remote.RemoteActorRef";
    public static final String MSG_DESERIALIZER = "akka.remote.MessageSerializer$";
    public static final String REMOTE_PROTO_BLDR_21x = "akka.remote.RemoteProtocol$RemoteMessageProtocol$Builder";
    public static final String REMOTE_PROTO_BLDR_22x = "akka.remote.WireFormats$SerializedMessage$Builder";
    public static final String SERVER_CORRELATION_POINT_CLASS_21x =
            "akka.remote.netty.RemoteServerHandler";
    public static final String CLIENT_CORRELATION_POINT_CLASS_21x =
            "akka.remote.netty.ActiveRemoteClientHandler";
    public static final String HEADER_PROPAGATION_POINT_22x =
            "akka.remote.EndpointWriter";
    public static final String MARK_FOR_APPD_CUSTOM_FIELD_22x =
            "protobuf.UnknownFieldSet$Builder";
    public static final String CORRELATION_POINT_CLASS_22x =
            "protobuf.UnknownFieldSet$Field$Builder";

    public static final String BUS_LOGGER = "akka.event.BusLogging";
    public static final String LOGGING_BUS = "akka.event.LoggingBus";
    public static final String MSG_RCVD = "messageReceived";
    public static final String BANG = "$bang";

    /**
     * Built with new Integer, so these are distinct boxed objects; compare them with equals, not
     * ==.
     */
    public static final Integer UNKNOWN_FIELD_NUMBER = new Integer(9767);
    public static final Integer UNKNOWN_FIELD_METRICS_NUMBER = new Integer(9768);

    public static final int SHIFT_BITS = 3;
    /**
     * Protected, so only this package and subclasses can read these two values.
     */
    protected static final String ACTOR_SELECTION_MESSAGE = "akka.actor.ActorSelectionMessage";
    protected static final String MESSAGE_FIELD = "msg";

    public static final String SCALA_LOGGER_PREFIX = "scala.akka.http.";
    public static final String SCALA_NAME_PREFIX = "com.fenvetra.scala.";
}
