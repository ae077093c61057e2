/*
 * Builds a JFace tree viewer over permission object nodes and manages the root it shows. Callers
 * create the viewer with createTreeViewer and supply a root through a build method or setRootInfo;
 * a root set before the viewer exists is stored and applied once createTreeViewer runs.
 * setRootInfo reruns itself on the UI thread when needed, re-applies the root when population
 * finishes, and keeps expanded paths and the selection across input changes. A selection asked for
 * before a viewer and root exist is held as an ID until a root is applied. The inner label
 * provider wraps the viewer's own provider to add dirty and unacknowledged markers and warning
 * overlays.
 */
package com.tallarix.urm.rice.admin.viewer;

import com.tallarix.rice.dashboardsuite.tree.ProductTreeManager;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.ui.BasicTreeObjectViewer;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.admin.internal.AbstractRootNodeInfo;
import com.tallarix.urm.rice.admin.internal.AcknowledgeGenericWrapperNode;
import com.tallarix.urm.rice.admin.internal.PermissionsObjectNode;
import com.tallarix.urm.rice.admin.internal.RootNodeInfo;
import com.tallarix.urm.rice.admin.viewer.util.DirtyStateColorProvider;
import com.tallarix.urm.rice.admin.viewer.util.IDirtyStateProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Helper class for creating and populating a standard Device Tree.
 */
public class DeviceTree {

	/**
	 * Listener, label-property and disposal calls go to the wrapped provider; colors come from a
	 * DirtyStateColorProvider fed the same dirty-state provider.
	 */
	protected class DeviceTreeLabelProvider implements ILabelProvider, IColorProvider {

		/**
		 * Holds only the overlay images this provider creates, keyed by element; the base
		 * provider's images are never stored here.
		 */
		private Map<Object,Image> imageMap = new HashMap<Object,Image>();
		private boolean markUnacknowledged;
		private IDirtyStateProvider dsProvider = null;
		private DirtyStateColorProvider colorProvider = new DirtyStateColorProvider();
		private ILabelProvider baseLP;
		
		public DeviceTreeLabelProvider(boolean markUnacknowledged, ILabelProvider baseLP, IDirtyStateProvider dsProvider) {
			super();
			this.markUnacknowledged=markUnacknowledged;
			this.baseLP = baseLP;
			this.dsProvider = dsProvider;
			this.colorProvider.setDirtyStateProvider(dsProvider);
		}

		public void addListener(ILabelProviderListener listener) {
			baseLP.addListener(listener);
		}

		/**
		 * Disposes the wrapped provider, then every cached overlay that is not already disposed.
		 */
		public void dispose() {
			baseLP.dispose();
			for (Image i : imageMap.values()) {
				if (i != null && !i.isDisposed()) {
					i.dispose();
				}
			}
			imageMap.clear();
		}

		public boolean isLabelProperty(Object element, String property) {
			return baseLP.isLabelProperty(element, property);
		}

		public void removeListener(ILabelProviderListener listener) {
			baseLP.removeListener(listener);
		}

		public Color getBackground(Object element) {
			return colorProvider.getBackground(element);
		}

