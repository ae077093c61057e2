/*
 * Reader thread that cuts the socket's byte stream into messages ending in ';' and hands each one
 * to the messenger as a name and an argument list. Bytes pile up in a buffer until a terminator
 * appears, so one read may hold part of a message or several. It ends on a stop request, at end of
 * stream or on a read error.
 */
package com.tallarix.common.servicemanager.implementation.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class MessageReceiver extends Thread {
	private volatile boolean isStopping = false;
	private Socket socket;
	private AbstractServiceMessenger messenger;

	
	public MessageReceiver(Socket socket, AbstractServiceMessenger messenger) {
		this.socket = socket;
		this.messenger = messenger;
	}
	
	public void run() {
		InputStream stream = null;
		try {
			stream = socket.getInputStream();
			StringBuffer curBuffer = new StringBuffer();
			while (true) {
				if (isStopping == true) { 
					return; 
				}
				boolean hasPacket = false;
				String message = null;
				byte[] readBuffer = new byte[1024];
				while (true) {
					if (hasPacket) { 
						messenger.receiveMessage(getMessageName(message), getMessageArguments(message)); 
						break; 
					}
					if (isStopping == true) { 
						return; 
					}
					// Messages are terminated by ';'
					int terminationPos = curBuffer.indexOf(String.valueOf(';'));
					if (terminationPos == -1) {
						try {
							int amountRead = stream.read(readBuffer);
							// At the end of the stream the other side has closed the socket, and no
							// message can follow.
							if (amountRead == -1) {
								return;
							}
							String dataFromWire = new String(readBuffer, 0, amountRead);
							curBuffer.append(dataFromWire);
						} catch(IOException io) {
							// A broken or closed socket reads nothing more, so the receiver ends and
							// tells why.
							System.out.println("Service Message Receiver Ended: " + io.getMessage());
							return;
						}
					} else {
						hasPacket = true;
						// Example: the buffer "a(1);b(" yields the message "a(1);" and keeps "b("
						// for later reads.
						message = curBuffer.substring(0, (terminationPos + 1));
						curBuffer = new StringBuffer(curBuffer.substring(terminationPos + 1));
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	private String getMessageName(String message) {
		try {
			// For "dispatchEvent(0);" this gives "dispatchEvent"; without '(' the substring throws
			// and the empty name is returned, which neither messenger matches.
			String name = message.substring(0, (message.indexOf("(")));
			return name.trim();
		} catch (Exception ex) {
			System.out.println("Invalid Service Message: " + message);
			return "";
		}
	}
	
	private ArrayList<String> getMessageArguments(String message) {
		ArrayList<String> argList = new ArrayList<String>();
		try {
			// Text between the first '(' and the first ')' is split on commas and trimmed: "f(1,
			// 2);" gives [1, 2], "f();" gives an empty list, and empty tokens are skipped.
			String args = message.substring(message.indexOf("(") + 1, message.indexOf(")"));
			StringTokenizer st = new StringTokenizer(args, ",");
			while (st.hasMoreTokens()) {
				argList.add(st.nextToken().trim());
			}
		} catch (Exception ex) {
			System.out.println("Invalid Service Message: " + message);
		}
		return argList;
	}
	
	public void stopReceiver() {
		// Only sets the flag; a thread blocked in read sees it after the next read returns.
		isStopping = true;
	}
	
	public boolean isStopping() {
		return isStopping;
	}
}
