/*
 * Builds a four-column JFace table (property name, Allow, Deny, Inherit) that shows and edits an
 * array of PermissionProperty objects. createViewer wires up four pieces: a content provider that
 * accepts only a PermissionProperty[] input, a label provider that maps each property's flags to
 * checkbox icons, header-click listeners that apply one state to every row, and a cell modifier
 * that applies the same state changes to a single row. setObject stores the array in
 * permissionObject and hands it to the viewer. The header listeners read that same field, so bulk
 * edits act on whichever array was last set. A resize listener keeps the three checkbox columns at
 * 55 pixels and gives the remaining width to the name column.
 */
package com.tallarix.urm.rice.admin.viewer;

import com.tallarix.urm.core.permission.PermissionProperty;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Permission Dialogs - Object properties list
 * 
 *
 */
public class PermObjPropertyTable {
	
	/**
	 * Column indexes; these must match the order in which createViewer creates the columns, the
	 * column property names and the cell editor array.
	 */
	protected static final int COLUMN_NAME = 0;
	protected static final int COLUMN_ALLOW = 1; 
	protected static final int COLUMN_DENY = 2; 
	protected static final int COLUMN_INHERIT = 3; 

	/**
	 * Keys passed to setColumnProperties; the cell modifier receives one of these to tell which
	 * column was edited.
	 */
	protected static final String COLUMN_PROP_NAME = "NAME"; //$NON-NLS-1$
	protected static final String COLUMN_PROP_ALLOW = "ALLOW"; //$NON-NLS-1$
	protected static final String COLUMN_PROP_DENY = "DENY"; //$NON-NLS-1$
	protected static final String COLUMN_PROP_INHERIT = "INHERIT"; //$NON-NLS-1$

	/**
	 * Maps each PermissionProperty's holder, allowed, explicit, system-default and dirty flags to
	 * checkbox images. It creates five images itself and frees them in dispose.
	 */
	protected class ObjectTableLabelProvider implements ITableLabelProvider {
		
		/**
		 * Set per table. For a system-default row, true shows Allow as implied-checked and Deny as
		 * unchecked, and false does the reverse.
		 */
		private boolean systemDefault = false;
		// icons
		private Image unchecked = null;
		private Image checked = null;
		private Image checkedDisabled = null;
		private Image uncheckedDisabled = null;
		private Image checkedImplied = null;
		
		/**
		 * Each image is loaded from the plugin's icons folder. If a descriptor is not found the
		 * field stays null, and any case that returns that field gives a cell with no icon.
		 */
		public ObjectTableLabelProvider(boolean systemDefault) {
			super();
			
			this.systemDefault = systemDefault;
			
			ImageDescriptor desc = AbstractUIPlugin
			.imageDescriptorFromPlugin(
					"com.tallarix.urm.rice.admin", //$NON-NLS-1$
					"icons/checkbox/check-false.gif"); //$NON-NLS-1$
			if (desc != null) unchecked = desc.createImage();
			
			desc = AbstractUIPlugin
			.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin", //$NON-NLS-1$
					"icons/checkbox/check-true.gif"); //$NON-NLS-1$
			if (desc != null) checked = desc.createImage();
			
			desc = AbstractUIPlugin
			.imageDescriptorFromPlugin("com.tallarix.urm.rice.admin", //$NON-NLS-1$
					"icons/checkbox/check-true-dis.gif"); //$NON-NLS-1$
			if (desc != null) checkedDisabled = desc.createImage();
			
			desc = AbstractUIPlugin
			.imageDescriptorFromPlugin(
					"com.tallarix.urm.rice.admin", //$NON-NLS-1$
					"icons/checkbox/check-false-dis.gif"); //$NON-NLS-1$
			if (desc != null) uncheckedDisabled = desc.createImage();
			
			desc = AbstractUIPlugin
			.imageDescriptorFromPlugin(
					"com.tallarix.urm.rice.admin", //$NON-NLS-1$
					"icons/checkbox/check-true-implied.gif"); //$NON-NLS-1$
			if (desc != null) checkedImplied = desc.createImage();
		}

