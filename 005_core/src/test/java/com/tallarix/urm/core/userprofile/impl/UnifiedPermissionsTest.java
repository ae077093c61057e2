package com.tallarix.urm.core.userprofile.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.urm.core.permission.IPermissions;
import com.tallarix.urm.core.permission.PermissionProperty;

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
		UnifiedPermissions unified = new UnifiedPermissions("alice@urm", new IPermissions[] {own, role});

		assertTrue(unified.getPermissions("site")[0].isAllowed());
		PermissionProperty[] atDoor = unified.getPermissions("site,door");
		assertEquals("site,door", atDoor[0].getObjectID());
		assertFalse(atDoor[0].isAllowed());
		// Asked again, the answer for the object itself comes from the cache.
		assertFalse(unified.getPermissions("site,door")[0].isAllowed());
		assertTrue(unified.getPermissions("site,hall")[0].isAllowed());
	}
}
