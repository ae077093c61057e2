/*
 * Stand-in for the Dashboard Suite, the rich client that hosts the plug-ins
 * com.tallarix.rice.serverconfig and com.tallarix.urm.rice.admin, which is not part of this
 * project: its product tree, the tree nodes and the small client that shows them.
 */
package com.tallarix.rice.dashboardsuite.tree;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A node whose children are in the order of their display names.
 */
public class SortedTreeParent extends TreeParent {

	private final Comparator<TreeObject> comparator = new Comparator<TreeObject>() {
		public int compare(TreeObject a, TreeObject b) {
			return String.valueOf(a.getDisplayName()).compareToIgnoreCase(String.valueOf(b.getDisplayName()));
		}
	};

	public Comparator<TreeObject> getComparator() {
		return comparator;
	}

	@Override
	public TreeObject[] getChildren() {
		TreeObject[] children = super.getChildren();
		Arrays.sort(children, comparator);
		return children;
	}
}
