package com.tallarix.rice.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.dashboardserver.dist.ServerRuntime;
import com.tallarix.urm.core.URMTestDirectory;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The URM administration in the client, behind the licence. A DashBoard Server runs
 * and the client shows its node; ClientProbe hands the URM node factory the settings of a
 * directory on this machine, as a licensed server would publish them, and works the
 * administration dialog. The directory already counts one configured holder, dave@urm, that it
 * no longer has, and the licence has three seats.
 */
public class ClientAdminIT {

	static URMTestDirectory directory;

	static ServerRuntime server;

	static ServerRuntime client;

	@BeforeAll
	static void administer() throws Exception {
		directory = new URMTestDirectory(new File("../.."));
		CSDataSourceProvider.getDataSourceProvider(directory.connectionSettings(3)).getPermissionSource()
				.setPermissionsConfigurable("dave@urm", true);
		server = new ServerRuntime("../server/target/server", "server.sh");
		server.start();
		assertTrue(server.waitFor("registered: service:broadcast-equipment", 120) != null);
		client = new ServerRuntime("target/client", "client.sh");
		client.addBundle("client.probe", ClientProbe.class, "org.eclipse.ui,org.eclipse.core.runtime,org.eclipse.jface,com.tallarix.rice.dashboardsuite,"
				+ "com.tallarix.urm.rice,com.tallarix.urm.rice.admin,com.tallarix.urm.core,com.tallarix.common.connection",
				"org.osgi.framework", ClientProbe.PLUGIN_XML);
		Map<String, String> env = new HashMap<String, String>();
		env.put("PROBE_LDAP_PORT", String.valueOf(directory.getPort()));
		env.put("PROBE_SEATS", "3");
		env.put("DASHBOARD_SERVER", "http://localhost:" + server.httpPort + "/ServerConfig/PublishedServices");
		client.start(env);
		client.waitFor("CLIENT PROBE done", 900);
	}

	@AfterAll
	static void stop() throws Exception {
		client.close();
		server.close();
		directory.shutDown();
	}

	static String answer(String name) throws InterruptedException {
		String line = client.waitFor("CLIENT PROBE " + name + ": ", 0);
		return line == null ? null : line.substring(("CLIENT PROBE " + name + ": ").length());
	}

	@Test
	public void theDialogOpensFromTheNodesChildrenTheViewAndThePopup() throws Exception {
		assertNull(answer("failed"));
		assertEquals("Devices of [Devices, Users, Tools]", answer("open Devices"));
		assertEquals("Users of [Devices, Users, Tools]", answer("open Users"));
		assertEquals("Tools of [Devices, Users, Tools]", answer("open Tools"));
		assertEquals("Devices", answer("open AdminView"));
		assertEquals("Permissions For DashBoard Server", answer("open popup"));
		// A user whose rights do not reach modifyobj gets the dialog with Close alone.
		assertEquals("[Refresh, Close]", answer("buttons for carol"));
		assertEquals("false", answer("property table for carol"));
		// Without the right to view users, the Users tab is left out.
		assertEquals("[Devices, Tools]", answer("tabs for carol without users"));
	}

	@Test
	public void theActiveSourceNodeShowsItsChildrenAndOthersAreInactive() throws Exception {
		assertEquals("User Rights Management / Active Source / [Connection, Devices, Users, Tools]"
				+ " / http://localhost:8080/com.tallarix.urm.core.permission.IPermissionsService/urm/", answer("node"));
		assertTrue(answer("active source").startsWith("127.0.0.1:"));
		assertEquals("Inactive / false", answer("other node"));
		assertEquals("true", answer("same node"));
	}

	@Test
	public void devicesAreAcknowledgedGivenRightsCopiedAndCleared() throws Exception {
		String devices = answer("devices");
		assertTrue(devices.contains("*DashBoard Server") && devices.contains("*User Rights Management")
				&& devices.contains("*Door 2"), devices);
		// Door 1 took rights on the Users tab, and with them its place among the known devices.
		assertTrue(devices.contains("Door 1"), devices);
		assertEquals("true / true", answer("acknowledged one"));
		assertTrue(answer("acknowledged below").contains("User Accounts") && !answer("acknowledged below").contains("*User Accounts"), answer("acknowledged below"));
		assertEquals("[*DashBoard Server, *userRights]", answer("only new"));
		assertEquals("true", answer("operators allowed"));
		assertTrue(answer("door 1 holders after reopening").contains("Operators"));
		// The Delete key on a holder removes its settings, and the dialog hears of it.
		assertEquals("true / Note: Changes to permissions take effect the next time the user signs in.", answer("deleted by key"));
		assertEquals("true", answer("exported"));
		assertEquals("true", answer("deleted"));
		assertEquals("true", answer("imported"));
		assertTrue(answer("holder actions").contains("Remove settings"), answer("holder actions"));
	}

	@Test
	public void usersAndRolesGetSeatsDevicePermissionsAndCopies() throws Exception {
		String users = answer("users");
		assertTrue(users.contains("All Users") && users.contains("Operators") && users.contains("Auditors")
				&& users.contains("Missing Users") && users.contains("dave@urm"), users);
		assertEquals("3 of 3", answer("seats"));
		assertEquals("false", answer("seat refused"));
		assertEquals("true", answer("alice may open door 1"));
		assertEquals("true", answer("operators copied"));
		assertEquals("true", answer("operators removed"));
		assertEquals("true / false / 2", answer("alice disabled"));
		assertEquals("no error", answer("nothing to delete"));
	}

	@Test
	public void toolsShowAcknowledgedObjectsInFourModes() throws Exception {
		assertTrue(answer("tools Show all acknowledged").contains("Door 1"));
		assertTrue(answer("tools Show missing acknowledged").contains("Door 2"));
		assertTrue(!answer("tools Show missing acknowledged").contains("Door 1"));
		assertTrue(answer("tools Show missing with settings").contains("Door 2"));
		assertTrue(answer("tools Show all saved settings").contains("Door 1"));
		// A second read of unchanged settings keeps the node's source, and the open dialog still
		// shows Door 2's saved setting for Operators.
		assertEquals("true / [Operators]", answer("read again"));
	}

	@Test
	public void theDialogRefreshesSavesOnOkRemembersItsSizeAndClosesWhenTheRightsChange() throws Exception {
		assertEquals("true", answer("refreshed"));
		assertEquals("true / true", answer("saved on OK"));
		assertEquals("Point {900, 640}", answer("bounds"));
		assertEquals("true", answer("carol signs in"));
		assertEquals("true", answer("closed on user change"));
	}

	@Test
	public void theAdministrationServiceWorksOnTheActiveSourceAndTheServerNodeAdapts() throws Exception {
		assertTrue(answer("admin service").startsWith("com.tallarix.urm.rice.admin.internal.DefaultPermissionsAdminService / "));
		assertTrue(answer("admin service").contains("Operators"));
		assertEquals("serverConfig.admin", answer("server adapts"));
	}
}
