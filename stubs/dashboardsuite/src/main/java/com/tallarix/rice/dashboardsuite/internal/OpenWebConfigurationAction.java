/*
 * Stand-in for the Dashboard Suite, the rich client that hosts the plug-ins
 * com.tallarix.rice.serverconfig and com.tallarix.urm.rice.admin, which is not part of this
 * project: its product tree, the tree nodes and the small client that shows them.
 */
package com.tallarix.rice.dashboardsuite.internal;

import com.tallarix.httpconfig.core.ISimpleWebConfigElement;

import java.net.URL;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Popup action on a node that is configured in a web page: opens the page in the desktop's
 * browser.
 */
public class OpenWebConfigurationAction implements IObjectActionDelegate {

	private ISimpleWebConfigElement element;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	public void selectionChanged(IAction action, ISelection selection) {
		Object selected = selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).getFirstElement() : null;
		element = selected instanceof ISimpleWebConfigElement ? (ISimpleWebConfigElement) selected : null;
		action.setEnabled(element != null && element.isWebConfigurable());
	}

	public void run(IAction action) {
		URL url = element == null ? null : element.getConfigURL();
		if (url != null) {
			Program.launch(url.toString());
		}
	}
}
