/*
 * Stand-in for the Dashboard Suite, the rich client that hosts the plug-ins
 * com.tallarix.rice.serverconfig and com.tallarix.urm.rice.admin, which is not part of this
 * project: its product tree, the tree nodes and the small client that shows them.
 */
package com.tallarix.rice.dashboardsuite.tree.xmlbased;

import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import org.w3c.dom.Element;

/**
 * A node that is filled from an XML index: "properties" with "entry" elements and "children".
 */
public interface IAcceptsXMLChildren {

	/**
	 * Takes the index's root element.
	 */
	boolean initFromXML(Element element);

	/**
	 * Makes or finds the node for a "child" element of the index.
	 */
	TreeObject addOrGetChild(Element childNode);
}
