package mtagent.sample;

import java.lang.instrument.Instrumentation;

/**
 * A second Java agent for the MT agent's load-java-agent setting: it records that it was started.
 */
public class SecondAgent {

	public static final String STARTED_PROPERTY = "mtagent.sample.second.agent.started";

	public static void premain(String args, Instrumentation inst) {
		System.setProperty(STARTED_PROPERTY, "true");
		System.out.println("SecondAgent started, option sample.second.agent=" + System.getProperty("sample.second.agent")
				+ ", retransform supported: " + inst.isRetransformClassesSupported());
	}

	public static void agentmain(String args, Instrumentation inst) {
		premain(args, inst);
	}
}
