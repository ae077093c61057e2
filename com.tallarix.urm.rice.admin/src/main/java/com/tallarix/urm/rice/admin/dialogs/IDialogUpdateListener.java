/*
 * Callback that a dialog calls with each object it has just changed.
 */
package com.tallarix.urm.rice.admin.dialogs;

public interface IDialogUpdateListener {
	public void dialogUpdated(Object updatedObject);
}
