/*
 * Server end of the loopback link, created by NativeServiceManager. The constructor binds the
 * first free port from 4200 to 4400 and records it in the SERVICE.PORT system property. run then
 * accepts a single client and starts the shared reader and writer threads on it. notifyStarted and
 * notifyStopped messages update the manager, and stopMessenger closes both sockets after joining
 * the threads.
 */
package com.tallarix.common.servicemanager.implementation.service;

import com.tallarix.common.servicemanager.implementation.common.AbstractServiceMessenger;
import com.tallarix.common.servicemanager.implementation.common.ServiceConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Communicates with the Java client through the native service manager
 *
 */
public class NativeServiceMessenger extends AbstractServiceMessenger {

	private Socket socket = null;
	private ServerSocket serverSocket = null;
	private NativeServiceManager manager = null;
	
	
	// Find first available port in the range
	
	public NativeServiceMessenger(NativeServiceManager manager) throws IOException {
		this.manager = manager;
		int currentPort = ServiceConstants.SERVICE_PORT_START;
		boolean isBound = false;
		while (isBound == false && currentPort <= ServiceConstants.SERVICE_PORT_END) {
			try {
				// Bound to loopback only, with a backlog of 50; a port in use throws and the loop
				// tries the next one.
				serverSocket = new ServerSocket(currentPort, 50, InetAddress.getLoopbackAddress());
				serverSocket.setReuseAddress(true);
				System.setProperty(ServiceConstants.SERVICE_PORT_PROPERTY, String.valueOf(serverSocket.getLocalPort()));
				System.out.println("Native Service Messenger Server Socket Listening on Port " + serverSocket.getLocalPort());
				isBound = true;
			} catch (IOException ex) {
				currentPort++;
			}
		}
		// All 201 ports failed; NativeServiceManager catches this and leaves its messenger null.
		if (isBound == false) {
			throw new IOException("Unable to bind to port in range " + ServiceConstants.SERVICE_PORT_START + " to " + ServiceConstants.SERVICE_PORT_END);
		}
	}
	
	public void run() {
		try {
			// Blocks until one client connects; later connections are never accepted.
			socket = serverSocket.accept();
			System.out.println("Native Service Messenger Socket Connection Established on Port " + socket.getPort());
			super.startMessenger(socket);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void receiveMessage(String messageName, ArrayList<String> messageArgs) {
		// Names arrive trimmed and without parentheses; any other name, including the empty name
		// of a malformed message, is ignored.
		if (messageName.equals("notifyStarted")) {
			manager.notifyStarted();
		} else if (messageName.equals("notifyStopped")) {
			manager.notifyStopped();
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
		if (serverSocket != null){
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
