package com.tallarix.dashboardserver.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.Test;

/**
 * The assembled server, started as a service through NativeServiceManager and on a
 * desktop with its tray icon.
 */
public class ServerStartIT {

	private static int httpStatus(int port, String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		try {
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}

	@Test
	public void asAServiceItStartsWithoutATrayAndStopsWithTheService() throws Exception {
		try (ServerRuntime server = new ServerRuntime()) {
			server.addBundle("tray.probe", TrayProbe.class, "org.eclipse.ui");
			server.start("--service");
			assertNotNull(server.waitFor("Service Started.", 120));
			assertNotNull(server.waitFor("Client Service Messenger Socket Connection Established", 1));
			assertNotNull(server.waitFor("registered: service:broadcast-equipment:dashboardserver://", 1));
			assertEquals(404, httpStatus(server.httpPort, "/nothing-here"));

			// The service stop (SIGTERM here, as the wrapper runs standalone) reaches the server,
			// whose notifyStopped ends the wait.
			server.process().toHandle().destroy();
			assertTrue(server.waitForExit(60));
			assertNotNull(server.waitFor("Service Stopping...", 1));
			assertNotNull(server.waitFor("Service Stopped.", 1));
			assertNull(server.waitFor("Service Stop Failed Due to Timeout", 0));
			assertNull(server.waitFor("TRAY:", 0));
		}
	}

	@Test
	public void onADesktopTheTrayMenuOffersConfigurationTheFeaturesAndShutdown() throws Exception {
		try (ServerRuntime server = new ServerRuntime()) {
			server.addBundle("tray.probe", TrayProbe.class, "org.eclipse.ui");
			server.start();
			String tray = server.waitFor("TRAY:", 120);
			assertEquals("TRAY: DashBoard Server MENU: Configure Server|User Rights Management (stopped)|Shutdown Server", tray);
			// the first menu's shell is disposed when the second is built
			assertEquals("TRAY SHELLS: 0 more", server.waitFor("TRAY SHELLS:", 0));
			// "Shutdown Server" closes the workbench and the server ends.
			assertTrue(server.waitForExit(60));
			assertEquals(0, server.process().exitValue());
			assertFalse(server.process().isAlive());
		}
	}
}
