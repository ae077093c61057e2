/*
 * Writer thread that removes strings from the shared queue and writes their bytes to the socket in
 * the order they were added. It waits on the queue's monitor while the queue is empty. It returns
 * only when asked to stop with the queue empty, so pending messages still go out after a stop
 * request.
 */
package com.tallarix.common.servicemanager.implementation.common;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

public class MessageDispatcher extends Thread {
	private volatile boolean isStopping = false;
	private Socket socket;
	private ArrayList<String> messageQueue;
	
	public MessageDispatcher(Socket socket, ArrayList<String> messageQueue) {
		this.socket = socket;
		this.messageQueue = messageQueue;
	}
	
	public void run() {
		OutputStream stream = null;
		try {
			stream = socket.getOutputStream();
			while (true) {
				synchronized (messageQueue) {
					while (messageQueue.size() == 0) {
						if (isStopping == true) {
							return;
						}
						try {
							messageQueue.wait();
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}
					String message = messageQueue.remove(0);
					try {
						// Each message already carries its ';' terminator; a write error drops
						// only that message.
						stream.write(message.getBytes());
						stream.flush();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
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
	
	public void stopDispatcher() {
		// The flag is set first, so the woken thread sees it.
		isStopping = true;
		synchronized (messageQueue) {
			messageQueue.notifyAll();
		}
	}
	
	public boolean isStopping() {
		return isStopping;
	}
}
