/*
 * Maps the bit flags an IDirtyStateProvider reports for an element to a foreground system color
 * for JFace viewers, coloring a table row the same in every column, while backgrounds stay at the
 * viewer default.
 */
package com.tallarix.urm.rice.admin.viewer.util;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * An implementation of IColorProvider that colors elements by their dirty state:
 * added in dark green, removed in red and existing in blue.
 *
 */
public class DirtyStateColorProvider implements IColorProvider, ITableColorProvider
{
	/**
	 * While this is null, no element gets a color and every cell keeps the viewer's default
	 * foreground.
	 */
	private IDirtyStateProvider dsProvider = null;
	
	public DirtyStateColorProvider() {}
	
	public DirtyStateColorProvider(IDirtyStateProvider dsProvider)
	{
		this.dsProvider = dsProvider;
	}
	
	public IDirtyStateProvider getDirtyStateProvider() { return dsProvider; }
	public void setDirtyStateProvider(IDirtyStateProvider dsProvider)
	{
		this.dsProvider = dsProvider;
	}

	public Color getForeground(Object element, int columnIndex)
	{
		return getForeground(element);
	}

	public Color getBackground(Object element, int columnIndex)
	{
		return getBackground(element);
	}

	@Override
	public Color getForeground(Object element) 
	{
		//added, removed, existing
		if (dsProvider != null)
		{
			// Flags are tested in a fixed order, so the first match wins: a state of 2|16 = 18
			// (added and existing) shows dark green, not blue.
			int dirtyState = dsProvider.isDirty(element);
			if ((dirtyState & dsProvider.STATE_ADDED) != 0)
				return Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GREEN);
			if ((dirtyState & dsProvider.STATE_REMOVED) != 0)
				return Display.getCurrent().getSystemColor(SWT.COLOR_RED);
			if ((dirtyState & dsProvider.STATE_EXISTING) != 0)
				return Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
			// NOT_DIRTY, or STATE_UPDATED on its own, falls through to the default color.
			return null;
		}
		return null;
	}

	@Override
	public Color getBackground(Object element) 
	{
		return null;
	}
}
