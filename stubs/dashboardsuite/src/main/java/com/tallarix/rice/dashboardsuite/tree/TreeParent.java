/*
 * Stand-in for the Dashboard Suite, the rich client that hosts the plug-ins
 * com.tallarix.rice.serverconfig and com.tallarix.urm.rice.admin, which is not part of this
 * project: its product tree, the tree nodes and the small client that shows them.
 */
package com.tallarix.rice.dashboardsuite.tree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A node with children.
 */
public class TreeParent extends TreeObject {

	private final List<TreeObject> children = new CopyOnWriteArrayList<TreeObject>();

	@Override
	public String getDisplayName() {
		return "";
	}

	public boolean addChild(TreeObject child) {
		return addChild(child, true);
	}

	/**
	 * @param fire whether to tell of the change now.
	 * @return whether the child was added.
	 */
	public boolean addChild(TreeObject child, boolean fire) {
		children.add(child);
		child.setParent(this);
		if (fire) {
			fireChange(this);
		}
		return true;
	}

	public void removeChild(TreeObject child) {
		if (children.remove(child)) {
			child.setParent(null);
			fireChange(this);
		}
	}

	public TreeObject[] getChildren() {
		return children.toArray(new TreeObject[children.size()]);
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/**
	 * The list of the children itself; iterating it sees the children of that moment.
	 */
	protected List<TreeObject> getChildList() {
		return children;
	}

	public void clearChildren() {
		for (TreeObject child : children) {
			child.setParent(null);
		}
		children.clear();
		fireChange(this);
	}
}
