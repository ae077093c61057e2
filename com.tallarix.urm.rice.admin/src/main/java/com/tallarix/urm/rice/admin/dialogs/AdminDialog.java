package com.tallarix.urm.rice.admin.dialogs;

import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.IMultipleSourceService;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.IUserListener;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.rice.admin.URMAdminActivator;
import com.tallarix.urm.rice.admin.internal.PermissionsObjectNode;
import com.tallarix.urm.rice.admin.internal.RootNodeInfo;
import com.tallarix.urm.rice.admin.viewer.DeviceTree;
import com.tallarix.urm.rice.admin.viewer.IPermissionHolderNode;
import com.tallarix.urm.rice.admin.viewer.UserTree;
import com.tallarix.urm.rice.admin.viewer.actions.AllowCustomPermissionsAction;
import com.tallarix.urm.rice.admin.viewer.actions.DeleteUserAction;
import com.tallarix.urm.rice.admin.viewer.selectortabs.DetectedDevicesTree;
import com.tallarix.urm.rice.admin.viewer.selectortabs.OtherDevicesTreeFilter;
import com.tallarix.urm.rice.admin.viewer.selectortabs.UserTreeSelectorTab;
import com.tallarix.urm.rice.admin.viewer.util.IMessageProviderWithUpdate;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Dialog that provides an administration interface for
 * configuring permissions.
 * 
 */
public class AdminDialog extends TitleAreaDialog implements IDialogUpdateListener, IMessageProviderWithUpdate, IUserListener {
	
	/** Title image to be presented **/
	private Image titleImage;

	/** device tree shown on the Tools tab **/
	protected DeviceTree otherTree = null;
	/** Permission object form for the Tools tab. **/
	protected PermObjForm otherDialog=null;

	
	private DeviceTree devTree=null;
	private UserTreeSelectorTab userTreeTab=null;
	/** User tree that contains only the users/roles from the permissions database **/
	protected UserTree userRoleTree = null;	
	/** Page that contains the user/role tree content **/
	protected TabItem usersItem = null;
	/** Folder containing the various trees that can be selected (Devices, Users/Roles, etc) **/
	protected TabFolder tabFolder=null;
	
	/** Permission object dialog. **/
	private PermObjForm objectDialog=null;
	/** Permission holder dialog **/	
	protected PermHolderForm userDialog=null;
	/** Map of tab items to the associated editor control used for each tab page **/
	protected Map<TabItem, Control> tabToEditorMap = null;

	/** Permissions administration bean, used to query current status and perform various operations **/
	protected IPermissionsAdministration permAdmin;
	/** Permissions service for the operation **/
	protected IPermissionsService permService;
	
	/** detected devices tab control **/
	private DetectedDevicesTree detectedFilter=null;
	
	protected OtherDevicesTreeFilter otherFilter = null;
	
	/** Container for the busy indicator below the trees **/
	private Composite busyComp=null;
	/** True once permissions were changed, so the dirty message is shown **/
	private boolean dirtyMessage=false;
	/** stack of current tasks. Each string entry contains the task name **/
	private Stack<String> taskStack = new Stack<String>();
	/** progress indicator over the action bars **/
	private ProgressIndicator busyIndicator = null;
	/** label for the busy indicator.  The text will change with the action **/
	private Label busyIndicatorLabel = null;
	/** Container holding the editor control of each tab page **/	
	protected Composite editorArea = null;
	/** stack layout showing the editor of the selected tab **/
	private StackLayout editorLayout = null;

	
	/** True if the currently logged in user is allowed to modify users **/
	private boolean isModifyUserAllowed = false;
	/** True if the currently logged in user is allowed to modify objects **/
	protected boolean isModifyObjectsAllowed = false;
	/** True if the currently logged in user is allowed to modify roles **/
	private boolean isModifyRoleAllowed = false;
	
	/** the title of the user/role tab **/
	private String usersTitle="Users";
	
	/** Message shown when permissions are changed.**/
	protected static final String DIRTY_MESSAGE = "Note: Changes to permissions take effect the next time the user signs in.";
	/** Standard message of dialog.**/
	protected static final String DEFAULT_MESSAGE = "This dialog allows administrators to configure device rights for various users and user/group rights for various devices.";
	
	public static final int VIEW_NONE=0;
	/** Opens dialog to Devices tab **/
	public static final int VIEW_DEVICES=1;
	/** Opens dialog to Users tab **/
	public static final int VIEW_USERS=2;
	/** Opens dialog to other page **/
	public static final int VIEW_OTHER=3;
	
	/** The default layout **/
	public static final String DEFAULT_LAYOUT = "default";
	
