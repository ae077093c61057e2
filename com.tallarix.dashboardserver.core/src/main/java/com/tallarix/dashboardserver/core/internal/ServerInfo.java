package com.tallarix.dashboardserver.core.internal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.core.runtime.Platform;

/**
 * Holds the server's display name, its start time and a free-form table of string properties.
 */
public class ServerInfo {
	//==========================================================================
    //--------------------------------- Constants ------------------------------
	//--------------------------------------------------------------------------
	public static final String PROP_SERVER_NAME = "server.name";
	
	//==========================================================================
    //---------------------------------- Fields --------------------------------
	//--------------------------------------------------------------------------
	/**
	 * The DashBoard Server instance name. Defaults to "DashBoard Server".
	 */
	private String serverName;
	
	/**
	 * The date the server was started.
	 */
	private Date startTime;
	
	/**
	 * A key-value map of other server properties.
	 */
	private Hashtable<String, String> properties;
	
	//==========================================================================
    //------------------------------- Constructors -----------------------------
	//--------------------------------------------------------------------------
	public ServerInfo() {
		// A Hashtable backs both the Dictionary and the Map views below. It rejects null keys and
		// values, so addProperty with either throws NullPointerException.
		this.properties = new Hashtable<String, String>();
		
		setStartTime(new Date(System.currentTimeMillis()));
		
		// An unset or empty preference falls back to the default name.
		this.serverName = ServerActivator.getDefault().getPreferenceStore().getString(PROP_SERVER_NAME);
		if (this.serverName == null || this.serverName.length() == 0)
			this.serverName = "DashBoard Server";
	}
	
	//==========================================================================
    //----------------------------- ServerInfo Methods -------------------------
	//--------------------------------------------------------------------------
	public String getLogDump() {
		// Reads the whole platform log, which the platform writes in UTF-8, into memory with one
		// '\n' per line. Returns an empty string when there is no log file or opening it fails.
		StringBuffer dump = new StringBuffer();
		File log = Platform.getLogFileLocation().toFile();
		if (log != null && log.exists()) {
			FileReader reader = null;
			try {
				reader = new FileReader(log, StandardCharsets.UTF_8);
				BufferedReader bReader = new BufferedReader(reader);
				while (bReader.ready()) {
					dump.append(bReader.readLine());
					dump.append('\n');
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {}
				}
			}
		}
		return dump.toString();
	}
	
	/**
	 * @return the serverName
	 */
	public String getServerName() {
		return serverName;
	}
	
	/**
	 * @param serverName the serverName to set
	 */
	public void setServerName(String serverName) {
		// Null or empty names are ignored and the current name is kept. Only accepted names are
		// written to the preference store.
		if (serverName == null || serverName.length() <= 0)
			return;
		
		this.serverName = serverName;
		ServerActivator.getDefault().getPreferenceStore().putValue(PROP_SERVER_NAME, serverName);
	}
	
	/**
	 * @return the startTime
	 */
	public Date getStartTime() {
		return startTime;
	}
	
	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	
	/**
	 * @return the properties
	 */
	public Dictionary<String, String> getPropertiesDictionary() {
		// Returns the live table, not a copy, so changes through it change this object. The same
		// holds for getProperties().
		return properties;
	}
	
	public Map<String, String> getProperties() {
		return properties;
	}
	
	public void addProperties(Dictionary<String, String> p) {
		if (p == null)
			return;
		
		Enumeration<String> keys = p.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			// An incoming key replaces any existing value under the same key.
			addProperty(key, p.get(key));
		}
	}
	
	public String addProperty(String key, String val) {
		// Returns the value previously stored under the key, or null if the key is new.
		return properties.put(key, val);
	}
	
	public String removeProperty(String key) {
		return properties.remove(key);
	}
}
