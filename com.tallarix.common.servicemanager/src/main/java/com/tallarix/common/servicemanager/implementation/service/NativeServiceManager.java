/*
 * Service-side entry point run under the Tanuki wrapper, whose constructor opens the loopback
 * server through NativeServiceMessenger. start launches the Equinox launcher on its own thread. It
 * then waits, renewing the wrapper's start timeout, until the client reports notifyStarted. stop
 * sends dispatchEvent(0); and waits the same way for notifyStopped. The isStarted flag and both
 * waits are guarded by startStopMutex, which the receiver thread updates.
 */
package com.tallarix.common.servicemanager.implementation.service;

import java.io.IOException;
import java.lang.reflect.Method;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Native service that uses the Tanuki Windows service wrapper.
 * Currently this class will only work with an Eclipse Equinox framework application.
 *
 */
public class NativeServiceManager implements WrapperListener
{
    // Wrapper event notification values
	private static final int NOTIFY_START_TIMEOUTS = 45;
	private static final int NOTIFY_STOP_TIMEOUTS = 15;
	/**
	 * start waits up to 45 rounds of 2000 ms (about 90 s) for the client, and stop waits up to 15
	 * rounds (about 30 s).
	 */
	private static final int NOTIFY_INTERVAL = 2000;
	/**
	 * Each signal asks the wrapper for 5000 ms more, which outlasts the 2000 ms wait before the
	 * next signal.
	 */
	private static final int NOTIFY_VALUE = 5000;
	
	private Thread mainThread;
	private NativeServiceMessenger messenger = null;
	private final Object startStopMutex = new Object();
	private boolean isStarted = false;


	private NativeServiceManager() 
	{
		 
		try
		{
			messenger = new NativeServiceMessenger(this);
			messenger.start();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Called to start the service
	 */
	public Integer start(String[] args) 
	{
		synchronized(startStopMutex) 
		{
			// A separate thread lets start return to the wrapper while the framework runs.
			mainThread = new Thread("main") 
			{
				public void run() 
				{
					try 
					{
						Class mainClass = Class.forName("org.eclipse.equinox.launcher.Main");
						// args.getClass() is String[].class, which matches main(String[]).
						Method mainMethod = mainClass.getDeclaredMethod("main", new Class[] { args.getClass() } );
						Object[] passedArgs =  new Object[] { args };
						mainMethod.invoke(null, passedArgs);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					} 
				}
			};
			mainThread.start();
			int startTimeouts = 0;
			while (isStarted == false) 
			{
				// Check for timeout and exit if necessary
				if (++startTimeouts > NOTIFY_START_TIMEOUTS) 
				{
					System.out.println("Service Start Failed Due to Timeout");
					System.exit(1);
					return null;
				}
				WrapperManager.signalStarting(NOTIFY_VALUE);
				try 
				{
					// wait releases the mutex so the receiver thread can run notifyStarted and end
					// this loop early.
					startStopMutex.wait(NOTIFY_INTERVAL);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
		}
		System.out.println("Service Started.");
		return null;
	}
	
	/**
	 * Called to stop the service
	 */
	public int stop(int exitCode)
	{
		System.out.println("Service Stopping...");
		synchronized (startStopMutex) 
		{
			if (isStarted == true) 
			{
				// Event 0 is STOP_EVENT; the client's shutdown hook answers with notifyStopped,
				// which clears isStarted and ends the wait below.
				messenger.dispatchMessage("dispatchEvent(0);");
			}
			int stopTimeouts = 0;
			while (isStarted == true) 
			{
				// Check for timeout and exit if necessary
				if (++stopTimeouts > NOTIFY_STOP_TIMEOUTS) 
				{
					System.out.println("Service Stop Failed Due to Timeout");
					System.out.println("Forcing Service Shutdown.");
					System.exit(1);
				}
				WrapperManager.signalStopping(NOTIFY_VALUE);
				try 
				{
					startStopMutex.wait(NOTIFY_INTERVAL);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
		}
		messenger.stopMessenger();
		System.out.println("Service Stopped.");
		return exitCode;
	}
	
	public void controlEvent(int event)
	{
		// Any console event except user logoff asks the wrapper to stop the service with exit code
		// 0.
		if (event != WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT)
		{
			WrapperManager.stop(0);
		}
	}
	
	public void notifyStarted() 
	{
		synchronized(startStopMutex) 
		{
			isStarted = true;
			startStopMutex.notifyAll();
		}
	}
	
	public void notifyStopped() 
	{
		synchronized(startStopMutex) 
		{
			isStarted = false;
			startStopMutex.notifyAll();
		}
	}
	
	public static void main(String[] args) 
	{
		WrapperManager.start(new NativeServiceManager(), args);
	}

}
