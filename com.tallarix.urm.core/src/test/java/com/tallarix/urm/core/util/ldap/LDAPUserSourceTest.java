/*
 * Checks the IUserSource built over a test directory: listing users and roles, role membership
 * from both sides, whether a holder id is in use, and sign-in through getLoginResponse. All tests
 * share one URMTestDirectory and source, created in start and shut down in stop, so a test here
 * that changed the directory's contents would affect the others.
 */
package com.tallarix.urm.core.util.ldap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.urm.core.URMTestDirectory;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IUserSource;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Users and roles from the directory, and sign-in with id and password.
 */
public class LDAPUserSourceTest {

	private static URMTestDirectory directory;

	private static IUserSource users;

	@BeforeAll
	public static void start() throws Exception {
		directory = new URMTestDirectory();
		users = CSDataSourceProvider.getDataSourceProvider(directory.connectionSettings(2)).getUserSource();
	}

	@AfterAll
	public static void stop() {
		directory.shutDown();
	}

	/**
	 * Collects the holder ids and sorts them, so comparisons do not depend on the order the
	 * directory returns.
	 */
	private static String[] ids(IPermissionHolder[] holders) {
		String[] ids = new String[holders.length];
		for (int i = 0; i < holders.length; i++) {
			ids[i] = holders[i].getHolderID();
		}
		Arrays.sort(ids);
		return ids;
	}

	@Test
	public void usersAndRolesWithTheirMembers() {
		assertArrayEquals(new String[] {"alice@urm", "bob@urm", "carol@urm"}, ids(users.getUsers(null)));
		assertArrayEquals(new String[] {"Auditors", "Operators"}, ids(users.getRoles(null)));

		// Membership shows both from the role's getUsers and from the user's getRoles.
		IRole operators = users.getRole("Operators", null);
		assertArrayEquals(new String[] {"alice@urm", "carol@urm"}, ids(operators.getUsers()));
		// For a user id, getPermissionHolder returns an IUser, which is why the cast holds.
		IUser alice = (IUser) users.getPermissionHolder("alice@urm", null);
		assertEquals("Alice", alice.getDisplayName());
		assertArrayEquals(new String[] {"Operators"}, ids(alice.getRoles()));
		assertTrue(users.isHolderIDInUse("Auditors", null));
		assertFalse(users.isHolderIDInUse("nobody@urm", null));
		assertTrue(users.isReadOnly());
	}

	@Test
	public void signInChecksThePasswordAndADisabledUserIsInactive() {
		assertEquals("alice@urm", users.getLoginResponse("alice@urm", "alice-pw").getUser().getHolderID());
		// A wrong password, an empty one and an unknown user each give a response whose user is
		// null, not a null response.
		assertNull(users.getLoginResponse("alice@urm", "wrong").getUser());
		assertNull(users.getLoginResponse("alice@urm", "").getUser());
		assertNull(users.getLoginResponse("nobody@urm", "alice-pw").getUser());

		// Looked up by id first, a user marked disabled in the directory stays inactive.
		users.reload(null, null);
		assertFalse(users.getUser("bob@urm", null).isActive());
		assertTrue(users.getUser("carol@urm", null).isActive());
	}
}