	/** the view we're going to open to **/
	private int initialView=VIEW_NONE;
	/** the current layout  **/
	private String layout;
	/**
	 * Default constructor.  Structured elements are not created until contents are created.
	 * @param parent Parent shell.
	 * @param permAdmin Permissions administration.
	 * @param permService Permissions service.
	 */
	public AdminDialog(Shell parent, IPermissionsAdministration permAdmin, IPermissionsService permService) {
		this(parent, permAdmin, permService, DEFAULT_LAYOUT);
	}

	
	/**
	 * Constructor with initial view set.
	 * @param parent Parent shell.
	 * @param permAdmin Permissions administration.
	 * @param permService Permissions service.
	 * @param viewToOpen index of initial view to open. (See static fields)
	 */
	public AdminDialog(Shell parent, IPermissionsAdministration permAdmin, IPermissionsService permService, int viewToOpen) {
		this(parent, permAdmin, permService, DEFAULT_LAYOUT);
		
		// Set after delegation and read in createDialogArea, when the tabs are built.
		this.initialView = viewToOpen;
	}

	/**
	 * Constructor with initial object selected.
	 * @param parent Parent shell.
	 * @param permAdmin Permissions administration.
	 * @param permService Permissions service.
	 * @param permObj initial permission object to select.
	 */
	public AdminDialog(Shell parent, IPermissionsAdministration permAdmin, IPermissionsService permService, IPermissionObject permObj) {
		this(parent, permAdmin, permService, permObj, DEFAULT_LAYOUT);
	}
	
	/**
	 * Constructor with initial object selected.  
	 * This selects the permission object after the dialog gets set up.
	 * @param parent Parent shell.
	 * @param permAdmin Permissions administration.
	 * @param permService Permissions service.
	 * @param permObj initial permission object to select.
	 * @param layout preferred layout.
	 */
	public AdminDialog(Shell parent, IPermissionsAdministration permAdmin, IPermissionsService permService, IPermissionObject permObj, String layout) {
		this(parent, permAdmin, permService, layout);

		// The delegated constructor has already built the object form when viewobj is granted, so
		// the object can be selected before the dialog opens. Without that right permObj is
		// ignored.
		if (objectDialog != null) {
			devTree.setSelectedObject(permObj);
			objectDialog.setSelectedObject(permObj, true);
		}
	}

	/**
	 * Constructor with initial holder selected.
	 * @param parent Parent shell.
	 * @param permAdmin Permissions administration.
	 * @param permService Permissions service.
	 * @param holder initial holder to select.
	 */
	public AdminDialog(Shell parent, IPermissionsAdministration permAdmin, IPermissionsService permService, IPermissionHolder holder) {
		this(parent, permAdmin, permService, DEFAULT_LAYOUT);
		
		// Without the viewuser right there is no form and the holder is ignored.
		if (userDialog != null) {
			userDialog.setPermissionHolder(holder);
		}
	}

	/**
	 * Constructor with layout.  Structured elements are not created until contents are created.
	 * @param parent Parent shell.
	 * @param permAdmin Permissions administration.
	 * @param permService Permissions service.
	 * @param layout preferred layout.
	 */
	public AdminDialog(Shell parent, IPermissionsAdministration permAdmin, IPermissionsService permService, String layout) {
		super(parent);
		setShellStyle(getShellStyle() |SWT.MIN|SWT.MAX|SWT.CLOSE);

		this.permAdmin = permAdmin;
		this.permService = permService;
		this.layout = layout;
		// The active data source is remembered so that userChanged can tell a switch of source
		// from a change of user alone.
		if (permService instanceof IMultipleSourceService) {
			dataSourceID = ((IMultipleSourceService)permService).getActiveSource().getSourceID();
		}
		
		// These flags are read once here. userChanged computes them again and closes the dialog if
		// any differ, so the buttons and key listeners built from them always match the current
		// rights. Object edits need only modifyobj; user and role edits also need profile data
		// that is not read only.
		isModifyObjectsAllowed = permService.isAllowed(permService.getServicePrimaryID()+".admin,"+"permobj", "modifyobj");
		isModifyUserAllowed = !permAdmin.isProfileDataReadOnly() && permService.isAllowed(permService.getServicePrimaryID()+".admin,"+"permholders", "modifyuser");
		isModifyRoleAllowed = !permAdmin.isProfileDataReadOnly() && permService.isAllowed(permService.getServicePrimaryID()+".admin,"+"permholders", "modifyrole");

		
		// The user form and user tree exist only with the viewuser right. Later code checks
		// userDialog for null, so without that right the Users tab is simply left out.
		if  (permService.isAllowed(permService.getServicePrimaryID()+".admin,"+"permholders", "viewuser")) {			
			userDialog = createUserDialog(this.permAdmin, this.permService, this);
			userRoleTree = createUserTree();
			userDialog.addDialogUpdateListener(this);
		}
		
		// The device side exists only with the viewobj right. The Tools form is created in this
		// block too, so otherDialog is never set unless objectDialog is.
		if  (permService.isAllowed(permService.getServicePrimaryID()+".admin,"+"permobj", "viewobj")) {
			objectDialog=new PermObjForm(this.permAdmin, this.permService);
			objectDialog.setMessageProvider(this);
			devTree = new DeviceTree();

			objectDialog.addDialogUpdateListener(this);
			detectedFilter = new DetectedDevicesTree(devTree, this.permAdmin, this.permService);
			// These roots are only initial values; refreshDevTreeData and refreshUserTreeData
			// replace them once the trees are built.
			this.objectDialog.setDeviceRoot((RootNodeInfo)devTree.getRootInfo());
			objectDialog.setUserRoot(userRoleTree == null ? null : userRoleTree.getTreeRoot());
			
			createOtherDialog();
		}
		
		// make it resizable 
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}
	
