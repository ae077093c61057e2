package com.tallarix.urm.rice.admin.viewer;

import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.admin.dialogs.IPermissionHolderIconProvider;
import com.tallarix.urm.rice.admin.viewer.util.DirtyStateColorProvider;
import com.tallarix.urm.rice.admin.viewer.util.IDirtyStateProvider;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * The label provider for the user list
 *
 */
public class UserListLabelProvider implements ILabelProvider, IColorProvider, ITableLabelProvider, ITableColorProvider {

	/**
	 * Utility class to help color the items
	 */
	private DirtyStateColorProvider colorProvider = new DirtyStateColorProvider();
	/**
	 * Provides the dirty state of items
	 */
	private IDirtyStateProvider dsProvider;
	/**
	 * Provides the icon for permission holders
	 */
	private IPermissionHolderIconProvider iconProvider;

	/**
	 * Constructor
	 * @param dsProvider dirty state provider
	 */
	public UserListLabelProvider(final IDirtyStateProvider dsProvider) {
		// this() runs first to look up the icon provider, then the dirty state provider is
		// attached to both this provider and the color helper.
		this();
		setDirtyStateProvider(dsProvider);
	}


	/**
	 * Constructor
	 */
	public UserListLabelProvider() {
		super();

		// get the provider to obtain icons for permission holders - get it from the plugin
		URMAdminActivator activator = URMAdminActivator.getDefault();
		// Without a running activator iconProvider stays null, and getColumnImage falls back to a
		// default provider.
		if ( activator != null  )
			iconProvider = activator.getPermissionHolderIconProvider();
	}

	
	/**
	 * Return the permission holder given the element or the element itself (if it's a PermissionHolder)
	 * @param element
	 * @return permission holder
	 */
	protected Object fixElement(Object element) {
		// Unwraps tree nodes so the same provider works for nodes and for bare permission holders.
		// Other elements pass through unchanged.
		if ( element instanceof IPermissionHolderNode )
			element = ((IPermissionHolderNode) element).getPermissionHolder();

		return element;
	}
	
	/**
	 * Set the dirty state provider
	 * @param dsProvider dirty state provider
	 */
	public void setDirtyStateProvider(final IDirtyStateProvider dsProvider) {
		this.dsProvider = dsProvider;
		colorProvider.setDirtyStateProvider(dsProvider);
	}
	
	/*(non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		element = fixElement(element);
		if ( element instanceof IPermissionHolder ) {
			IPermissionHolder permHolder = (IPermissionHolder)element;
			// The fallback is created on first need and kept for later calls.
			if ( iconProvider == null ) iconProvider = new DefaultPermissionHolderIconProvider();
			return  iconProvider.getIcon(permHolder);
		}
		return null;
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
	 */
	public String getColumnText(Object element, int columnIndex) {
		element = fixElement(element);
		if ( element instanceof IPermissionHolder) {
			// check for dirty state
			if ( dsProvider != null && (dsProvider.isDirty(element) & IDirtyStateProvider.DIRTY_MASK) != 0)
				return "*"+((IPermissionHolder)element).getDisplayName(); //$NON-NLS-1$
					
			return ((IPermissionHolder)element).getDisplayName();
		}
		return null;
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
	 */
	public void addListener(ILabelProviderListener listener) {
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#dispose()
	 */
	public void dispose() {
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#isLabelProperty(java.lang.Object, java.lang.String)
	 */
	public boolean isLabelProperty(Object element, String property) {
		// With false, a property change alone never relabels an element; a refresh is needed.
		return false;
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener)
	 */
	public void removeListener(ILabelProviderListener listener) {
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableColorProvider#getBackground(java.lang.Object, int)
	 */
	public Color getBackground(Object element, int columnIndex) {
		// Passes the raw element, not the unwrapped holder as the foreground getter does.
		return colorProvider.getBackground(element, columnIndex);
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITableColorProvider#getForeground(java.lang.Object, int)
	 */
	public Color getForeground(Object element, int columnIndex) {
		element = fixElement(element);
		return colorProvider.getForeground(element, columnIndex);
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
	 */
	public Image getImage(Object element) {
		// The single-column form reuses column 0, so images and text match the table form.
		return getColumnImage(element, 0);
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
	 */
	public String getText(Object element) {
		return getColumnText(element, 0);
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.viewers.IColorProvider#getForeground(java.lang.Object)
	 */
	public Color getForeground(Object element) {
		return colorProvider.getForeground(element);
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.viewers.IColorProvider#getBackground(java.lang.Object)
	 */
	public Color getBackground(Object element) {
		return colorProvider.getBackground(element);
	}
}
