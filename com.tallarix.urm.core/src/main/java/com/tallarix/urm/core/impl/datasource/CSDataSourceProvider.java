package com.tallarix.urm.core.impl.datasource;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.IUserSource;
import com.tallarix.urm.core.util.ldap.LDAPPermissionSource;
import com.tallarix.urm.core.util.ldap.LDAPSettings;
import com.tallarix.urm.core.util.ldap.LDAPUserSource;

import javax.naming.NamingException;

/**
 * Data source built from the connection settings of a URM service: its urm-* settings give the
 * LDAP permission source and the LDAP user source over it.
 */
public class CSDataSourceProvider implements IDataSourceProvider {

	private ConnectionSettings connectionSettings;

	private LDAPSettings settings = new LDAPSettings();

	private LDAPPermissionSource permSource;

	private LDAPUserSource userSource;

	private OnlineStatus onlineStatus;

	private volatile boolean closed = false;

	/**
	 * @throws NumberFormatException when a port or the number of users is not a number.
	 * @throws NamingException when the user source cannot be created.
	 */
	public static CSDataSourceProvider getDataSourceProvider(ConnectionSettings cs) throws NamingException {
		return new CSDataSourceProvider(cs);
	}

	protected CSDataSourceProvider(ConnectionSettings cs) throws NamingException {
		this.connectionSettings = cs;
		settings.loadFromDictionary(cs.getSettings());
		permSource = new LDAPPermissionSource(LDAPPermissionSource.DEFAULT_BASE_DN, settings);
		userSource = new LDAPUserSource(settings, permSource);
		onlineStatus = isAvailable() ? OnlineStatus.ONLINE : OnlineStatus.OFFLINE;
	}

	public ConnectionSettings getConnectionSettings() {
		return connectionSettings;
	}

	@Override
	public IPermissionSource getPermissionSource() {
		return permSource;
	}

	@Override
	public IUserSource getUserSource() {
		return userSource;
	}

	@Override
	public String getDisplayName() {
		return settings.getServiceName();
	}

	/**
	 * The node that publishes the service, then the service ID: "node-id:serviceID".
	 */
	@Override
	public String getSourceID() {
		return connectionSettings.getSetting("node-id") + ":" + settings.getServiceID();
	}

	@Override
	public String getBaseURL() {
		return "ldap://" + settings.getPermissionsIP() + ":" + settings.getPermissionsPort();
	}

	@Override
	public void close() {
		closed = true;
		permSource.close();
		userSource.close();
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public boolean isAvailable() {
		return Boolean.parseBoolean(connectionSettings.getSetting("available"));
	}

	@Override
	public void setOnlineStatus(OnlineStatus status) {
		this.onlineStatus = status;
	}

	@Override
	public OnlineStatus getOnlineStatus() {
		return onlineStatus;
	}
}
