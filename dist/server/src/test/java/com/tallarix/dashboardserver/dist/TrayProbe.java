package com.tallarix.dashboardserver.dist;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Test bundle: once the server's tray item exists, asks it for its menu twice as right clicks do,
 * prints how many more shells there are at the second, the item's tooltip and the menu's entries, then chooses
 * "Shutdown Server".
 */
public class TrayProbe implements BundleActivator {

	public void start(BundleContext context) {
		Thread probe = new Thread(() -> {
			try {
				while (!PlatformUI.isWorkbenchRunning()) {
					Thread.sleep(200);
				}
				Display display = PlatformUI.getWorkbench().getDisplay();
				TrayItem[] item = new TrayItem[1];
				while (item[0] == null) {
					Thread.sleep(200);
					display.syncExec(() -> {
						TrayItem[] items = display.getSystemTray().getItems();
						item[0] = items.length > 0 ? items[0] : null;
					});
				}
				display.asyncExec(() -> {
					display.addFilter(SWT.Show, new Listener() {
						int firstShells = -1;

						public void handleEvent(Event event) {
							if (!(event.widget instanceof Menu)) {
								return;
							}
							// The menu is asked for twice; the first one's shell is gone by the second.
							if (firstShells < 0) {
								firstShells = display.getShells().length;
								display.asyncExec(() -> {
									((Menu) event.widget).setVisible(false);
									item[0].notifyListeners(SWT.MenuDetect, new Event());
								});
								return;
							}
							System.out.println("TRAY SHELLS: " + (display.getShells().length - firstShells) + " more");
							display.removeFilter(SWT.Show, this);
							List<String> entries = new ArrayList<String>();
							MenuItem shutdown = null;
							for (MenuItem menuItem : ((Menu) event.widget).getItems()) {
								if ((menuItem.getStyle() & SWT.SEPARATOR) == 0) {
									entries.add(menuItem.getText() + (menuItem.isEnabled() ? "" : " (disabled)"));
								}
								if ("Shutdown Server".equals(menuItem.getText())) {
									shutdown = menuItem;
								}
							}
							System.out.println("TRAY: " + item[0].getToolTipText() + " MENU: " + String.join("|", entries));
							MenuItem chosen = shutdown;
							display.asyncExec(() -> {
								((Menu) event.widget).setVisible(false);
								chosen.notifyListeners(SWT.Selection, new Event());
							});
						}
					});
					item[0].notifyListeners(SWT.MenuDetect, new Event());
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "Tray probe");
		probe.setDaemon(true);
		probe.start();
	}

	public void stop(BundleContext context) {
	}
}
