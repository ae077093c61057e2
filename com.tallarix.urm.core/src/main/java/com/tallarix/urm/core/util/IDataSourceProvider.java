package com.tallarix.urm.core.util;

/**
 * Abstraction layer for both user and permission data sources.
 *
 */
public interface IDataSourceProvider {
	
	/**
	 * Returns the permission source, calling getters/setters defined in
	 * IPermissionSource must be done using this to ensure that the correct
	 * source is being used.
	 *
	 */
	public IPermissionSource getPermissionSource();
	
	/**
	 * Returns the user source, calling getters/setters defined in
	 * IUserSource must be done using this to ensure that the correct source
	 * is being used.
	 *
	 */
	public IUserSource getUserSource();
	
	/**
	 * The display name need not be unique. getSourceID is the value that must differ per source.
	 */
	public String getDisplayName();
	
	/**
	 * The source ID returned from this method simply needs to be unique
	 * per source.
	 *
	 */
	public String getSourceID();
	
	public String getBaseURL();
	
	/**
	 * Closes all data sources.  No more data can be obtained from this data
	 * source.
	 *
	 */
	public void close();
	
	/**
	 * Once close() has been called, no more data can be obtained from this provider.
	 */
	public boolean isClosed();
	
	public boolean isAvailable();
	
	/**
	 * The online state of the data source.
	 *
	 */
	enum OnlineStatus {

	    /** Value indicating that the data source is off line. */
	    OFFLINE,

	    /** Value indicating that the data source is available. */
	    ONLINE,

	    /**
	     * Value indicating that the data source is making use of
	     * the default config due to being off line.
	     */
	    DEFAULT_OFFLINE;

	}

	/**
	 * The status is set from outside rather than worked out by the provider. DEFAULT_OFFLINE means
	 * the default config is in use while the source is off line.
	 */
	void setOnlineStatus(OnlineStatus status);
	
	OnlineStatus getOnlineStatus();
}
