/*
 * Drives the URM administration in a running client workbench from a background thread. Each
 * observation is written to standard output as "CLIENT PROBE name: answer", which ClientAdminIT
 * waits for. earlyStartup starts the thread. It builds connection settings the way a published URM
 * service would, has URMAdminTreeObjectFactory turn them into a node, and adds that node to the
 * product tree beside a lobby of two Door objects. It then opens the admin dialogs through tree
 * actions, the view and popup menus. Widget work runs on the display thread through ui (syncExec)
 * or later (asyncExec), window and waitFor poll, and private dialog fields are read by reflection.
 * The steps run in one fixed order, and later steps rely on permissions set by earlier ones.
 */
package com.tallarix.rice.dist;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.tree.IActionProvider;
import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IMultipleSourceService;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.core.util.ldap.LDAPSettings;
import com.tallarix.urm.core.util.permobj.SourceBackedPermObj;
import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.admin.dialogs.AdminDialog;
import com.tallarix.urm.rice.admin.prodtree.URMAdminTreeObject;
import com.tallarix.urm.rice.admin.prodtree.URMAdminTreeObjectFactory;
import com.tallarix.urm.rice.admin.views.AdminView;
import com.tallarix.urm.rice.prodtree.URMTreeObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Test bundle that starts past the licence: it hands the URM node factory the connection settings
 * that a licensed server's index would publish for its URM feature, over the directory on this
 * machine that PROBE_LDAP_PORT names, with PROBE_SEATS licensed seats, and puts the node into the
 * product tree beside two doors of the suite's devices. Then it works the administration as an
 * administrator would, and prints what it sees as "CLIENT PROBE name: answer" lines. The workbench
 * starts it once it runs.
 */
public class ClientProbe implements BundleActivator, IStartup {

	/**
	 * Registers this class for org.eclipse.ui.startup, which is how earlyStartup gets called once
	 * the workbench runs.
	 */
	public static final String PLUGIN_XML = "<plugin><extension point=\"org.eclipse.ui.startup\"><startup class=\""
			+ ClientProbe.class.getName() + "\"/></extension></plugin>";

	/**
	 * Set on the probe thread before run starts; every ui and later call depends on it.
	 */
	static Display display;

	static void say(String name, Object answer) {
		// ClientAdminIT matches "CLIENT PROBE " followed by the name and ": ", so names and format
		// must stay in step with its answer calls.
		System.out.println("CLIENT PROBE " + name + ": " + answer);
	}

	/**
	 * The settings as a licensed server publishes them: its node's settings, then the URM
	 * feature's entries with $IP_ADDRESS made the server's name.
	 */
	static ConnectionSettings publishedSettings(String nodeID, int ldapPort, boolean allowByDefault, int seats) {
		// resetDefaults fills the remaining fields before the ports and counts are overridden. The
		// permissions connection and the user connection both point to the same directory port.
		LDAPSettings settings = new LDAPSettings();
		settings.resetDefaults();
		settings.setPermissionsPort(ldapPort);
		settings.setUserPort(ldapPort);
		settings.setAllowByDefault(allowByDefault);
		settings.setNumUsers(seats);
		Hashtable<Object, Object> dict = new Hashtable<Object, Object>();
		Map<String, String> macros = new HashMap<String, String>();
		// Replaces the $IP_ADDRESS macro in the dictionary with the local host name.
		macros.put("$IP_ADDRESS", "localhost");
		settings.populateDictionary(dict, macros);
		ConnectionSettings cs = new ConnectionSettings();
		cs.setPersistentSetting("node-id", nodeID);
		cs.setPersistentSetting("node-name", "Lab Server");
		cs.addPersistentSettings(dict);
		// These keys make the settings look like an available IPermissionsService entry. The
		// node's getConfigURL later reports the config-url value.
		cs.setPersistentSetting("equipmentType", "com.tallarix.urm.core.permission.IPermissionsService");
		cs.setPersistentSetting("available", "true");
		cs.setPersistentSetting("child-id", "urm");
		cs.setPersistentSetting("config-url", "http://localhost:8080/com.tallarix.urm.core.permission.IPermissionsService/urm/");
		return cs;
	}

	/**
	 * A device of the suite in the product tree: a door that may be opened.
	 */
	static class Door extends TreeObject implements IPermissionObject {
		private final String name;

		Door(String name) {
			this.name = name;
		}

		public String getDisplayName() {
			return name;
		}

		public String getObjectIdentifier() {
			// Spaces become dashes, so "Door 1" is identified as "lobby,Door-1", the id that the
			// permission checks in run use.
			return "lobby," + name.replace(' ', '-');
		}

		public String getObjectType() {
			return "probe.door";
		}

		public String getParentID() {
			return null;
		}

		public boolean hasChildObjects() {
			return false;
		}