	/**
	  * Creates the user tree. Subclasses may replace.  User tree organizes users and roles
	 * @return new instance of user tree.
	 */
	protected UserTree createUserTree()
	{
		return new UserTree();
	}

	/**
	 * Dispose of resources.
	 */
	public void dispose()
	{
		// This pairs with addUserListener in createDialogArea. It runs from the dispose listener
		// on the dialog area parent, so the listener is registered only while the widgets exist.
		permService.removeUserListener(this);
		
		if (titleImage!=null && !titleImage.isDisposed())
		{
			titleImage.dispose();
			titleImage=null;
		}
	}
	
	
    /* (non-Javadoc)
     * Method declared on Dialog.
     */
    protected Control createContents(Composite parent) {
    	
    	// keep track of the tab item to the editor control
        tabToEditorMap = new HashMap<TabItem, Control>();
        
     	// The superclass builds the title area, the dialog area and the button bar during this
     	// call, so tabToEditorMap must exist before it.
     	Control contents = super.createContents(parent);

     	setTitle("");
	    setTitle("Configure User Rights");

	    getShell().setText("Configure User Rights");
	    setMessage("", IMessageProvider.INFORMATION);
	    setMessage(DEFAULT_MESSAGE, IMessageProvider.INFORMATION);
    	
        //set the image
        if (titleImage == null) {
            // The image is created once, reused if contents are created again, and disposed in
            // dispose().
            titleImage = AbstractUIPlugin.imageDescriptorFromPlugin(
                    "com.tallarix.urm.rice", "images/login-image.gif") //$NON-NLS-1$
                    .createImage(true);
        }
        setTitleImage(titleImage);       	
   	
        return contents;
    }
    
    
   /**
    * This replaces any warning or error left by a tree selection with the standing message.
    * dirtyMessage is never reset, so after the first permission change the dirty warning stays for
    * the life of the dialog.
    */
   public void restoreMessage() {

	   if (!dirtyMessage) {
		   setMessage(DEFAULT_MESSAGE, IMessageProvider.INFORMATION);	  
	   }
	   else {
		   setMessage(DIRTY_MESSAGE, IMessageProvider.WARNING);	     
	   }
	}
   
