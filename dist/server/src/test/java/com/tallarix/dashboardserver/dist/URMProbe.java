/*
 * An OSGi activator whose daemon thread skips the licence check. It builds an embedded directory
 * on a free port, a data source over it, two directory users and some permissions, then exercises
 * a URMServerFeature subclass and the permissions service. Each result is printed through say for
 * URMFeatureIT to match. Users and permissions are written before the helper service is
 * registered, because the permissions service works on the source that helper returns. The ready
 * line comes last, so once the test sees it every other line is out. Any Throwable ends the
 * sequence with a failed line instead of ready.
 */
package com.tallarix.dashboardserver.dist;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.keys.core.controller.LicenseUtils;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.impl.service.AbstractLoginPreferences;
import com.tallarix.urm.core.impl.service.DefaultPermissionsService;
import com.tallarix.urm.core.impl.service.IURMServiceHelper;
import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.ldap.LDAPSettings;
import com.tallarix.urm.core.util.ldap.LDAPUserSource;
import com.tallarix.urm.core.util.permobj.SourceBackedPermObj;
import com.tallarix.urm.server.EmbeddedOpenDS;
import com.tallarix.urm.server.URMServerFeature;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Test bundle that starts past the licence check: it creates what the URM feature creates once
 * licensed (the embedded directory, the data source over it and the helper that hands it to the
 * permissions service) and prints what each of them answers, as "URM PROBE name: answer".
 */
public class URMProbe implements BundleActivator {

	/**
	 * Every line has the form URM PROBE name: answer, so tests find it by prefix.
	 */
	private static void say(String name, Object answer) {
		System.out.println("URM PROBE " + name + ": " + answer);
	}

	/** Reaches the feature's connection test. */
	static class Feature extends URMServerFeature {
		Feature(LicenseUtils utils, LDAPSettings settings) {
			super("probe", null, utils, settings);
		}

		/** Builds the data source twice, as a start and a settings update do: is the first one closed? */
		String rebuilt() throws Exception {
			// The dataSource field is read by reflection after each initDataSource call.
			Field field = URMServerFeature.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			initDataSource(false);
			IDataSourceProvider first = (IDataSourceProvider) field.get(this);
			initDataSource(false);
			// For example, "true / false" means the first source was closed when the second was
			// built and the second is still open, which URMFeatureIT expects.
			return first.isClosed() + " / " + ((IDataSourceProvider) field.get(this)).isClosed();
		}

		String test(int port, String password) {
			try {
				// Binds as the directory admin with base ou=urm; any NamingException, from a wrong
				// password or from nothing listening, is reported as failed.
				testLDAPConnection("localhost", port, "uid=admin,ou=system", password, new String[] {"ou=urm"});
				return "passed";
			} catch (NamingException e) {
				return "failed";
			}
		}
	}

