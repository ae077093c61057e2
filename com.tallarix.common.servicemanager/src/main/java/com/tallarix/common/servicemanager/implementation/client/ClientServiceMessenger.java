/*
 * Client end of the loopback link: it connects to the port named in the SERVICE.PORT system
 * property and hands the socket to the shared reader and writer threads. The constructor throws
 * IllegalStateException when that property is missing, which is how WindowsServiceManager detects
 * a run outside the service. Only dispatchEvent messages are acted on.
 */
package com.tallarix.common.servicemanager.implementation.client;

import com.tallarix.common.servicemanager.WindowsServiceManager;
import com.tallarix.common.servicemanager.implementation.common.AbstractServiceMessenger;
import com.tallarix.common.servicemanager.implementation.common.ServiceConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Communicates with the service through the native service manager
 *
 */
public class ClientServiceMessenger extends AbstractServiceMessenger {
	private Socket socket = null;
	private WindowsServiceManager manager = null;
	
	
	public ClientServiceMessenger(WindowsServiceManager manager) throws IllegalStateException {
		this.manager = manager;
		if ((System.getProperty(ServiceConstants.SERVICE_PORT_PROPERTY) == null)) {
			throw new IllegalStateException("Application is not running as a service");
		}
	}
	
	public void run() {
		try {
			// Runs on this thread after start; a refused connection or a bad port number is
			// printed, and no messages are then exchanged.
			socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(System.getProperty(ServiceConstants.SERVICE_PORT_PROPERTY)));
			System.out.println("Client Service Messenger Socket Connection Established on Port " + socket.getPort());
			super.startMessenger(socket);
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void receiveMessage(String messageName, ArrayList<String> messageArgs) {
		if (messageName.equals("dispatchEvent")) {
			// For dispatchEvent(0); the argument list is [0], so event 0 is dispatched.
			manager.dispatchEvent(Integer.parseInt(messageArgs.get(0)));
		}
	}
	
	public void stopMessenger() {
		super.stopMessenger();
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
}
