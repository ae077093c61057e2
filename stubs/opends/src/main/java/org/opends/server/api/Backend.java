/*
 * Stand-in for the embedded OpenDS 2 directory server (org.opends.server), which no registry
 * serves. It reads the listen port and the backends from config/config.ldif and the schema files
 * from config/schema of the server root, and hands the work to an UnboundID in-memory directory.
 */
package org.opends.server.api;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.LDAPException;

import org.opends.server.types.DN;
import org.opends.server.types.DirectoryException;
import org.opends.server.types.Entry;

/**
 * The entries under one base DN of the running server.
 */
public class Backend {

	private final InMemoryDirectoryServer server;

	public Backend(InMemoryDirectoryServer server) {
		this.server = server;
	}

	public boolean entryExists(DN dn) throws DirectoryException {
		try {
			return server.getEntry(dn.toDN().toString()) != null;
		} catch (LDAPException e) {
			throw new DirectoryException(e.getMessage(), e);
		}
	}

	/**
	 * @param operation the operation that adds it; none here.
	 */
	public void addEntry(Entry entry, Object operation) throws DirectoryException {
		try {
			server.add(entry.toEntry());
		} catch (LDAPException e) {
			throw new DirectoryException(e.getMessage(), e);
		}
	}
}