		public Color getForeground(Object element) {
			// Supply dirty state color information
			return colorProvider.getForeground(element);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
		 */
		public Image getImage(Object element) {
			Image image = baseLP.getImage(element);
			DecorationOverlayIcon overIcon = null;
			boolean showWarning = false;

			// Only PermissionsObjectNode and AcknowledgeGenericWrapperNode elements get a warning,
			// and only with a non-null base image and isChildrenAcknowledgedNoWait(true) false.
			if (image != null && element instanceof PermissionsObjectNode && !((PermissionsObjectNode)element).isChildrenAcknowledgedNoWait(true)) {
				showWarning = true;
			} else if (image != null && element instanceof AcknowledgeGenericWrapperNode && !((AcknowledgeGenericWrapperNode)element).isChildrenAcknowledgedNoWait(true)) {
				showWarning = true;
			}
			
			Image oldImage = imageMap.get(element);
			if (showWarning) {
				// A cached overlay is reused, so each element creates at most one image while its
				// warning lasts.
				if (oldImage != null && !oldImage.isDisposed()) {
					return oldImage;
				}
				
				overIcon = new DecorationOverlayIcon(image, 
			            URMAdminActivator.imageDescriptorFromPlugin(
			                "com.tallarix.urm.rice.admin", "icons/warning_obj.gif"),  //$NON-NLS-1$ //$NON-NLS-2$
			                IDecoration.BOTTOM_RIGHT);
				image = overIcon.createImage();
				this.imageMap.put(element, image);
				return image;
			} else {
				// When the warning no longer applies, the cached overlay is disposed and removed,
				// so stale images do not pile up.
				if (oldImage != null) {
					oldImage.dispose();
					imageMap.remove(element);
				}
				return image;
			}
		}

		public String getText(Object element) {
			String text = baseLP.getText(element);
			if (dsProvider != null && text != null) {
				int dirtyState = dsProvider.isDirty(element);
				// lowest bit marks the element as dirty
				if ((dirtyState & IDirtyStateProvider.DIRTY_MASK) != 0) {
					return "*"+text; //$NON-NLS-1$
				}
			}
			
			// Unacknowledged nodes get the same star prefix, but only when markUnacknowledged was
			// requested.
			if (markUnacknowledged && element instanceof PermissionsObjectNode && !((PermissionsObjectNode)element).isAcknowledgedNoWait(true)) {
				return "*"+text; //$NON-NLS-1$
			} else {
				return text;
			}
		}

	}
	

	private TreeViewer treeViewer;
	private AbstractRootNodeInfo rootInfo;
	/**
	 * Holder ID for a selection asked for before both a viewer and a root existed; setRootInfo
	 * consumes and clears it on its next input change.
	 */
	private String initialSelection;
	
	private String deviceTreeName = null;
	/**
	 * @return the deviceTreeName
	 */
	protected String getDeviceTreeName() {
		return deviceTreeName;
	}

	public DeviceTree() {
		this(null);
	}
	
	public DeviceTree(String deviceTreeName) {
		super();
		this.deviceTreeName = deviceTreeName;
	}
	
