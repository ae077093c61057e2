/*
 * Lazily creates and caches images, held in static fields, for users and groups in plain and LDAP
 * variants, each in a normal and a greyed form. Each getter loads its icon from the plugin's icons
 * folder on the first call and returns the cached object on later calls. If the descriptor is not
 * found, the getter returns null and tries again on the next call. Nothing in this class disposes
 * the images, and the same Image object is handed to every caller.
 */
package com.tallarix.urm.rice.admin.viewer;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Utility class to get the image icons for permission holders and users/groups
 * 
 *
 */
public class PermissionHolderIconUtil {
	/**
	 * Each field stays null until its getter first finds the icon. Callers share the returned
	 * object, so one caller disposing it would break every later use.
	 */
	private static Image userImage;
	private static Image userImageDis;
	private static Image groupImage;
	private static Image groupImageDis;
	private static Image userLdapImage;
	private static Image userLdapImageDis;
	private static Image groupLdapImage;
	private static Image groupLdapImageDis;
	
	public static Image getUserIcon() {
		if (userImage == null) {
			ImageDescriptor desc = AbstractUIPlugin
				.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin", "icons/user_16.png"); //$NON-NLS-1$ //$NON-NLS-2$
			if (desc != null) {
				userImage = desc.createImage();
			}
		}
		return userImage;
	}
	/**
	 * Same pattern as getUserIcon, using the grey variant.
	 */
	public static Image getUserIconDis() {
		if (userImageDis == null) {
				ImageDescriptor desc = AbstractUIPlugin
					.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin", "icons/user_16-grey.png"); //$NON-NLS-1$ //$NON-NLS-2$
				if (desc != null) {
					userImageDis = desc.createImage();
			}
		}
		return userImageDis;
	}
	
	public static Image getGroupIcon() {
		if (groupImage == null) {
			ImageDescriptor desc = AbstractUIPlugin
				.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin", "icons/group_16.png"); //$NON-NLS-1$ //$NON-NLS-2$
			if (desc != null) {
				groupImage = desc.createImage();
			}
		}
		return groupImage;
	}

	public static Image getGroupIconDis() {
		if (groupImageDis == null) {
			ImageDescriptor desc = AbstractUIPlugin
				.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin", "icons/group_16-grey.png"); //$NON-NLS-1$ //$NON-NLS-2$
			if (desc != null) {
				groupImageDis = desc.createImage();
			}
		}
		return groupImageDis;
	}
	
	/**
	 * The LDAP variants are loaded from the icons/ldap subfolder; otherwise the same lazy-loading
	 * rules apply.
	 */
	public static Image getUserLdapIcon() {
		if (userLdapImage == null) {
			ImageDescriptor desc = AbstractUIPlugin
				.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin", "icons/ldap/user_ldap.png"); //$NON-NLS-1$ //$NON-NLS-2$
			if (desc != null) {
				userLdapImage = desc.createImage();
			}
		}
		return userLdapImage;
	}
	public static Image getUserLdapIconDis() {
		if (userLdapImageDis == null) {
			ImageDescriptor desc = AbstractUIPlugin
				.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin", "icons/ldap/user_ldap-grey.png"); //$NON-NLS-1$ //$NON-NLS-2$
			if (desc != null) {
				userLdapImageDis = desc.createImage();
			}
		}
		return userLdapImageDis;
	}
	
	public static Image getGroupLdapIcon() {
		if (groupLdapImage == null) {
			ImageDescriptor desc = AbstractUIPlugin
				.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin", "icons/ldap/group_ldap.png"); //$NON-NLS-1$ //$NON-NLS-2$
			if (desc != null) {
				groupLdapImage = desc.createImage();
			}
		}
		return groupLdapImage;
	}

	public static Image getGroupLdapIconDis() {
		if (groupLdapImageDis == null) {
			ImageDescriptor desc = AbstractUIPlugin
				.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin", "icons/ldap/group_ldap-grey.png"); //$NON-NLS-1$ //$NON-NLS-2$
			if (desc != null) {
				groupLdapImageDis = desc.createImage();
			}
		}
		return groupLdapImageDis;
	}
}
