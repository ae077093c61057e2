/*
 * Manages a licensed permissions feature backed by LDAP directories. It keeps the LDAP settings,
 * can run an embedded directory server on the permissions port, tests connections to external
 * directories and builds a data source from the settings. start() applies the stored settings
 * through attemptSettingsUpdate, rebuilds the data source and registers a helper service with the
 * OSGi bundle context; stop() releases the data source, that registration and the embedded server.
 * checkLicense() drives the state changes: a failed check records a state and message and stops a
 * running feature, a newly passing check starts it, and a changed user limit rebuilds the data
 * source. runningState, statusMessage, dataSource and directoryServer are shared by all of these
 * paths.
 */
package com.tallarix.urm.server;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.dashboardserver.core.IReloadableFeature;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.controller.LicenseUtils;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.LicenseData;
import com.tallarix.keys.core.model.LicenseDescriptor;
import com.tallarix.keys.core.model.RKResponse;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.impl.service.AbstractLoginPreferences;
import com.tallarix.urm.core.impl.service.DefaultPermissionsService;
import com.tallarix.urm.core.impl.service.IURMServiceHelper;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.core.util.LDAPPasswordEncoder;
import com.tallarix.urm.core.util.ldap.LDAPSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URMServerFeature 
extends AbstractURMServerFeature
implements IReloadableFeature
{
	private static Logger cat = LoggerFactory.getLogger(URMServerFeature.class);
	/**
	 * Non-null only while the settings ask for an embedded server; it is replaced when the
	 * permissions port changes.
	 */
	private EmbeddedOpenDS directoryServer;
	/**
	 * Written by the constructor, start, attemptSettingsUpdate, stop and checkLicense.
	 */
	private int runningState = STATE_STOPPED;
	private String statusMessage = null;
	/**
	 * Replaced by each initDataSource call and closed and cleared by stop; the helper's
	 * restoreDataSourceProvier returns whatever this holds at call time.
	 */
	private CSDataSourceProvider dataSource = null;
	private IURMServiceHelper helper = null;
	private ServiceRegistration helperRegistration = null;
	
	

	/**
	 * Failures during construction leave the error state and the exception message rather than
	 * propagating.
	 */
	public URMServerFeature(String fid, String persistencePath, LicenseUtils licUtils, LDAPSettings settings)
	{
		super(fid, licUtils);
		
		try
		{
			setFeatureSettings(settings);
			// start() catches and records its own exceptions, so this catch mainly sees failures
			// from setFeatureSettings.
			start();
		} catch (Exception e)
		{
			statusMessage = e.getLocalizedMessage();
			runningState = STATE_ERROR;
			System.out.println("ERROR!");
			e.printStackTrace();
		}
	}
	
	public int getRunningState()
	{
		// A stored state of 2 is reported as 3 when the last license response has type 2; for
		// example, state 2 with response type 3 returns 2.
		if (runningState == 2 && getLicenseCheckResponse().getResponseType() == 2)
		{
			return 3;
		} else
		{
			return runningState;
		}
	}

	/**
	 * Binds with simple authentication and then lists each required DN; any failure comes out as a
	 * NamingException. A null array skips the DN check, and null entries are skipped.
	 */
	protected void testLDAPConnection(String ipAddress, int port, String bindDN, String password, String[] requiredDNs) throws NamingException
	{
		NamingEnumeration list = null;
		DirContext dirContext = null;
		
		try
		{
			Hashtable env = new Hashtable();

			// set properties
			env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
			env.put("java.naming.provider.url", "ldap://" + ipAddress + ":" + String.valueOf(port));
			env.put("java.naming.referral", "follow");
			env.put("java.naming.security.authentication", "simple");
			env.put("java.naming.security.principal", bindDN);
			env.put("java.naming.security.credentials", password);
			
			// The connection and bind with the given credentials happen here, so wrong credentials
			// fail at this point.
			dirContext = new InitialDirContext(env);

			// this will throw an exception if we cannot connect
			dirContext.getNameInNamespace();
			
			if (requiredDNs != null)
			{
				for (String requiredDN : requiredDNs)
				{
					if (requiredDN == null)
					{
						continue;
					}
					
					list = dirContext.list(requiredDN);
					if (list == null)
					{
						throw new NamingException("Unable to find " + requiredDN);
					} else
					{
						// Each listing is closed inside the loop; the finally block closes the
						// last one again and ignores errors from that close.
						list.close();
					}
				}
			}
			
		} finally
		{
			// Close errors are swallowed so they never replace an exception already thrown from
			// the try block.
			if (list != null)
			{
				try
				{
					list.close();
				} catch (Exception e)
				{
				}
			}
			if (dirContext != null)
			{
				try
				{
					dirContext.close();
				} catch (Exception e)
				{
				}
			}
		}
	}
	
	/**
	 * Only external directories are tested: the permissions directory unless it runs embedded, and
	 * the user directory unless isUrmManageUsers is set. Encoded passwords are decoded before
	 * binding. The permissions directory must list ou=urm, and the user directory must list the
	 * user and group base DNs.
	 */
	protected void testLDAPConnections(LDAPSettings settings) throws NamingException
	{
		if (!settings.isRunEmbedded())
		{
			testLDAPConnection(settings.getPermissionsIP(), settings.getPermissionsPort(), settings.getPermissionsBindDN(), settings.isPermPasswordEncoded() ?
					LDAPPasswordEncoder.decodePassword(settings.getPermissionsBindPassword()) : settings.getPermissionsBindPassword(), new String[] {"ou=urm"});
		}
		
		if (!settings.isUrmManageUsers())
		{
			testLDAPConnection(settings.getUserIP(), settings.getUserPort(), settings.getUserBindDN(), settings.isUserPasswordEncoded() ?
					LDAPPasswordEncoder.decodePassword(settings.getUserBindPassword()) : settings.getUserBindPassword(), new String[] {settings.getUserBaseDN(), settings.getGroupBaseDN()});
		}
	}

	/**
	 * A failing license returns false before anything changes. Connections are tested before the
	 * embedded server or the stored settings are touched, so a failed test leaves both as they
	 * were and rethrows.
	 */
	@Override
	public boolean attemptSettingsUpdate(LDAPSettings ldapSettings) throws Exception
	{
		try 
		{
			RKResponse response = checkLicense();
			if (!response.booleanValue())
			{
				return false;
			}
			
			// A null password in the new settings is filled from the stored one, together with its
			// encoded flag, so settings sent without passwords keep the old ones.
			if (ldapSettings.getPermissionsBindPassword() == null)
			{
				ldapSettings.setPermissionsBindPassword(getFeatureSettings().getPermissionsBindPassword(), getFeatureSettings().isPermPasswordEncoded());
			}
			
			if (ldapSettings.getUserBindPassword() == null)
			{
				ldapSettings.setUserBindPassword(getFeatureSettings().getUserBindPassword(), getFeatureSettings().isUserPasswordEncoded());
			}

			testLDAPConnections(ldapSettings);
			LicenseData licenseData = getLicenseData();
			// The user limit comes from the first key in the license data. With no license data
			// and response type 3 it is 2; otherwise the value already in ldapSettings stays.
			if (licenseData != null)
			{
				ldapSettings.setNumUsers(((KeyData) licenseData.getKeyData().next()).getNumUsers());
			} else if (response.getResponseType() == 3)
			{
				ldapSettings.setNumUsers(2);
			}
			
		
			boolean urmServerCreated = false;
			if (ldapSettings.isRunEmbedded())
			{
				// The embedded server is replaced only when the port changes; for example, a
				// server on 1389 with a new port of 1389 is kept, and urmServerCreated stays
				// false.
				if (directoryServer != null && directoryServer.getPort() != ldapSettings.getPermissionsPort())
				{
					directoryServer.shutdown();
					directoryServer = null;
				}
				
				if (directoryServer == null)
				{
					urmServerCreated = true;
					directoryServer = new EmbeddedOpenDS(ldapSettings.getPermissionsPort());
				}
			} else
			{
				if (directoryServer != null)
				{
					directoryServer.shutdown();
					directoryServer = null;
				}
			}
			
			// store the values in our params
			Hashtable ldapDict = new Hashtable();
			// The new values are copied into the stored settings through a dictionary rather than
			// replacing the settings object.
			ldapSettings.populateDictionary(ldapDict, null);
			getFeatureSettings().loadFromDictionary(ldapDict);
			setLastUpdateTime(System.currentTimeMillis());
			
			// Passing urmServerCreated makes the configurable user list rebuild only when a new
			// embedded server was just created.
			initDataSource(urmServerCreated);
	
			runningState = STATE_RUNNING;
			statusMessage = null;
			notifyFeatureUpdateListeners();

			return true;

		} catch (Exception e)
		{
			// While running, a failed update keeps the current status message.
			if (runningState != STATE_RUNNING)
			{
				// only show this error if we're not already running
				statusMessage = e.getClass().getName() + ": " + e.getLocalizedMessage();
			}
			cat.info("Exception while attempting settings update", e);
			throw e;
		}
	}

	
	@Override
	public String getStatusMessage()
	{
		// The field is read once into a local, so the checks below and the calls on it use the
		// same instance.
		CSDataSourceProvider ds = dataSource;
		if (statusMessage == null)
		{
			// With no stored message, license response type 2 shows that response's long message.
			// Otherwise a data source and a non-zero user limit give a count such as "3 of 10
			// configurable users allocated"; any other case returns null.
			if (getLicenseCheckResponse().getResponseType() == 2)
			{
				return getLicenseCheckResponse().getLongMessage();
			} else
			{
				if (ds != null)
				{
					int totNumUsers = getFeatureSettings().getNumUsers();
					if (totNumUsers != 0)
					{
						// The cache is invalidated first so the used count reflects the current
						// directory contents.
						ds.getPermissionSource().invalidateCachedData();
						
						int used = ds.getPermissionSource().getNumLicensedUsersUsed();
						
						return String.valueOf(used) + " of " + totNumUsers + " configurable users allocated";
					}
				}
			}
		}
		return statusMessage;
	}

	public boolean isRestartEnabled()
	{
		return isStopEnabled();
	}

	public boolean isStartEnabled()
	{
		// Both start and stop are disabled whenever the last license check failed.
		if (!getLicenseCheckResponse().booleanValue())
		{
			return false;
		}
		
		if (runningState == STATE_ERROR || runningState == STATE_STOPPED)
		{
			return true;
		}
		return false;
	}

	public boolean isStopEnabled()
	{
		if (!getLicenseCheckResponse().booleanValue())
		{
			return false;
		}
		
		if (runningState == STATE_RUNNING || runningState == STATE_WARNING)
		{
			return true;
		}
		
		return false;
	}


	public void restart()
	{
		// stop() notifies listeners only if an embedded server was shut down; start() then
		// notifies only on failure or through attemptSettingsUpdate.
		stop();
		start();
	}

	public void start()
	{
		try
		{
			// first perform like an update
			if (!attemptSettingsUpdate(getFeatureSettings()))
			{
				return;
			}
			
			initDataSource(true);
			
			// The helper is registered once per start/stop cycle; stop() unregisters it and clears
			// both fields together.
			if (helper == null)
			{
				// now register the helper
				helper = new IURMServiceHelper()
				{
					// Set through setPermissionsService; promptForSignIn only flags a sign-in
					// attempt on it and does nothing while it is null.
					private DefaultPermissionsService service = null;
					public AbstractLoginPreferences getLoginPreferences()
					{
						return new AbstractLoginPreferences()
						{
							public boolean isSecure()
							{
								return false;
							}
							
							
							/**
							 * Do nothing.
							 */
							public void save()
							{
							}

							
							/**
							 * Do nothing.
							 */
							public void saveDataSourceProvider(
									IDataSourceProvider dataSourceProvider)
							{
								// do nothing since we can't save anything
							}

							/**
							 * restore the data source
							 */
							public IDataSourceProvider restoreDataSourceProvier()
							{
								return dataSource;
							}
						};
					}

					public void promptForSignIn(boolean reAuthenticate,
							boolean shouldCancel)
					{
						DefaultPermissionsService service = this.service;
						if (service != null)
						{
							// mark that sign-in was attempted
							service.setSigninAttempted(true);
						}
					}

					public void setPermissionsService(
							DefaultPermissionsService service)
					{
						this.service = service;
					}
					
				};
				
				// The registration handle is kept so that stop() can unregister the helper; it is
				// registered under the IURMServiceHelper interface name with no properties.
				helperRegistration = URMServerActivator.getDefault().getBundle().getBundleContext().registerService(IURMServiceHelper.class.getName(), helper, null);
			}
		} catch (Exception e)
		{
			// When the exception has no message, the class name is used instead and the stack
			// trace is printed.
			if (e.getLocalizedMessage() != null)
			{
				statusMessage = e.getLocalizedMessage();
			} else
			{
				statusMessage = e.getClass().getName();
				e.printStackTrace();
			}
			runningState = STATE_ERROR;
			notifyFeatureUpdateListeners();
		}
	}

	public void stop()
	{
		stop(true);
	}
	
	/**
	 * Listeners are notified only when an embedded server was shut down and fireListeners is set.
	 */
	public void stop(boolean fireListeners)
	{
		// The state is set before teardown, so it reads as stopped while resources are released.
		runningState = STATE_STOPPED;
		
		if (dataSource != null)
		{
			dataSource.close();
			dataSource = null;
		}

		if (helper != null)
		{
			// helper and helperRegistration are assigned together in start, and they are cleared
			// together here.
			helperRegistration.unregister();
			helperRegistration = null;
			helper = null;
		}
		
		if (directoryServer != null)
		{
			directoryServer.shutdown();
			directoryServer = null;
			
			if (fireListeners)
			{
				notifyFeatureUpdateListeners();
			}
		}
	}

	public long getFullFeatureID()
	{
		// A fixed id, used to look up this feature's license descriptor.
		return 1050626L;
	}
	

	/**
	 * Installs the descriptor bundled as a resource only when the manager has none for this
	 * feature id. Failures are printed, not thrown, and the stream is closed quietly in finally.
	 */
	public void checkDescriptor()
	{
		InputStream descriptorInput = null;
		try
		{
			if (getLicenseUtils().getLicenseDescriptorManager().getDescriptor(getFullFeatureID()) == null)
			{
				descriptorInput = URMServerActivator.getDefault().getBundle().getResource("descriptor/000100020002.descriptor").openStream();
				LicenseDescriptor descriptor = new LicenseDescriptor(descriptorInput);
				getLicenseUtils().getLicenseDescriptorManager().installDescriptor(descriptor);
			}
		} catch (RKException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				if (descriptorInput != null)
				{
					descriptorInput.close();
				}
			} catch (Exception e)
			{
			}
		}
	}
	
    @Override
    public RKResponse checkLicense() throws RKException {
    	boolean reinit = false;
    	// The previous response is read before super.checkLicense() so that the method can tell
    	// whether this check changes the outcome.
    	RKResponse prevResponse = getLicenseCheckResponse();
    	RKResponse ret = super.checkLicense();
    	if (!ret.booleanValue())
    	{
    		// Response type 3 sets state 4 with a fixed message; any other failure sets state 5
    		// with the response's long message.
    		if (ret.getResponseType() == 3)
    		{
    			runningState = 4;
    			statusMessage = "No License: Please visit the Server Configuration page to license User Rights Management";
    		}
    		else
    		{
    			runningState = 5;
    			statusMessage = ret.getLongMessage();
    		}
    		if (isRunning())
    		{
    			// stop(false) suppresses stop's own listener notification.
    			stop(false);
    		}
    	} else if (!prevResponse.booleanValue())
    	{
    		// just got enabled
    		start();
    	} else
    	{
    		// we need to check to see if the number of users changed or anything
    		int numUsers = 2;
    		LicenseData data = getLicenseData();
    		if (data != null)
    		{
    			numUsers = ((KeyData) data.getKeyData().next()).getNumUsers();
    		}
    		
    		LDAPSettings featureSettings = getFeatureSettings();
    		if (featureSettings != null)
    		{
    			// Acts only when the limit differs; for example, stored 10 and licensed 25 sets
    			// 25, rebuilds the data source with the user list refresh, and notifies listeners.
    			if (featureSettings.getNumUsers() != numUsers)
    			{
    				featureSettings.setNumUsers(numUsers);

    				setLastUpdateTime(System.currentTimeMillis());
    				
    				try
    				{
    					// Errors from the rebuild are printed, and reinit is still set, so
    					// listeners are notified either way.
    					initDataSource(true);
					} catch (NumberFormatException e)
					{
						e.printStackTrace();
					} catch (NamingException e)
					{
						e.printStackTrace();
					}
    				reinit = true;
    				
    			}
    		}
    	}
    	
    	if (reinit)
    	{
    		// the number of users changed and the data source was re-initialized
    		notifyFeatureUpdateListeners();
    	}
    	

    	return ret;
    }
	

	/**
	 * Builds connection settings from the stored settings, with a macro table mapping $IP_ADDRESS
	 * to localhost, a fixed node id, an available flag and a fresh lastUpdateTime. It then
	 * rebuilds the configurable user list only when updateUserList is true and the user limit is
	 * non-zero.
	 */
	protected void initDataSource(boolean updateUserList) throws NumberFormatException, NamingException
	{
		Hashtable dict = new Hashtable();
		Map macroTable = new HashMap();
		macroTable.put("$IP_ADDRESS", "localhost");
		getFeatureSettings().populateDictionary(dict, macroTable);
		
		ConnectionSettings connSettings = new ConnectionSettings();
		connSettings.setPersistentSetting("node-id", "localhost-ldap");
		connSettings.setPersistentSetting("available", Boolean.TRUE.toString());
		connSettings.addPersistentSettings(dict);
		connSettings.setPersistentSetting("lastUpdateTime", String.valueOf(System.currentTimeMillis()));
		
		// The source it replaces is closed once the new one is in place.
		CSDataSourceProvider previous = dataSource;
		// The new provider is obtained before the previous one is closed, so dataSource is never
		// left pointing at a closed provider.
		dataSource = CSDataSourceProvider.getDataSourceProvider(connSettings);
		if (previous != null)
		{
			previous.close();
		}
		
		// if updating users, then check the config users
		if (updateUserList && getFeatureSettings().getNumUsers() != 0)
		{
			// now update the saved user list, if necessary
			dataSource.getPermissionSource().rebuildConfigurableUserList();
		}
	}

}
