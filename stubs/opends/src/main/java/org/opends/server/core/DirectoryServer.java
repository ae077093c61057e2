/*
 * Stand-in for the embedded OpenDS 2 directory server (org.opends.server), which no registry
 * serves. It reads the listen port and the backends from config/config.ldif and the schema files
 * from config/schema of the server root, and hands the work to an UnboundID in-memory directory.
 */
package org.opends.server.core;

import com.unboundid.ldap.sdk.DN;

import org.opends.server.api.Backend;
import org.opends.server.util.EmbeddedUtils;

/**
 * The running server's backends.
 */
public class DirectoryServer {

	/**
	 * @return the backend that holds the name, or null when no running backend holds it.
	 */
	public static Backend getBackend(org.opends.server.types.DN dn) {
		if (EmbeddedUtils.getServer() == null) {
			return null;
		}
		for (DN base : EmbeddedUtils.getServer().getBaseDNs()) {
			if (dn.toDN().isDescendantOf(base, true)) {
				return new Backend(EmbeddedUtils.getServer());
			}
		}
		return null;
	}
}
