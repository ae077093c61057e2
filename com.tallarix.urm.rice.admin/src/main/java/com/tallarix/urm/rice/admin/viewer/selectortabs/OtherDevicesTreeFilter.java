/*
 * Filters and builds the tree of acknowledged objects shown in a selector tab, showing or hiding
 * nodes by an option picked in a read-only combo and by a free-text name filter.
 * createTreeViewerAndFilter builds the text field, combo and tree, attaches this object as a
 * viewer filter, and defers loading tree data until a paint happens while the tree is visible. The
 * two missing options compare each node's object identifier with the IDs in the standard tree's
 * root info, cached in a set that is rebuilt lazily after each data reload.
 * createTreeViewerAndFilter must run before refreshTreeData or selectionComboChanged, since it
 * sets the services and the combo they use.
 */
package com.tallarix.urm.rice.admin.viewer.selectortabs;

import com.tallarix.rice.dashboardsuite.tree.SortedTreeParent;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.ui.NameViewerFilter;
import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.rice.admin.dialogs.IDialogUpdateListener;
import com.tallarix.urm.rice.admin.internal.PermissionsObjectNode;
import com.tallarix.urm.rice.admin.viewer.DeviceTree;
import com.tallarix.urm.rice.admin.viewer.actions.DeleteSettingsAction;
import com.tallarix.urm.rice.admin.viewer.util.IDirtyStateProvider;

import java.util.Collection;
import java.util.HashSet;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;

public class OtherDevicesTreeFilter extends ViewerFilter {

    /**
     * Tree this filter is attached to and which refreshTreeData rebuilds; the standard tree is
     * only read for its root info IDs.
     */
    private DeviceTree otherTree;
    private DeviceTree standardTree;
    /**
     * IDs from the standard tree; an element whose ID is absent counts as missing. Null until the
     * first refresh.
     */
    private Collection<String> exclusionList;
    /**
     * Set once refreshTreeData has loaded data while the tree was visible; until then each paint
     * of the container retries the load.
     */
    private boolean refreshed = false;
    /**
     * Cleared after each data reload so the next select call rebuilds exclusionList before
     * filtering.
     */
    private boolean listRefreshed = false;
    
    /**
     * Option codes held in currentSetting; each pairs with the combo label below it, and
     * selectionComboChanged maps a label to its code.
     */
    protected static final int OPT_SHOW_ALL_ACK = 1;
    protected static final int OPT_SHOW_ALL_SET = 2;
    protected static final int OPT_SHOW_ORPH_DEV = 3;
    protected static final int OPT_SHOW_ORPH_SET = 4;
    protected static final String SHOW_ALL_ACK = "Show all acknowledged";
    protected static final String SHOW_ALL_SET = "Show all saved settings";
    protected static final String SHOW_ORPH_DEV = "Show missing acknowledged";
    protected static final String SHOW_ORPH_SET = "Show missing with settings";
    
    /**
     * Main constructor must supply other tree and standard tree.
     * The standard tree is used for its root info to get the list of ids.  
     * @param otherTree
     * @param standardTree
     */
    public OtherDevicesTreeFilter(DeviceTree otherTree, DeviceTree standardTree) {
        this.otherTree = otherTree;
        this.standardTree = standardTree;
    }
    
    /**
     * Called to refresh the filter list.
     */
    public void refresh(){
        // Marked refreshed before the set is filled, so select does not call refresh again for
        // this data load.
        listRefreshed = true;
        exclusionList = new HashSet<String>();
        exclusionList.addAll(standardTree.getRootInfo().getObjectIDs());
    }
    
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Show all acknowledged bypasses every test, including the recursive child check below.
		if(currentSetting == OPT_SHOW_ALL_ACK){
			return true;
		}
		
		// A PermissionsObjectNode returns directly on its own settings flag; any other element
		// falls through to the child check.
		if (currentSetting == OPT_SHOW_ALL_SET){
			if (element instanceof PermissionsObjectNode){
				return ((PermissionsObjectNode)element).isContainsSettings();
			}
		} else {
			if(!listRefreshed){
			    refresh();
			}

		    // With no IDs to compare against, nothing can count as missing, so every element is
		    // shown.
		    if(exclusionList == null || exclusionList.isEmpty())
			{
			    return true;
			}

			// Example: standard IDs {A, B}; a node with ID C is missing and shown under Show
			// missing acknowledged, but under Show missing with settings only if it holds
			// settings. A node with ID A falls through to the child check.
			if (element instanceof PermissionsObjectNode && //Only apply ID filter to PERM objects
			        !exclusionList.contains(((PermissionsObjectNode) element).getPermissionObject().getObjectIdentifier()))
			{
				if (currentSetting == OPT_SHOW_ORPH_SET){
					return ((PermissionsObjectNode)element).isContainsSettings();
				}

				return true;
			}
		}