	/* (non-Javadoc)
	 * Method declared on Dialog.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is offered only when the user may save something. Otherwise a single Close button
		// returns CANCEL_ID, so okPressed and its saves never run.
		if(isModifyObjectsAllowed || isModifyRoleAllowed || isModifyUserAllowed) 
		{
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		}
		else
		{
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);				
		}
	}
	
	/**
	 * Create the dialog area.
	 */
	protected Control createDialogArea(Composite parent) {

		// Tying dispose() to the widget tree releases the user listener and the title image
		// however the dialog is closed.
		parent.addDisposeListener(
			new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					dispose();
				}
			}
		);

		// Registering here rather than in the constructor means userChanged only fires while there
		// are widgets to update.
		permService.addUserListener(this);
		Composite retContents = (Composite)super.createDialogArea(parent);

		TabItem devicesItem=null;
		
        final SashForm dialogSash = new SashForm(retContents, SWT.BORDER);
        dialogSash.setLayoutData(new GridData(GridData.FILL_BOTH));
        dialogSash.setFont(parent.getFont());
        dialogSash.setLayout(new FillLayout());
        Composite treeComp = new Composite(dialogSash, SWT.NONE);
        
      	GridLayout gl = new GridLayout();
    	gl.horizontalSpacing=0;
    	gl.verticalSpacing=0; 
    	gl.marginWidth=5;
    	gl.marginHeight=5;
    	treeComp.setLayout(gl);
    	
    	// pane containing the tab folder and search filter
    	tabFolder=new TabFolder(treeComp, SWT.NONE);
    	tabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
    	
    	// Two columns, the task label and then the progress bar, both added by markBusy.
    	busyComp = new Composite(treeComp, SWT.NONE);
    	GridLayout busyCompGridData=new GridLayout(2, false);
    	busyCompGridData.marginHeight=2;
		busyComp.setLayout(busyCompGridData);
		busyComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    
  	    Button refreshButton = new Button(treeComp, SWT.PUSH);
      	refreshButton.setText("Refresh");
    	refreshButton.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false, 1, 1));
    	refreshButton.addSelectionListener(new SelectionAdapter() {
    		public void widgetSelected(SelectionEvent e) {
    			refreshTreeData(true);
    		}
    	});

    	
    	// The right pane shows one editor per tab through the StackLayout; tabToEditorMap picks
    	// which one.
    	editorArea=new Composite(dialogSash, SWT.NONE);
    	
    	editorLayout=new StackLayout();
    	editorArea.setLayout(editorLayout);
    	// Trees take 30 percent of the width and editors 70 percent.
    	dialogSash.setWeights(new int[]{30, 70});

 	    final Control treeControl;
 	    final Control objectPermissionEditor;
	    // configure the control for a tree viewer with a user editor control
	    if (objectDialog!=null && layout.equals(DEFAULT_LAYOUT))
	    {
     	    treeControl=detectedFilter.createTreeViewerAndFilter(tabFolder, SWT.BORDER|SWT.V_SCROLL, null, this);
     	    devTree.getTreeViewer().addSelectionChangedListener(new ISelectionChangedListener() {
     		   
     		   public void selectionChanged(SelectionChangedEvent event) {
     			    restoreMessage();

     			    if (objectDialog==null)
     			    	return;
     			    
     			    // A result of 1 from the form makes the tree reselect the form's current
     			    // object, keeping tree and form on the same entry. Reselecting the object
     			    // already shown makes no call to the form.
     			    int selectionResult=0;
     				String selectionID=null;
     				ISelection sel=event.getSelection();
     				if (sel instanceof IStructuredSelection) {
     					Object firstElement=((IStructuredSelection)sel).getFirstElement();
     					if (firstElement instanceof PermissionsObjectNode) {
     						
         					selectionID=((PermissionsObjectNode)firstElement).getPermissionObject().getObjectIdentifier();
         					
         					// change in selection, update the form
         					if (selectionID!=null && !selectionID.equals(objectDialog.getSelectedObjectID())) {
         						selectionResult=objectDialog.setSelectedObject(((PermissionsObjectNode)firstElement).getPermissionObject(), false);
         					}
     					}
     					else {
     						// Nodes that are not permission objects, such as folders, clear the
     						// form.
     						selectionResult=objectDialog.clear(false);
     					}
 					}
 					else {
 						selectionResult=objectDialog.clear(false);
 					}
					// restore the tree selection to the object still shown in the form
					if ( selectionResult==1) {
						
						devTree.setSelectedObject(objectDialog.getSelectedObjectID());
					}
     			}
     		});
     	    // The Delete key handler is added only with the modifyobj right.
     	    if(isModifyObjectsAllowed) {
     	    	devTree.getTreeViewer().getControl().addKeyListener(new DeleteKeyAdapter(devTree));
     	    }
     			
     		     	    
 	    	devicesItem=new TabItem(tabFolder, SWT.NONE);
     		devicesItem.setText("Devices");
     		devicesItem.setControl(treeControl);
     		
     		// Each editor is built once and kept in the map; switching tabs only changes which one
     		// is on top.
     		objectPermissionEditor=objectDialog.createComposite(editorArea, SWT.NONE);
         	
     		tabToEditorMap.put(devicesItem, objectPermissionEditor);	    	
	    }
   	    
 	    if (userDialog!=null) {
 	 		userTreeTab=new UserTreeSelectorTab(userRoleTree, this.permAdmin, this.permService, userDialog);
	    	Control cont = userTreeTab.createViewer(tabFolder, SWT.BORDER|SWT.V_SCROLL, includeAddUserButton());
	
	 		userRoleTree.getTreeViewer().addSelectionChangedListener(new ISelectionChangedListener() {
	     		   
	     		   public void selectionChanged(SelectionChangedEvent event) {
	     			    restoreMessage();
	     			    
	     			    if (userDialog==null)
	     			    	return;	 				
	     				
	     			    int selectionResult=0;
	     				String selectionID=null;
	     				ISelection sel=event.getSelection();
	     				if (sel instanceof IStructuredSelection) {
	     					Object firstElement=((IStructuredSelection)sel).getFirstElement();
	     					// A holder node without an ID is handled like a non-holder node, and
	     					// the form is cleared.
	     					if ((firstElement instanceof IPermissionHolderNode) && ((IPermissionHolderNode)firstElement).getPermissionHolder().getHolderID()!=null) {
	     						
	     						// check for license availability
	     						if (permAdmin.getNumLicensedUsersRemaining()>=0) {
	     							if ((firstElement instanceof IPermissionHolderNode) && !((IPermissionHolderNode)firstElement).getPermissionHolder().isConfigurable())
	     								setMessage("\""+((IPermissionHolderNode)firstElement).getPermissionHolder().getDisplayName()+"\" has not been configured to allow custom permissions.",IMessageProvider.WARNING);
	     						}
	     						else {
	     							setMessage("The current license allows "+permAdmin.getNumLicensedUsersAllowed()+" user/roles with permissions.  Currently there are "+permAdmin.getNumLicensedUsersUsed()+
	     									" user/roles configured for custom permissions.  Permissions configuration is disabled until "+
	     									(permAdmin.getNumLicensedUsersUsed() - permAdmin.getNumLicensedUsersAllowed())+
	     									" users are deallocated.",
	     									IMessageProvider.ERROR);
	     						}

	     						selectionID=((IPermissionHolderNode)firstElement).getPermissionHolder().getHolderID();
	         					// change in selection, update the form
	         					if (selectionID!=null && !selectionID.equals(userDialog.getSelectedHolderID())) {
	         						selectionResult=userDialog.setPermissionHolder(((IPermissionHolderNode)firstElement).getPermissionHolder());
	         					}
	     					}
	     					else {
	     						if (firstElement instanceof IPermissionHolderNode)
	     							setMessage("\""+((IPermissionHolderNode)firstElement).getPermissionHolder().getDisplayName()+"\" has no editable properties.",IMessageProvider.WARNING);
	     						selectionResult=userDialog.clear(false);
	     					}
	 					}
	 					else {
	 						selectionResult=userDialog.clear(false);
	 					}
						// restore the tree selection to the holder still shown in the form
						if ( selectionResult==1) {
							
							userRoleTree.setSelectedHolder(userDialog.getSelectedHolderID());
						}
	     			}
	     		});	     			
	     		
	    	
	     	usersItem=new TabItem(tabFolder, SWT.NONE);
	     	usersItem.setText(usersTitle);
	     	usersItem.setControl(cont);
	     	tabToEditorMap.put(usersItem, userDialog.createComposite(editorArea, SWT.NONE));
	     	
			createUserContextMenu(userRoleTree.getTreeViewer());
			// The user tree is rebuilt on paint only while userTreeRefreshed is false.
			userRoleTree.getTreeViewer().getControl().addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					if (!userTreeRefreshed) {
						AdminDialog.this.refreshUserTreeData();
					}
				}
			});
	    	

	    }
	    
	    createOtherTabContent(null, parent);
	    // The Tools tab, when there is one, is the last.
	    final TabItem otherItem=otherDialog==null ? null : tabFolder.getItem(tabFolder.getItemCount()-1);
	    
	    // The first tab's editor is shown by default. A tab with no map entry leaves topControl
	    // null.
	    if (tabFolder.getItemCount()>0)
	    	editorLayout.topControl=tabToEditorMap.get(tabFolder.getItem(0));
	    editorArea.layout();
	    
	    // update the editor container when the tab page changes
 	    tabFolder.addSelectionListener(new SelectionAdapter () {
	    		public void widgetSelected(SelectionEvent e) {
	    			TabItem item = tabFolder.getSelection()[0];
	    			editorLayout.topControl=tabToEditorMap.get(item);
	    			editorArea.layout();
	    			restoreMessage();
	    	  	}
	    	});
 	    
 	    // VIEW_NONE, or a view whose tab was not built, leaves the first tab selected.
 	    if (initialView==VIEW_DEVICES && devicesItem!=null) {
 	    	tabFolder.setSelection(devicesItem);
			editorLayout.topControl=tabToEditorMap.get(devicesItem);

 	    }
 	    else if (initialView==VIEW_USERS && usersItem!=null) {
 	    	tabFolder.setSelection(usersItem);
			editorLayout.topControl=tabToEditorMap.get(usersItem);
 	    }  	    
 	    else if (initialView==VIEW_OTHER && otherItem!=null) {
 	    	tabFolder.setSelection(otherItem);
			editorLayout.topControl=tabToEditorMap.get(otherItem);
 	    }
	    
 	    // REFRESH THE CONTENT
	    refreshTreeData(true);
	  	
        return retContents;
	}

