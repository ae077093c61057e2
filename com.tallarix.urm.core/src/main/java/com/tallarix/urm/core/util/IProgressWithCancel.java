package com.tallarix.urm.core.util;

/**
 * An object that can be set as cancelable and checked.
 *
 */
public interface IProgressWithCancel {
	
	/**
	 * The interface offers no way to clear a cancel once it is set.
	 */
	public boolean isCanceled();
	
	/**
	 * Marks the operation as canceled.
	 *
	 */
	public void setCanceled();
}