		//If it is a parent that still has children, we want to return true for it are so are each of the children.  
		//If every child is to be filtered, then we can filter the parent as well.  
		if(element instanceof TreeParent && ((TreeParent)element).hasChildren()){
			// Recursive: a parent stays visible if any child passes, so a deep tree is walked
			// until the first passing descendant.
			for(TreeObject obj : ((TreeParent)element).getChildren()){
				if(obj != null && select(viewer, element, obj)){
					return true;
				}
			}
		}else{
			// A leaf that failed the tests above, or a parent with no children, is hidden.
			return false;
		}
		
		return false;
	}
	
	/**
	 * Starts at show-all so select passes everything before the combo is built.
	 */
	private int currentSetting = OPT_SHOW_ALL_ACK;
	private ComboViewer selectionCombo;
	private IPermissionsService permService;
	private IPermissionsAdministration permAdmin;
	private IDialogUpdateListener updateListener;
	
	/**
	 * Main driver method to create the tree and it's filter.  Accepts a styled composite to contain the tree viewer.
	 * 
	 * @param parent
	 * @param treeStyle
	 * @return the styled composite to draw to the screen
	 */
	public Control createTreeViewerAndFilter(Composite parent, int treeStyle, IPermissionsService service, IPermissionsAdministration permAdmin, 
	        IDirtyStateProvider dsProvider, IDialogUpdateListener listener){
		// Kept for refreshTreeData, populateMenu and the delete actions, which run after this
		// method returns.
		this.updateListener = listener;
		this.permService = service;
		this.permAdmin = permAdmin;
		
		Composite top = new Composite(parent, SWT.NONE);
		top.setLayout(new GridLayout(1, false));
	
		final OtherDevicesTreeFilter filter = this;
		/*
		 * Define a new filter field so that the user can search for devices by name
		 */
		final NameViewerFilter filter_name = new NameViewerFilter();
		//Draw a text field to the screen and attach to it a listener which will update the viewFilter field on any changes.
		final Text filterText = new Text(top, SWT.BORDER | SWT.SINGLE);
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		filterText.addModifyListener(new ModifyListener(){
			@Override
			public void modifyText(ModifyEvent e) {
				// The name filter is one of several viewer filters; JFace shows an element only
				// when every filter selects it, so this refresh combines the typed name with the
				// combo option.
				if(filter_name != null){
					filter_name.setName(filterText.getText());
					if (filter.otherTree != null) {
						filter.otherTree.getTreeViewer().refresh();
					}
				}
			}
		});
		
		selectionCombo = new ComboViewer(top, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		selectionCombo.setContentProvider(new ArrayContentProvider());
		selectionCombo.setInput(new String[]{SHOW_ALL_ACK, SHOW_ALL_SET, SHOW_ORPH_DEV, SHOW_ORPH_SET});
		// Setting and combo selection start in agreement; selectionComboChanged skips a refresh
		// when the label matches the current code.
		currentSetting = OPT_SHOW_ALL_ACK;
		selectionCombo.setSelection(new StructuredSelection(SHOW_ALL_ACK));
		selectionCombo.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				selectionComboChanged();
			}
		});
		selectionCombo.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		
		TreeViewer tv = otherTree.createTreeViewer(top, treeStyle, dsProvider, true);
		tv.addFilter(filter_name);
		tv.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Data is loaded on paint, not here, because refreshTreeData does nothing until the tree
		// is visible; the refreshed flag stops repeated reloads.
		top.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
		        if(!refreshed){
		            refreshTreeData();
		        }
		    }
   	    });
		
		tv.addFilter(this);

		// A parent that is a SortedTreeParent decides its children's order with its own
		// comparator; otherwise names compare ignoring case, and non-tree elements use the default
		// sorter.
		tv.setSorter(new ViewerSorter() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				if (e1 instanceof TreeObject && e2 instanceof TreeObject) {
					if (((TreeObject)e1).getParent() instanceof SortedTreeParent) {
						return ((SortedTreeParent)((TreeObject)e1).getParent()).getComparator().compare(
								((TreeObject)e1), ((TreeObject)e2));
					}
					
					return ((TreeObject)e1).getDisplayName().compareToIgnoreCase(((TreeObject)e2).getDisplayName());
				}
				else {
					return super.compare(viewer, e1, e2);
				}
			}
		
		});

		// The resource string is the service primary ID followed by ".admin,permobj"; without the
		// modifyobj right the tree gets no context menu.
		if (permService.isAllowed(permService.getServicePrimaryID() + ".admin," + "permobj", "modifyobj")) {
			createContextMenu(tv);
		}

		return top;
	}
	
	public void refreshTreeData(){
	    // If the tree is missing or hidden, refreshed stays false so the next paint tries again.
	    if(otherTree != null && otherTree.getTreeViewer() != null && otherTree.getTreeViewer().getTree().isVisible()){
            refreshed = true;
	        // Rebuilds the tree from every acknowledged object, then clears listRefreshed so
	        // select recomputes the exclusion IDs before the viewer refresh re-filters.
	        IPermissionObject[] objs = permAdmin.getAllAcknowledgedObjects(null);
	        otherTree.buildFromPermissionObjects(objs);
    		listRefreshed = false;
	        otherTree.getTreeViewer().refresh();
	    }else{
	        refreshed = false;
	    }
	}

	/**
	 * Matches the combo's text against each label and refreshes the viewer only when the option
	 * actually changes; any exception is printed and the old option stays.
	 */
	protected void selectionComboChanged() {
		try {
			if (currentSetting != OPT_SHOW_ALL_ACK && SHOW_ALL_ACK.equals(selectionCombo.getCombo().getText())) {
				currentSetting = OPT_SHOW_ALL_ACK;
				otherTree.getTreeViewer().refresh();
			} else if (currentSetting != OPT_SHOW_ALL_SET && SHOW_ALL_SET.equals(selectionCombo.getCombo().getText())) {
				currentSetting = OPT_SHOW_ALL_SET;
				otherTree.getTreeViewer().refresh();
			} else if (currentSetting != OPT_SHOW_ORPH_DEV && SHOW_ORPH_DEV.equals(selectionCombo.getCombo().getText())) {
				currentSetting = OPT_SHOW_ORPH_DEV;
				otherTree.getTreeViewer().refresh();
			} else if (currentSetting != OPT_SHOW_ORPH_SET && SHOW_ORPH_SET.equals(selectionCombo.getCombo().getText())) {
				currentSetting = OPT_SHOW_ORPH_SET;
				otherTree.getTreeViewer().refresh();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void populateMenu(TreeViewer viewer, IMenuManager manager) {

		// With nothing selected the menu is left empty, since the manager removes all items before
		// each show.
		if (viewer.getSelection().isEmpty()) {
			return;
		}
		
		if (viewer.getSelection() instanceof IStructuredSelection) {
			IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
			// Only the first selected element decides which actions appear.
			if (selection.getFirstElement() instanceof TreeObject) {
				if (selection.getFirstElement() instanceof PermissionsObjectNode) {
					DeleteSettingsAction action = new DeleteSettingsAction(false, permAdmin, viewer);
					action.addUpdateListener(updateListener);
					action.setSelection(selection);
					manager.add(action);
				}
				// A node that is both a PermissionsObjectNode and a parent with children gets both
				// delete actions, one built with false and one with true.
				if (selection.getFirstElement() instanceof TreeParent &&
						((TreeParent)selection.getFirstElement()).hasChildren()) {
					DeleteSettingsAction action = new DeleteSettingsAction(true, permAdmin, viewer);
					action.addUpdateListener(updateListener);
					action.setSelection(selection);
					manager.add(action);
				}
			}
		}
	}
	
	private void createContextMenu(final TreeViewer viewer) {
		MenuManager menuMgr = new MenuManager();
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				populateMenu(viewer, manager);
			}
		});
		// Makes the manager clear the menu before each show, so populateMenu rebuilds it for the
		// current selection every time.
		menuMgr.setRemoveAllWhenShown(true);
		viewer.getControl().setMenu(menu);
	}
   	
}
