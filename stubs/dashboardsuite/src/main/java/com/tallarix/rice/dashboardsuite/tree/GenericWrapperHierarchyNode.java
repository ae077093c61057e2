/*
 * Stand-in for the Dashboard Suite, the rich client that hosts the plug-ins
 * com.tallarix.rice.serverconfig and com.tallarix.urm.rice.admin, which is not part of this
 * project: its product tree, the tree nodes and the small client that shows them.
 */
package com.tallarix.rice.dashboardsuite.tree;

import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A node that stands for another one in a hierarchy of its own: it shows as the node it wraps.
 */
public class GenericWrapperHierarchyNode extends TreeParent implements IImageDescriptorProvider {

	private final TreeObject representation;

	public GenericWrapperHierarchyNode() {
		this(null);
	}

	public GenericWrapperHierarchyNode(TreeObject representation) {
		this.representation = representation;
	}

	@Override
	public String getDisplayName() {
		return representation == null ? "" : representation.getDisplayName();
	}

	public ImageDescriptor getImageDescriptor(int size) {
		return representation instanceof IImageDescriptorProvider
				? ((IImageDescriptorProvider) representation).getImageDescriptor(size) : null;
	}
}