//==============================
// User tree support
//==============================

	
	protected void populateUserContextMenu(TreeViewer viewer, IMenuManager manager) {
		
		// Nothing is added for an empty selection, so no menu entries appear.
		if (viewer.getSelection().isEmpty())
			return;
		
		// Other Actions
		if (permAdmin.getNumLicensedUsersAllowed()!=0) {
			AllowCustomPermissionsAction customAction=new AllowCustomPermissionsAction(permAdmin, viewer);
			customAction.addUpdateListener(this);
			manager.add(customAction);
		}
		
		DeleteUserAction action=new DeleteUserAction(permAdmin, viewer);
		action.addUpdateListener(this);
		manager.add(action);
	}
	
	protected void createUserContextMenu(TreeViewer viewer)
	{
		MenuManager menuMgr = new MenuManager();
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		menuMgr.addMenuListener(new IMenuListener() {
			
			public void menuAboutToShow(IMenuManager manager) {
				populateUserContextMenu(viewer, manager);
			}
		});
		// The menu is emptied before each showing and rebuilt for the current selection.
		menuMgr.setRemoveAllWhenShown(true);
		viewer.getControl().setMenu(menu);
	}

	private boolean userTreeRefreshed=true;
	private boolean otherTreeRefreshed=true;
	
	protected void refreshDevTreeData() {
		RootNodeInfo rootInfo=null;
		if (devTree!=null) {
			rootInfo=devTree.buildFromProductTreeRoot();
			// The completion check and the observer registration are done together under the
			// root's lock. If the populating side notifies under the same lock, completion cannot
			// fall between the two.
			synchronized(rootInfo) {
				if (!rootInfo.isPopulationComplete()) {
					markBusy("Searching for new devices");
					rootInfo.addObserver(new Observer() {
						@Override
						public void update(Observable observable, Object data) {
							// The observer may run on any thread; markComplete reposts itself to
							// the UI thread. No completion is marked once the root is closed.
							if (observable instanceof RootNodeInfo &&  ((RootNodeInfo)observable).isNewCheckComplete() && !((RootNodeInfo)observable).isClosed()) {
								markComplete("Searching for new devices");
							}
						}
					});
				}
			}
			// objectDialog is always set when devTree is, since both are created under viewobj.
			this.objectDialog.setDeviceRoot(rootInfo);
		}
		
		if (userDialog!=null && devTree!=null) {
			userDialog.setDeviceRoot(rootInfo);
		}
	}

	protected void refreshOtherTreeData() {
		if (otherFilter!=null && otherDialog!=null) {
			
			// A hidden Tools tree is only flagged here. The paint listener in
			// createOtherTabContent refreshes it when it is first drawn.
			if (otherTree.getTreeViewer().getControl().isVisible()) {
				
				otherTreeRefreshed=true;
				
				otherFilter.refreshTreeData();

				this.otherDialog.setDeviceRoot((RootNodeInfo)otherTree.getRootInfo());
			}
			else {
				otherTreeRefreshed=false;
			}
		}
	}
	
	
	/**
	 * This counts markBusy calls minus markComplete calls. taskStack holds the task names for the
	 * label.
	 */
	protected int busyCounter=0;
	/**
	 * Marks the dialog busy.  Calling this method will change the text message of the displayed in the 
	 * progress message on the bottom of the dialog
	 * @param text text to be displayed in the progress message
	 */
	protected void markBusy(final String text) {
		// SWT widgets may only be touched on the UI thread. Calls from other threads are reposted
		// asynchronously; they keep their order among themselves but not relative to the caller.
		if (Display.getCurrent()==null) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					markBusy(text);					
				}
			});
			return;
		}
		
		busyCounter++;
		// The label and bar are created only for the first task, or after an earlier set was
		// disposed. Later tasks reuse them and only change the label to the newest name.
		if (busyCounter==1 || busyIndicator==null || busyIndicator.isDisposed()) {
		
			busyIndicatorLabel=new Label(busyComp, SWT.NONE);
			busyIndicatorLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));

			busyIndicator = new ProgressIndicator(busyComp);
			busyIndicator.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
			busyIndicator.beginAnimatedTask();
		}
		
		// A repeated name is pushed again, and each markComplete removes one copy.
		taskStack.push(text);
		busyIndicatorLabel.setText(text);
		busyComp.getParent().layout(true);
	}
	
	/**
	 * Marks the given task complete, removing the progress display once no tasks remain
	 * @param text name of the completed task
	 */
	protected void markComplete(final String text) {
		if (Display.getCurrent()==null) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					markComplete(text);
				}
			});
			return;
		}
		
		// The counter is decremented even when the indicator is already gone.
		busyCounter--;
		if (busyIndicator==null || busyIndicator.isDisposed())
			return;
		
		if (busyCounter<=0) {
			this.busyIndicator.done();
		}

		// Only the first matching entry is removed; an unknown name leaves the stack unchanged.
		taskStack.remove(text);
		// The widgets are disposed when no task remains; the next markBusy sees them disposed and
		// creates new ones.
		if (taskStack.isEmpty()) {
				
			busyIndicator.dispose();
			busyIndicatorLabel.dispose();
			busyComp.getParent().layout(true);
		}
		else if (busyIndicatorLabel !=null && ! busyIndicator.isDisposed()) {
			busyIndicatorLabel.setText(taskStack.peek());
			busyComp.layout();
		}
	}
	
	protected void refreshUserTreeData() {
		if (userRoleTree!=null && userDialog!=null) {

			//refresh the holder info on user tree
			String holderID=userDialog.getSelectedHolderID();
			if (holderID!=null)
				userDialog.setPermissionHolder(permAdmin.getPermissionHolder(holderID));
			userTreeRefreshed=true;
			
			

			markBusy("Building User List");
			// The tree is built off the UI thread. The form roots are then updated on the UI
			// thread, and the busy mark is removed after that, since both runnables are queued in
			// order.
			Thread myThread = new Thread(new Runnable(){
				@Override
				public void run() {
					
					userRoleTree.buildFromPermissionsAdmin(AdminDialog.this.permAdmin);
					
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {							
							if (objectDialog != null) {		
								objectDialog.setUserRoot(userRoleTree.getTreeRoot());
							}
							
							if (otherDialog != null) {
								otherDialog.setUserRoot(userRoleTree.getTreeRoot());
							}	
						}
					});
					markComplete("Building User List");
					
				}});
			// A daemon thread does not keep the JVM alive if the dialog closes during the build.
			myThread.setDaemon(true);
			myThread.start();
		}
		
	}
	
	public void refreshTreeData(boolean clearCache) {
		
		// This can be called from userChanged or from other threads, so it reposts itself to the
		// UI thread.
		if (Display.getCurrent()==null) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					refreshTreeData(clearCache);					
				}
			});
			return;
		}
		
		// The cache is dropped before the trees are rebuilt so they read current data.
		permAdmin.invalidateCachedData();
		refreshDevTreeData();
		refreshUserTreeData();
		refreshOtherTreeData();
	}
	
	/**
	 * Returns the settings used to persist the dialog bounds.
	 * @return the admin dialog settings section
	 */
	protected IDialogSettings getDialogBoundsSettings() {
		// On first use the section is created with a default size of 800 by 500.
		IDialogSettings urmAdminSection =  URMAdminActivator.getDefault().getDialogSettings().getSection("URM Admin Dialog");
		if (urmAdminSection == null) {
			urmAdminSection =  URMAdminActivator.getDefault().getDialogSettings().addNewSection("URM Admin Dialog");
			urmAdminSection.put("DIALOG_WIDTH", 800);
			urmAdminSection.put("DIALOG_HEIGHT", 500);
		}
		return urmAdminSection;
	}

	// update model form
	public void dialogUpdated(Object updatedObject) {
		// A holder array only rebuilds the user tree. Any other update drops cached data, clears
		// the user form and refreshes every tree.
		if (updatedObject instanceof IPermissionHolder[]) {
			refreshUserTreeData();
		}
		else {
			// invalidate the cached data
			if (permAdmin!=null)
				permAdmin.invalidateCachedData();
			if (userDialog!=null)
				userDialog.clear(true);
			refreshTreeData(false);
		}
		// Any update counts as a permission change, so the dirty warning is shown from now on.
		dirtyMessage=true;
		
		restoreMessage();
	}

	@Override
	protected void okPressed() {

		// Forms are saved in the order Tools, holders, objects. A nonzero result stops at that
		// form and keeps the dialog open; forms already saved stay saved.
		boolean changesMade=false;
		if (isModifyObjectsAllowed && otherDialog != null && otherDialog.isDirty()) {
			
			if (otherDialog.saveSettings()!=0)
				return;
			changesMade=true;
		}		

		if ((isModifyUserAllowed || isModifyRoleAllowed) && userDialog!=null && userDialog.isDirty()) {
			
			if (userDialog.saveSettings()!=0)
				return;
			changesMade=true;
		}

		if (isModifyObjectsAllowed && objectDialog!=null && objectDialog.isDirty()) {
			if (objectDialog.saveSettings()!=0)
				return;
			changesMade=true;
		}
				
		// The warning is shown once, however many forms were saved.
		if (changesMade) {
			// show warning
			MessageDialog.openWarning(getShell(), "Changes Pending", "Changes to permissions take effect the next time the user signs in.");
		}
		super.okPressed();
	}
	
	/**
	 * Add key listener to delete all settings to selected device
	 */
	protected class DeleteKeyAdapter extends KeyAdapter
	{
		private DeviceTree tree;
		
		public DeleteKeyAdapter(DeviceTree tree)
		{
			this.tree = tree;
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// SWT.DEL is the character sent by the Delete key.
			if (e.character == SWT.DEL) {
				ISelection sel = tree.getTreeViewer().getSelection();
				if (sel instanceof IStructuredSelection && !((IStructuredSelection)sel).isEmpty()) {
					if (MessageDialog.openQuestion(tree.getTreeViewer().getControl().getShell(),
							"Delete Settings", 
							"Are you sure you want to permanently delete settings for the selected devices?")) {
						
						// Only permission object nodes contribute IDs. If none are selected,
						// nothing is removed.
						Collection<String> objectIDs = new LinkedList<String>();
						for (Iterator<?> it = ((IStructuredSelection)sel).iterator(); it.hasNext(); ) {
							Object obj = it.next();
							if (obj instanceof PermissionsObjectNode) {
								objectIDs.add(((PermissionsObjectNode)obj).getPermissionObject().getObjectIdentifier());
							}
						}
						// The trees are refreshed only when the removal reports success.
						if (!objectIDs.isEmpty() && permAdmin.removeAllPermissions(
								objectIDs.toArray(new String[objectIDs.size()]), true, null)) {
							refreshTreeData(false);
						}
					}
				}
			}
		}
	}

	private String dataSourceID=null;
	private boolean closed=false;
	/* (non-Javadoc)
	 * @see com.tallarix.urm.core.permission.IUserListener#userChanged(com.tallarix.urm.core.permission.IPermissionsService, com.tallarix.urm.core.userprofile.IUser)
	 */
	@Override
	public void userChanged(IPermissionsService service, IUser newUser) {
		boolean dataSourceChanged=false;
		if (permService instanceof IMultipleSourceService) {
			String dataSourceID = ((IMultipleSourceService)permService).getActiveSource().getSourceID();
			// A source change counts only when an earlier ID was known and the new one differs
			// from it.
			dataSourceChanged=this.dataSourceID!=null && this.dataSourceID!=dataSourceID && !this.dataSourceID.equals(dataSourceID);
		}
		
		// These locals shadow the fields, so the stored rights are left unchanged.
		boolean isModifyUserAllowed=false;
		boolean isModifyObjectsAllowed=false;
		boolean isModifyRoleAllowed=false;
		isModifyObjectsAllowed = permService.isAllowed(permService.getServicePrimaryID()+".admin,"+"permobj", "modifyobj");
		isModifyUserAllowed = !permAdmin.isProfileDataReadOnly() && permService.isAllowed(permService.getServicePrimaryID()+".admin,"+"permholders", "modifyuser");
		isModifyRoleAllowed = !permAdmin.isProfileDataReadOnly() && permService.isAllowed(permService.getServicePrimaryID()+".admin,"+"permholders", "modifyrole");
		
		// Any change in rights closes the dialog rather than rebuilding it. The closed flag lets
		// only one queued runnable show the message and close.
		boolean permissionsChanged=isModifyUserAllowed!=this.isModifyUserAllowed || isModifyObjectsAllowed!=this.isModifyObjectsAllowed || isModifyRoleAllowed!=this.isModifyRoleAllowed;
		if (permissionsChanged) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					if (!closed) {
						closed=true;
						MessageDialog.openInformation(getShell(), "User Changed", "The current user's administration permissions have changed.\nPlease open the dialog and try again.");
						close();
					}
				}
			});
		}
		else if (dataSourceChanged) {
			refreshTreeData(true);
		}
	}
	
	
	/**
	 * The title is stored for the tab created later, and applied at once if the tab already
	 * exists.
	 */
	public void setUsersTitle(String title) {
		this.usersTitle = title;
		if (usersItem != null) {
			usersItem.setText(title);
		}
	}
	
	public void setUserTitle(String title) {
		if (userDialog != null){
			userDialog.setUserText(title);
		}
	}	
	
	public void setBlankUserTitle(String title) {
		if (userDialog != null){
			userDialog.setBlankText(title);
		}
	}	
		
	/**
	 * Override with descendant of the default PermHolderForm
	 * @param permAdmin
	 * @param permService
	 * @param updateListener
	 * @return the permission holder form
	 */
	protected PermHolderForm createUserDialog(IPermissionsAdministration permAdmin, IPermissionsService permService, IDialogUpdateListener updateListener) {
		return new PermHolderForm(permAdmin, permService, this);
	}


	/**
	 * Subclasses may return false to leave out the add-user button.
	 */
	protected boolean includeAddUserButton() {
		return true;
	}
	
	protected void createOtherTabContent(TabItem otherItem, Composite parent) {
		if (otherDialog==null)
			return;
		
 	    final Control treeControl;
 	    final Control otherPermissionEditor;

    	// The Tools tab comes after the Devices and Users tabs.
    	otherItem = new TabItem(tabFolder, SWT.NONE);
     	otherItem.setText("Tools");
    	// SWT.MULTI lets the Delete key remove settings for several tools at once.
    	treeControl=otherFilter.createTreeViewerAndFilter(tabFolder, SWT.BORDER|SWT.V_SCROLL|SWT.MULTI, permService, permAdmin, null, this);
    	otherTree.getTreeViewer().addSelectionChangedListener(new ISelectionChangedListener() {
  		   
  		   public void selectionChanged(SelectionChangedEvent event) {
  			    restoreMessage();
  			    
  			    if (otherDialog==null)
  			    	return;
  			    
  			    int selectionResult=0;
  				String selectionID=null;
  				ISelection sel=event.getSelection();
  				if (sel instanceof IStructuredSelection) {
  					Object firstElement=((IStructuredSelection)sel).getFirstElement();
  					if (firstElement instanceof PermissionsObjectNode) {
  						
      					selectionID=((PermissionsObjectNode)firstElement).getPermissionObject().getObjectIdentifier();
      					
      					// change in selection, update the form
      					if (selectionID!=null && !selectionID.equals(otherDialog.getSelectedObjectID())) {
      						selectionResult=otherDialog.setSelectedObject(((PermissionsObjectNode)firstElement).getPermissionObject(), false);
      					}
  					}
  					else {
  						selectionResult=otherDialog.clear(false);
  					}
				}
				else {
					selectionResult=objectDialog.clear(false);
				}
				if ( selectionResult==1) {
					otherTree.setSelectedObject(otherDialog.getSelectedObjectID());
				}
  			}
  		});
    	if(isModifyObjectsAllowed) {
    		otherTree.getTreeViewer().getControl().addKeyListener(new DeleteKeyAdapter(otherTree));
    	}
    	otherItem.setControl(treeControl);
    	
    	otherPermissionEditor=otherDialog.createComposite(editorArea, SWT.NONE);
    	
		tabToEditorMap.put(otherItem, otherPermissionEditor);
		
		
		// If the last refresh found the Tools tree hidden, it is refreshed when first painted.
		treeControl.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				if (!otherTreeRefreshed) {
					AdminDialog.this.refreshOtherTreeData();
				}
			}
		});
	}
	
	protected void createOtherDialog() {
		  // The Tools tree has its own DeviceTree and form, separate from the Devices tab.
		  otherTree = new DeviceTree();
		  otherDialog = new PermObjForm(permAdmin, permService);
		  otherDialog.setMessageProvider(this);
		  otherDialog.addDialogUpdateListener(this);
		  otherDialog.setDeviceRoot((RootNodeInfo)otherTree.getRootInfo());
		  otherDialog.setUserRoot(userRoleTree == null ? null : userRoleTree.getTreeRoot());
		  otherFilter = new OtherDevicesTreeFilter(otherTree, devTree);  
	}
}
