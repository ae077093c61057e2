/*
 * Stand-in for the embedded OpenDS 2 directory server (org.opends.server), which no registry
 * serves. It reads the listen port and the backends from config/config.ldif and the schema files
 * from config/schema of the server root, and hands the work to an UnboundID in-memory directory.
 */
package org.opends.server.util;

import java.io.IOException;

import org.opends.server.types.Entry;
import org.opends.server.types.LDIFImportConfig;

/**
 * Reads entries from LDIF, one at a time.
 */
public class LDIFReader {

	private final com.unboundid.ldif.LDIFReader reader;

	public LDIFReader(LDIFImportConfig config) {
		reader = new com.unboundid.ldif.LDIFReader(config.getInputStream());
	}

	/**
	 * @return the next entry, or null at the end.
	 */
	public Entry readEntry() throws IOException, LDIFException {
		try {
			com.unboundid.ldap.sdk.Entry entry = reader.readEntry();
			return entry == null ? null : new Entry(entry);
		} catch (com.unboundid.ldif.LDIFException e) {
			throw new LDIFException(e.getMessage(), e);
		}
	}

	public void close() throws IOException {
		reader.close();
	}
}
