/*
 * Stand-in for the Dashboard Suite, the rich client that hosts the plug-ins
 * com.tallarix.rice.serverconfig and com.tallarix.urm.rice.admin, which is not part of this
 * project: its product tree, the tree nodes and the small client that shows them.
 */
package com.tallarix.rice.dashboardsuite.identifiable;

/**
 * Something the client knows under an identifier.
 */
public interface IIdentifiableObject {

	void addIdentifiableObjectListener(IIdentifiableObjectListener listener);

	void removeIdentifiableObjectListener(IIdentifiableObjectListener listener);

	String getDescription();

	Object getObject();

	String getPrimaryIdentifier();

	String[] getSecondaryIdentifiers();
}