		public IPermissionObject[] getChildObjects() {
			return null;
		}

		public CompletePermissionProperty[] getProperties() {
			// The door's only property, "open", with a null holder. The admin tables edit it as
			// row 0 through allow and deny.
			return new CompletePermissionProperty[] { new CompletePermissionProperty(null, this, "open", "Open the door", 0) };
		}

		public boolean isAcknowledged() {
			// Asks the live permissions service on every call, so the answer changes as soon as
			// the door is acknowledged in a dialog.
			return URMAdminActivator.getDefault().getPermissionsService().isAcknowledged(getObjectIdentifier());
		}

		public boolean isChildrenAcknowledged() {
			return isAcknowledged();
		}
	}

	/**
	 * Nothing happens at bundle start; the probe runs from earlyStartup.
	 */
	public void start(BundleContext context) {
	}

	public void stop(BundleContext context) {
	}

	public void earlyStartup() {
		// The probe runs off the display thread, so it can poll with waitFor and wait for modal
		// dialogs posted with later while the display keeps handling events.
		Thread probe = new Thread(() -> {
			try {
				display = PlatformUI.getWorkbench().getDisplay();
				run();
			} catch (Throwable t) {
				t.printStackTrace();
				say("failed", t);
			}
			// "done" is written whether run succeeded or not, which ends ClientAdminIT's wait.
			say("done", true);
		}, "Client probe");
		// As a daemon, the thread does not keep the client alive if it is still waiting at
		// shutdown.
		probe.setDaemon(true);
		probe.start();
	}

	// ---------------------------------------------------------------- the administrator's work

	static void run() throws Exception {
		BundleContext context = FrameworkUtil.getBundle(ClientProbe.class).getBundleContext();
		ProductTreeManager tree = (ProductTreeManager) context.getService(context.getServiceReference(ProductTreeManager.class.getName()));
		// Both values come from the environment that ClientAdminIT sets. A missing variable makes
		// parseInt throw, and that is reported as "failed".
		int port = Integer.parseInt(System.getenv("PROBE_LDAP_PORT"));
		int seats = Integer.parseInt(System.getenv("PROBE_SEATS"));
		URMAdminTreeObjectFactory factory = new URMAdminTreeObjectFactory();
		// This node is the one the rest of run administers.
		TreeParent node = (TreeParent) factory.getTreeObject(publishedSettings("127.0.0.1", port, true, seats));
		TreeParent lobby = new TreeParent() {
			public String getDisplayName() {
				return "Lobby";
			}
		};
		lobby.addChild(new Door("Door 1"));
		Door door2 = new Door("Door 2");
		lobby.addChild(door2);
		ui(() -> tree.getProductTreeRoot().addChild(node));
		ui(() -> tree.getProductTreeRoot().addChild(lobby));
		IPermissionsService service = URMAdminActivator.getDefault().getPermissionsService();
		IPermissionsAdministration admin = URMAdminActivator.getDefault().getPermissionsAdmin();

		// the node of the source
		say("node", node.getDisplayName() + " / " + ((URMAdminTreeObject) node).getToolTipText() + " / " + names(node.getChildren())
				+ " / " + ((URMAdminTreeObject) node).getConfigURL());
		say("active source", ((IMultipleSourceService) service).getActiveSource().getSourceID());
		URMTreeObject other = (URMTreeObject) factory.getTreeObject(publishedSettings("127.0.0.2", port, true, seats));
		say("other node", ((URMAdminTreeObject) other).getToolTipText() + " / " + other.hasChildren());
		// The second node is only inspected, then closed.
		other.close();
		// Identical settings must give back the same node object, which is checked by reference.
		say("same node", factory.getTreeObject(publishedSettings("127.0.0.1", port, true, seats)) == node);

		// the administration service and the adapter
		say("admin service", admin.getClass().getName() + " / " + names(admin.getAllRoles(null)));
		TreeObject server = find(tree.getProductTreeRoot(), "DashBoard Server");
		// The adapter manager turns the suite's server node into a permission object. The answer
		// is null if the node or the adapter is absent.
		IPermissionObject adapted = server == null ? null : Platform.getAdapterManager().getAdapter(server, IPermissionObject.class);
		say("server adapts", adapted == null ? null : adapted.getObjectIdentifier());

		// the ways in
		for (String child : new String[] { "Devices", "Users", "Tools" }) {
			// The default action opens a modal dialog, which would hold a syncExec until the
			// dialog closed, so it is posted with later; dialog() then waits for the window on
			// this thread.
			later(() -> ((IActionProvider) find(node, child)).getDefaultAction().run());
			AdminDialog dialog = dialog();
			say("open " + child, ui(() -> tab(dialog)) + " of " + ui(() -> tabs(dialog)));
			close(dialog);
		}
		// showView and the view's Configure button give one more way into the dialog.
		IViewPart view = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(AdminView.ID));
		press(ui(() -> view.getSite().getShell()), "Configure");
		AdminDialog fromView = dialog();
		say("open AdminView", ui(() -> tab(fromView)));
		close(fromView);
		// The product tree view keeps its viewer in a private field named viewer, which is read by
		// reflection.
		TreeViewer products = ui(() -> (TreeViewer) field(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView("com.tallarix.rice.dashboardsuite.productTree"), "viewer"));
		ui(() -> products.setSelection(new StructuredSelection(server), true));
		menu(ui(() -> products.getControl()), "Configure Permissions...");
		AdminDialog fromPopup = dialog();
		say("open popup", ui(() -> ((Label) field(field(fromPopup, "objectDialog"), "objectLabel")).getText()));
		close(fromPopup);

