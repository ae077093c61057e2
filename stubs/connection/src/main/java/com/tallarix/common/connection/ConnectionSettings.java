/*
 * Stand-in for ConnectionSettings of the maker's connection library, which is not served: the
 * settings of one node (a server or one of its features), a table of named string values.
 */
package com.tallarix.common.connection;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Properties;

public class ConnectionSettings {

	private final Properties settings = new Properties();

	public void setPersistentSetting(String key, String value) {
		if (value == null) {
			settings.remove(key);
		} else {
			settings.setProperty(key, value);
		}
	}

	/**
	 * Adds every entry of the dictionary, replacing a setting of the same name.
	 */
	public void addPersistentSettings(Dictionary<?, ?> values) {
		for (Enumeration<?> keys = values.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			setPersistentSetting(key.toString(), String.valueOf(values.get(key)));
		}
	}

	public String getSetting(String key) {
		return settings.getProperty(key);
	}

	/**
	 * How the node was found. This stand-in finds nodes by their configuration only.
	 */
	public String getDiscoveryType() {
		return "Manual";
	}

	/**
	 * A copy of all settings.
	 */
	public Properties getSettings() {
		Properties copy = new Properties();
		copy.putAll(settings);
		return copy;
	}
}
