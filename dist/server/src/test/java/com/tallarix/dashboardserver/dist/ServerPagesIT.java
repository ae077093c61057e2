/*
 * Starts one server for the whole class, with an extra probe bundle, and checks each page under
 * /ServerConfig over loopback HTTP. The tests run in a fixed order because the last one renames,
 * restarts and stops the shared server, so no test may run after it. The get, post and page
 * helpers build URLs from the server's HTTP port and share one HttpClient. Index parsing, icon
 * bytes, log text, connection properties and the configuration actions are each checked against
 * what the server returns.
 */
package com.tallarix.dashboardserver.dist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The pages under /ServerConfig of a launched server, over HTTP on loopback.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ServerPagesIT {

	/**
	 * Set in start and closed in stop, so every test uses the same running process.
	 */
	private static ServerRuntime server;

	/**
	 * HttpClient.newHttpClient does not follow redirects, so callers see the 302 answers directly.
	 */
	private static final HttpClient http = HttpClient.newHttpClient();

	@BeforeAll
	public static void start() throws Exception {
		server = new ServerRuntime();
		// The bundle is added before start. Test 3 and the restart loop later wait for "WORKBENCH
		// RUNNING" in the output.
		server.addBundle("workbench.probe", WorkbenchProbe.class, "org.eclipse.ui,org.eclipse.core.runtime");
		server.start();
		assertNotNull(server.waitFor("registered: service:broadcast-equipment", 120));
	}

	@AfterAll
	public static void stop() throws Exception {
		server.close();
	}

	/**
	 * Returns the raw bytes and does not check the status, so each caller chooses its own decoding
	 * and checks.
	 */
	static HttpResponse<byte[]> get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.httpPort + path)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
	}

	static HttpResponse<String> post(String path, String form) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.httpPort + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The path is used as the failure message, which names the failing page. The body is decoded
	 * as UTF-8.
	 */
	static String page(String path) throws Exception {
		HttpResponse<byte[]> response = get(path);
		assertEquals(200, response.statusCode(), path);
		return new String(response.body(), "UTF-8");
	}

	@Test
	@Order(1)
	public void publishedServicesIsTheIndexOfTheServer() throws Exception {
		// Parsed as DOM so that the root tag and the children element can be checked along with
		// the entries.
		Document index = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(get("/ServerConfig/PublishedServices").body()));
		Element properties = index.getDocumentElement();
		assertEquals("properties", properties.getTagName());
		Properties entries = new Properties();
		// getElementsByTagName searches all descendants, so entries nested under children are
		// gathered too. A later duplicate key overwrites an earlier one.
		NodeList list = properties.getElementsByTagName("entry");
		for (int i = 0; i < list.getLength(); i++) {
			Element entry = (Element) list.item(i);
			entries.setProperty(entry.getAttribute("key"), entry.getTextContent());
		}
		String base = "http://localhost:" + server.httpPort;
		assertEquals("dashboardserver", entries.get("equipmentType"));
		assertEquals(base + "/ServerConfig/PublishedServices", entries.get("index-url"));
		assertEquals(base + "/ServerConfig/ViewServices", entries.get("config-url"));
		assertEquals(String.valueOf(server.httpPort), entries.get("port"));
		assertNotNull(entries.get("node-id"));
		assertEquals(1, properties.getElementsByTagName("children").getLength());
	}

	@Test
	@Order(2)
	public void anUnknownIconIsTheUnknownImage() throws Exception {
		// A feature name that matches nothing still gets a 200 answer. The expected bytes are read
		// by a path relative to the test's working directory.
		HttpResponse<byte[]> icon = get("/ServerConfig/IconServlet?node-image=no-such-feature&req-size=32");
		assertEquals(200, icon.statusCode());
		assertArrayEquals(Files.readAllBytes(Paths.get("../../com.tallarix.dashboardserver.core/src/main/resources/web/images/unknown.png")), icon.body());
	}

	@Test
	@Order(3)
	public void theLogViewerShowsTheLogAndTheSystemProperties() throws Exception {
		// The log is read only after this output appears. The non-ASCII text matches only if the
		// page really is UTF-8, since page decodes it that way.
		assertNotNull(server.waitFor("WORKBENCH RUNNING", 60));
		assertTrue(page("/ServerConfig/LogViewer").contains("Grüße aus €uropa"));
		// The debug action adds the system properties as right-aligned table cells.
		String debug = page("/ServerConfig/LogViewer?pageAction=debug");
		assertTrue(debug.contains("<td align=\"right\">java.version</td>"));
		assertTrue(debug.contains("org.osgi.service.http.port"));
	}

	@Test
	@Order(4)
	public void theConnectionPropertiesAreTheServerInfo() throws Exception {
		Properties props = new Properties();
		// loadFromXML needs the body to be in the XML Properties format, or it throws.
		props.loadFromXML(new ByteArrayInputStream(get("/ServerConfig/ConnectionProps").body()));
		assertEquals("http://localhost:" + server.httpPort, props.get("Base HTTP URL"));
		assertEquals("DashBoard Server", props.get("node-name"));
	}

	@Test
	@Order(5)
	public void theConfigurationPageRenamesRestartsAndStopsTheServer() throws Exception {
		// Order 5 puts this test last, because it ends with the server stopped.
		String config = page("/ServerConfig/ViewServices");
		assertTrue(config.contains("<h1>DashBoard Server</h1>"));
		assertTrue(config.contains("name=\"server-serverName\""));
		assertTrue(config.contains("<b>User Rights Management</b>"));

		// A rename redirects back to the page, which shows the new name; the monitor reloads and
		// advertises it.
		HttpResponse<String> renamed = post("/ServerConfig/ViewServices", "pageAction=apply&server-serverName=Lab+Server");
		// A 302 answer here means the apply was accepted.
		assertEquals(302, renamed.statusCode());
		assertTrue(page("/ServerConfig/ViewServices").contains("<h1>Lab Server</h1>"));
		assertTrue(new String(get("/ServerConfig/PublishedServices").body(), "UTF-8").contains("<entry key=\"node-name\">Lab Server</entry>"));

		// A restart starts the server again under the kept name; the stop waits until the restarted
		// workbench runs, as no user can stop it from its page sooner.
		assertEquals(302, post("/ServerConfig/ViewServices", "pageAction=server-restart").statusCode());
		// The deadline is 120000 ms, two minutes, polled once per second. Exceptions from a server
		// that is still down are swallowed until it answers.
		long restarted = System.currentTimeMillis() + 120000;
		boolean seen = false;
		while (!seen && System.currentTimeMillis() < restarted) {
			Thread.sleep(1000);
			try {
				// the stopping server answers 404 once its servlets are gone
				seen = new String(get("/ServerConfig/ConnectionProps").body(), "UTF-8").contains("Lab Server")
						&& server.countLines("activate!") >= 3 && server.countLines("WORKBENCH RUNNING") >= 2;
			} catch (Exception e) {
				// not up again yet
			}
		}
		// If the deadline passes first, seen stays false and the test fails here.
		assertTrue(seen);

		assertEquals(302, post("/ServerConfig/ViewServices", "pageAction=server-stop").statusCode());
		assertTrue(server.waitForExit(60));
		// A stop from the page must end the process with exit value 0.
		assertEquals(0, server.process().exitValue());
	}
}