		// users and roles
		later(() -> ((IActionProvider) find(node, "Users")).getDefaultAction().run());
		AdminDialog users = dialog();
		// The holder tree comes from the dialog's private userRoleTree field.
		TreeViewer userTree = ui(() -> ((com.tallarix.urm.rice.admin.viewer.UserTree) field(users, "userRoleTree")).getTreeViewer());
		// Waits for the Missing Users row before reading the rows.
		waitFor(() -> texts(userTree).contains("Missing Users"));
		say("users", ui(() -> texts(userTree)));
		Object form = field(users, "userDialog");
		// Both holders get a seat. With three seats and dave@urm already counted by ClientAdminIT,
		// that makes 1 + 2 = 3 used, so the request that follows is refused.
		for (String holder : new String[] { "Operators", "Alice" }) {
			select(userTree, holder);
			// The id is read from the selection because the row shows the display name, not the
			// id.
			String id = holderID(userTree);
			press(users.getShell(), "Allow custom permissions");
			press(shell("Allow Custom Permissions"), "OK");
			// configurable drops cached data before each check, so the poll sees the directory's
			// new state.
			waitFor(() -> configurable(admin, id));
		}
		say("seats", admin.getNumLicensedUsersUsed() + " of " + admin.getNumLicensedUsersAllowed());
		select(userTree, "Carol");
		press(users.getShell(), "Allow custom permissions");
		press(shell("No licenses available"), "OK");
		say("seat refused", service.getUser("carol@urm").isConfigurable());
		select(userTree, "Alice");
		// The per-holder form is a private field of the user form; its device tree and property
		// table are reached the same way.
		Object holderForm = field(form, "permissionsDialog");
		TreeViewer holderDevices = ui(() -> ((com.tallarix.urm.rice.admin.viewer.DeviceTree) field(holderForm, "devTree")).getTreeViewer());
		waitFor(() -> texts(holderDevices).contains("Door 1"));
		select(holderDevices, "Door 1");
		// Row 0 is the door's only property, "open".
		allow(((com.tallarix.urm.rice.admin.viewer.PermObjPropertyTable) field(holderForm, "permTable")).getTableViewer(), 0);
		press(users.getShell(), "Apply");
		say("alice may open door 1", waitFor(() -> service.isAllowed(service.getUser("alice@urm"), "lobby,Door-1", "open")
				&& admin.getPermissionHolder("alice@urm").getPermissions().getPermissions("lobby,Door-1", "open").isExplicit()));
		select(userTree, "Alice");
		// Export copies the selected holder's settings to the holder chosen in the Export
		// Permissions window.
		press(users.getShell(), "Export");
		Shell export = shell("Export Permissions");
		select(ui(() -> tree(export)), "Operators");
		press(export, "Export");
		say("operators copied", waitFor(() -> explicit(admin, "Operators", "lobby,Door-1")));
		select(userTree, "Operators");
		select(holderDevices, "Door 1");
		menu(ui(() -> holderDevices.getControl()), "Remove settings");
		press(shell("Delete Settings"), "OK");
		say("operators removed", waitFor(() -> !explicit(admin, "Operators", "lobby,Door-1")));
		select(userTree, "Alice");
		// This also frees the user's seat, so the answer expects a count of 3 - 1 = 2.
		menu(ui(() -> userTree.getControl()), "Remove and disable custom permissions");
		press(shell("Remove and Disable Custom Permissions"), "OK");
		say("alice disabled", waitFor(() -> !configurable(admin, "alice@urm")) + " / "
				+ explicit(admin, "alice@urm", "lobby,Door-1") + " / " + admin.getNumLicensedUsersUsed());
		select(userTree, "Carol");
		// The user has no settings to delete. The three-second sleep gives any Error window time
		// to appear before the check.
		menu(ui(() -> userTree.getControl()), "Delete settings for user");
		press(shell("Delete Settings"), "OK");
		Thread.sleep(3000);
		Shell error = ui(() -> find(display.getShells(), "Error"));
		say("nothing to delete", error == null ? "no error" : "an error");
		if (error != null) {
			press(error, "OK");
		}
		close(users);