		/**
		 * Checks run in a fixed order: a missing holder ID first, then the column. Example: a
		 * property that is allowed, not explicit, not system default and not dirty shows
		 * checkedImplied under Allow, unchecked under Deny and checked under Inherit.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			if (element instanceof PermissionProperty) {
				PermissionProperty prop = (PermissionProperty) element;
				// Returning here first means a row without a holder ID shows only disabled boxes,
				// whatever its flags. The name column is excluded and falls through to return
				// null.
				if ( prop.getHolderID() == null && columnIndex != COLUMN_NAME) return uncheckedDisabled;

				if (columnIndex == COLUMN_ALLOW) {
					if (prop.isSystemDefault()) return (!systemDefault) ? unchecked : checkedImplied;
					else if (prop.isAllowed() && prop.isExplicit()) return checked;
					else if ( prop.isAllowed())	 {
						//special case for if non-nested obj is dirty return unchecked otherwise checkedImplied
						return  prop.isDirty() ? unchecked : checkedImplied;
					}
					else return unchecked;
				} else if (columnIndex == COLUMN_DENY) {
					// Mirrors the Allow branch with the flag inverted, so a system-default row has
					// exactly one of Allow and Deny shown as implied-checked.
					if (prop.isSystemDefault()) return (systemDefault) ? unchecked : checkedImplied;
					else if (! prop.isAllowed() && prop.isExplicit()) return checked;
					else if (! prop.isAllowed()) {
						//special case for if non-nested obj is dirty return unchecked otherwise checkedImplied
						return  prop.isDirty() ? unchecked : checkedImplied;
					}
					else return unchecked;
				} else if (columnIndex == COLUMN_INHERIT) {
					// Explicit is tested before system default, so a row that is both explicit and
					// system default shows Inherit unchecked.
					if (prop.isExplicit()) return  unchecked;
					else if (prop.isSystemDefault()) return  checkedImplied;
					else return checked;
				}
			}
			return null;
		}

		/**
		 * Only the name column gets text. A dirty row is prefixed with an asterisk, so "Read"
		 * becomes "*Read". Other columns return null and show only their image.
		 */
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof PermissionProperty) {
				if (columnIndex == COLUMN_NAME)
					return ((PermissionProperty) element).isDirty() ?
							"*"+((PermissionProperty) element).getPropertyDisplayName() :
								((PermissionProperty) element).getPropertyDisplayName();
			}
			return null;
		}

		public void addListener(ILabelProviderListener listener) {
		}
		
		/**
		 * Each image is disposed once and its field set to null, so a second call does nothing.
		 */
		public void dispose() {
			if (checked != null && ! checked.isDisposed()) {
				checked.dispose();
				checked = null;
			}
			if (unchecked != null && ! unchecked.isDisposed()) {
				unchecked.dispose();
				unchecked = null;
			}
			if (checkedDisabled != null && ! checkedDisabled.isDisposed()) {
				checkedDisabled.dispose();
				checkedDisabled = null;
			}
			if (uncheckedDisabled != null && ! uncheckedDisabled.isDisposed()) {
				uncheckedDisabled.dispose();
				uncheckedDisabled = null;
			}
			if (checkedImplied != null && ! checkedImplied.isDisposed()) {
				checkedImplied.dispose();
				checkedImplied = null;
			}
		}

		/**
		 * Returning false means property updates never relabel single cells; every edit path below
		 * refreshes the whole viewer instead.
		 */
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}
	}

	/**
	 * Returns the input array as is when it is a PermissionProperty[]. Any other input, including
	 * the null set by clear, gives null, so no rows are shown.
	 */
	protected class ObjectTableContentProvider implements
			IStructuredContentProvider {

		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof PermissionProperty[])
				return ((PermissionProperty[]) inputElement);
			else
				return null;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			viewer.refresh();
		}

	}

	/**
	 * The array from the last setObject call, shared with the header listeners, which change its
	 * elements in place. It is null until setObject is called.
	 */
	private PermissionProperty[] permissionObject;
	private TableViewer tableViewer;
	
	public TableViewer getTableViewer() {
		return tableViewer;
	}
	
	/**
	 * Does not apply permissionObject to the new viewer, so rows appear only after setObject is
	 * called on this instance. A second call replaces tableViewer with the newer viewer.
	 */
	public TableViewer createViewer(final Composite parent, final int style, final boolean systemDefault) {
		final TableViewer viewer = new TableViewer(parent, style);
		viewer.setContentProvider(new ObjectTableContentProvider());
		viewer.setLabelProvider(new ObjectTableLabelProvider(systemDefault));
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(false);

		// The index argument places each column. Creating the columns in COLUMN_* order keeps the
		// visible order matching the label provider's indexes.
		TableColumn nameCol = new TableColumn(viewer.getTable(), SWT.LEFT,
				COLUMN_NAME);
		TableColumn allowCol = new TableColumn(viewer.getTable(), SWT.CENTER,
				COLUMN_ALLOW);
		TableColumn denyCol = new TableColumn(viewer.getTable(), SWT.CENTER,
				COLUMN_DENY);
		TableColumn inheritCol = new TableColumn(viewer.getTable(),
				SWT.CENTER, COLUMN_INHERIT);

		// Clicking the Allow header makes every non-null property an explicit allow.
		allowCol.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				if (permissionObject != null) {
					for ( final PermissionProperty prop : permissionObject) {
						// explicit allow
						if (prop != null) prop.setPropertyState(PermissionProperty.MASK_ALLOWED | PermissionProperty.MASK_EXPLICIT);
					}
					// The properties were changed in place, so the viewer is refreshed to redraw
					// their icons.
					viewer.refresh();
				}
			}
		});
		denyCol.addListener(SWT.Selection, new Listener() {
			// Setting the explicit bit without the allowed bit records an explicit deny for each
			// non-null row.
			public void handleEvent(Event e) {
				if (permissionObject != null) {
					for ( final PermissionProperty prop : permissionObject) {
						// explicit deny
						if (prop != null) prop.setPropertyState(PermissionProperty.MASK_EXPLICIT);
					}
					viewer.refresh();
				}
			}
		});
		
		// Inherit: a property whose initial state had no explicit bit goes back to that initial
		// state. Otherwise it falls to an inherited allow or deny by its default. modify() repeats
		// this logic, so change both together.
		inheritCol.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				if (permissionObject != null) {
					for ( final PermissionProperty prop : permissionObject) {
						if (prop != null) {
							// Worked case: an initial state holding only the allowed bit is
							// restored as it is. An initial state of MASK_ALLOWED|MASK_EXPLICIT on
							// a property not allowed by default becomes 0, an inherited deny.
							if ((prop.getInitialState() & PermissionProperty.MASK_EXPLICIT) == 0) {
								// initial state is not explicit - reset to initial state
								prop.setPropertyState(prop.getInitialState());
							}
							else if ( prop.isAllowedByDefault() ) {
								// allow it
								prop.setPropertyState(PermissionProperty.MASK_ALLOWED);
							}
							else {
								// deny it
								prop.setPropertyState(0);
							}
						}
					}
					viewer.refresh();
				}
			}
		});

		nameCol.setText("Property"); //$NON-NLS-1$
		allowCol.setText("Allow"); //$NON-NLS-1$
		denyCol.setText("Deny"); //$NON-NLS-1$
		inheritCol.setText("Inherit"); //$NON-NLS-1$
		
		// The resize handler sets these three columns to the same 55 pixels again, so change both
		// places together.
		allowCol.setWidth(55);
		denyCol.setWidth(55);
		inheritCol.setWidth(55);
		
		nameCol.setResizable(true);
		allowCol.setResizable(false);
		denyCol.setResizable(false);
		inheritCol.setResizable(false);

		nameCol.setAlignment(SWT.LEFT);
		allowCol.setAlignment(SWT.CENTER);
		denyCol.setAlignment(SWT.CENTER);
		inheritCol.setAlignment(SWT.CENTER);

		// The array order must line up with the COLUMN_* indexes and with the cell editor array
		// below.
		viewer.setColumnProperties(new String[] { COLUMN_PROP_NAME,
				COLUMN_PROP_ALLOW, COLUMN_PROP_DENY, COLUMN_PROP_INHERIT });
		viewer.setCellModifier(new ICellModifier() {

			// The name column is never editable, so its TextCellEditor is never activated.
			public boolean canModify(Object element, String property) {
				if (COLUMN_PROP_ALLOW.equals(property)
						|| COLUMN_PROP_DENY.equals(property)
						|| COLUMN_PROP_INHERIT.equals(property))
					return true;
				else
					return false;
			}

			// Deny reports the inverse of allowed, and Inherit is true when the property is not
			// explicit.
			public Object getValue(Object element, String property) {
				PermissionProperty perm = (PermissionProperty) element;
				if (COLUMN_PROP_ALLOW.equals(property))
					return Boolean.valueOf(perm.isAllowed());
				else if (COLUMN_PROP_DENY.equals(property))
					return Boolean.valueOf(!perm.isAllowed());
				else if (COLUMN_PROP_INHERIT.equals(property))
					return Boolean.valueOf(!perm.isExplicit());
				else
					return null;
			}

			public void modify(Object element, String property, Object value) {
				PermissionProperty perm = null;
				// The modifier may receive either the element itself or the TableItem that wraps
				// it; the TableItem case is unwrapped through getData.
				if (element instanceof PermissionProperty)
					perm = (PermissionProperty) element;
				else if (element instanceof TableItem) {
					Object data = ((TableItem) element).getData();
					if (data instanceof PermissionProperty)
						perm = (PermissionProperty) data;
				}
				// The value argument is not read. The column alone decides the new state, so
				// clicking a cell always applies that column's state rather than toggling it.
				if (COLUMN_PROP_ALLOW.equals(property))
					perm.setPropertyState(PermissionProperty.MASK_ALLOWED | PermissionProperty.MASK_EXPLICIT);
				else if (COLUMN_PROP_DENY.equals(property))
					perm.setPropertyState(PermissionProperty.MASK_EXPLICIT);
				else if (COLUMN_PROP_INHERIT.equals(property)) {
					if ((perm.getInitialState() & PermissionProperty.MASK_EXPLICIT) == 0) {
						// initial state is not explicit - reset to initial state
						perm.setPropertyState(perm.getInitialState());
					}
					else if ( perm.isAllowedByDefault() ) {
						// allow it
						perm.setPropertyState(PermissionProperty.MASK_ALLOWED);
					}
					else {
						// deny it
						perm.setPropertyState(0);
					}
				}
				viewer.refresh();
			}
		});

		viewer.setCellEditors(new CellEditor[] { new TextCellEditor(viewer.getTable()), // name
				new CheckboxCellEditor(viewer.getTable()), // allow
				new CheckboxCellEditor(viewer.getTable()), // deny
				new CheckboxCellEditor(viewer.getTable()) }); // inherit
		
		tableViewer = viewer;
		
		// add resize handler
		tableViewer.getControl().addControlListener(new ControlListener() {
			// Blocks re-entry in case the width changes below fire another resize event on this
			// control.
			private boolean inResize = false;

			public void controlMoved(ControlEvent e) {
			}

			public void controlResized(ControlEvent e) {
				if (inResize)
					return;
				inResize = true;
				TableColumn[] columns = tableViewer.getTable().getColumns();
				int columnWidths = 0;
				// Starts at 1 to skip the name column. Example: with a 400-pixel table and a
				// 17-pixel scrollbar, the columns take 165 pixels plus 17, so the name column gets
				// 400 - 182 - 10 = 208.
				for (int i=1; i < columns.length; i++) {
					columns[i].setWidth(55);
					columnWidths += 55;
				}
				// In SWT, getVerticalBar returns null when the table was created without V_SCROLL;
				// in that case no space is reserved for a scrollbar.
				if (tableViewer.getTable().getVerticalBar() != null) {
					columnWidths += tableViewer.getTable().getVerticalBar().getSize().x;
				}
				
				tableViewer.getTable().getColumns()[0].setWidth(tableViewer.getTable().getSize().x-columnWidths-10);
				
				inResize = false;
			}});
		

		return viewer;
	}
	

	/**
	 * Returns the same array given to setObject, including any in-place edits made through the
	 * table.
	 */
	public PermissionProperty[] getObject() {
		return permissionObject;
	}

	/**
	 * Only the viewer input is reset; permissionObject is kept, so getObject still returns the
	 * previous array.
	 */
	public void clear() {
		if (tableViewer != null)
			tableViewer.setInput(null);
	}

	/**
	 * Set the permission object to render
	 * @param object
	 */
	public void setObject(PermissionProperty[] object) {
		// Stored even before a viewer exists, so getObject and the header listeners see it at
		// once.
		this.permissionObject = object;
		if ( tableViewer != null) {
			tableViewer.setInput(permissionObject);
			tableViewer.getControl().redraw();
		}
	}
}
