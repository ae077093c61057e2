/*
 * Stand-in for the embedded OpenDS 2 directory server (org.opends.server), which no registry
 * serves. It reads the listen port and the backends from config/config.ldif and the schema files
 * from config/schema of the server root, and hands the work to an UnboundID in-memory directory.
 */
package org.opends.server.util;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.schema.Schema;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.opends.server.types.DirectoryEnvironmentConfig;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Starts and stops the one embedded server of this process. Its entries are kept in db/data.ldif
 * of the server root when it stops, the bundle's stop included, and read back when it starts.
 */
public class EmbeddedUtils implements BundleActivator {

	private static InMemoryDirectoryServer server;

	private static File data;

	public void start(BundleContext context) {
	}

	public void stop(BundleContext context) {
		stopServer(EmbeddedUtils.class.getName(), null);
	}

	public static synchronized boolean isRunning() {
		return server != null;
	}

	public static synchronized InMemoryDirectoryServer getServer() {
		return server;
	}

	/**
	 * Listens where the LDAP connection handler of the configuration says, with the base DNs of its
	 * backends and the schema files found in config/schema of the server root.
	 */
	public static synchronized void startServer(DirectoryEnvironmentConfig config) throws Exception {
		List<String> baseDNs = new ArrayList<String>();
		int port = 389;
		String address = "localhost";
		com.unboundid.ldif.LDIFReader reader = new com.unboundid.ldif.LDIFReader(config.getConfigFile());
		try {
			for (Entry entry = reader.readEntry(); entry != null; entry = reader.readEntry()) {
				if (entry.hasAttribute("ds-cfg-base-dn") && !"false".equalsIgnoreCase(entry.getAttributeValue("ds-cfg-enabled"))) {
					baseDNs.add(entry.getAttributeValue("ds-cfg-base-dn"));
				}
				if (entry.getDN().startsWith("cn=LDAP Connection Handler,")) {
					port = entry.getAttributeValueAsInteger("ds-cfg-listen-port");
					if (entry.hasAttribute("ds-cfg-listen-address")) {
						address = entry.getAttributeValue("ds-cfg-listen-address");
					}
				}
			}
		} finally {
			reader.close();
		}
		InMemoryDirectoryServerConfig serverConfig = new InMemoryDirectoryServerConfig(baseDNs.toArray(new String[baseDNs.size()]));
		Schema schema = Schema.getDefaultStandardSchema();
		File[] schemaFiles = new File(config.getServerRoot(), "config/schema").listFiles((dir, name) -> name.endsWith(".ldif"));
		if (schemaFiles != null) {
			for (File file : schemaFiles) {
				schema = Schema.mergeSchemas(schema, Schema.getSchema(file));
			}
		}
		serverConfig.setSchema(schema);
		serverConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP", InetAddress.getByName(address), port, null));
		InMemoryDirectoryServer started = new InMemoryDirectoryServer(serverConfig);
		data = new File(config.getServerRoot(), "db/data.ldif");
		if (data.exists()) {
			started.importFromLDIF(true, data);
		}
		started.startListening();
		server = started;
	}

	/**
	 * @param className the class that stops the server.
	 * @param reason why; none here.
	 */
	public static synchronized void stopServer(String className, String reason) {
		if (server != null) {
			try {
				data.getParentFile().mkdirs();
				server.exportToLDIF(new com.unboundid.ldif.LDIFWriter(data), false, false, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			server.shutDown(true);
			server = null;
		}
	}
}
