/*
 * Stand-in for the embedded OpenDS 2 directory server (org.opends.server), which no registry
 * serves. It reads the listen port and the backends from config/config.ldif and the schema files
 * from config/schema of the server root, and hands the work to an UnboundID in-memory directory.
 */
package org.opends.server.types;

import java.io.File;

/**
 * Where an embedded server keeps its files.
 */
public class DirectoryEnvironmentConfig {

	private File serverRoot;

	private File configFile;

	public void setServerRoot(File serverRoot) {
		this.serverRoot = serverRoot;
	}

	public File getServerRoot() {
		return serverRoot;
	}

	/**
	 * The stand-in takes no locks.
	 */
	public void setLockDirectory(File lockDirectory) {
	}

	public void setConfigFile(File configFile) {
		this.configFile = configFile;
	}

	public File getConfigFile() {
		return configFile;
	}
}