		// devices
		later(() -> ((IActionProvider) find(node, "Devices")).getDefaultAction().run());
		AdminDialog devices = dialog();
		TreeViewer devTree = ui(() -> ((com.tallarix.urm.rice.admin.viewer.DeviceTree) field(devices, "devTree")).getTreeViewer());
		// Some device rows carry a leading "*"; item() accepts either form when it matches a row.
		waitFor(() -> texts(devTree).contains("*DashBoard Server"));
		say("devices", ui(() -> texts(devTree)));
		select(devTree, "Door 2");
		menu(ui(() -> devTree.getControl()), "Acknowledge device");
		say("acknowledged one", waitFor(() -> texts(devTree).contains("Door 2")) + " / " + service.isAcknowledged("lobby,Door-2"));
		select(devTree, "User Rights Management");
		menu(ui(() -> devTree.getControl()), "Acknowledge device (and children)");
		waitFor(() -> texts(devTree).contains("User Rights Management"));
		say("acknowledged below", ui(() -> texts(devTree)));
		// Pressed twice, the Only new devices control is on for one reading and off again
		// afterwards.
		press(devices.getShell(), "Only new devices");
		say("only new", ui(() -> texts(devTree)));
		press(devices.getShell(), "Only new devices");
		Object objectForm = field(devices, "objectDialog");
		Object holders = field(objectForm, "userTree");
		TreeViewer objectHolders = ui(() -> ((com.tallarix.urm.rice.admin.viewer.UserTree) field(holders, "userTree")).getTreeViewer());
		// Selecting the door first fills the object form's holder tree, from which Operators is
		// then picked.
		select(devTree, "Door 1");
		select(objectHolders, "Operators");
		allow(((com.tallarix.urm.rice.admin.viewer.PermObjPropertyTable) field(objectForm, "permTable")).getTableViewer(), 0);
		press(devices.getShell(), "Apply");
		say("operators allowed", waitFor(() -> explicit(admin, "Operators", "lobby,Door-1")));
		close(devices);
		// Reopening the dialog reads the settings anew, which shows that the allow saved above was
		// stored.
		later(() -> ((IActionProvider) find(node, "Devices")).getDefaultAction().run());
		AdminDialog reopened = dialog();
		TreeViewer devTree2 = ui(() -> ((com.tallarix.urm.rice.admin.viewer.DeviceTree) field(reopened, "devTree")).getTreeViewer());
		waitFor(() -> texts(devTree2).contains("Door 2"));
		select(devTree2, "Door 1");
		Object objectForm2 = field(reopened, "objectDialog");
		TreeViewer objectHolders2 = ui(() -> ((com.tallarix.urm.rice.admin.viewer.UserTree) field(field(objectForm2, "userTree"), "userTree")).getTreeViewer());
		say("door 1 holders after reopening", ui(() -> texts(objectHolders2)));
		select(objectHolders2, "Operators");
		// A DEL key event is sent straight to the holder tree's control. It is posted with later
		// because the handler opens a confirmation dialog.
		later(() -> {
			Event key = new Event();
			key.character = SWT.DEL;
			objectHolders2.getControl().notifyListeners(SWT.KeyDown, key);
		});
		press(shell("Delete Settings"), "OK");
		// The answer includes the dialog's private message field as the handler left it.
		say("deleted by key", waitFor(() -> !explicit(admin, "Operators", "lobby,Door-1")) + " / " + field(reopened, "message"));
		String operatorsID = holder(admin, "Operators").getHolderID();
		// Writes the permission through the administration service, outside the dialog, so Refresh
		// has something new to show.
		admin.updatePermissions(operatorsID, new CompletePermissionProperty[] { new CompletePermissionProperty(operatorsID,
				(Door) find(lobby, "Door 1"), "open", "Open the door", 3) }, null);
		press(reopened.getShell(), "Refresh");
		select(devTree2, "Door 1");
		waitFor(() -> explicit(admin, "Operators", "lobby,Door-1") && texts(objectHolders2).contains("Operators"));
		press(reopened.getShell(), "Export");
		Shell exportTo = shell("Export Permissions");
		// setChecked alone sends no event, so a Selection event with detail CHECK is sent, as a
		// click would.
		ui(() -> {
			TreeItem item = item(tree(exportTo), "Door 2");
			item.setChecked(true);
			Event event = new Event();
			event.item = item;
			event.detail = SWT.CHECK;
			item.getParent().notifyListeners(SWT.Selection, event);
			return null;
		});
		press(exportTo, "Export");
		say("exported", waitFor(() -> explicit(admin, "Operators", "lobby,Door-2")));
		select(devTree2, "Door 2");
		menu(ui(() -> devTree2.getControl()), "Remove settings");
		press(shell("Delete Settings"), "OK");
		say("deleted", waitFor(() -> !explicit(admin, "Operators", "lobby,Door-2")));
		select(devTree2, "Door 2");
		press(reopened.getShell(), "Import");
		Shell importFrom = shell("Import Permissions");
		select(ui(() -> tree(importFrom)), "Door 1");
		press(importFrom, "Import");
		say("imported", waitFor(() -> explicit(admin, "Operators", "lobby,Door-2")));
		select(devTree2, "Door 1");
		select(objectHolders2, "Operators");
		say("holder actions", menuItems(ui(() -> objectHolders2.getControl())));
		close(reopened);

