/*
 * Stand-in for the embedded OpenDS 2 directory server (org.opends.server), which no registry
 * serves. It reads the listen port and the backends from config/config.ldif and the schema files
 * from config/schema of the server root, and hands the work to an UnboundID in-memory directory.
 */
package org.opends.server.types;

public class DirectoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public DirectoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