	public void start(BundleContext context) {
		Thread probe = new Thread(() -> {
			try {
				int port;
				// The socket is closed before the directory is built on this port.
				try (ServerSocket free = new ServerSocket(0)) {
					port = free.getLocalPort();
				}
				EmbeddedOpenDS directory = new EmbeddedOpenDS(port);

				LDAPSettings settings = new LDAPSettings();
				// Defaults are set first, then both the permissions port and the user port point
				// at the embedded directory.
				settings.resetDefaults();
				settings.setPermissionsPort(port);
				settings.setUserPort(port);
				Hashtable<Object, Object> dict = new Hashtable<Object, Object>();
				Map<String, String> macros = new HashMap<String, String>();
				// populateDictionary is given $IP_ADDRESS mapped to localhost when it fills dict.
				macros.put("$IP_ADDRESS", "localhost");
				settings.populateDictionary(dict, macros);
				ConnectionSettings cs = new ConnectionSettings();
				// The node id, the available flag and the LDAP dictionary form the connection
				// settings from which CSDataSourceProvider builds the source.
				cs.setPersistentSetting("node-id", "localhost-ldap");
				cs.setPersistentSetting("available", "true");
				cs.addPersistentSettings(dict);
				IDataSourceProvider source = CSDataSourceProvider.getDataSourceProvider(cs);

				// Users the way a directory administrator adds them.
				DirContext ldap = ((LDAPUserSource) source.getUserSource()).checkoutDirContext();
				for (String user : new String[] {"alice", "bob"}) {
					BasicAttributes entry = new BasicAttributes(true);
					BasicAttribute classes = new BasicAttribute("objectClass");
					for (String c : new String[] {"top", "person", "organizationalPerson", "inetOrgPerson", "urmUser"}) {
						classes.add(c);
					}
					entry.put(classes);
					// Each user gets uid name@urm and password name-pw, for example alice@urm with
					// alice-pw under uid=alice@urm,ou=users,ou=system.
					entry.put("uid", user + "@urm");
					entry.put("cn", user);
					entry.put("sn", user);
					entry.put("userPassword", user + "-pw");
					// Only the new entry matters, so the returned subcontext is closed at once.
					ldap.createSubcontext("uid=" + user + "@urm,ou=users,ou=system", entry).close();
				}
				ldap.close();

				IPermissionSource perms = source.getPermissionSource();
				// URMFeatureIT expects 2, the users just created.
				say("users", source.getUserSource().getUsers(null).length);
				// Acknowledges site,door and then asks whether site is acknowledged; the line is
				// true only if both calls return true.
				say("acknowledged", perms.acknowledgeObject(new SourceBackedPermObj("site,door", "Door", "device", perms, false), null)
						&& perms.isAcknowledged("site", null));
				// Only alice gets permissions: open on site and modifyconnection on
				// serverConfig.admin. This is why the test expects alice to be allowed and bob
				// refused.
				perms.updatePermission("alice@urm", new CompletePermissionProperty("alice@urm",
						new SourceBackedPermObj("site", "Site", "device", perms, false), "open", "Open", 3), null);
				perms.updatePermission("alice@urm", new CompletePermissionProperty("alice@urm",
						new SourceBackedPermObj("serverConfig.admin", "Server", "server", perms, false), "modifyconnection", "Modify", 3), null);

				// The feature is built with the server's registered LicenseUtils, so its state
				// line reports No License.
				LicenseUtils licence = (LicenseUtils) context.getService(context.getServiceReference(LicenseUtils.class.getName()));
				Feature feature = new Feature(licence, settings);
				say("feature", feature.getRunningState() + " " + feature.getStatusMessage());
				// Against the directory the test expects secret to pass; the later calls try a
				// wrong password and a port with nothing on it.
				say("connection", feature.test(port, "secret"));
				say("rebuilt source", feature.rebuilt());
				say("wrong password", feature.test(port, "not-the-secret"));
				int closed;
				// This port is released again at once, so the connection test finds nothing
				// listening there.
				try (ServerSocket free = new ServerSocket(0)) {
					closed = free.getLocalPort();
				}
				say("closed port", feature.test(closed, "secret"));

				// Handed to the permissions service the way the licensed feature hands it on.
				context.registerService(IURMServiceHelper.class.getName(), new IURMServiceHelper() {
					public AbstractLoginPreferences getLoginPreferences() {
						return new AbstractLoginPreferences() {
							public boolean isSecure() {
								return false;
							}

							public void save() {
							}

							public void saveDataSourceProvider(IDataSourceProvider dataSourceProvider) {
							}

							public IDataSourceProvider restoreDataSourceProvier() {
								return source;
							}
						};
					}

					public void promptForSignIn(boolean reAuthenticate, boolean shouldCancel) {
					}

					public void setPermissionsService(DefaultPermissionsService service) {
					}
				}, null);
				ServiceTracker<?, ?> tracker = new ServiceTracker<Object, Object>(context, IPermissionsService.class.getName(), null);
				tracker.open();
				// Waits up to 30 seconds; if the service never appears, the calls below throw and
				// the failed line is printed.
				IPermissionsService service = (IPermissionsService) tracker.waitForService(30000);
				say("service", service.getClass().getSimpleName() + " " + service.getActiveUserID());
				say("alice allowed", service.isAllowed(service.getUser("alice@urm"), "site,door", "open"));
				say("bob allowed", service.isAllowed(service.getUser("bob@urm"), "site,door", "open"));
				// signIn with a wrong password gives null; the right one gives a holder whose id
				// is printed.
				say("sign-in wrong", service.signIn("alice@urm", "wrong"));
				say("sign-in right", service.signIn("alice@urm", "alice-pw").getHolderID());
				// Printed last, so the test waits only for ready and then reads every earlier line
				// without waiting.
				say("ready", directory.getPort());
			} catch (Throwable t) {
				t.printStackTrace();
				// The failed line carries the Throwable, and URMFeatureIT shows it when ready
				// never arrives.
				say("failed", t);
			}
		}, "URM probe");
		// The work runs on its own thread so start returns at once; it is a daemon so it never
		// keeps the JVM alive.
		probe.setDaemon(true);
		probe.start();
	}

	public void stop(BundleContext context) {
	}
}
