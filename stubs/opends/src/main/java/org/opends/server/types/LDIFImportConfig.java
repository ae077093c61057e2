/*
 * Stand-in for the embedded OpenDS 2 directory server (org.opends.server), which no registry
 * serves. It reads the listen port and the backends from config/config.ldif and the schema files
 * from config/schema of the server root, and hands the work to an UnboundID in-memory directory.
 */
package org.opends.server.types;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where LDIF is read from.
 */
public class LDIFImportConfig {

	private final InputStream in;

	public LDIFImportConfig(InputStream in) {
		this.in = in;
	}

	public InputStream getInputStream() {
		return in;
	}

	public void close() throws IOException {
		in.close();
	}
}
