/*
 * Process-wide singleton that ties this application to a host service through a
 * ClientServiceMessenger on a loopback socket. The constructor decides whether the process runs as
 * a service. If the messenger cannot be built, every dispatch and notify call returns at once.
 * Incoming events fan out to registered handlers on the messenger's receiver thread, while
 * notifyStarted and notifyStopped queue text messages back. A shutdown hook sends the stop notice
 * when the JVM exits.
 */
package com.tallarix.common.servicemanager;

import com.tallarix.common.servicemanager.implementation.client.ClientServiceMessenger;

import java.util.ArrayList;

/**
 * Used to listen for the various events that a native windows service may emit: start/stop
 *
 */
public class WindowsServiceManager 
{
	private ClientServiceMessenger messenger = null;
	private static WindowsServiceManager instance = null;
	private ArrayList<IServiceEventHandler> serviceHandlerList = new ArrayList<IServiceEventHandler>();
	private boolean isRunningAsService = false;
	
	private WindowsServiceManager() 
	{
		try 
		{
			messenger = new ClientServiceMessenger(this);
			// Set before start so that events arriving on the receiver thread pass the service
			// check.
			isRunningAsService = true;
			messenger.start();
			// Issue notification when shutting down that we have stopped
			Runtime.getRuntime().addShutdownHook(new Thread() 
			{ 
				public void run() 
				{
					WindowsServiceManager.getInstance().notifyStopped();
				} 
			} );
		} 
		catch (IllegalStateException ex) 
		{
			// Not running as the service
			isRunningAsService = false;
		}
	}
	public static synchronized WindowsServiceManager getInstance() 
	{
		if (instance == null) 
		{
			instance = new WindowsServiceManager();
		}
		return instance;
	}
	public void registerHandler(IServiceEventHandler handler) 
	{
		// Each registration receives every event, in registration order.
		serviceHandlerList.add(handler);
	}
	public void dispatchEvent(int eventCode) 
	{
		if (isRunningAsService() == false) 
		{
			return;
		}
		for (IServiceEventHandler eventHandler : serviceHandlerList) 
		{
			eventHandler.handleServiceEvent(eventCode);
		}
	}
	public void notifyStarted() 
	{
		if (isRunningAsService() == false) 
		{
			return;
		}
		messenger.dispatchMessage("notifyStarted();");
	}
	public void notifyStopped() 
	{
		if (isRunningAsService() == false) 
		{
		    return;
		}
		messenger.dispatchMessage("notifyStopped();");
		messenger.stopMessenger();
	}
	public boolean isRunningAsService() 
	{
		return isRunningAsService;
	}
}
