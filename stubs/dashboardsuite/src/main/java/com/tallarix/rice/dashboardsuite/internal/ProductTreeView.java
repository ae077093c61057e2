/*
 * Stand-in for the Dashboard Suite, the rich client that hosts the plug-ins
 * com.tallarix.rice.serverconfig and com.tallarix.urm.rice.admin, which is not part of this
 * project: its product tree, the tree nodes and the small client that shows them.
 */
package com.tallarix.rice.dashboardsuite.internal;

import com.tallarix.rice.dashboardsuite.tree.IActionProvider;
import com.tallarix.rice.dashboardsuite.ui.BasicTreeObjectViewer;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;

/**
 * The product tree: a double click runs a node's default action, and the popup menu carries the
 * object contributions for the selected node.
 */
public class ProductTreeView extends ViewPart {

	public static final String ID = "com.tallarix.rice.dashboardsuite.productTree";

	public static final String PERSPECTIVE_ID = "com.tallarix.rice.dashboardsuite.perspective";

	private BasicTreeObjectViewer viewer;

	@Override
	public void createPartControl(Composite parent) {
		viewer = new BasicTreeObjectViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setInput(Activator.productTree.getProductTreeRoot());
		viewer.expandAll();
		getSite().setSelectionProvider(viewer);
		viewer.addDoubleClickListener(event -> {
			Object node = ((IStructuredSelection) event.getSelection()).getFirstElement();
			IAction action = node instanceof IActionProvider ? ((IActionProvider) node).getDefaultAction() : null;
			if (action != null && action.isEnabled()) {
				action.run();
			}
		});
		MenuManager menu = new MenuManager();
		menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
		getSite().registerContextMenu(menu, viewer);
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/**
	 * The client's one perspective: the product tree alone.
	 */
	public static class Perspective implements IPerspectiveFactory {

		public void createInitialLayout(IPageLayout layout) {
			layout.setEditorAreaVisible(false);
			layout.addStandaloneView(ID, false, IPageLayout.LEFT, 1.0f, layout.getEditorArea());
		}
	}
}
