/*
 * Exercises the IPermissionSource that CSDataSourceProvider builds from a test directory's
 * connection settings. The tests save, read, copy and remove the permissions of users and roles,
 * acknowledge permission objects and browse their hierarchy, and keep the list of configurable
 * holders against the licensed count. Each test gets a new URMTestDirectory from start, which stop
 * shuts down. The user source of the same provider reads the saved permissions back through IUser,
 * which ties the two sources together.
 */
package com.tallarix.urm.core.util.ldap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.urm.core.URMTestDirectory;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.PermissionProperty;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.permobj.SourceBackedPermObj;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Permissions kept in the directory, through a data source made from connection
 * settings.
 */
public class LDAPPermissionSourceTest {

	private URMTestDirectory directory;

	private IDataSourceProvider source;

	private IPermissionSource perms;

	@BeforeEach
	public void start() throws Exception {
		directory = new URMTestDirectory();
		// The argument to connectionSettings is the licensed user count:
		// getNumLicensedUsersAllowed reads it back as 2, and the last test passes 0.
		source = CSDataSourceProvider.getDataSourceProvider(directory.connectionSettings(2));
		perms = source.getPermissionSource();
	}

	@AfterEach
	public void stop() {
		directory.shutDown();
	}

	/**
	 * Builds objects of type "device" backed by the source under test, so an object written
	 * through it can be read back with getPermissionObject.
	 */
	private SourceBackedPermObj obj(String id, String name) {
		return new SourceBackedPermObj(id, name, "device", perms, false);
	}

	/**
	 * Uses the property name as its display name too, which keeps each call short.
	 */
	private CompletePermissionProperty prop(String holder, SourceBackedPermObj obj, String property, int state) {
		return new CompletePermissionProperty(holder, obj, property, property, state);
	}

	/**
	 * Sorts in place and returns the same array, so holder lists from the directory compare
	 * without depending on their order.
	 */
	private static String[] sorted(String... values) {
		Arrays.sort(values);
		return values;
	}

	@Test
	public void permissionsOfAUserAndARoleAreSavedLoadedAndRemoved() {
		SourceBackedPermObj door = obj("site,door", "Door");
		// The last argument is null in every call of this file, and the boolean result reports
		// whether the write was made.
		assertTrue(perms.updatePermission("alice@urm", prop("alice@urm", door, "open", 3), null));
		assertTrue(perms.updatePermission("Operators", prop("Operators", door, "open", 2), null));
		assertTrue(perms.updatePermission("Operators", prop("Operators", door, "lock", 3), null));

		PermissionProperty alices = perms.getPermission("alice@urm", "site,door", "open", null);
		assertTrue(alices.isAllowed() && alices.isExplicit());
		assertFalse(perms.getPermission("Operators", "site,door", "open", null).isAllowed());
		// The role has two entries on the same object, "open" and "lock", and both come back.
		assertEquals(2, perms.getPermissions("Operators", null).length);

		// The user source hands the same permissions to the holders, the role's through the user.
		IUser alice = source.getUserSource().getUser("alice@urm", null);
		// The user's own set sees only the user's entry. getUnifiedPermissions also brings in the
		// "lock" entry saved for Operators, the role the user belongs to.
		assertTrue(alice.getPermissions().getPermissions("site,door", "open").isAllowed());
		assertTrue(alice.getUnifiedPermissions().getPermissions("site,door", "lock").isAllowed());

		// Changing an allow to a deny moves the holder between the lists.
		assertTrue(perms.updatePermission("alice@urm", prop("alice@urm", door, "open", 2), null));
		assertFalse(perms.getPermission("alice@urm", "site,door", "open", null).isAllowed());
		// After the change both holders still have entries on "site,door", so both are listed as
		// its holders.
		assertArrayEquals(sorted("alice@urm", "Operators"), sorted(perms.getPermissionHolders("site,door", null).toArray(new String[0])));

		assertTrue(perms.removePermissions("alice@urm", "site,door", "open", null));
		// Once an entry is removed, getPermission returns null rather than a not-allowed property,
		// and removing it again returns false.
		assertNull(perms.getPermission("alice@urm", "site,door", "open", null));
		assertFalse(perms.removePermissions("alice@urm", "site,door", "open", null));
		// removeAllPermissions clears the entries of every holder on the object, which leaves
		// Operators with none.
		assertTrue(perms.removeAllPermissions("site,door", false, null));
		assertEquals(0, perms.getPermissions("Operators", null).length);
	}

