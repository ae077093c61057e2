/*
 * Integration tests of the User Rights Management feature in a launched server copy, driven over
 * HTTP and through the output lines that ServerRuntime collects. The first test uses the runtime
 * as assembled and checks through the configuration pages that the feature reports no licence. It
 * also checks that the feature stays stopped after a start request, rejects a made-up key and
 * refuses new connection settings without writing a settings file. The second test adds the
 * URMProbe bundle and opens the pages on every interface. It checks each line the probe prints,
 * then that callers arriving through a non-loopback address must sign in and only a permitted user
 * gets through, while loopback callers see the page directly.
 */
package com.tallarix.dashboardserver.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The URM feature in the launched server, with the refusing licence, and behind it.
 */
public class URMFeatureIT {

	/**
	 * Path of the URM settings page, also used as the prefix for its static files.
	 */
	private static final String URM = "/com.tallarix.urm.core.permission.IPermissionsService/urm";

	/**
	 * A single shared client; by default it does not follow redirects, which is why the
	 * feature-start POST returns 302.
	 */
	private static final HttpClient http = HttpClient.newHttpClient();

	/**
	 * Sends a GET when form is null, otherwise a POST of the url-encoded form; host chooses which
	 * local address the request goes to.
	 */
	static HttpResponse<String> request(String host, ServerRuntime server, String path, String form) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + host + ":" + server.httpPort + path));
		if (form != null) {
			request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** This machine's first IPv4 address other than the loopback: a caller through it is not local. */
	static String remoteAddress() throws Exception {
		// Scans in enumeration order and returns the first IPv4 address that is not loopback on an
		// interface that is up; IPv6 addresses are skipped.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(ni.getInetAddresses())) {
				if (ni.isUp() && address instanceof Inet4Address && !address.isLoopbackAddress()) {
					return address.getHostAddress();
				}
			}
		}
		// Without such an address the second test cannot act as a non-local caller, so it fails
		// here.
		throw new IllegalStateException("no address but the loopback");
	}

	@Test
	public void withTheRefusingLicenceTheFeatureStaysStoppedAndRefusesNewSettings() throws Exception {
		try (ServerRuntime server = new ServerRuntime()) {
			server.start();
			// Waits for the URM page to be registered before requesting any page.
			assertNotNull(server.waitFor("REGISTERING: " + URM, 120));
			String view = request("localhost", server, "/ServerConfig/ViewServices", null).body();
			assertTrue(view.contains("<b>User Rights Management</b> (User Rights Management):\nStopped"));
			assertTrue(view.contains("No License: Please visit the Server Configuration page to license User Rights Management"));

			// The start request only redirects; the next view still shows the feature stopped.
			assertEquals(302, request("localhost", server, "/ServerConfig/ViewServices", "pageAction=feature-start&featureID=urm").statusCode());
			assertTrue(request("localhost", server, "/ServerConfig/ViewServices", null).body().contains("Stopped"));
			// An invented key and request code; the page must show the install exception instead
			// of licensing the feature.
			String licence = request("localhost", server, "/ServerConfig/ViewServices",
					"pageAction=license-update&featureID=urm&feature-keyurm=ABCD&feature-requrm=1-2-2-00-1").body();
			assertTrue(licence.contains("Exception installing license:"));

			String form = request("localhost", server, URM, null).body();
			// Before any apply, the form shows port 389.
			assertTrue(form.contains("name=\"urm-permissionsPort\" value=\"389\""));
			// A full apply that changes the port and asks for embedded mode; it must be refused,
			// and the URM page is shown again.
			String applied = request("localhost", server, URM, "pageAction=apply&urm-serviceName=Other&urm-runEmbedded=true"
					+ "&urm-permissionsPort=10389&urm-urmManageUsers=true&urm-defaultDomain=").body();
			assertTrue(applied.contains("Unable to update connection settings."));
			assertTrue(applied.contains("<h1>User Rights Management</h1>"));
			// The workspace is never copied into the runtime, so any settings file found here
			// would have been written by this run.
			try (Stream<java.nio.file.Path> files = Files.walk(server.home.resolve("workspace"))) {
				assertFalse(files.anyMatch(p -> p.endsWith("urm-settings.properties")));
			}
			// Static resources under the URM path are still served.
			assertEquals(200, request("localhost", server, URM + "/files/images/privilege_16.png", null).statusCode());
		}
	}

	@Test
	public void behindTheLicenceTheDirectoryTheSourcesAndTheServiceWorkAndThePagesAskForSignIn() throws Exception {
		try (ServerRuntime server = new ServerRuntime()) {
			// Require-Bundle and Import-Package list what URMProbe and its nested Feature need
			// from the server's bundles and from JNDI.
			server.addBundle("urm.probe", URMProbe.class, "com.tallarix.urm.server,com.tallarix.urm.core,com.tallarix.common.connection,com.tallarix.keys.core",
					"org.osgi.framework,org.osgi.util.tracker,javax.naming,javax.naming.directory");
			// the pages listen on every interface, so that a caller comes through an address other than the loopback
			Path ini = server.home.resolve("configuration/config.ini");
			// A plain text replacement, so it only takes effect if config.ini contains exactly
			// http.host=localhost.
			Files.writeString(ini, Files.readString(ini).replace("http.host=localhost", "http.host=0.0.0.0"));
			server.start();
			// If the ready line never arrives, the failure message shows the probe's failed line,
			// or null.
			assertNotNull(server.waitFor("URM PROBE ready", 120), "" + server.waitFor("URM PROBE failed", 0));
			assertEquals("URM PROBE users: 2", server.waitFor("URM PROBE users", 0));
			assertEquals("URM PROBE acknowledged: true", server.waitFor("URM PROBE acknowledged", 0));
			// Only the start is compared, because more of the status message follows it.
			assertTrue(server.waitFor("URM PROBE feature", 0).startsWith("URM PROBE feature: 4 No License"));
			assertEquals("URM PROBE connection: passed", server.waitFor("URM PROBE connection", 0));
			assertEquals("URM PROBE rebuilt source: true / false", server.waitFor("URM PROBE rebuilt source", 0));
			assertEquals("URM PROBE wrong password: failed", server.waitFor("URM PROBE wrong password", 0));
			assertEquals("URM PROBE closed port: failed", server.waitFor("URM PROBE closed port", 0));
			assertEquals("URM PROBE service: DefaultPermissionsService @default", server.waitFor("URM PROBE service", 0));
			assertEquals("URM PROBE alice allowed: true", server.waitFor("URM PROBE alice allowed", 0));
			assertEquals("URM PROBE bob allowed: false", server.waitFor("URM PROBE bob allowed", 0));
			assertEquals("URM PROBE sign-in wrong: null", server.waitFor("URM PROBE sign-in wrong", 0));
			assertEquals("URM PROBE sign-in right: alice@urm", server.waitFor("URM PROBE sign-in right", 0));

			// Now that the service decides, a caller from elsewhere than this machine signs in first,
			// whatever its Host header or trusted flag say.
			String remote = remoteAddress();
			// server-serverName belongs to the configuration form, so its absence next to Sign in
			// shows the form was withheld.
			String view = request(remote, server, "/ServerConfig/ViewServices", null).body();
			assertTrue(view.contains("Sign in") && !view.contains("server-serverName"));
			// A raw socket lets the Host header claim localhost while the connection still arrives
			// through the non-loopback address.
			try (Socket socket = new Socket(remote, server.httpPort)) {
				socket.getOutputStream().write("GET /ServerConfig/ViewServices HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
				String spoofed = new String(socket.getInputStream().readAllBytes(), "UTF-8");
				assertTrue(spoofed.contains("Sign in") && !spoofed.contains("server-serverName"));
			}
			// Neither a trusted flag without a password nor a wrong password opens the form.
			String trusted = request(remote, server, "/ServerConfig/ViewServices", "username=alice%40urm&trusted=true").body();
			assertFalse(trusted.contains("server-serverName"));
			String wrong = request(remote, server, "/ServerConfig/ViewServices", "username=alice%40urm&password=nope").body();
			assertFalse(wrong.contains("server-serverName"));
			// bob's password is right, but the probe gave him no permissions, so he still gets no
			// form; alice, who was given modifyconnection on serverConfig.admin, does.
			String bob = request(remote, server, "/ServerConfig/ViewServices", "username=bob%40urm&password=bob-pw").body();
			assertFalse(bob.contains("server-serverName"));
			String alice = request(remote, server, "/ServerConfig/ViewServices", "username=alice%40urm&password=alice-pw").body();
			assertTrue(alice.contains("server-serverName"));
			// A loopback caller gets the form without signing in.
			assertTrue(request("127.0.0.1", server, "/ServerConfig/ViewServices", null).body().contains("server-serverName"));
		}
	}
}
