/*
 * Stand-in for the Dashboard Suite, the rich client that hosts the plug-ins
 * com.tallarix.rice.serverconfig and com.tallarix.urm.rice.admin, which is not part of this
 * project: its product tree, the tree nodes and the small client that shows them.
 */
package com.tallarix.rice.dashboardsuite.ui;

import com.tallarix.rice.dashboardsuite.tree.ITreeObjectListener;
import com.tallarix.rice.dashboardsuite.tree.IToolTipProvider;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Shows the children of a TreeParent input as a tree, the input itself hidden: each node by its
 * display name, its image and its tooltip. The tree follows the input's changes.
 */
public class BasicTreeObjectViewer extends TreeViewer {

	private final LocalResourceManager images;

	private final ITreeObjectListener refresher = new ITreeObjectListener() {
		public void replaceTreeObject(TreeObject oldObject, TreeObject newObject) {
			refreshLater();
		}

		public void treeObjectClosed(TreeObject obj) {
			refreshLater();
		}

		public void treeObjectUpdated(TreeObject obj) {
			refreshLater();
		}
	};

	public BasicTreeObjectViewer(Composite parent, int style) {
		super(parent, style);
		images = new LocalResourceManager(JFaceResources.getResources(), getControl());
		setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				return getChildren(input);
			}

			public Object[] getChildren(Object element) {
				return element instanceof TreeParent ? ((TreeParent) element).getChildren() : new Object[0];
			}

			public Object getParent(Object element) {
				return element instanceof TreeObject ? ((TreeObject) element).getParent() : null;
			}

			public boolean hasChildren(Object element) {
				return element instanceof TreeParent && ((TreeParent) element).hasChildren();
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				if (oldInput instanceof TreeObject) {
					((TreeObject) oldInput).removeTreeObjectListener(refresher);
				}
				if (newInput instanceof TreeObject) {
					((TreeObject) newInput).addTreeObjectListener(refresher);
				}
			}

			public void dispose() {
			}
		});
		setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return element instanceof TreeObject ? ((TreeObject) element).getDisplayName() : String.valueOf(element);
			}

			@Override
			public Image getImage(Object element) {
				ImageDescriptor descriptor = element instanceof IImageDescriptorProvider
						? ((IImageDescriptorProvider) element).getImageDescriptor(16) : null;
				return descriptor == null ? null : images.create(descriptor);
			}
		});
		getTree().addListener(SWT.MouseMove, event -> {
			TreeItem item = getTree().getItem(new Point(event.x, event.y));
			Object node = item == null ? null : item.getData();
			String tip = node instanceof IToolTipProvider ? ((IToolTipProvider) node).getToolTipText() : null;
			if (!String.valueOf(tip).equals(String.valueOf(getTree().getToolTipText()))) {
				getTree().setToolTipText(tip);
			}
		});
	}

	private void refreshLater() {
		if (!getControl().isDisposed()) {
			getControl().getDisplay().asyncExec(() -> {
				if (!getControl().isDisposed()) {
					refresh();
				}
			});
		}
	}
}
