/*
 * Runs an UnboundID in-memory LDAP server for tests. It loads the URM schema and base data from
 * the server project's resources, adds the test users, and listens on a free localhost port.
 * connectionSettings builds ConnectionSettings whose URM LDAP settings point at this server. A
 * test creates one instance, reads its port or settings, and calls shutDown when done.
 */
package com.tallarix.urm.core;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.urm.core.util.ldap.LDAPSettings;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.schema.Schema;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * A directory on this machine holding the shipped URM schema and base data, and the test users.
 */
public class URMTestDirectory {

	public final InMemoryDirectoryServer server;

	public URMTestDirectory() throws Exception {
		// The default root is the parent of the working directory, so this works only when tests
		// run from a project folder that sits beside com.tallarix.urm.server.
		this(new File(".."));
	}

	/**
	 * @param project the project's root folder.
	 */
	public URMTestDirectory(File project) throws Exception {
		File resources = new File(project, "com.tallarix.urm.server/src/main/resources");
		// ou=urm and ou=system are the base DNs; an imported entry outside them is rejected.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("ou=urm", "ou=system");
		// The URM schema is merged with the standard one, so that the object classes and
		// attributes of the imported entries are accepted.
		config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(),
				Schema.getSchema(new File(resources, "urm-schema/99-urm.ldif"))));
		// Port 0 lets the system choose a free port; getPort reads the port actually bound once
		// listening has started.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
				InetAddress.getByName("localhost"), 0, null));
		server = new InMemoryDirectoryServer(config);
		// The first import clears the directory; the users file is then added with false, so the
		// base data stays.
		server.importFromLDIF(true, new File(resources, "URM-LDAP/base-user-data.ldif"));
		server.importFromLDIF(false, new File(project, "com.tallarix.urm.core/src/test/resources/urm-test-users.ldif"));
		server.startListening();
	}

	public int getPort() {
		return server.getListenPort();
	}

	/**
	 * The default settings on this directory's port, made into connection settings the way the
	 * server's URM feature makes them.
	 */
	public ConnectionSettings connectionSettings(int numUsers) {
		// Starts from the default settings, then points both the permissions port and the user
		// port at this server.
		LDAPSettings settings = new LDAPSettings();
		settings.resetDefaults();
		settings.setPermissionsPort(getPort());
		settings.setUserPort(getPort());
		settings.setNumUsers(numUsers);
		Hashtable<Object, Object> dict = new Hashtable<Object, Object>();
		Map<String, String> macros = new HashMap<String, String>();
		// Each $IP_ADDRESS in the settings becomes localhost in the resulting dictionary.
		macros.put("$IP_ADDRESS", "localhost");
		settings.populateDictionary(dict, macros);
		ConnectionSettings cs = new ConnectionSettings();
		// CSDataSourceProvider reads node-id for its source ID and available for isAvailable, so
		// these sources start ONLINE.
		cs.setPersistentSetting("node-id", "localhost-ldap");
		cs.setPersistentSetting("available", Boolean.TRUE.toString());
		cs.addPersistentSettings(dict);
		return cs;
	}

	public void shutDown() {
		server.shutDown(true);
	}
}
