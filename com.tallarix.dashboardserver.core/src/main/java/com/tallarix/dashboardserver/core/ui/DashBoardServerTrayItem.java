/*
 * Builds the tray icon's pop-up menu afresh on each menu-detect event. The menu has a Configure
 * Server entry when server info exists, one entry per monitor feature with a state-decorated icon
 * and label, a disabled placeholder when there is no monitor or no feature, and a Shutdown Server
 * entry that closes the workbench. Choosing a configure or feature entry opens its URL in the
 * desktop browser and shows a dialog on failure. Images made for the items are freed by dispose
 * listeners once the menu's shell is disposed, which happens when the next menu is built.
 */
package com.tallarix.dashboardserver.core.ui;

import com.tallarix.dashboardserver.core.IDashBoardServerFeature;
import com.tallarix.dashboardserver.core.IDashBoardServerMonitor;
import com.tallarix.dashboardserver.core.internal.ServerActivator;

import java.awt.Desktop;
import java.net.URL;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class DashBoardServerTrayItem {
	//==========================================================================
    //----------------------------------- Fields -------------------------------
	//--------------------------------------------------------------------------
	private Listener listener;
	
	// The shell of the last pop-up menu, disposed with its menu when the next one is built.
	private Shell menuShell;
	
	//==========================================================================
    //--------------------------- DashBoardServerTrayItem Methods --------------
	//--------------------------------------------------------------------------
	public Listener getMenuListener() {
		// Created lazily once and reused, so every caller gets the same listener, and all of them
		// share menuShell.
		if (listener == null) {
			listener = new Listener() {

				@Override
				public void handleEvent(Event event) {
					// Disposing the old shell also disposes its menu and items. This fires their
					// dispose listeners, which free the images they hold.
					if (menuShell != null && !menuShell.isDisposed())
						menuShell.dispose();
					// A hidden shell that exists only to own the pop-up menu.
					menuShell = new Shell(event.display);
					Menu menu = new Menu(menuShell, SWT.POP_UP);
					
					// With no monitor, the menu holds only the placeholder, a separator and
					// Shutdown Server.
					IDashBoardServerMonitor monitor = ServerActivator.getDefault().getMonitor();
					if (monitor != null) {
						// Stays 0 when getFeatures yields nothing, which leads to the placeholder
						// entry below.
						int featureMenuCount = 0;
						if (ServerActivator.getDefault().getServerInfo() != null) {
							
							// Add Configure Server at the top of the menu.
							MenuItem configItem = new MenuItem(menu, SWT.PUSH);
							// A new image is made on each menu build and is freed by the dispose
							// listener below.
							final Image image = ServerActivator.getImageDescriptor("/icons/internet_16.png").createImage();
							configItem.setImage(image);
							configItem.setText("Configure Server");
							configItem.addDisposeListener(new DisposeListener() {

								@Override
								public void widgetDisposed(DisposeEvent e) {
									if (!image.isDisposed())
										image.dispose();
								}
							});
							
							configItem.addSelectionListener(new SelectionAdapter() {

								@Override
								public void widgetSelected(SelectionEvent e) {
									if (Desktop.isDesktopSupported()) {
										try {
											String configURL = monitor.getBaseURL(true) + "/ServerConfig/ViewServices";
											Desktop desktop = Desktop.getDesktop();
											desktop.browse(new URL(configURL).toURI());
										} catch (Exception ex) {
											ex.printStackTrace();
											// The error is printed and shown in a dialog. If the
											// desktop is not supported, selecting the item does
											// nothing.
											MessageDialog.openError(Display.getCurrent().getActiveShell(),
													"No Configuration Available",
													"Unable to open server configuration.");
										}
									}
								}
							});
							
							new MenuItem(menu, SWT.SEPARATOR);
						}
						
						for (final IDashBoardServerFeature feature : monitor.getFeatures()) {
							featureMenuCount++;
							MenuItem item = new MenuItem(menu, SWT.PUSH);
							
							String displayName = feature.getDisplayName();
							
							ImageDescriptor imgDesc = feature.getIcon();
							// With false, a descriptor that cannot load gives null rather than a
							// placeholder image.
							final Image baseImage = imgDesc.createImage(false);
							Image overlayImage = baseImage;
							ImageDescriptor overlay = null;
							
							// Decorate the icon according to the feature's running state.
							switch (feature.getRunningState()) {
							// Each known state builds a separate overlay image at the bottom right
							// and keeps baseImage so it can be freed too. For example, a feature
							// named "Reports" in the error state shows as "Reports (error)", while
							// the running state adds no suffix. A state not listed keeps the plain
							// base image and name.
							case IDashBoardServerFeature.STATE_ERROR :
								overlay = ServerActivator.getImageDescriptor("icons/overlay-error.gif");
								overlayImage = new DecorationOverlayIcon(baseImage, overlay,
										IDecoration.BOTTOM_RIGHT).createImage();
								displayName += " (error)";
								break;
								
							case IDashBoardServerFeature.STATE_RUNNING :
								overlay = ServerActivator.getImageDescriptor("icons/overlay-run.gif");
								overlayImage = new DecorationOverlayIcon(baseImage, overlay,
										IDecoration.BOTTOM_RIGHT).createImage();
								break;
								
							case IDashBoardServerFeature.STATE_STOPPED :
								overlay = ServerActivator.getImageDescriptor("icons/overlay-stop.gif");
								overlayImage = new DecorationOverlayIcon(baseImage, overlay,
										IDecoration.BOTTOM_RIGHT).createImage();
								displayName += " (stopped)";
								break;
								
							case IDashBoardServerFeature.STATE_WARNING :
								overlay = ServerActivator.getImageDescriptor("icons/overlay-warn.gif");
								overlayImage = new DecorationOverlayIcon(baseImage, overlay,
										IDecoration.BOTTOM_RIGHT).createImage();
								displayName += " (warning)";
								break;
							}
							
							item.setText(displayName);
							// A final copy so the dispose listener can capture it.
							final Image itemImage = overlayImage;
							if (itemImage != null) {
								item.setImage(itemImage);
								// Frees both images. When no state matched they are the same
								// image, so the isDisposed check stops a second dispose.
								item.addDisposeListener(new DisposeListener() {

									@Override
									public void widgetDisposed(DisposeEvent e) {
										if (!itemImage.isDisposed())
											itemImage.dispose();
										
										if (!baseImage.isDisposed())
											baseImage.dispose();
									}
								});
							}
							
							item.addSelectionListener(new SelectionAdapter() {
	
								@Override
								public void widgetSelected(SelectionEvent e) {
									if (Desktop.isDesktopSupported()) {
										try {
											String configURL = feature.getConfigURL();
											if (configURL != null) {
												configURL = configURL.replace("$IP_ADDRESS", "localhost");
												configURL = configURL.replace("$HTTP_BASE", monitor.getBaseURL(true));
												Desktop desktop = Desktop.getDesktop();
												desktop.browse(new URL(configURL).toURI());
											}
											else {
												// A missing URL shows a warning; an exception while
												// opening the URL shows an error instead.
												MessageDialog.openWarning(Display.getCurrent().getActiveShell(),
														"No Configuration Available",
														feature.getDisplayName() + " has no configuration URL.");
											}
										} catch (Exception ex) {
											MessageDialog.openError(Display.getCurrent().getActiveShell(),
													"No Configuration Available",
													"Unable to open configuration for " + feature.getDisplayName() + ".");
										}
									}
								}
							});
						}
						
						// The monitor exists but has no features.
						if (featureMenuCount == 0) {
							MenuItem item = new MenuItem(menu, SWT.PUSH);
							item.setText("No features installed");
							item.setEnabled(false);
						}
					}
					else {
						MenuItem item = new MenuItem(menu, SWT.PUSH);
						item.setText("No features installed");
						item.setEnabled(false);
					}
					
					// The separator and Shutdown Server are added in every case.
					new MenuItem(menu, SWT.SEPARATOR);
					
					MenuItem exitItem = new MenuItem(menu, SWT.PUSH);
					exitItem.setText("Shutdown Server");
					exitItem.addListener(SWT.Selection, new Listener() {

						@Override
						public void handleEvent(Event e) {
							// Closing the workbench makes ServerApplication.start return, and
							// start then disposes the display.
							PlatformUI.getWorkbench().close();
						}
					});
					// Shown only after all items have been added.
					menu.setVisible(true);
				}
			};
		}
		return listener;
	}
	
	/**
	 * Empty; the monitor is read from ServerActivator each time the menu is built.
	 */
	public void setMonitor(IDashBoardServerMonitor m) {
	}
	
	/**
	 * Empty, like setMonitor.
	 */
	public void unsetMonitor(IDashBoardServerMonitor m) {
	}
}
