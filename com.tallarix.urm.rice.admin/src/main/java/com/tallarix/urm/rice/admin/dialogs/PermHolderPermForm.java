/*
 * Edits one permission holder's explicit settings through a tree of permission objects and a
 * property table, buffering edits per object until saveSettings writes them. setPermissionHolder
 * clears earlier state, builds a fresh UserPermRootNode and pre-fills the buffer for objects the
 * holder already has properties on. A tree selection then flows through refreshFromSelection and
 * refreshFromPermissionObject into fetchFromTempProps, which creates or reuses the cached pair
 * shown in the table. Both isDirty methods, the settings filter and saveSettings read that same
 * tempPropsMap. Widgets exist only after createComposite, so the widget methods check them for
 * null first.
 */
package com.tallarix.urm.rice.admin.dialogs;

import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.urm.core.UpdateException;
import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissions;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.PermissionProperty;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.util.permobj.RoleWithPermSource;
import com.tallarix.urm.core.util.permobj.UserWithPermSource;
import com.tallarix.urm.rice.admin.internal.AbstractRootNodeInfo;
import com.tallarix.urm.rice.admin.internal.PermissionsObjectNode;
import com.tallarix.urm.rice.admin.internal.RootNodeInfo;
import com.tallarix.urm.rice.admin.internal.UserPermRootNode;
import com.tallarix.urm.rice.admin.viewer.DeviceTree;
import com.tallarix.urm.rice.admin.viewer.PermObjPropertyTable;
import com.tallarix.urm.rice.admin.viewer.actions.DeleteSettingsAction;
import com.tallarix.urm.rice.admin.viewer.util.IDirtyStateProvider;
import com.tallarix.urm.rice.admin.viewer.util.PropertiesAggregator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

/**
 * SWT form that holds both a DeviceTree and a PermObjPropertyTable in order to
 * edit a given IPermissionHolder.
 * 
 * Changes made in this dialog, are not applied to the underlying IPermissions
 * objects unless saveSettings() is called.
 *
 */
public class PermHolderPermForm extends AbstractUpdatableDialog implements IDirtyStateProvider, IDialogUpdateListener
{
    /**
     * Holds one object's properties as the holder had them when the pair was built, next to the
     * editable copies handed to the table; slots in the modified array stay null where the
     * aggregated property was null.
     */
    protected class PermissionsPair
    {
        private PermissionProperty[] unmodifiedValues;
        private CompletePermissionProperty[] modifiedValues;

        public PermissionsPair(PermissionProperty[] unmodifiedValues, CompletePermissionProperty[] modifiedValues)
        {
            this.modifiedValues = modifiedValues;
            this.unmodifiedValues = unmodifiedValues;
        }

        public PermissionProperty[] getUnmodifiedValues()
        {
            return unmodifiedValues;
        }
        
        public void setUnmodifiedValues(PermissionProperty[] unmodifiedValues)
        {
            this.unmodifiedValues = unmodifiedValues;
        }
        
        public CompletePermissionProperty[] getModifiedValues()
        {
            return modifiedValues;
        }
        
        public void setModifiedValues(CompletePermissionProperty[] modifiedValues)
        {
            this.modifiedValues = modifiedValues;
        }
    }

  // initialization
  private AbstractRootNodeInfo currentRoot = null;
  private RootNodeInfo rootNodeInfo = null;
  private PropertiesAggregator propAggregator = new PropertiesAggregator();

  // state
  private boolean filterOn = false;

  // widgets
  private DeviceTree devTree = null;
  private PermObjPropertyTable permTable = null;

  // selection
  private IPermissionHolder permHolder = null;
  private IPermissionsService permService = null;
  private IPermissionsAdministration permAdmin = null;
  private Button showWithSettingsButton = null;
    
    private boolean isModifyObjectsAllowed = false;
    private Viewer viewer = null;
    
    private IDialogUpdateListener updateListener;
    
  /**
   * Keyed by permission object identifier. Pairs are added lazily by fetchFromTempProps and
   * dropped only by clear() and saveSettings(), so edits survive moving between tree nodes.
   */
  private Map<String, PermissionsPair> tempPropsMap = new HashMap<>();