	/**
	 * Creates the tree viewer for the device tree.
	 * @param parent
	 * @param style
	 * @param dsProvider
	 * @param markUnacknowledged
	 */
	public TreeViewer createTreeViewer(Composite parent, int style, IDirtyStateProvider dsProvider, boolean markUnacknowledged) {
		treeViewer = new BasicTreeObjectViewer(parent, style) {
			@Override
			public boolean isExpandable(Object element) {
				// An uninitialised node is initialised before the expand arrow is decided, so the
				// arrow reflects its real children.
				if (element instanceof PermissionsObjectNode && !((PermissionsObjectNode)element).isInitialised()) {
					((PermissionsObjectNode)element).quickInit(true, true, null);
				}
				return super.isExpandable(element);
			}
		};
		
		treeViewer.addTreeListener(new ITreeViewerListener() {

			public void treeCollapsed(TreeExpansionEvent event) {
				// do nothing
			}

			public void treeExpanded(TreeExpansionEvent event) {
				// On first expansion of an uninitialised node, the node and its direct
				// PermissionsObjectNode children are initialised, so those children can report
				// their own expand state.
				if (event.getElement() instanceof PermissionsObjectNode 
						&& !((PermissionsObjectNode)event.getElement()).isInitialised()) {
					((PermissionsObjectNode)event.getElement()).quickInit(true, true, null);
					
					for (TreeObject child : ((PermissionsObjectNode)event.getElement()).getChildren()) {
						if (child instanceof PermissionsObjectNode) {
							((PermissionsObjectNode)child).quickInit(true, true, null);
						}
					}
				}
			}
			
		});
		
		treeViewer.getControl().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// Disposing the tree control closes the current root info, which ties its life to
				// the widget.
				AbstractRootNodeInfo rootNodeInfo = getRootInfo();
				if (rootNodeInfo != null) {
					rootNodeInfo.close();
				}
			}
		});
		
		IBaseLabelProvider oldProvider = treeViewer.getLabelProvider();
		// The wrapper is built around the viewer's current provider, so base text and images still
		// come from it.
		treeViewer.setLabelProvider(new DeviceTreeLabelProvider(markUnacknowledged, (ILabelProvider)treeViewer.getLabelProvider(), dsProvider));
		if (oldProvider != null) {
			oldProvider.dispose();
		}
		
		// if a root was already set, apply it now
		if (rootInfo != null) {
			// A root stored before the viewer existed is re-applied so the new viewer gets its
			// input.
			setRootInfo(rootInfo);
		}
		return treeViewer;
	}
	
	/**
	 * Sets the selected Object in the tree by permission holder ID
	 */
	public void setSelectedObject(String holderID) {
		// With a viewer and root, the first match at or below the root is selected and any pending
		// ID is dropped even without a match; otherwise the ID is kept for setRootInfo.
		if (treeViewer != null && rootInfo != null) {
			PermissionsObjectNode permNode = PermissionsObjectNode.findFirstAtOrBelow(rootInfo.getRootNode(), holderID);
			if (permNode != null) {
				treeViewer.setSelection(new StructuredSelection(permNode), true);
			}
			initialSelection = null;
		} else {
			initialSelection = holderID;
		}
	}
	
	/**
	 * sets the selected Object in the tree by permission holder, if the holder is 
	 * non-null.
	 * @param holder
	 */
	public void setSelectedObject(IPermissionObject holder) {
		if (holder != null) {
			// Resolves to the holder's object identifier; null does nothing.
			setSelectedObject(holder.getObjectIdentifier());
		}
	}
	
	/**
	 * Sets the selected Object in the tree to the given permission node, if not null
	 */
	public void setSelectedObject(PermissionsObjectNode permNode) {
		if (permNode != null) {
			// Resolves to the node's permission object identifier; null does nothing.
			setSelectedObject(permNode.getPermissionObject().getObjectIdentifier());
		}
	}
	
	/**
	 * gets the tree viewer for the device tree.
	 */
	public TreeViewer getTreeViewer() {
		return this.treeViewer;
	}
	
	public void buildFromPermissionObjects(IPermissionObject[] permObjs) {
		// Non-empty input puts every non-null object under one synthetic "All Permission Objects"
		// parent; null or empty input gives a single node with an empty display name.
		if (permObjs != null && permObjs.length > 0) {
			// create an item to hold all the permobj root nodes
			TreeParent parent = new TreeParent() {
				@Override
				public String getDisplayName() {
					return "All Permission Objects"; //$NON-NLS-1$
				}
			};
			for (IPermissionObject permObj : permObjs) {
				if (permObj != null) {
					parent.addChild(new PermissionsObjectNode(permObj));
				}
			}
			
			this.setRootInfo(new RootNodeInfo(parent));
		} else {
			this.setRootInfo(new RootNodeInfo(new TreeObject() {
				@Override
				public String getDisplayName() {
					return ""; //$NON-NLS-1$
				}
			}));
		}
	}
	
	
	public void buildFromPermissionObject(IPermissionObject permObj) {
		if (permObj != null) {
			// A single object becomes the root node itself, with no synthetic parent.
			this.setRootInfo(new RootNodeInfo(new PermissionsObjectNode(permObj)));
		} else {
			this.setRootInfo(new RootNodeInfo(new TreeObject() {
				@Override
				public String getDisplayName() {
					return ""; //$NON-NLS-1$
				}
			}));
		}
	}
	
	public static RootNodeInfo createFromProductTreeRoot() {
		ProductTreeManager ptm = URMAdminActivator.getDefault().getProductTreeManager();
		// Without a product tree manager this returns null, and buildFromProductTreeRoot then
		// passes null to setRootInfo, which clears the stored root.
		if (ptm != null) {
			return createFromTreeObject(ptm.getProductTreeRoot());
		}
		return null;
	}
	
	public RootNodeInfo buildFromProductTreeRoot() {
		RootNodeInfo info =  createFromProductTreeRoot();
		setRootInfo(info);
		return info;
	}
	
	public static RootNodeInfo createFromTreeObject(TreeObject root) {
		// The hierarchy is built from the given tree by checkAndCreateHierarchy, with null for the
		// other two arguments.
		return new RootNodeInfo(PermissionsObjectNode.checkAndCreateHierarchy(null, root, null));
	}
	
	public AbstractRootNodeInfo buildFromTree(TreeObject root) {
		RootNodeInfo info =  createFromTreeObject(root);
		setRootInfo(info);
		return info;
	}
	
	/**
	 * gets the root permission object info for the device tree.
	 */
	public AbstractRootNodeInfo getRootInfo() {
		return this.rootInfo;
	}
	
	/**
	 * sets the root node info used by the device tree.
	 * @param root
	 */
	public void setRootInfo(final AbstractRootNodeInfo root) {
		
		// make sure we really invoke setInput, from the UI thread.
		
		if (Display.getCurrent() == null) {
			// Off the UI thread the whole call is posted to the default display and returns at
			// once, so the root is not stored yet when the caller continues.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					setRootInfo(root);
				}
			});
			return;
		}
		
		// Nothing is done once the display or the tree widget has been disposed.
		if (Display.getCurrent().isDisposed() || (getTreeViewer() != null && getTreeViewer().getTree().isDisposed()) ) {
			// nothing left to display into
			return;
		}
		
		// If the info is null, just change to a null value in this display element
		if (root == null) {
			// Null clears the stored root; the viewer keeps its current input.
			this.rootInfo = null;
			return;
		}
		
		TreeObject inputNode = null;
		
		// synchronize on the root node, to be sure we don't pull it out from under ourselves.
		synchronized(root) {
			// Reading the root node, storing the root and registering the observer all happen
			// while holding the root's monitor.
			inputNode = root.getRootNode();
			this.rootInfo = root;
			
			// if the population is not complete...
			if (!root.isPopulationComplete()) {
				// wait for population to complete before setting input.
				root.addObserver(new Observer() {
					// The observer removes itself first so it fires once, then re-applies the root
					// only if it is still the stored root and is not closed, so a replaced or
					// closed root is ignored.
					public void update(Observable o, Object arg) {
						synchronized(DeviceTree.this) {
							o.deleteObserver(this);
							
							if (getRootInfo() == root && !root.isClosed()) {
								// as long as the root has not changed and the root has not been closed, 
								// try again
								setRootInfo(root);
							}
						}
					}
				});
			}
		}

		// This runs whether or not population is complete; when the observer re-applies an
		// unchanged root node, the refresh branch below is taken.
		if (rootInfo != null && treeViewer != null && !treeViewer.getTree().isDisposed()) {
			if (inputNode != treeViewer.getInput()) {
				// Expanded paths and selection are captured before setInput and restored after, so
				// a new root keeps the expansion and selection for elements found in both; a found
				// pending initialSelection overrides the old selection and is cleared either way.
				TreePath[] paths = treeViewer.getExpandedTreePaths();
				ISelection selection = treeViewer.getSelection();
				
				if (initialSelection != null) {
					PermissionsObjectNode permNode = PermissionsObjectNode.findFirstAtOrBelow(rootInfo.getRootNode(), initialSelection);
					if (permNode != null) {
						selection = new StructuredSelection(permNode);
					}
					initialSelection = null;
				}
				
				treeViewer.setInput(inputNode);
				treeViewer.setExpandedTreePaths(paths);
				treeViewer.setSelection(selection, true);
				// refresh(true) also updates labels, so dirty and unacknowledged markers and
				// overlays are recomputed.
				treeViewer.refresh(true);
				
			} else {
				// same input, just refresh
				getTreeViewer().refresh(true);
			}
		}
	}

}
