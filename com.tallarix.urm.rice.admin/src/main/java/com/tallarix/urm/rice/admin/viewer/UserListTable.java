/*
 * Shows an array of IPermissionHolder objects in a JFace table, sorted by display name without
 * regard to case, using labels from UserListLabelProvider built with the given dirty state
 * provider. The array is held in a field, so it can be set before or after createViewer.
 * createViewer applies an array that was set earlier, and setPermissionHolders pushes later arrays
 * to the existing viewer.
 */
package com.tallarix.urm.rice.admin.viewer;

import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.rice.admin.viewer.util.IDirtyStateProvider;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.widgets.Composite;

/**
 * Class to handle user/group text based table
 * 
 *
 */
public class UserListTable {
	/**
	 * Returns the input when it is an IPermissionHolder[], and null for any other input.
	 */
	protected class UserListContentProvider implements
			IStructuredContentProvider {

		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof IPermissionHolder[])
				return ((IPermissionHolder[]) inputElement);
			else
				return null;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			viewer.refresh();
		}

	}

	private TableViewer viewer;
	/**
	 * The rows to display; null until set. clear replaces it with an empty array.
	 */
	private IPermissionHolder [] permissionHolders;
	
	/**
	 * Constructor
	 */
	public UserListTable() {
		super();
	}
	
	
	/**
	 * Create the viewer
	 * @param parent parent
	 * @param style style
	 * @param dsProvider dirty state provider so we can properly render dirty state
	 * @return the viewer
	 */
	public TableViewer createViewer(final Composite parent, final int style, final IDirtyStateProvider dsProvider) {
		final TableViewer viewer = new TableViewer(parent, style);
		viewer.setContentProvider(new UserListContentProvider());
		viewer.setLabelProvider(new UserListLabelProvider(dsProvider));
		viewer.setSorter(new ViewerSorter() {
			/**
			 * Method {@inheritDoc}
			 * @see ViewerSorter#compare(Viewer,java.lang.Object,java.lang.Object)
			 */
			public int compare(Viewer viewer, Object e1, Object e2) {
				// Compares display names ignoring case, so "alice" sorts before "Bob". Pairs that
				// are not both holders use the default ViewerSorter order.
				if (e1 instanceof IPermissionHolder && e2 instanceof IPermissionHolder) {
					return ((IPermissionHolder)e1).getDisplayName().compareToIgnoreCase(((IPermissionHolder)e2).getDisplayName());
				}
				return super.compare(viewer, e1, e2);
			}
		});

		// Applies holders that were set before the viewer existed; otherwise the table starts with
		// no input.
		if ( permissionHolders != null )
			viewer.setInput(permissionHolders);
		
		this.viewer = viewer;
		
		return viewer;
	}
	
	public void clear() {
		// Uses an empty array rather than null, so getPermissionHolders then returns a zero-length
		// array and the table shows no rows.
		this.permissionHolders = new IPermissionHolder[0];
		if (viewer != null)
			viewer.setInput(permissionHolders);
	}

	/**
	 * @return Returns the permissionHolders.
	 */
	public IPermissionHolder[] getPermissionHolders() {
		return permissionHolders;
	}
	/**
	 * @param permissionHolders The permissionHolders to set.
	 */
	public void setPermissionHolders(IPermissionHolder[] permissionHolders) {
		this.permissionHolders = permissionHolders;
		if ( viewer != null )
			viewer.setInput(permissionHolders);	
	}
}