		// tools
		ui(() -> lobby.removeChild(door2));
		later(() -> ((IActionProvider) find(node, "Tools")).getDefaultAction().run());
		AdminDialog tools = dialog();
		TreeViewer otherTree = ui(() -> ((com.tallarix.urm.rice.admin.viewer.DeviceTree) field(tools, "otherTree")).getTreeViewer());
		waitFor(() -> texts(otherTree).contains("Door 2"));
		// Each of the four combo entries is chosen, and a Selection event is sent by hand because
		// Combo.select sends none. The combo's text names the mode in the answer.
		for (int mode = 0; mode < 4; mode++) {
			int index = mode;
			String name = ui(() -> {
				Combo combo = find(tools.getShell(), Combo.class);
				combo.select(index);
				combo.notifyListeners(SWT.Selection, new Event());
				return combo.getText();
			});
			say("tools " + name, ui(() -> texts(otherTree)));
		}
		// The node's data source is kept, to check that reading the same settings again leaves it
		// in place and open.
		IDataSourceProvider source = ((URMTreeObject) node).getDataSource();
		factory.getTreeObject(publishedSettings("127.0.0.1", port, true, seats));
		select(otherTree, "Door 2");
		TreeViewer toolsHolders = ui(() -> ((com.tallarix.urm.rice.admin.viewer.UserTree) field(field(field(tools, "otherDialog"), "userTree"), "userTree")).getTreeViewer());
		waitFor(() -> texts(toolsHolders).contains("Operators"));
		// The pause lets any late reaction to the repeated settings happen before the check.
		Thread.sleep(2000);
		say("read again", (((URMTreeObject) node).getDataSource() == source && !source.isClosed()) + " / " + ui(() -> texts(toolsHolders)));

