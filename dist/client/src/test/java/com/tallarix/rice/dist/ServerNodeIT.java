/*
 * Launches the packaged server with server.sh and waits until its output reports the
 * broadcast-equipment service. It then builds client connection settings that point at the
 * server's published-services index, and gets a node for them from the factory. The test checks
 * the node's fields and that the factory returns the same node when given the node's own settings.
 * It then shows the node in an SWT tree viewer, renames the server through the configuration page,
 * and checks the new label. Last, it stops the server the same way and checks the node's status
 * and tooltip.
 */
package com.tallarix.rice.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.dashboardserver.dist.ServerRuntime;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.ui.BasicTreeObjectViewer;
import com.tallarix.rice.serverconfig.tree.ServerConfigTreeObject;
import com.tallarix.rice.serverconfig.tree.ServerConfigTreeObjectFactory;

import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The client's node for a launched DashBoard Server, made by its factory from the server's
 * connection settings, as the client makes it.
 */
public class ServerNodeIT {

	@Test
	public void aServerNodeFillsFromPublishedServicesAndTurnsToErrorWhenTheServerStops() throws Exception {
		// The try-with-resources closes the runtime even when an assertion fails partway through.
		try (ServerRuntime server = new ServerRuntime("../server/target/server", "server.sh")) {
			server.start();
			// A null result here fails the test before any HTTP call is made.
			assertNotNull(server.waitFor("registered: service:broadcast-equipment", 120));
			String base = "http://localhost:" + server.httpPort;
			ConnectionSettings settings = new ConnectionSettings();
			settings.setPersistentSetting("equipmentType", "dashboardserver");
			settings.setPersistentSetting("address", "localhost");
			settings.setPersistentSetting("port", String.valueOf(server.httpPort));
			// This is the same index document that ServerPagesIT parses entry by entry.
			settings.setPersistentSetting("index-url", base + "/ServerConfig/PublishedServices");
			ServerConfigTreeObjectFactory factory = new ServerConfigTreeObjectFactory();

			// The node may come back before its first read of the index is done, so its status is
			// polled below.
			ServerConfigTreeObject node = (ServerConfigTreeObject) factory.getTreeObject(settings);
			// The loop checks every 100 ms, at most 100 times (about 10 seconds), while the status
			// stays 3. If the status never changes, the next assertion on status 0 fails.
			for (int i = 0; i < 100 && node.getStatus() == 3; i++) {
				Thread.sleep(100);
			}
			assertEquals("DashBoard Server", node.getDisplayName());
			assertEquals(0, node.getStatus());
			assertEquals("DashBoard Server: (localhost:" + server.httpPort + ")\nStatus: OK", node.getToolTipText());
			assertTrue(node.isWebConfigurable());
			assertEquals(new URL(base + "/ServerConfig/ViewServices"), node.getConfigURL());
			// The primary identifier is the loopback address, not the host name "localhost" given
			// in the settings.
			assertEquals("127.0.0.1", node.getPrimaryIdentifier());
			// The same server, found again, is the same node.
			assertSame(node, factory.getTreeObject(node.getConnectionSettings()));

			// A rename shows in the node's label after the next read.
			Display display = new Display();
			// The Display is made first because the Shell needs it, and it is disposed once the
			// label checks are done.
			BasicTreeObjectViewer viewer = new BasicTreeObjectViewer(new Shell(display), SWT.NONE);
			TreeParent root = new TreeParent();
			viewer.setInput(root);
			root.addChild(node);
			// The empty loop drains the pending UI events, so the tree shows the added child
			// before its label is read.
			while (display.readAndDispatch()) {
			}
			assertEquals("DashBoard Server", viewer.getTree().getItem(0).getText());
			// The rename goes through the same form post a user would send. The node only shows
			// the new name after refresh rereads the server and the events are drained again.
			post(base, "pageAction=apply&server-serverName=Lab+Server");
			node.refresh();
			while (display.readAndDispatch()) {
			}
			assertEquals("Lab Server", viewer.getTree().getItem(0).getText());
			display.dispose();

			post(base, "pageAction=server-stop");
			assertTrue(server.waitForExit(60));
			node.refresh();
			// Once the process has exited, the refresh cannot reach the server and the status
			// becomes 2.
			assertEquals(2, node.getStatus());
			// Only the prefix is checked: the kept name "Lab Server" stays, while the status text
			// after it is not fixed.
			assertTrue(node.getToolTipText().startsWith("Lab Server: (localhost:" + server.httpPort + ")\nStatus: "));
			node.close();
		}
	}

	/**
	 * The response body is discarded and its status is not checked, so a failed post shows up only
	 * in later assertions.
	 */
	private static void post(String base, String form) throws Exception {
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/ServerConfig/ViewServices"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.discarding());
	}
}