  /**
   * Keeps an object node when it has an explicit property, either in its buffered pair or in the
   * holder's stored permissions; keeps a container node when any descendant passes, by recursing
   * through select.
   */
  private ViewerFilter settingsFilter = new ViewerFilter()
  {
    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element)
    {
      // Without a holder the filter hides every node while the checkbox is on.
      if (permHolder == null)
        return false;
      if (element instanceof PermissionsObjectNode)
      {
        IPermissionObject permObj = ((PermissionsObjectNode) element).getPermissionObject();
        // check if persistent properties
        IPermissions permissions = permHolder.getPermissions();
          
        // A buffered pair without explicit entries does not hide the node: the stored permissions
        // below are still checked, so a removed setting keeps the node visible until it is saved.
        if (tempPropsMap.containsKey(permObj.getObjectIdentifier()))
        {
            PermissionsPair props = tempPropsMap.get(permObj.getObjectIdentifier());
            if (props != null) {
                for (PermissionProperty prop : props.getModifiedValues())
                {
                    if (prop != null && prop.isExplicit())
                    {
                    return true;
                    }
                }
            }
        }
      
        if (permissions != null) {
          PermissionProperty[] props = permissions.getPermissions(permObj.getObjectIdentifier());
          if ((props != null) && (props.length > 0))
            for (PermissionProperty prop : props)
            {
              if (prop != null && prop.isExplicit())
              {
                return true;
              }
            }
      	}
      }
      // short circuit search
      if (element instanceof TreeParent)
      {
        TreeParent srcNode = (TreeParent) element;
        if (srcNode.hasChildren())
        {
          TreeObject[] objArray = srcNode.getChildren();
          if (objArray != null)
          {
            for (TreeObject treeObj : objArray)
            {
              if (select(viewer, element, treeObj))
              {
                return true;
              }
            }
            // A parent whose children array is empty yields false, so containers without matching
            // descendants are hidden.
            return false;
          }
        }
      }
      return false;
    }
  };

  /**
   * Rebuilds the context menu from the first selected element; a node that is both a
   * PermissionsObjectNode and a TreeParent with children gets two delete actions, passed false and
   * true respectively.
   */
  protected void populateMenu(TreeViewer viewer, IMenuManager manager)
  {
    if (viewer.getSelection().isEmpty())
      return;
    if (viewer.getSelection() instanceof IStructuredSelection)
    {
      IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
      if (selection.getFirstElement() instanceof TreeObject)
      {
        if (this.permHolder != null)
        {
          if (selection.getFirstElement() instanceof PermissionsObjectNode)
          {
            // These actions report to the listener given to the constructor, whereas
            // removeSettings registers this dialog instead.
            DeleteSettingsAction action = new DeleteSettingsAction(new IPermissionHolder[] { permHolder }, false,
                    permAdmin, viewer);
            action.addUpdateListener(updateListener);
            action.setSelection(selection);
            manager.add(action);
          }

          if (selection.getFirstElement() instanceof TreeParent)
          {
            TreeParent node = (TreeParent) selection.getFirstElement();
            if (node.hasChildren())
            {
              DeleteSettingsAction action = new DeleteSettingsAction(new IPermissionHolder[] { permHolder }, true,
                      permAdmin, viewer);
              action.addUpdateListener(updateListener);
              action.setSelection(selection);
              manager.add(action);
            }
          }
        }
      }
    }
  }

  private void createContextMenu(TreeViewer viewer)
  {
    MenuManager menuMgr = new MenuManager();
    Menu menu = menuMgr.createContextMenu(viewer.getControl());
    menuMgr.addMenuListener(new IMenuListener()
    {
      public void menuAboutToShow(IMenuManager manager)
      {
        populateMenu(viewer, manager);
      }
    });
    // With remove-all-when-shown, the menu is emptied before each display, so populateMenu runs
    // against the selection current at that right-click.
    menuMgr.setRemoveAllWhenShown(true);
    viewer.getControl().setMenu(menu);
  }


  /**
   * Creates an SWT form containing a tree of device/port/process container nodes and a table of permission objects.
   */
  public PermHolderPermForm(IPermissionsAdministration permAdmin, IPermissionsService permService, IDialogUpdateListener updateListener)
  {
      this.updateListener = updateListener;
      this.devTree = new DeviceTree("PermHolderForm");
      this.permTable = new PermObjPropertyTable();
      this.permService = permService;
      this.permAdmin = permAdmin;
      // The modify right is read once here. The resource string is the service primary ID followed
      // by ".admin,permobj", so a primary ID of X gives "X.admin,permobj", checked for the action
      // "modifyobj".
      this.isModifyObjectsAllowed = permService.isAllowed(permService.getServicePrimaryID() + 
          ".admin" + "," + "permobj", "modifyobj");
  }

  /**
   * @return SWT composite with a device tree and a permission object property table.
   */
  public Composite createComposite(Composite parent, int style)
  {
    Composite dialogTop = new Composite(parent, style);
    dialogTop.setLayout(new GridLayout(1, true));

    SelectionListener filterSelListener = new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        updateFilterState();
      }
    };

    // Toggling this checkbox only calls updateFilterState, which adds or removes settingsFilter.
    showWithSettingsButton = new Button(dialogTop, SWT.CHECK);
    showWithSettingsButton.setText("Only devices with settings");
    showWithSettingsButton.setSelection(false);
    showWithSettingsButton.addSelectionListener(filterSelListener);
    showWithSettingsButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

    SashForm dialogContents = new SashForm(dialogTop, SWT.VERTICAL | SWT.BORDER);
    dialogContents.setLayout(new FillLayout());
    dialogContents.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

    final TreeViewer permObjTreeViewer = devTree.createTreeViewer(dialogContents, SWT.VERTICAL | SWT.BORDER, this, false);
      
    // The Delete key handler is registered only for users with the modify right; otherwise the key
    // does nothing.
    if (isModifyObjectsAllowed) {
        permObjTreeViewer.getControl().addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.character == SWT.DEL) {
                    removeSettings(permObjTreeViewer.getSelection());
                }
             }
        });
    }
      
    createContextMenu(permObjTreeViewer);
    permObjTreeViewer.addSelectionChangedListener(new ISelectionChangedListener()
    {
      public void selectionChanged(SelectionChangedEvent event)
      {
        refreshFromSelection(event.getSelection());
      }
    });

    // The table receives the service's allow-by-default flag; the returned viewer is kept in a
    // field so later refreshes can disable it again.
    Viewer Viewer = this.permTable.createViewer(dialogContents, SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION, permService.isAllowByDefault());
    this.viewer = Viewer;
    if (!this.isModifyObjectsAllowed)
        this.viewer.getControl().setEnabled(false);
      
    // Splits the sash evenly between tree and table.
    dialogContents.setWeights(new int[] { 50, 50 });
    // Sets initial enablement; before a holder is set, the tree, checkbox and table all start
    // disabled.
    updateFilterState();
    return dialogTop;
  }

  /**
   * Remove the selected settings.
   * 
   * @param selection
   */
  public void removeSettings(ISelection selection)
  {
    // Unlike table edits, deletion runs immediately through the action rather than being buffered
    // in tempPropsMap.
    if ((selection == null) || (!(selection instanceof IStructuredSelection)))
      return;
    // No viewer is passed, and this dialog is the update listener, so dialogUpdated forwards the
    // result to this dialog's own listeners.
    DeleteSettingsAction delSet = new DeleteSettingsAction(new IPermissionHolder[] { permHolder }, false, permAdmin,
        null);
    delSet.setSelection((IStructuredSelection) selection);
    delSet.addUpdateListener(this);
    delSet.run();
  }

  /**
   * Enables controls only for a holder with a non-null ID. filterOn mirrors whether settingsFilter
   * is installed, so the filter is added or removed once per checkbox transition.
   */
  protected void updateFilterState()
  {
    if ((devTree == null) || (devTree.getTreeViewer() == null)) return;
    if (devTree.getTreeViewer().getControl().isDisposed()) return;
    if (showWithSettingsButton == null) return;
    // A holder whose ID is null is treated like no holder at all.
    devTree.getTreeViewer().getControl().setEnabled((this.permHolder != null) && (this.permHolder.getHolderID() != null));
    showWithSettingsButton.setEnabled((this.permHolder != null) && (this.permHolder.getHolderID() != null));
    // The property table stays read-only without the right to modify objects.
    permTable.getTableViewer().getControl().setEnabled(this.isModifyObjectsAllowed && (this.permHolder != null) && (this.permHolder.getHolderID() != null));
    if (!showWithSettingsButton.getSelection())
    {
      if (filterOn)
      {
        try
        {
          // An SWTException is swallowed, and filterOn is still updated so the flag follows the
          // checkbox.
          devTree.getTreeViewer().removeFilter(settingsFilter);
        }
        catch (SWTException e)
        { // ignore
        }
        filterOn = false;
      }
    }
    else
    {
      if (!filterOn)
      {
        try
        {
          devTree.getTreeViewer().addFilter(settingsFilter);
        }
        catch (SWTException e)
        {
        }					// ignore
        filterOn = true;
      }
    }
  }

  /**
   * Resets all state and clears any displayed permissions.
   */
  public void clear()
  {
      // Buffered, unsaved edits are discarded here, not written.
      this.tempPropsMap.clear();
      this.permHolder = null;
      if (permTable != null)
          permTable.clear();
      updateFilterState();
  }

  /**
   * @param root top node of the tree hierarchy.
   */
  public void setDeviceRoot(RootNodeInfo root)
  {
    // The root node is rebuilt only when a different RootNodeInfo instance arrives; the tree is
    // re-pointed at currentRoot either way.
    if (rootNodeInfo != root)
    {
      AbstractRootNodeInfo oldRoot;
      rootNodeInfo = root;
      oldRoot = currentRoot;
      // The previous UserPermRootNode is closed before it is replaced.
      if (oldRoot instanceof UserPermRootNode)
        oldRoot.close();
      // Called before any holder is set, the node gets null permissions; setPermissionHolder later
      // builds it again with the holder's permissions.
      currentRoot = new UserPermRootNode(permAdmin, root, permHolder != null ? permHolder.getPermissions() : null);
    }
    if (devTree != null)
    {
        devTree.setRootInfo(this.currentRoot);
    }
  }

  /**
   * Sets the permission holder to edit and rebuilds the tree for it.
   * 
   * @param holder the user or role whose permissions are shown
   */
  public void setPermissionHolder(IPermissionHolder holder)
  {
      // clear() runs first and calls updateFilterState while the holder is still null; the final
      // updateFilterState call re-enables the controls.
      this.clear();
      this.permHolder = holder;
      if (devTree != null) {
          AbstractRootNodeInfo oldRoot;
          oldRoot = this.currentRoot;
          if (oldRoot instanceof UserPermRootNode)
              oldRoot.close();
          // rootNodeInfo is whatever setDeviceRoot last stored and can still be null here.
          currentRoot = new UserPermRootNode(permAdmin, rootNodeInfo, permHolder != null ? permHolder.getPermissions() : null);
          devTree.setRootInfo(this.currentRoot);
          if (this.permHolder != null) {
              IPermissions permissions = this.permHolder.getPermissions();
              if (permissions != null) {
                  // Several properties can share one object ID, so the set fills each object once;
                  // three properties on two objects give two fetch calls.
                  Set<String> objectIDs = new HashSet<String>();
                  PermissionProperty[] props = permissions.getPermissions();
                  if (props != null) {
                      for (PermissionProperty prop : props) { 
                          objectIDs.add(prop.getObjectID());
                      }
                  }
                  for (String objectID : objectIDs) {
                      if (objectID != null) {
                           // Objects that have no node in the current tree get no buffer entry.
                           PermissionsObjectNode objNode = currentRoot.getEntry(objectID);
                           if (objNode != null) {
                               // Pre-filling keeps each object's stored properties in
                               // tempPropsMap, which isDirty(Object) needs to report
                               // STATE_EXISTING.
                               this.fetchFromTempProps(objNode.getPermissionObject());
                           }
                       }
                  }
              }
          }
          if (devTree.getTreeViewer() != null)
            // the given user or group has changed. Permission objects for the selected user or group have changed.
            devTree.getTreeViewer().refresh();
      }
      // Reloads the table for whatever selection the refreshed tree still has, or clears it.
      if (this.permTable != null && devTree.getTreeViewer() != null) {
          this.refreshFromSelection(devTree.getTreeViewer().getSelection());
      }
      this.updateFilterState();
  }
  
  /**
   * When a tree node is selected, refresh the permission table. Invoked through selectionChanged viewer event.
   * @param selection
   */
  public void refreshFromSelection(ISelection selection)
  {
      // Non-structured selections leave the table unchanged; any non-object node clears it through
      // the null path.
      if (selection instanceof IStructuredSelection)
      {
          Object firstElement = ((IStructuredSelection) selection).getFirstElement();
          if (firstElement instanceof PermissionsObjectNode)
          {
              PermissionsObjectNode treeNode = (PermissionsObjectNode) firstElement;
              refreshFromPermissionObject(treeNode.getPermissionObject());
          }
          else 
          { 
              refreshFromPermissionObject(null); 
          }
      }
  }
  
  /**
   * Returns the cached pair or builds one. A null result from the aggregator is not cached, so
   * later calls try again. permHolder must be non-null, since its permissions are read directly.
   */
  private PermissionsPair fetchFromTempProps(IPermissionObject object) {
      CompletePermissionProperty[] objectProps = propAggregator.getAggregatedProperties(object);
      if (objectProps == null)
          return null;
      else {

          PermissionsPair bothValues;

          CompletePermissionProperty[] userValues;
          PermissionProperty[] unmodifiedValues;

          bothValues = this.tempPropsMap.get(object.getObjectIdentifier());

          if (bothValues == null) {
              userValues = new CompletePermissionProperty[objectProps.length];
              IPermissions permissions = permHolder.getPermissions();
              // With no IPermissions object, the unmodified side is an empty array rather than
              // null.
              unmodifiedValues = permissions == null ? new PermissionProperty[] {} : permissions.getPermissions(object.getObjectIdentifier());
              for (int i = 0; i < objectProps.length; i++) {
                  if (objectProps[i] != null) {
                      // State choice: an explicit stored state is kept as is; otherwise the
                      // effective permission from permService becomes MASK_ALLOWED or 0;
                      // MASK_USE_DEFAULT remains only when no service is set. For example, an
                      // allowed property with no explicit stored value starts as MASK_ALLOWED.
                      int state = PermissionProperty.MASK_USE_DEFAULT;
                      
                      PermissionProperty currentUserValue = permissions == null ? null : permissions.getPermissions(objectProps[i].getObjectID(), objectProps[i].getPropertyID());
                      if ((currentUserValue != null) && currentUserValue.isExplicit()) {
                          state = currentUserValue.getPropertyState();
                      } else if (this.permService != null) {
                          boolean allowed = this.permService.isAllowed(permHolder, objectProps[i].getObjectID(), objectProps[i].getPropertyID());
                          if (allowed)
                              state = PermissionProperty.MASK_ALLOWED;
                          else
                              state = 0;
                      }
                      // Each editable entry carries the holder ID and the aggregated property's
                      // info, ID and display name; null aggregated entries leave null slots that
                      // the readers skip.
                      userValues[i] = new CompletePermissionProperty(permHolder.getHolderID(), objectProps[i].getInfo(), objectProps[i].getPropertyID(), objectProps[i].getPropertyDisplayName(), state );
                  }
              }
              bothValues = new PermissionsPair(unmodifiedValues, userValues);
              this.tempPropsMap.put(object.getObjectIdentifier(), bothValues);
              return bothValues;

          } else {
              return bothValues;
          }
      }
  }

  /**
   * When a tree node is selected, refresh the permission table. Invoked through selectionChanged viewer event.
   * 
   * @param object
   */
  public void refreshFromPermissionObject(IPermissionObject object)
  {

    PermissionsPair bothValues;

    // Before createComposite, permTable is already non-null, but viewer and the tree viewer used
    // below are not yet created.
    if (this.permTable == null) return;
    
    //If the object is NULL (some objects return an empty selection) or no permission holder is set then clear table
    if (object == null || permHolder == null){
        this.permTable.clear();
        return;
    }else{
        bothValues = fetchFromTempProps(object);
        if (bothValues == null){
            this.permTable.clear();
            return;
        }
    }

    
    
    // The table receives the cached array itself, so the entries that isDirty and saveSettings
    // read are the ones shown here.
    this.permTable.setObject(bothValues.getModifiedValues());
    // Keeps the table disabled after loading new content when the modify right is missing.
    if (!this.isModifyObjectsAllowed)
        this.viewer.getControl().setEnabled(false);

    // Refreshing with label updates lets tree decorations recompute from isDirty(Object), since
    // this dialog was passed to the tree as its dirty-state provider.
    this.devTree.getTreeViewer().refresh(true);
    
  }

  /** 
   * For the superclass. Checks if any of the objects in the table have been modified.
   * @return true if some objects have been modified
   */
  public boolean isDirty()
  {
      
    // Without a holder or the modify right, nothing counts as dirty, and saveSettings would not
    // write anyway.
    if ((permHolder == null) || (!isModifyObjectsAllowed))
    {
      return false;
    }

    // Any non-null dirty entry in any buffered pair makes the whole form dirty, including pairs of
    // objects not currently shown.
    for (PermissionsPair pair : this.tempPropsMap.values())
        for (CompletePermissionProperty prop : pair.getModifiedValues()) 
      if ((prop != null) && prop.isDirty())
      {
        return true;
      }
    return false;
  }


  /* (non-Javadoc)
   * @see com.tallarix.urm.rice.admin.viewer.util.IDirtyStateProvider#isDirty(java.lang.Object)
   */
  @Override
  public int isDirty(Object element)
  {
    // bit flags: 0x1 pending changes, 0x2 adding, 0x4 deleting, 0x10 existing properties
    int dirtyState = NOT_DIRTY;
    // Tree nodes are unwrapped so nodes and bare permission objects are looked up by the same
    // identifier; objects without a buffered pair report NOT_DIRTY.
    if (element instanceof PermissionsObjectNode) element = ((PermissionsObjectNode) element).getPermissionObject();
    if (element instanceof IPermissionObject)
    {
        PermissionsPair props = this.tempPropsMap.get(((IPermissionObject) element).getObjectIdentifier());
      if (props != null)
      {
          boolean hasExisting = false;
          
          if ((props.getUnmodifiedValues() != null) && (props.getUnmodifiedValues().length > 0)) {
              for (PermissionProperty prop : props.getUnmodifiedValues())
              {
                  // Only stored explicit properties belonging to this exact object identifier
                  // count as existing settings.
                  if (prop.isExplicit() && ((IPermissionObject)element).getObjectIdentifier().equals(prop.getObjectID()))
                  {
                      hasExisting = true;
                      break;
                  }
              }
          }
          
          boolean hasNow = false;
          // The loop keeps scanning past dirty non-explicit entries and stops at the first dirty
          // explicit one, so hasNow means some edited entry is now explicit.
          for (CompletePermissionProperty prop : props.getModifiedValues())
        if ((prop != null) && prop.isDirty())
        {
          dirtyState |= DIRTY_MASK;
          if (prop.isExplicit())
          {
              hasNow = true;
              break;
          }
        }
        if (hasExisting)
            dirtyState |= STATE_EXISTING;

        // Untouched objects return only STATE_EXISTING or nothing, without the added or removed
        // flags.
        if ((dirtyState & DIRTY_MASK) == 0){
            return dirtyState;
        }
        
        // Example: an object with a stored explicit setting whose entries were all edited back to
        // non-explicit gives DIRTY_MASK, STATE_EXISTING and STATE_REMOVED; an object with no
        // stored setting that gains an explicit one gives DIRTY_MASK and STATE_ADDED.
        if ((!hasExisting) && hasNow){
            dirtyState |= STATE_ADDED;
        }else if (hasExisting && !hasNow){
            dirtyState |= STATE_REMOVED;
        }  
      }
    }
    return dirtyState;
  }

  /**
   * From the superclass.  Updates the IPermissions object with all of the modified properties in the table.
   */
  public boolean saveSettings() throws UpdateException
  {
      //If the user doesn't have permission to modify objects then we return...
      if (!this.isModifyObjectsAllowed)
          return false;
      
      // True tells the caller to reload. It stays true when the map is empty or the holder is
      // neither a UserWithPermSource nor a RoleWithPermSource.
      boolean reloadRequired = true;

    // Every buffered pair is written with its full modified array, including pairs with no dirty
    // entries.
    for (Map.Entry<String, PermissionsPair> entry : this.tempPropsMap.entrySet())
    {
        if (entry != null){
            //Update the permissions
            this.permAdmin.updatePermissions(this.permHolder.getHolderID(), entry.getValue().getModifiedValues(), null);
            
            // The holder object reloads after each written pair, so its permissions reflect what
            // has been written so far.
            if (permHolder instanceof UserWithPermSource){
                ((UserWithPermSource) permHolder).reload();//Reload the user object for the new permissions
                reloadRequired = false;
            }else if (permHolder instanceof RoleWithPermSource){
                ((RoleWithPermSource) permHolder).reload();//Reload the role object for the new permissions
                reloadRequired = false;
            }
            
        }
    }
    // Reached only if no update threw; an UpdateException leaves every buffered pair in place,
    // including ones already written.
    this.tempPropsMap.clear();
    
    return reloadRequired;
  }
  
  /**
   * Fires for deletions started through removeSettings and hands them on to this dialog's
   * registered listeners.
   */
  @Override
  public void dialogUpdated(Object updatedObject)
  {
      this.notifyUpdateListeners(updatedObject);
  }
}
