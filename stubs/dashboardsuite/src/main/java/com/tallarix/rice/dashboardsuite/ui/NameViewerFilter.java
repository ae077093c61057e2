/*
 * Stand-in for the Dashboard Suite, the rich client that hosts the plug-ins
 * com.tallarix.rice.serverconfig and com.tallarix.urm.rice.admin, which is not part of this
 * project: its product tree, the tree nodes and the small client that shows them.
 */
package com.tallarix.rice.dashboardsuite.ui;

import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Shows the nodes whose display names hold the name, ignoring case, and the nodes above them.
 */
public class NameViewerFilter extends ViewerFilter {

	private String name = "";

	public void setName(String name) {
		this.name = name == null ? "" : name.toLowerCase();
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		return name.isEmpty() || matches(element);
	}

	private boolean matches(Object element) {
		if (element instanceof TreeObject && String.valueOf(((TreeObject) element).getDisplayName()).toLowerCase().contains(name)) {
			return true;
		}
		if (element instanceof TreeParent) {
			for (TreeObject child : ((TreeParent) element).getChildren()) {
				if (matches(child)) {
					return true;
				}
			}
		}
		return false;
	}
}
