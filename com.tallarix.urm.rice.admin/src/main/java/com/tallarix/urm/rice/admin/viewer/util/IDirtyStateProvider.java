package com.tallarix.urm.rice.admin.viewer.util;

/**
 * The DirtyStateColorProvider handles the color of a permissions object based on whether it needs to be saved
 * to the server. The dirty state provider is responsible for providing what state an object is in.
 *
 */
public interface IDirtyStateProvider 
{
	/**
	 * The element has no reason to be dirty.
	 */
	public static final int NOT_DIRTY = 0;
	/**
	 * The element is dirty and requires saving.
	 */
	public static final int DIRTY_MASK = 1;
	/**
	 * The element was marked for addition.
	 */
	public static final int STATE_ADDED = 2;
	/**
	 * The element was marked for deletion.
	 */
	public static final int STATE_REMOVED = 4;
	/**
	 * The element was marked for modification.
	 */
	public static final int STATE_UPDATED = 8;
	/**
	 * The element exists already on the server.
	 */
	public static final int STATE_EXISTING = 16;
	
	/**
	 * Querys the dirty state for a given element. It is to <b>only</b> use the following flags:
	 * {@code NOT_DIRTY, DIRTY_MASK, STATE_ADDED, STATE_REMOVED, STATE_UPDATED, STATE_EXISTING}.
	 * This provides enough information to know whether it exists on the server as well as whether it
	 * needs to be saved. */
	public abstract int isDirty(Object element);
}
