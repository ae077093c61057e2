/*
 * Runs the server as an Equinox application. start stores this instance in a static field, makes
 * sure the temp directory exists, and runs a workbench that opens no window: openWindows either
 * adds a tray icon with a pop-up menu or, when running as a Windows service, reports that the
 * service has started. When the workbench returns, for any reason, start disposes the display and
 * reports the service stopped. A service stop event goes to stop, which, like restart, re-posts
 * itself to the GUI thread when called from another thread.
 */
package com.tallarix.dashboardserver.core.internal;

import com.tallarix.common.servicemanager.IServiceEventHandler;
import com.tallarix.common.servicemanager.WindowsServiceManager;
import com.tallarix.dashboardserver.core.ui.DashBoardServerTrayItem;

import java.io.File;
import java.net.URI;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * @see org.eclipse.equinox.app.IApplication
 */
public class ServerApplication implements IApplication, IServiceEventHandler {
	//==========================================================================
    //---------------------------------- Fields --------------------------------
	//--------------------------------------------------------------------------
	// The ServerApplication instance.
    private static ServerApplication app;
	
	/**
	 * The SWT display instance.
	 */
	private Display display;
	
	//==========================================================================
    //---------------------------- Static Methods ------------------------------
	//--------------------------------------------------------------------------
	public ServerApplication() {
		// Registered as soon as the object exists, so a stop event can arrive before start has
		// created the display; stop then does nothing.
		WindowsServiceManager.getInstance().registerHandler(this);
	}
	
	/**
	 * Null until start has run.
	 */
	public static ServerApplication getApplication() {
		return app;
	}
	
	//==========================================================================
    //--------------------------- IApplication Methods -------------------------
	//--------------------------------------------------------------------------
	@Override
	public Object start(IApplicationContext context) throws Exception {
		// Set before the workbench runs, so getApplication works for anything called while it is
		// running.
		app = this;
		
		File tempDir = new File(System.getProperty("java.io.tmpdir"));
		if (!tempDir.exists())
			tempDir.mkdirs();
		
		// Kept in a field so stop, called from other threads, can post work to this display.
		display = Display.getDefault();
		try {
			// Blocks until the workbench closes, whether through stop, restart or the tray menu's
			// Shutdown Server item.
			int returnCode = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
	
				@Override
				public String getInitialWindowPerspectiveId() {
					// No perspective, since openWindows below opens no workbench window.
					return null;
				}
	
				@Override
				public boolean openWindows() {
					// Just display the system tray, if not running as a service.
					if (!WindowsServiceManager.getInstance().isRunningAsService()) {
						Tray tray = display.getSystemTray();
						TrayItem item = new TrayItem(tray, SWT.NONE);
						Image runImage = ServerActivator.getImageDescriptor("icons/db-icon.gif").createImage();
						item.setToolTipText("DashBoard Server");
						item.setImage(runImage);
						
						item.addListener(SWT.MenuDetect, new DashBoardServerTrayItem().getMenuListener());
					}
					else {
						WindowsServiceManager.getInstance().notifyStarted();
					}
					
					// Returning true lets startup go on even though no window was opened.
					return true;
				}
				
			});
			
			// A call to PlatformUI.getWorkbench().restart() in restart makes the workbench return
			// RETURN_RESTART, which is passed on as EXIT_RESTART; any other code becomes EXIT_OK.
			if (returnCode == PlatformUI.RETURN_RESTART)
				return IApplication.EXIT_RESTART;
			else
				return IApplication.EXIT_OK;
		}
		finally {
			// Runs after a normal return or an exception. stop may already have disposed the
			// display, hence the check.
			if (display != null && !display.isDisposed())
				display.dispose();
			
			// Reached on every exit path, including a failure during workbench startup.
			WindowsServiceManager.getInstance().notifyStopped();
		}
	}
	
	//==========================================================================
    //------------------------- IServiceEventHandler Methods -------------------
	//--------------------------------------------------------------------------
	@Override
	public void handleServiceEvent(int eventCode) {
		// Only STOP_EVENT is acted on; other codes are ignored.
		switch (eventCode) {
		case STOP_EVENT :
			stop();
			break;
		}
	}
	
	public void restart() {
		// Make sure this is run on the GUI thread.
		if (Display.getCurrent() == null) {
			// Posts the call and returns at once. The posted call finds a current display and goes
			// on below.
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					restart();
				}
				
			});
			return;
		}
		
		if (WindowsServiceManager.getInstance().isRunningAsService()) {
			// Run restart.bat from the configuration area.
			try {
				// The configuration area is a file URI, so it is turned into a File through URI.
				// The batch file runs with that directory as its working directory, and any
				// failure is only printed.
				File baseDir = new File(new URI(System.getProperty("osgi.configuration.area")));
				Runtime.getRuntime().exec(new String[] { baseDir + File.separator + "restart.bat" },
						null, baseDir);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return;
		}
		
		// Outside service mode the workbench restarts itself, and start maps the result to
		// EXIT_RESTART.
		PlatformUI.getWorkbench().restart();
	}
	
	public void stop() {
		// Make sure this is run on the GUI thread.
		if (Display.getCurrent() == null) {
			// Before this application's display exists or once it is disposed, nothing is posted and
			// the call does nothing; no display is made on the calling thread.
			if (display != null && !display.isDisposed()) {
				// Returns at once; stop runs again later on the display thread.
				display.asyncExec(new Runnable() {

					@Override
					public void run() {
						stop();
					}
					
				});
			}
			
			return;
		}
		
		// Closing the workbench makes createAndRunWorkbench in start return, and start's finally
		// block then runs.
		if (PlatformUI.isWorkbenchRunning())
			PlatformUI.getWorkbench().close();
		
		// Once the display is disposed here, the check in start's finally block skips a second
		// dispose.
		if (display != null && !display.isDisposed())
			display.dispose();
	}
}
