/*
 * A view whose whole area is one Configure button. Pressing it opens an AdminDialog on the view's
 * shell with the permissions admin and service taken from the plug-in activator, then disposes the
 * dialog once open returns.
 */
package com.tallarix.urm.rice.admin.views;

import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.admin.dialogs.AdminDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class AdminView extends ViewPart 
{
	public static final String ID = "com.tallarix.urm.rice.admin.views.AdminView"; 
	
	public AdminView() {}
	
	@Override
	public void createPartControl(Composite parent) 
	{
		// FillLayout stretches the single button over the entire view.
		parent.setLayout(new FillLayout());
		Button myButton = new Button(parent, SWT.PUSH);
		myButton.setText("Configure");
		myButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}

			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				try {
				AdminDialog dialog = new AdminDialog(AdminView.this.getSite().getShell(), URMAdminActivator.getDefault().getPermissionsAdmin(), URMAdminActivator.getDefault().getPermissionsService());
				dialog.open();
				dialog.dispose();
				}catch(Exception ex) { ex.printStackTrace(); }
			}
		});
	}

	@Override
	public void setFocus() {}
}
