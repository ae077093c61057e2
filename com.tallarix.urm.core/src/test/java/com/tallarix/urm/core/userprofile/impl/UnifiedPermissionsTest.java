/*
 * Checks how UnifiedPermissions merges a holder's own Permissions with those of its roles. A
 * lookup on a comma-separated object id falls back to an entry on a parent id. A user and role
 * built as UserWithPermSource and RoleWithPermSource are merged through the user.
 * Permissions.getFirstAllowedAtOrBelow scans the cached entries below an object. Each test fills
 * the Permissions caches directly with addToCache, so no directory is involved.
 */
package com.tallarix.urm.core.userprofile.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.urm.core.permission.IPermissions;
import com.tallarix.urm.core.permission.PermissionProperty;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.util.permobj.RoleWithPermSource;
import com.tallarix.urm.core.util.permobj.UserWithPermSource;

import org.junit.jupiter.api.Test;

/**
 * A user's own permissions joined with those of the user's roles.
 */
public class UnifiedPermissionsTest {

	@Test
	public void aSpecificEntryOverridesOneInheritedFromAnObjectAskedBefore() {
		Permissions own = new Permissions();
		own.addToCache("site,door", new PermissionProperty("alice@urm", "site,door", "open", "open", 2));
		Permissions role = new Permissions();
		role.addToCache("site", new PermissionProperty("Operators", "site", "open", "open", 3));
		// The user's own set comes first in the array and the role's second. The role holds an
		// entry only on the parent "site"; the user's own entry is on "site,door".
		UnifiedPermissions unified = new UnifiedPermissions("alice@urm", new IPermissions[] {own, role});

		// Asking for "site" first puts the role's inherited answer in play before the more
		// specific object is asked for. The next assertions show that it does not mask the own
		// entry on "site,door".
		assertTrue(unified.getPermissions("site")[0].isAllowed());
		PermissionProperty[] atDoor = unified.getPermissions("site,door");
		assertEquals("site,door", atDoor[0].getObjectID());
		assertFalse(atDoor[0].isAllowed());
		// Asked again, the answer for the object itself comes from the cache.
		assertFalse(unified.getPermissions("site,door")[0].isAllowed());
		// "site,hall" has no entry of its own, so its answer is taken from "site" and comes out
		// allowed.
		assertTrue(unified.getPermissions("site,hall")[0].isAllowed());
	}

	@Test
	public void holdersMadeWithTheirPermissionsJoinThePropertiesOfTheSameObject() {
		Permissions own = new Permissions();
		own.addToCache("site,door", new PermissionProperty("alice@urm", "site,door", "open", "open", 3));
		Permissions role = new Permissions();
		role.addToCache("site,door", new PermissionProperty("Operators", "site,door", "lock", "lock", 3));
		RoleWithPermSource operators = new RoleWithPermSource("Operators", "Operators", null, role, true, true);
		UserWithPermSource alice = new UserWithPermSource("alice@urm", "Alice", new IRole[] {operators}, own, true, false);

		// Built from the user alone, the unified view gathers the user's "open" and the role's
		// "lock" on the same object, which gives 2.
		assertEquals(2, new UnifiedPermissions(alice).getPermissions("site,door").length);
		// isConfigurable follows the constructors' last argument, true for the role and false for
		// the user.
		assertTrue(operators.isConfigurable());
		assertFalse(alice.isConfigurable());
	}

	@Test
	public void theFirstAllowedBelowAnObjectFollowsChangesAndWholeParts() {
		Permissions own = new Permissions();
		own.addToCache("site,doors,front", new PermissionProperty("alice@urm", "site,doors,front", "open", "open", 3));
		// "site,doors,front" starts with the text "site,door" but is not below it, because only
		// whole comma-separated parts count.
		assertFalse(own.getFirstAllowedAtOrBelow("site,door", "open").isAllowed());
		assertFalse(own.getFirstAllowedAtOrBelow("site,gate", "open").isAllowed());

		own.addToCache("site,gate,side", new PermissionProperty("alice@urm", "site,gate,side", "open", "open", 3));
		assertTrue(own.getFirstAllowedAtOrBelow("site,gate", "open").isAllowed());
		// Clearing the cache drops the entry added above, so the scan finds nothing allowed again.
		own.clearCache();
		assertFalse(own.getFirstAllowedAtOrBelow("site,gate", "open").isAllowed());
	}
}
