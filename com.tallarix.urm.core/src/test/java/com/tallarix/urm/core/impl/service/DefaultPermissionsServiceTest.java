/*
 * Runs DefaultPermissionsService against a real LDAP directory. Each test gets a fresh
 * URMTestDirectory, a data source built from its connection settings, and a service whose helper
 * keeps that source, with alice@urm granted open on the site object. The tests cover permission
 * decisions along an object path, sign-in with passwords and a disabled user, and the turns that
 * offered sources and the kept source take as the active source. The anonymous helper stores the
 * service it is handed in helped, and marks a sign-in attempt on that service when asked to
 * prompt.
 */
package com.tallarix.urm.core.impl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.urm.core.URMTestDirectory;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.core.util.permobj.SourceBackedPermObj;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The permissions service decides over the data source that its helper keeps, as the server's
 * URM feature joins them.
 */
public class DefaultPermissionsServiceTest {

	private URMTestDirectory directory;

	private IDataSourceProvider source;

	private DefaultPermissionsService service;

	/**
	 * Set by the helper's setPermissionsService, so it holds the last service that took a helper;
	 * serviceOver called inside a test overwrites it.
	 */
	private DefaultPermissionsService helped;

	private IDataSourceProvider kept(int numUsers, boolean allowByDefault) throws Exception {
		ConnectionSettings cs = directory.connectionSettings(numUsers);
		// Set before the provider is built, because the provider loads its settings only once, in
		// its constructor.
		cs.setPersistentSetting("urm-allowByDefault", String.valueOf(allowByDefault));
		return CSDataSourceProvider.getDataSourceProvider(cs);
	}

	/**
	 * Binding the helper runs getActiveSource, so the kept source is already active before
	 * activate is called.
	 */
	private DefaultPermissionsService serviceOver(IDataSourceProvider kept) {
		DefaultPermissionsService service = new DefaultPermissionsService();
		service.setServiceHelper(new IURMServiceHelper() {
			public AbstractLoginPreferences getLoginPreferences() {
				return new AbstractLoginPreferences() {
					public boolean isSecure() {
						return false;
					}

					public void save() {
					}

					public void saveDataSourceProvider(IDataSourceProvider dataSourceProvider) {
					}

					// Always returns the same source, and getActiveSource prefers it over any
					// offered source.
					public IDataSourceProvider restoreDataSourceProvier() {
						return kept;
					}
				};
			}

			public void promptForSignIn(boolean reAuthenticate, boolean shouldCancel) {
				// Marks the attempt on whichever service was handed to a helper last.
				helped.setSigninAttempted(true);
			}

			public void setPermissionsService(DefaultPermissionsService service) {
				helped = service;
			}
		});
		service.activate();
		return service;
	}

	@BeforeEach
	public void start() throws Exception {
		directory = new URMTestDirectory();
		// Two users and deny by default, so a user without an entry is refused.
		source = kept(2, false);
		service = serviceOver(source);
		// Writes alice@urm's grant of the action open on the object site into the kept source's
		// permission store.
		source.getPermissionSource().updatePermission("alice@urm",
				new CompletePermissionProperty("alice@urm", new SourceBackedPermObj("site", "Site", "device", source.getPermissionSource(), false),
						"open", "Open", 3), null);
	}

	@AfterEach
	public void stop() {
		// The service is deactivated before the directory it uses shuts down.
		service.deactivate();
		directory.shutDown();
	}

	@Test
	public void aUserAllowedOnAnObjectIsAllowedBelowItAndOthersAreRefused() throws Exception {
		assertSame(service, helped);
		assertTrue(service.isSystemInitialised());
		// This holds without any sign-in, because the source is available and not closed and the
		// default user is already active.
		assertTrue(service.checkInitialisation());
		assertEquals(IPermissionsService.DEFAULT_USER_ID, service.getActiveUserID());

		IUser alice = service.getUser("alice@urm");
		IUser carol = service.getUser("carol@urm");
		assertTrue(service.isAllowed(alice, "site", "open"));
		// site,door lies below site, so the grant on site reaches it.
		assertTrue(service.isAllowed(alice, "site,door", "open"));
		assertFalse(service.isAllowed(alice, "site", "close"));
		// carol holds no entry, and the source denies by default.
		assertFalse(service.isAllowed(carol, "site,door", "open"));
		assertTrue(service.isAllowedAtOrBelow(alice, "site", "open"));
		// With no user argument, the check is made for the active user, here the default user, who
		// holds no grant.
		assertFalse(service.isAllowed("site", "open"));

		// Allowed by default, whoever holds no entry is allowed.
		DefaultPermissionsService open = serviceOver(kept(2, true));
		assertTrue(open.isAllowed(open.getUser("carol@urm"), "site,door", "open"));
		open.deactivate();
	}

	@Test
	public void signInChecksThePasswordAndMakesTheUserActive() {
		assertNull(service.signIn("alice@urm", "wrong"));
		assertEquals(IPermissionsService.DEFAULT_USER_ID, service.getActiveUserID());
		// A disabled user with the right password is not signed in.
		assertNull(service.signIn("bob@urm", "bob-pw"));
		// After the disabled user's attempt no user is active, whereas after the wrong password
		// the default user stayed active.
		assertNull(service.getActiveUser());
		assertEquals("alice@urm", service.signIn("alice@urm", "alice-pw").getHolderID());
		assertEquals("alice@urm", service.getActiveUserID());
		assertTrue(service.isAllowed("site,door", "open"));
		// Signing out brings back the default user.
		service.signOut(true);
		assertEquals(IPermissionsService.DEFAULT_USER_ID, service.getActiveUserID());
	}

	@Test
	public void offeredSourcesServeInTurnAndTheKeptSourceComesFirst() throws Exception {
		ConnectionSettings other = directory.connectionSettings(2);
		other.setPersistentSetting("node-id", "other");
		IDataSourceProvider first = kept(2, false);
		// Same directory, but node-id other, so its source ID, other:serviceID, differs from the
		// first source's localhost-ldap:serviceID.
		IDataSourceProvider second = CSDataSourceProvider.getDataSourceProvider(other);
		DefaultPermissionsService client = new DefaultPermissionsService();
		// With no helper and no offered source, there is no active source.
		assertNull(client.getActiveSource());
		client.addSource(first);
		client.addSource(second);
		// With no source chosen, the first offered source serves.
		assertSame(first, client.getActiveSource());
		assertTrue(client.setActiveSource(second.getSourceID()));
		assertSame(second, client.getActiveSource());
		// An unknown ID changes nothing and reports false.
		assertFalse(client.setActiveSource("none"));
		client.removeSource(second);
		// activeSourceID still names the removed source, which no longer matches any offered
		// source, so the first remaining source serves.
		assertSame(first, client.getActiveSource());

		service.addSource(second);
		// The ID is recorded, but getActiveSource still returns the kept source, so the call
		// reports false.
		assertFalse(service.setActiveSource(second.getSourceID()));
		assertSame(source, service.getActiveSource());
	}
}
