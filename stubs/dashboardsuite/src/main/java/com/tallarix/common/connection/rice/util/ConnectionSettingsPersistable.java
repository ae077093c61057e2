/*
 * Stand-in for the connection library's client part (com.tallarix.common.connection.rice), which
 * is not served: keeps connection settings in a memento.
 */
package com.tallarix.common.connection.rice.util;

import com.tallarix.common.connection.ConnectionSettings;

import java.util.Map;

import org.eclipse.ui.IMemento;

public class ConnectionSettingsPersistable {

	private final ConnectionSettings settings;

	public ConnectionSettingsPersistable(ConnectionSettings settings) {
		this.settings = settings;
	}

	/**
	 * Writes every setting under its own key.
	 */
	public void saveState(IMemento memento) {
		for (Map.Entry<Object, Object> setting : settings.getSettings().entrySet()) {
			memento.putString(setting.getKey().toString(), setting.getValue().toString());
		}
	}
}