		// the dialog
		ui(() -> lobby.addChild(door2));
		press(tools.getShell(), "Refresh");
		TreeViewer devTree3 = ui(() -> ((com.tallarix.urm.rice.admin.viewer.DeviceTree) field(tools, "devTree")).getTreeViewer());
		say("refreshed", waitFor(() -> texts(devTree3).contains("Door 2")));
		// The size set here is the one the next Devices dialog is expected to open with.
		ui(() -> tools.getShell().setSize(900, 640));
		// TabFolder.setSelection sends no event, so the Selection event is sent by hand.
		ui(() -> {
			TabFolder folder = (TabFolder) field(tools, "tabFolder");
			folder.setSelection(0);
			folder.notifyListeners(SWT.Selection, new Event());
			return null;
		});
		Object toolsForm = field(tools, "objectDialog");
		select(devTree3, "Door 2");
		select(ui(() -> ((com.tallarix.urm.rice.admin.viewer.UserTree) field(field(toolsForm, "userTree"), "userTree")).getTreeViewer()), "Operators");
		// Denies Operators "open" on Door 2 without applying it, so pressing OK goes through the
		// Changes Pending prompt.
		deny(((com.tallarix.urm.rice.admin.viewer.PermObjPropertyTable) field(toolsForm, "permTable")).getTableViewer(), 0);
		press(tools.getShell(), "OK");
		press(shell("Changes Pending"), "OK");
		// The dialog's getShell returns null once the dialog has closed.
		say("saved on OK", waitFor(() -> !service.isAllowed(service.getUser("carol@urm"), "lobby,Door-2", "open")) + " / " + ui(() -> tools.getShell() == null));
		later(() -> ((IActionProvider) find(node, "Devices")).getDefaultAction().run());
		AdminDialog bounds = dialog();
		say("bounds", ui(() -> bounds.getShell().getSize()));
		TreeViewer devTree4 = ui(() -> ((com.tallarix.urm.rice.admin.viewer.DeviceTree) field(bounds, "devTree")).getTreeViewer());
		waitFor(() -> texts(devTree4).contains("Device Permissions"));
		select(devTree4, "Device Permissions");
		Object boundsForm = field(bounds, "objectDialog");
		select(ui(() -> ((com.tallarix.urm.rice.admin.viewer.UserTree) field(field(boundsForm, "userTree"), "userTree")).getTreeViewer()), "Operators");
		TableViewer permissions = ((com.tallarix.urm.rice.admin.viewer.PermObjPropertyTable) field(boundsForm, "permTable")).getTableViewer();
		// Finds the row whose first column reads Modify Permissions. On -1 the table's getItem
		// throws inside deny.
		int modify = ui(() -> {
			for (int i = 0; i < permissions.getTable().getItemCount(); i++) {
				if (permissions.getTable().getItem(i).getText(0).equals("Modify Permissions")) {
					return i;
				}
			}
			return -1;
		});
		deny(permissions, modify);
		press(bounds.getShell(), "Apply");
		// The permission object is the service's primary id plus ".admin,permobj". The user
		// checked here is a member of Operators, so the role's deny reaches that user.
		waitFor(() -> !service.isAllowed(service.getUser("carol@urm"), service.getServicePrimaryID() + ".admin,permobj", "modifyobj"));
		// Signing in as another user brings up the User Changed prompt, and the open dialog
		// closes.
		say("carol signs in", service.signIn("carol@urm", "carol-pw") != null);
		press(shell("User Changed"), "OK");
		say("closed on user change", waitFor(() -> ui(() -> bounds.getShell() == null)));
		later(() -> ((IActionProvider) find(node, "Devices")).getDefaultAction().run());
		AdminDialog readOnly = dialog();
		say("buttons for carol", ui(() -> buttons(readOnly.getShell())));
		TreeViewer carolsUsers = ui(() -> ((com.tallarix.urm.rice.admin.viewer.UserTree) field(readOnly, "userRoleTree")).getTreeViewer());
		waitFor(() -> texts(carolsUsers).contains("Operators"));
		select(carolsUsers, "Operators");
		say("property table for carol", ui(() -> ((com.tallarix.urm.rice.admin.viewer.PermObjPropertyTable) field(field(field(readOnly, "userDialog"),
				"permissionsDialog"), "permTable")).getTableViewer().getControl().isEnabled()));
		close(readOnly);
		String operators = holder(admin, "Operators").getHolderID();
		String userAccounts = service.getServicePrimaryID() + ".admin,permholders";
		admin.updatePermissions(operators, new CompletePermissionProperty[] { new CompletePermissionProperty(operators,
				new SourceBackedPermObj(userAccounts, source.getPermissionSource()), "viewuser", "View Users", 2) }, null);
		waitFor(() -> !service.isAllowed(service.getUser("carol@urm"), userAccounts, "viewuser"));
		service.signIn("carol@urm", "carol-pw");
		later(() -> ((IActionProvider) find(node, "Devices")).getDefaultAction().run());
		AdminDialog withoutUsers = dialog();
		say("tabs for carol without users", ui(() -> tabs(withoutUsers)));
		close(withoutUsers);
	}

	// ---------------------------------------------------------------- helpers

	static <T> T ui(Callable<T> work) throws Exception {
		// Runs the work on the display thread and waits for it. One-element arrays carry the
		// result and any exception out of the lambda, and the exception is thrown again on the
		// calling thread.
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		display.syncExec(() -> {
			try {
				result[0] = work.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		@SuppressWarnings("unchecked")
		T answer = (T) result[0];
		return answer;
	}

	static void ui(Runnable work) throws Exception {
		ui(() -> {
			work.run();
			return null;
		});
	}

	/** Runs the work on the UI thread without waiting for it, for work that opens a modal dialog. */
	static void later(Runnable work) {
		// press and menu follow this with an empty ui call, which returns only once the posted
		// work has run.
		display.asyncExec(work);
	}

	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// Polls 300 times with 100 ms pauses, about 30 seconds in all, and returns false on
		// timeout instead of throwing. The answers then read false rather than the probe failing.
		for (int i = 0; i < 300; i++) {
			if (Boolean.TRUE.equals(condition.call())) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	static AdminDialog dialog() throws Exception {
		// The dialog is found through its shell's data, which JFace sets to the Window that owns
		// the shell.
		Shell shell = window(each -> each.getData() instanceof AdminDialog);
		return ui(() -> (AdminDialog) shell.getData());
	}

	static void close(AdminDialog dialog) throws Exception {
		ui(() -> dialog.close());
	}

	static Shell shell(String title) throws Exception {
		return window(shell -> title.equals(shell.getText()));
	}

	/** Waits for a window to show. */
	static Shell window(java.util.function.Predicate<Shell> which) throws Exception {
		// When several visible shells match, the last in getShells wins. Throws if none shows
		// within the waitFor time.
		Shell[] found = new Shell[1];
		waitFor(() -> ui(() -> {
			for (Shell shell : display.getShells()) {
				if (which.test(shell) && shell.isVisible()) {
					found[0] = shell;
				}
			}
			return found[0] != null;
		}));
		if (found[0] == null) {
			throw new IllegalStateException("no such window");
		}
		return found[0];
	}

	/** The visible window of that title, or null. */
	static Shell find(Shell[] shells, String title) {
		for (Shell shell : shells) {
			if (title.equals(shell.getText()) && shell.isVisible()) {
				return shell;
			}
		}
		return null;
	}

	static Object field(Object owner, String name) throws Exception {
		// Walks up the class chain, because getDeclaredField sees only the fields declared by that
		// exact class. setAccessible opens private fields.
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static TreeObject find(TreeParent parent, String name) {
		for (TreeObject child : parent.getChildren()) {
			if (name.equals(child.getDisplayName())) {
				return child;
			}
		}
		return null;
	}

	static List<String> names(Object[] things) throws Exception {
		List<String> names = new ArrayList<String>();
		for (Object thing : things) {
			// Anything that is not a TreeObject is taken to be a permission holder; any other type
			// throws ClassCastException.
			names.add(thing instanceof TreeObject ? ((TreeObject) thing).getDisplayName()
					: ((com.tallarix.urm.core.userprofile.IPermissionHolder) thing).getDisplayName());
		}
		return names;
	}

	static String tab(AdminDialog dialog) throws Exception {
		// Only the first selected tab's text is returned; a folder with no selection throws
		// ArrayIndexOutOfBoundsException.
		return ((TabFolder) field(dialog, "tabFolder")).getSelection()[0].getText();
	}

	static List<String> tabs(AdminDialog dialog) throws Exception {
		List<String> tabs = new ArrayList<String>();
		for (org.eclipse.swt.widgets.TabItem item : ((TabFolder) field(dialog, "tabFolder")).getItems()) {
			tabs.add(item.getText());
		}
		return tabs;
	}

	static String holderID(TreeViewer viewer) throws Exception {
		// The selected row must be a holder node, or the cast fails.
		return ui(() -> ((com.tallarix.urm.rice.admin.viewer.IPermissionHolderNode) viewer.getStructuredSelection().getFirstElement())
				.getPermissionHolder().getHolderID());
	}

	static boolean configurable(IPermissionsAdministration admin, String holderID) {
		admin.invalidateCachedData();
		return admin.isPermissionsConfigurable(holderID);
	}

	/** The holder of that ID, else the role of that display name, or null. */
	static com.tallarix.urm.core.userprofile.IPermissionHolder holder(IPermissionsAdministration admin, String holder) {
		com.tallarix.urm.core.userprofile.IPermissionHolder found = admin.getPermissionHolder(holder);
		if (found == null) {
			// If several roles share the display name, the last one wins.
			for (com.tallarix.urm.core.userprofile.IRole role : admin.getAllRoles(null)) {
				if (holder.equals(role.getDisplayName())) {
					found = role;
				}
			}
		}
		return found;
	}

	/**
	 * Only the "open" property is checked. A missing holder, permission set or property gives
	 * false.
	 */
	static boolean explicit(IPermissionsAdministration admin, String holder, String objectID) {
		com.tallarix.urm.core.permission.PermissionProperty property = null;
		admin.invalidateCachedData();
		com.tallarix.urm.core.userprofile.IPermissionHolder found = holder(admin, holder);
		if (found != null && found.getPermissions() != null) {
			property = found.getPermissions().getPermissions(objectID, "open");
		}
		return property != null && property.isExplicit();
	}

	/** The texts of a tree's rows, all expanded. */
	static List<String> texts(TreeViewer viewer) throws Exception {
		return ui(() -> {
			List<String> texts = new ArrayList<String>();
			// Expands every row first, so the rows collected include children that are created on
			// expansion.
			viewer.expandAll();
			collect(viewer.getTree().getItems(), texts);
			return texts;
		});
	}

	static void collect(TreeItem[] items, List<String> texts) {
		for (TreeItem item : items) {
			texts.add(item.getText());
			collect(item.getItems(), texts);
		}
	}

	static Tree tree(Composite parent) {
		return find(parent, Tree.class);
	}

	/**
	 * Depth-first. Hidden controls and hidden composites are skipped, so a control on an
	 * unselected tab is not found.
	 */
	static <T> T find(Composite parent, Class<T> type) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && child.isVisible()) {
				return type.cast(child);
			}
			if (child instanceof Composite && child.isVisible()) {
				T found = find((Composite) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static TreeItem item(Tree tree, String text) {
		expand(tree, tree.getItems());
		List<TreeItem> all = new ArrayList<TreeItem>();
		addAll(tree.getItems(), all);
		for (TreeItem item : all) {
			// Also accepts the text with a leading "*", as device rows can carry one.
			if (item.getText().equals(text) || item.getText().equals("*" + text)) {
				return item;
			}
		}
		throw new IllegalStateException("no row " + text);
	}

	/** Opens every row, as clicks on their arrows do. */
	static void expand(Tree tree, TreeItem[] items) {
		for (TreeItem item : items) {
			Event event = new Event();
			event.item = item;
			// Sending Expand lets a lazy tree create the row's children, and setExpanded alone
			// sends no such event; the recursion then walks those children.
			tree.notifyListeners(SWT.Expand, event);
			item.setExpanded(true);
			expand(tree, item.getItems());
		}
	}

	static void addAll(TreeItem[] items, List<TreeItem> all) {
		for (TreeItem item : items) {
			all.add(item);
			addAll(item.getItems(), all);
		}
	}

	/** Selects a row as a click does. */
	static void select(TreeViewer viewer, String text) throws Exception {
		ui(() -> {
			viewer.expandAll();
			// Selecting the row's data through the viewer makes the viewer's selection listeners
			// fire, and true reveals the row.
			viewer.setSelection(new StructuredSelection(item(viewer.getTree(), text).getData()), true);
		});
	}

	static void select(Tree tree, String text) throws Exception {
		ui(() -> {
			TreeItem item = item(tree, text);
			// Tree.setSelection sends no event, so a Selection event is sent by hand for the
			// window's listeners.
			tree.setSelection(item);
			Event event = new Event();
			event.item = item;
			tree.notifyListeners(SWT.Selection, event);
		});
	}

	static void allow(TableViewer table, int row) throws Exception {
		edit(table, row, "ALLOW");
	}

	static void deny(TableViewer table, int row) throws Exception {
		edit(table, row, "DENY");
	}

	/** Clicks a box of the property table, as its cell editor hands the click on. */
	static void edit(TableViewer table, int row, String column) throws Exception {
		// Calls the table's cell modifier directly with TRUE for the ALLOW or DENY column, without
		// opening a cell editor.
		ui(() -> table.getCellModifier().modify(table.getTable().getItem(row), column, Boolean.TRUE));
	}

	static Button button(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			// The & of mnemonics is stripped before comparing, and only visible buttons count.
			if (child instanceof Button && text.equals(((Button) child).getText().replace("&", "")) && child.isVisible()) {
				return (Button) child;
			}
			if (child instanceof Composite && child.isVisible()) {
				Button found = button((Composite) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static List<String> buttons(Composite parent) {
		List<String> texts = new ArrayList<String>();
		for (Control child : parent.getChildren()) {
			// Only push buttons are listed. A visible composite is searched only when the child is
			// not a button.
			if (child instanceof Button && child.isVisible() && (((Button) child).getStyle() & SWT.PUSH) != 0) {
				texts.add(((Button) child).getText().replace("&", ""));
			} else if (child instanceof Composite && child.isVisible()) {
				texts.addAll(buttons((Composite) child));
			}
		}
		return texts;
	}

	/** Presses a button, or ticks a box, of the window without waiting for what it opens. */
	static void press(Shell shell, String text) throws Exception {
		Button button = ui(() -> button(shell, text));
		if (button == null) {
			throw new IllegalStateException("no button " + text + " in " + ui(() -> shell.getText()));
		}
		// The click is posted with later, so a modal window it opens does not block the probe
		// thread. A check box is flipped first, because a sent Selection event does not change its
		// state.
		later(() -> {
			if ((button.getStyle() & SWT.CHECK) != 0) {
				button.setSelection(!button.getSelection());
			}
			button.notifyListeners(SWT.Selection, new Event());
		});
		// syncExec runnables queue behind the posted click, so this returns only after the click
		// has run. A modal loop opened by the click still handles it.
		ui(() -> null);
	}

	static List<String> menuItems(Control control) throws Exception {
		return ui(() -> {
			Menu menu = control.getMenu();
			// Show lets menu listeners build their entries before the items are read, and Hide is
			// sent afterwards. Entries with empty text, such as separators, are skipped.
			menu.notifyListeners(SWT.Show, new Event());
			List<String> texts = new ArrayList<String>();
			for (MenuItem item : menu.getItems()) {
				if (item.getText().length() > 0) {
					texts.add(item.getText().replace("&", ""));
				}
			}
			menu.notifyListeners(SWT.Hide, new Event());
			return texts;
		});
	}

	/** Runs an entry of the control's popup menu without waiting for what it opens. */
	static void menu(Control control, String text) throws Exception {
		MenuItem chosen = ui(() -> {
			Menu menu = control.getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem item : menu.getItems()) {
				// Matches the first entry whose text, without &, starts with the given text. For
				// example, "Acknowledge device" would also match "Acknowledge device (and
				// children)" if that entry were listed first.
				if (item.getText().replace("&", "").startsWith(text)) {
					return item;
				}
			}
			throw new IllegalStateException("no menu entry " + text);
		});
		later(() -> chosen.notifyListeners(SWT.Selection, new Event()));
		ui(() -> null);
	}
}