	@Test
	public void objectsAreAcknowledgedAndBrowsed() {
		// Nothing is acknowledged in a new directory.
		assertFalse(perms.isAcknowledged("site", null));
		assertTrue(perms.acknowledgeObject(obj("site,hall,door", "Front Door"), null));
		// "site" was already acknowledged as a parent of the door. Acknowledging it directly still
		// succeeds and gives it the name read back below.
		assertTrue(perms.acknowledgeObject(obj("site", "Site"), null));

		// The parents are acknowledged on the way.
		assertTrue(perms.isAcknowledged("site,hall", null));
		IPermissionObject[] roots = perms.getAllAcknowledgedObjects(null);
		// Only top-level objects are returned, so the three acknowledged ids give a single root.
		assertEquals(1, roots.length);
		assertEquals("site", roots[0].getObjectIdentifier());
		assertEquals("Site", roots[0].getDisplayName());
		IPermissionObject hall = perms.getChildObjects("site", null)[0];
		assertEquals("site,hall", hall.getObjectIdentifier());
		// Children can be walked from a returned object itself as well as through getChildObjects
		// on the source.
		IPermissionObject door = hall.getChildObjects()[0];
		assertEquals("Front Door", door.getDisplayName());
		assertEquals("device", perms.getPermissionObject("site,hall,door").getObjectType());
		// A leaf gives an empty array, not null.
		assertEquals(0, perms.getChildObjects("site,hall,door", null).length);
	}

	@Test
	public void settingsAreCopiedBetweenHoldersAndBetweenObjects() {
		SourceBackedPermObj door = obj("site,door", "Door");
		SourceBackedPermObj gate = obj("site,gate", "Gate");
		perms.updatePermission("alice@urm", prop("alice@urm", door, "open", 3), null);
		perms.updatePermission("alice@urm", prop("alice@urm", door, "lock", 2), null);
		perms.updatePermission("carol@urm", prop("carol@urm", door, "open", 2), null);

		// Without overwriting, carol keeps her own entry and gains the missing one.
		assertTrue(perms.copyPermissions("alice@urm", "carol@urm", false, false, null));
		assertFalse(perms.getPermission("carol@urm", "site,door", "open", null).isAllowed());
		assertTrue(perms.getPermission("carol@urm", "site,door", "lock", null).isExplicit());
		// Replacing the existing ones makes her equal to alice.
		assertTrue(perms.copyPermissions("alice@urm", "carol@urm", true, true, null));
		assertTrue(perms.getPermission("carol@urm", "site,door", "open", null).isAllowed());

		// The object form copies the entries of every holder from "site,door" to the gate, each
		// with its allow state.
		assertTrue(perms.copyPermissions("site,door", gate, false, null));
		assertTrue(perms.getPermission("alice@urm", "site,gate", "open", null).isAllowed());
		assertFalse(perms.getPermission("alice@urm", "site,gate", "lock", null).isAllowed());
		// After the copy, the gate counts as having settings.
		assertTrue(perms.isContainsSettings("site,gate", false, null));
		assertEquals("Door", perms.getPermissionObject("site,door").getDisplayName());
	}

	@Test
	public void configurableHoldersAreCountedAgainstTheLicensedUsers() throws Exception {
		// The licensed count comes from connectionSettings(2) in start, and no holder is
		// configurable yet.
		assertEquals(2, perms.getNumLicensedUsersAllowed());
		assertEquals(0, perms.getNumLicensedUsersUsed());
		assertFalse(perms.isPermissionsConfigurable("alice@urm"));

		// A missing configuration unit is made, named as its entry is.
		directory.server.delete("ou=config,ou=system");
		assertTrue(perms.setPermissionsConfigurable("alice@urm", true));
		assertEquals("config", directory.server.getEntry("ou=config,ou=system").getAttributeValue("ou"));
		assertTrue(perms.isPermissionsConfigurable("alice@urm"));
		assertEquals(1, perms.getNumLicensedUsersUsed());
		assertTrue(perms.setPermissionsConfigurable("alice@urm", false));
		assertFalse(perms.isPermissionsConfigurable("alice@urm"));

		// Rebuilding adds every holder that is allowed something, and keeps those already listed.
		perms.setPermissionsConfigurable("bob@urm", true);
		perms.updatePermission("Operators", prop("Operators", obj("site,door", "Door"), "open", 3), null);
		perms.updatePermission("carol@urm", prop("carol@urm", obj("site,door", "Door"), "lock", 2), null);
		// bob@urm was listed already, and Operators is added because it holds an allowing entry.
		// carol@urm is left out because her only entry does not allow. The list comes back with
		// Operators before bob@urm.
		assertTrue(perms.rebuildConfigurableUserList());
		assertArrayEquals(new String[] {"Operators", "bob@urm"}, perms.getConfigurableUserList());
		assertFalse(perms.isPermissionsConfigurable("carol@urm"));
	}

	@Test
	public void withNoLicensedUserCountEveryHolderIsConfigurable() throws Exception {
		// With a licensed count of 0, a holder that was never set configurable is still reported
		// as configurable.
		IPermissionSource unlimited = CSDataSourceProvider.getDataSourceProvider(directory.connectionSettings(0)).getPermissionSource();
		assertTrue(unlimited.isPermissionsConfigurable("carol@urm"));
	}
}
