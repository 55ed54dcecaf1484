/*
 * Checks that DiagnosticsServer, acting as an HTTP handler, writes a copy of a service's response
 * into the launch directory when the request carries a saveAs parameter. The test builds the
 * server with mostly null collaborators and injects a one-entry service map and the launch
 * directory by reflection. It then serves one request on a real local HttpServer and reads the
 * saved file once the handler thread has finished.
 */
package com.cisco.mtagent.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiagnosticsServerTest {

	@TempDir
	Path launchDir;

	/**
	 * Writes a private field of the server by reflection, and throws if no field has the given
	 * name.
	 */
	private static void set(DiagnosticsServer diagnostics, String name, Object value) throws Exception {
		Field field = DiagnosticsServer.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(diagnostics, value);
	}

	@Test
	void saveAsWritesTheResponseIntoTheLaunchDirectory() throws Exception {
		DiagnosticsServer diagnostics = new DiagnosticsServer(null, null, null, null, null, null, null, null, null,
				Logger.getLogger(), Controller.getController(), null, null, null, null);
		Map<String, DiagnosticsServer.DiagnosticsServerInterface> services = new ConcurrentHashMap<>();
		services.put("/agent", (he, statusCode, params) -> {
			statusCode.set(200);
			return "report";
		});
		set(diagnostics, "serviceToCallbackHash", services);
		set(diagnostics, "launchDir", launchDir.toString());

		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One worker thread runs the handler, so shutting down and awaiting this executor below
		// waits until the copy is written.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		server.setExecutor(executor);
		server.createContext("/agent", diagnostics);
		server.start();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:"
					+ server.getAddress().getPort() + "/agent?saveAs=diagnostics-report.txt").openConnection();
			assertEquals(200, connection.getResponseCode());
			// Reading the body lets the exchange complete before the server is stopped.
			connection.getInputStream().readAllBytes();
		} finally {
			// the handler saves the copy after the response is sent
			executor.shutdown();
			executor.awaitTermination(10, TimeUnit.SECONDS);
			server.stop(0);
		}
		assertEquals("report", Files.readString(launchDir.resolve("diagnostics-report.txt")));
	}
}
