/*
 * Stand-in for the embedded OpenDS 2 directory server (org.opends.server), which no registry
 * serves. It reads the listen port and the backends from config/config.ldif and the schema files
 * from config/schema of the server root, and hands the work to an UnboundID in-memory directory.
 */
package org.opends.server.types;

/**
 * A directory entry.
 */
public class Entry {

	private final com.unboundid.ldap.sdk.Entry entry;

	public Entry(com.unboundid.ldap.sdk.Entry entry) {
		this.entry = entry;
	}

	public DN getDN() throws DirectoryException {
		try {
			return new DN(entry.getParsedDN());
		} catch (com.unboundid.ldap.sdk.LDAPException e) {
			throw new DirectoryException(e.getMessage(), e);
		}
	}

	/**
	 * The UnboundID entry, for the rest of the stand-in.
	 */
	public com.unboundid.ldap.sdk.Entry toEntry() {
		return entry;
	}
}
