/*
 * Base thread for both ends of the link: a subclass opens a socket in run and calls
 * startMessenger, which starts one writer and one reader on it. Outgoing text passes through a
 * queue whose monitor both sides lock, and incoming messages come back through receiveMessage.
 */
package com.tallarix.common.servicemanager.implementation.common;

import java.net.Socket;
import java.util.ArrayList;

public abstract class AbstractServiceMessenger extends Thread {
	private MessageDispatcher dispatcher;
	private MessageReceiver receiver;
	private ArrayList<String> outputQueue = new ArrayList<String>();
	
	public void startMessenger(Socket socket) {
		dispatcher = new MessageDispatcher(socket, outputQueue);
		dispatcher.start();
		receiver = new MessageReceiver(socket, this);
		receiver.start();
	}
	
	public void dispatchMessage(String message) {
		synchronized (outputQueue) {
			outputQueue.add(message);
			// Wakes a dispatcher that is waiting on the empty queue.
			outputQueue.notifyAll();
		}
	}
	
	public abstract void receiveMessage(String messageName, ArrayList<String> messageArgs); 
	
	public void stopMessenger() 
	{
		if (dispatcher != null) 
		{
			// Stopping the dispatcher first lets queued messages be written before the reader
			// stops.
			dispatcher.stopDispatcher();
			try 
			{
				dispatcher.join();
			} catch (InterruptedException e1) 
			{
				e1.printStackTrace();
			}
		}
		if (receiver != null) 
		{
			receiver.stopReceiver();
			try 
			{
				receiver.join();
			} catch (InterruptedException e1) 
			{
				e1.printStackTrace();
			}
		}
	}
}
