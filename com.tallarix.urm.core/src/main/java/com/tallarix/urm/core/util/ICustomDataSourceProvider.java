package com.tallarix.urm.core.util;

import com.tallarix.common.connection.ConnectionSettings;

/**
 * Interface for companion Java projects to create their own implementations
 * of {@link IPermissionSource} and {@link IUserSource} that plug into URM.
 *
 */
public interface ICustomDataSourceProvider {

	/**
	 * Creates the user source, backed by the passed in permission source.
	 *
	 * @param permSource
	 * @return
	 */
	public IUserSource createUserSource(IPermissionSource permSource);
	
	/**
	 * Creates the permission source.
	 *
	 * @return
	 */
	public IPermissionSource createPermSource();
	
	/**
	 * Passes the connection settings to the provider.
	 * <p>
	 * An implementation should return true if the connection settings should
	 * be used or false if the default implementations should instead be used.
	 * 
	 * @param connSettings
	 * @return
	 */
	public boolean updateConnectionSettings(ConnectionSettings connSettings);
}
