package com.tallarix.urm.core.impl.service;

import com.tallarix.urm.core.util.IDataSourceProvider;

/**
 * The sign-in preferences of a permissions service: whether they are kept securely, and the data
 * source that they keep.
 */
public abstract class AbstractLoginPreferences {

	public abstract boolean isSecure();

	/**
	 * Writes the preferences.
	 */
	public abstract void save();

	public abstract void saveDataSourceProvider(IDataSourceProvider dataSourceProvider);

	/**
	 * @return the data source kept by these preferences, or null.
	 */
	public abstract IDataSourceProvider restoreDataSourceProvier();
}
