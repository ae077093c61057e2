/*
 * Stand-in for the embedded OpenDS 2 directory server (org.opends.server), which no registry
 * serves. It reads the listen port and the backends from config/config.ldif and the schema files
 * from config/schema of the server root, and hands the work to an UnboundID in-memory directory.
 */
package org.opends.server.types;

/**
 * A distinguished name.
 */
public class DN {

	final com.unboundid.ldap.sdk.DN dn;

	DN(com.unboundid.ldap.sdk.DN dn) {
		this.dn = dn;
	}

	/**
	 * @return the parent, or null for a name of one element.
	 */
	public DN getParent() {
		com.unboundid.ldap.sdk.DN parent = dn.getParent();
		return parent == null ? null : new DN(parent);
	}

	/**
	 * The UnboundID name, for the rest of the stand-in.
	 */
	public com.unboundid.ldap.sdk.DN toDN() {
		return dn;
	}
}
