/*
 * Stand-in for the connection library of the maker (com.tallarix.common.connection), which is not
 * served: something whose connection settings can be replaced.
 */
package com.tallarix.common.connection;

public interface IUpdateableConnectable {

	ConnectionSettings getConnectionSettings();

	boolean updateConnectionSettings(ConnectionSettings settings);
}
