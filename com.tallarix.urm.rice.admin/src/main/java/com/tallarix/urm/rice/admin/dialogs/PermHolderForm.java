/*
 * Shows one selected user or role (a permission holder) in an admin panel. The panel has a header
 * label, an optional "Allow custom permissions" checkbox, Import/Export buttons, Profile and
 * Permissions tabs, and Clear/Apply buttons. The constructor works out the viewer's rights, and
 * createComposite builds the widgets only where those rights allow. Once the part exists,
 * setPermissionHolder, clear, promptForSave and saveSettings work as one cycle: switching holders
 * offers to save dirty edits, and a save writes both sub-forms, clears the panel, notifies
 * listeners and may re-select the holder. The copy logic runs permAdmin.copyPermissions for each
 * destination inside a progress dialog. It then notifies listeners on the UI thread.
 */
package com.tallarix.urm.rice.admin.dialogs;

import com.tallarix.urm.core.UpdateException;
import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.permission.IMultipleSourceService;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.userprofile.impl.Permissions;
import com.tallarix.urm.core.userprofile.impl.Role;
import com.tallarix.urm.core.userprofile.impl.User;
import com.tallarix.urm.rice.admin.internal.RootNodeInfo;
import com.tallarix.urm.rice.admin.viewer.actions.AllowCustomPermissionsAction;
import com.tallarix.urm.rice.util.EclipseProgressToURMProgress;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.LinkedList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

 public class PermHolderForm extends AbstractUpdatableDialog 
 implements IDialogUpdateListener {
  /**
   * Text of the header label before any holder is chosen. createComposite uses this constant
   * directly, while clear uses blankText, which setBlankText can replace.
   */
  public static final String BLANK_USER_TEXT = "User: [none]";
  
  //The currently selected user/role node.
  private IPermissionHolder permissionHolder;
  
  protected PermHolderProfileForm profileDialog = null;
  protected PermHolderPermForm permissionsDialog = null;
  protected Label usernameLabel= null;
  
  private Button applyButton = null;
  private Button clearButton = null;
  private TabFolder tabFolder = null;
  
  /**
   * Filled only by createComposite, and clear iterates it without a null check on the array. clear
   * therefore needs createComposite to have run first. Entries can be null when a button was not
   * built, such as Import/Export without the modifyobj right.
   */
  private Control[] controlsToDisable = null;
  
  private IPermissionsService permService;
  private IPermissionsAdministration permAdmin;
  /**
   * Until this is true, setPermissionHolder only records the holder. createComposite sets it and
   * then applies the recorded holder to the widgets.
   */
  private boolean partCreated = false;
  
  private boolean isViewObjectsAllowed = false;
  private boolean isModifyObjectsAllowed = false;
  private boolean isModifyUserAllowed = false;
  private boolean isModifyRoleAllowed = false;
  
  private Button authorizeConfigButton = null;
  private String blankText = BLANK_USER_TEXT;
  private String usersText = "Users";
  private String userText = "User";
  
  
  public PermHolderForm(IPermissionsAdministration permAdmin, 
    IPermissionsService permService,
    IDialogUpdateListener updateListener) {
    super();
    this.permService = permService;
    this.permAdmin = permAdmin;
    // Rights are checked against a resource string made from the service ID plus ".admin,permobj"
    // or ".admin,permholders". For an ID of svc, the resource is "svc.admin,permobj" with action
    // "modifyobj".
    this.isModifyObjectsAllowed = permService.isAllowed(
      permService.getServicePrimaryID() + ".admin," +
      "permobj",
      "modifyobj");
    // Modify rights imply view rights, so "viewobj" is queried only when "modifyobj" is denied.
    this.isViewObjectsAllowed = isModifyObjectsAllowed ? true : 
      permService.isAllowed(permService.getServicePrimaryID() + 
        ".admin," + "permobj",
        "viewobj");
    // Read-only profile data forces both user and role modify rights off, whatever the permission
    // service would grant.
    this.isModifyUserAllowed = permAdmin.isProfileDataReadOnly() ? false : 
      permService.isAllowed(permService.getServicePrimaryID() + 
        ".admin," + "permholders",
        "modifyuser");
    this.isModifyRoleAllowed = permAdmin.isProfileDataReadOnly() ? false : 
      permService.isAllowed(permService.getServicePrimaryID() + 
        ".admin," + "permholders",
        "modifyrole");
    // The profile form is created in every case, but the permissions form only with view or modify
    // object rights. Registering this form as its listener lets dialogUpdated pass its changes
    // upward.
    this.profileDialog = new PermHolderProfileForm(permAdmin, permService);
    if(isModifyObjectsAllowed || isViewObjectsAllowed) {
      this.permissionsDialog = new PermHolderPermForm(permAdmin, permService, 
        updateListener);
      this.permissionsDialog.addDialogUpdateListener(this);
    }
  }
  
  // Returns 1 if the user cancelled, 0 otherwise.
  public int clear(boolean force) {
    // The condition is a double negative: the prompt is skipped when no holder is selected or
    // neither sub-form is dirty. With force set, edits are dropped without asking.
    if(!force) {
      if(!((permissionHolder == null) || 
           !(((permissionsDialog!=null)&&(permissionsDialog.isDirty()))||
           ((profileDialog!=null)&&(profileDialog.isDirty()))) )) {
        // promptForSave returns 0 (saved, or the user chose No), 1 (Cancel) or 7 (the save
        // failed). Only 0 goes on to the reset below; Cancel and a failed save stop the clear, so
        // the edits stay to be saved again.
        switch(promptForSave()) {
          case 0:
            break;
          default:
            return 1;
        }
      }
    }
    
    // The reset dereferences usernameLabel and controlsToDisable, so it requires createComposite
    // to have run.
    permissionHolder = null;
    this.usernameLabel.setText(this.blankText);
    if(permissionsDialog != null)
      permissionsDialog.clear();
    if(profileDialog != null)
      profileDialog.clear();
    
    for(Control cont : controlsToDisable) {
      if(cont != null)
        cont.setEnabled(false);
    }
    return 0;
  }
  
  /**
   * Dirty if either existing sub-form reports unsaved edits. A runtime exception is printed and
   * then rethrown, so callers still see it.
   */
  public boolean isDirty() {
    try {
      if( ((permissionsDialog!=null) && (permissionsDialog.isDirty())) || 
          ((profileDialog!=null) &&  (profileDialog.isDirty())) )
        return true;
      else
        return false;
    }
    catch(RuntimeException e) {
      e.printStackTrace();
      throw e;
    }
  }
  
  public int setPermissionHolder(IPermissionHolder holder) {
    return setPermissionHolder(holder, false);
  }
  
  /**
   * Returns 0 when the holder was applied and 1 when the user cancelled the save prompt. Before
   * the part exists, the holder is only stored. A null holder clears the panel through the normal
   * save prompt.
   */
  public int setPermissionHolder(IPermissionHolder holder, boolean newUser) {
    if(!partCreated) {
      this.permissionHolder = holder;
      return 0;
    }
    else if(holder == null) {
      if(clear(false) == 1) {
        return 1;
      }
      this.permissionHolder = holder;
      return 0;
    }
    else {
      // getHolderID of the incoming holder must be non-null, since equals is called on it. When
      // its ID matches the current holder's, clear is forced, so re-selecting the same holder
      // drops edits without a prompt.
      String holderUserID = holder.getHolderID();
      String newHolderID = "";
      if(this.permissionHolder != null)
        newHolderID = this.permissionHolder.getHolderID();
      if(clear(holderUserID.equals(newHolderID)) == 1)
        return 1;
    }
    
    this.permissionHolder = holder;
    
    // A control is enabled by the modifyobj right or by the modify right matching the holder type.
    // For example, a role with only "modifyuser" granted leaves every control disabled.
    for(Control cont : controlsToDisable) {
      if(cont != null) {
        cont.setEnabled(this.isModifyObjectsAllowed ||
          (holder instanceof IUser && this.isModifyUserAllowed) || 
          (holder instanceof IRole && this.isModifyRoleAllowed));
      }
    } 
    
    // A null or blank display name falls back to the holder ID, for example "User: " followed by
    // the ID.
    String displayName = holder.getDisplayName();
    if( (displayName == null) || (displayName.trim().length() == 0) ) {
      this.usernameLabel.setText(this.userText + ": " + holder.getHolderID());
    } else {
      this.usernameLabel.setText(this.userText + ": " + displayName);
    }
    // The Permissions tab is given null when the holder is not configurable or the licensed users
    // remaining count is negative.
    if(this.permissionsDialog != null) {
      if((this.permissionHolder == null) || 
          (this.permAdmin.getNumLicensedUsersRemaining() < 0) ||
          (!this.permissionHolder.isConfigurable())) {
        this.permissionsDialog.setPermissionHolder(null);
      } else {
        this.permissionsDialog.setPermissionHolder(this.permissionHolder);
      }
    }
    
    if(this.profileDialog != null) {
      this.profileDialog.setPermissionHolder(this.permissionHolder, newUser);
    }
    
    // The checkbox mirrors the holder's configurable flag, so moving between holders resets it.
    if(this.authorizeConfigButton != null)
      this.authorizeConfigButton.setSelection((holder != null) && 
          holder.isConfigurable());
    return 0;
  }
  
  /**
   * The outer grid has four equal columns. The header row and the tab folder each span all four.
   * The bottom row holds two fillers and then Clear and Apply, so those buttons sit in the right
   * half.
   */
  public Composite createComposite(Composite parent, int style) {
    Composite retComposite = new Composite(parent, style);
    GridLayout gl = new GridLayout(4, true);
    gl.horizontalSpacing=0;
    gl.verticalSpacing=0;
    retComposite.setLayout(gl);
    
    Composite buttonsAndLabel = new Composite(retComposite, SWT.NONE);
    gl = new GridLayout(3, false);
    gl.horizontalSpacing=0;
    gl.verticalSpacing=0;
    gl.marginHeight=0;
    gl.marginWidth = 0;
    buttonsAndLabel.setLayout(gl);
    
    this.usernameLabel = new Label(buttonsAndLabel, SWT.NONE);
    this.usernameLabel.setText(BLANK_USER_TEXT);
    this.usernameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, 
        false,1,  1));
    
    // The custom permissions checkbox appears only when the licensed user allowance is non-zero.
    if(this.permAdmin.getNumLicensedUsersAllowed() != 0) {
      this.authorizeConfigButton = new Button(buttonsAndLabel, SWT.CHECK);
      authorizeConfigButton.setText("Allow custom permissions");
      GridData gd = new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1);
      this.authorizeConfigButton.setLayoutData(gd);
      // The action runs on the current holder with this form as its update listener. Afterwards
      // the box is reset from isConfigurable, so it shows the holder's state after the action
      // rather than the raw click.
      this.authorizeConfigButton.addSelectionListener(new SelectionListener() {
        public void widgetSelected(SelectionEvent e) {
          if((permissionHolder != null) && 
             (permissionHolder.getHolderID() != null)) {
            AllowCustomPermissionsAction action = 
              new AllowCustomPermissionsAction(permAdmin, null);
            action.addUpdateListener(PermHolderForm.this);
            action.setSelection(new StructuredSelection(permissionHolder));
            action.run();
            authorizeConfigButton.setSelection(
              permissionHolder.isConfigurable());
          }
        }

        public void widgetDefaultSelected(SelectionEvent e) {}
      });
    }
    
    Button exportSettingsButton = null;
    Button importSettingsButton = null;
    
    // Import and Export are built only with the modifyobj right. Otherwise both stay null and
    // appear as null entries in controlsToDisable.
    if(this.isModifyObjectsAllowed) {
      Composite buttonComposite = new Composite(buttonsAndLabel, SWT.NONE);
      gl = new GridLayout(2, true);
      gl.horizontalSpacing=0;
      gl.verticalSpacing=0;
      gl.marginHeight=0;
      gl.marginWidth = 0;
      buttonComposite.setLayout(gl);
      importSettingsButton = new Button(buttonComposite, SWT.PUSH);
      importSettingsButton.setText("Import");
      importSettingsButton.setToolTipText("Import settings from another " +
          "user/role");
      importSettingsButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, 
          false, false,1,  1));
      importSettingsButton.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          showUserSettingsImport(e.display.getActiveShell());
        }
      });
      exportSettingsButton = new Button(buttonComposite, SWT.PUSH);
      exportSettingsButton.setText("Export");
      exportSettingsButton.setToolTipText("Export settings to another " +
          "user/role");
      exportSettingsButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, 
        false, false,1,  1));
      exportSettingsButton.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          showUserSettingsExport(e.display.getActiveShell());
        }
      });
      buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, 
        false, false,1,  1));
    }
    
    buttonsAndLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, 
        false,4,  1));
    
    this.tabFolder = new TabFolder(retComposite, style);
    this.tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 
    		4, 1));
    TabItem ti = null;
    // Profile is added first and Permissions second. The later setSelection(itemCount-1) therefore
    // opens on Permissions when it exists, and on Profile otherwise.
    if(this.profileDialog != null) { 
      ti = new TabItem(tabFolder, SWT.NONE);
      ti.setText("Profile");
      ti.setControl(profileDialog.createComposite(tabFolder, SWT.NONE));
    }
    
    if(this.permissionsDialog != null) {
      ti = new TabItem(tabFolder, SWT.NONE);
      ti.setText("Permissions");
      ti.setControl(permissionsDialog.createComposite(tabFolder, SWT.NONE));
    }
    
    Label filler = new Label(retComposite, SWT.NONE);
    filler.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
    filler = new Label(retComposite, SWT.NONE);
    filler.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
    
    // Without any modify right, no Clear or Apply button is made, so applyButton stays null.
    if( (!this.isModifyObjectsAllowed) && (!this.isModifyRoleAllowed) &&
        (!this.isModifyUserAllowed)) {
      this.controlsToDisable = new Control[]{exportSettingsButton, 
        importSettingsButton, this.authorizeConfigButton};
    }
    else {
      this.clearButton = new Button(retComposite, SWT.PUSH);
      this.clearButton.setText("Clear");
      this.clearButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, 
        false, 1, 1));
      this.clearButton.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          clear(false);
        }
      });
      
      this.applyButton = new Button(retComposite, SWT.PUSH);
      this.applyButton.setText("Apply");
      this.applyButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, 
          false, false, 1, 1));
      this.applyButton.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          saveSettings();
        }
      });
      controlsToDisable =  new Control[]{this.applyButton, this.clearButton, 
        exportSettingsButton, importSettingsButton, this.authorizeConfigButton};
    }
    // partCreated must be set before this setPermissionHolder call, or the call would only store
    // the holder again. When no holder was given, it runs clear(false), which does not prompt
    // because there is no holder.
    this.partCreated = true;
    this.tabFolder.setSelection(this.tabFolder.getItemCount()-1);
    setPermissionHolder(this.permissionHolder, false);
    return retComposite;
  }
  
  /**
   * Null when nothing is selected.
   */
  public String getSelectedHolderID() {
    if(this.permissionHolder == null)
      return null;
    return this.permissionHolder.getHolderID();
  }
  
  /**
   * The device root matters only to the permissions form, so it is dropped when that form was not
   * created.
   */
  public void setDeviceRoot(RootNodeInfo root) {
    if(this.permissionsDialog != null)
      this.permissionsDialog.setDeviceRoot(root);
  }
  
//COPY LOGIC
  
  protected void doCopy(Shell shell, final IPermissionHolder source, 
      final IPermissionHolder[] destinations, 
      final int existingPermissionsPolicy) {
    // The copy runs forked and cancellable under a progress dialog. An exception thrown by the
    // worker reaches this point wrapped, and its target is shown in an error box.
    try {
      new ProgressMonitorDialog(shell).run(true, true, 
        new IRunnableWithProgress() {
          public void run(IProgressMonitor monitor) 
              throws InvocationTargetException, InterruptedException {
            doCopy(source, destinations, existingPermissionsPolicy, monitor);
          }
      });
    } catch (InvocationTargetException e) {
      MessageDialog.openError(shell, "Error", e.getTargetException().toString());
    } catch (InterruptedException e) {
      MessageDialog.openInformation(shell, "Cancelled", e.getMessage());
    }
  }
  
  /**
   * Each destination is worth 100 work units. For 3 destinations, beginTask gets 300, and each
   * copy reports through a 100-unit sub-monitor. A null destination still counts its 100 so the
   * bar completes.
   */
  protected void doCopy(IPermissionHolder source, 
      IPermissionHolder[] destinations, int existingPermissionsPolicy,
      IProgressMonitor monitor) {
    
    final Collection<IPermissionHolder> updated;
        
    // A null monitor is replaced so the loop can report progress without checks.
    if(monitor == null){
      monitor = new NullProgressMonitor();
    }
    
    // if nothing selected, do nothing
    if(source == null || (destinations == null || destinations.length == 0)){
      return;
    }
    
    monitor.beginTask("Copying permissions from " + source.getDisplayName(), 
        destinations.length*100);
    
    IProgressMonitor sub;
    

    // keep track of which users/groups were updated successfully
    updated = new LinkedList<IPermissionHolder>();
    
    for (IPermissionHolder destination : destinations) {
      
      // if cancel input, stop copying
      if(monitor.isCanceled()){
        break;
      }
      
      if(destination == null){
        monitor.worked(100);
        continue;
      }
      
      
      boolean removeExisting = false;
      boolean overwriteExisting = false;
      
      // Skip keeps existing permissions, overwrite overwrites them, and remove removes them and
      // then overwrites. Any other value behaves like skip.
      switch(existingPermissionsPolicy){
      case UserSettingsImportExportDialog.EXISTING_POLICY_SKIP:
        removeExisting = false;
        overwriteExisting = false;
        break;
      case UserSettingsImportExportDialog.EXISTING_POLICY_OVERWRITE:
        removeExisting = false;
        overwriteExisting = true;
        break;
      case UserSettingsImportExportDialog.EXISTING_POLICY_REMOVE:
        removeExisting = true;
        overwriteExisting = true;
        break;
      }
      
      // copy permissions to this destination
      sub = new SubProgressMonitor(monitor, 100);
      // copyPermissions returns true on success, and only those destinations are collected for
      // notification.
      if(this.permAdmin.copyPermissions(source, destination, removeExisting, 
          overwriteExisting, new EclipseProgressToURMProgress(sub))){
        updated.add(destination);
      }
    }
    
    monitor.done();
    
    // if at least one user/group was modified, then other listeners in the UI need
    // to be notified
    if (updated.size() > 0) {
      // This runs on the progress dialog's worker thread, so listener notification is posted to
      // the UI thread with asyncExec. The final collection is captured by the Runnable.
      Display.getDefault().asyncExec(new Runnable() {             
                  public void run() {
                    notifyUpdateListeners(updated.toArray(
                        new IPermissionHolder[updated.size()]));
                  }
                });
    }
  }
  
  /**
   * The dialog gets the current holder and true for import. Source, destinations and policy all
   * come from the dialog, so the shared doCopy does not know the direction. Nothing happens when
   * no holder is selected.
   */
  public void showUserSettingsImport(Shell shell) {
    if(this.permissionHolder != null) {
      UserSettingsImportExportDialog ucd = 
        new UserSettingsImportExportDialog(shell, this.permissionHolder, 
            true, permAdmin);
      if(ucd.open() == Window.OK) {
        doCopy(shell, ucd.getPermissionsSource(), 
            ucd.getPermissionsDestinations(),
            ucd.getExistingPermissionsPolicy());
      }
    }
  }
  
  /**
   * Same as import but with false, so the dialog treats the current holder as the export source.
   */
  public void showUserSettingsExport(Shell shell) {
    if(this.permissionHolder != null) {
      UserSettingsImportExportDialog ucd = 
        new UserSettingsImportExportDialog(shell, this.permissionHolder, 
            false, permAdmin);
      if(ucd.open() == Window.OK) {
        doCopy(shell, ucd.getPermissionsSource(), 
            ucd.getPermissionsDestinations(), 
            ucd.getExistingPermissionsPolicy());
      }
    }
  }
  
  /**
   * Dirty edits must be saved or declined first; Cancel or a failed save aborts creation. The ID
   * prompt returns null when cancelled.
   */
  public void createUser() {
    //Check to see if the currently selected user is dirty.
    if(isDirty()) {
      switch(promptForSave()) {
        case 0:
          break;
        default:
          return;
      }
    }
    
    //Verify the username is correct
    String newUserID = promptForUsername(false);
    if(newUserID == null) {
      return;
    }
    else {
      // clear is forced because the dirty edits were already handled above. The ID is lowercased
      // before the new User is built. Its last flag is true only when the licensed user allowance
      // is zero.
      clear(true);
      newUserID = newUserID.toLowerCase();
      setPermissionHolder(new User(newUserID, "", new IRole[0], 
        new Permissions(), true, 
          this.permAdmin.getNumLicensedUsersAllowed()==0), true);
      // Index 0 is the Profile tab, because the profile form is created in every case and added
      // first.
      this.tabFolder.setSelection(0);
      if(profileDialog!=null)
        profileDialog.focusPassword();
    }
  }
  
  public void createRole() {
  //Check to see if the currently selected user is dirty.
    if(isDirty()) {
      switch(promptForSave()) {
        case 0:
          break;
        default:
          return;
      }
    }
    
    //Verify the roles is correct
    String newRoleID = promptForUsername(true);
    if(newRoleID == null) {
      return;
    }
    else {
      clear(true);
      // The role ID is passed as both of the first two Role arguments. The role starts with no
      // members and empty permissions.
      setPermissionHolder(new Role(newRoleID, newRoleID, new IUser[0], 
        new Permissions(), true, 
          this.permAdmin.getNumLicensedUsersAllowed()==0), true);
      this.tabFolder.setSelection(0);
      if(profileDialog!=null)
        profileDialog.focusAddButton();
    }
  }

  protected String fixUsername(String username) {
    if(username == null)
      return null;
    else if(!username.contains("@")) {
      if(this.permService == null)
        return username;
      else if(!(this.permService instanceof IMultipleSourceService))
        return username;
      else if(((IMultipleSourceService)this.permService).getActiveSource() ==
           null)
        return username;
      String userDomain = ((IMultipleSourceService)this.permService)
        .getActiveSource().getUserSource().getUserDomain();
      if((userDomain == null) || (userDomain.trim().length() <= 0))
        return username;
      else
        return username + "@" + userDomain;
    }
    else
      return username;
  }
  
  /**
   * The validator runs on each keystroke. Role IDs must start and end with a letter or digit, with
   * 3 to 23 letters, digits, underscores or spaces between them, giving a length of 5 to 25.
   */
  protected String promptForUsername(final boolean isRole) {
    final String nameType = isRole ? "Role" : "User";
    InputDialog dlg = new InputDialog(
      this.usernameLabel.getShell(), 
      "Enter " + nameType + " ID", nameType + " ID:", "", 
      new IInputValidator() {
        public String isValid(String newText) {
          String regex = null;
          if(isRole) {
            regex = "[a-zA-Z0-9][a-zA-Z0-9_ ]{3,23}[a-zA-Z0-9]";
          } else {
            // User input is completed with fixUsername before the email-style regex and the in-use
            // check. A bare name can therefore pass once a domain is appended.
            newText = fixUsername(newText);
            regex = "[a-zA-Z0-9._%+-]+\\Q@\\E[a-zA-Z0-9.-]+\\Q.\\E[a-zA-Z]+";
          }
          if(!newText.matches(regex)) {
            if(isRole)
              return "Role ID is not valid.  Role IDs must be between 5 and 25 characters in length.";
            else
              return "User ID is not valid.  Please enter an email address.";
          }
          else if(permAdmin.isHolderIDInUse(newText))
            return nameType + " ID already exists.";
          else
            return null;
        }
    });
    // The user ID is completed again on OK so the returned value matches what was validated. Role
    // IDs are returned as typed, and cancel returns null.
    if(dlg.open() == Window.OK) {
      if(!isRole)
        return fixUsername(dlg.getValue());
      else
        return dlg.getValue();
    }
    else
      return null;
  }
  
  /**
   * Needs a selected holder, since its name is read without a null check. Button index 2, Cancel,
   * is the default.
   */
  public int promptForSave() {
    String holderName = permissionHolder.getDisplayName();
    if((holderName == null) || (holderName.trim().length() == 0))
      holderName = permissionHolder.getHolderID();
    MessageDialog dialog = 
      new MessageDialog(
        this.usernameLabel.getShell(), "Save Changes", null,
        "Would you like to save changes to " + holderName + "?",
        MessageDialog.QUESTION, new String[]{"Yes", "No", "Cancel"}, 2);
    // Yes returns saveSettings' result, which is 0 or 7. Any other return, such as closing the
    // window, is treated as Cancel.
    switch(dialog.open()) {
      case 0: //Yes
        return this.saveSettings();
      case 1: //No
        return 0;
      default: //Cancel
        return 1;
    }
  }
  
  /**
   * Returns 0 on success and 7 when an UpdateException occurs.
   */
  public int saveSettings() {
    try {
      boolean reloadRequired = false;
      if(this.profileDialog != null)
        reloadRequired = this.profileDialog.saveSettings();
      if(this.permissionsDialog != null)
        reloadRequired = this.permissionsDialog.saveSettings() || reloadRequired;
      // A local copy is kept because clear drops the field.
      IPermissionHolder permissionHolder = this.permissionHolder;
      this.permissionHolder = null;
      clear(true);
      // When a reload is needed, listeners get the holder itself and the panel stays blank.
      // Otherwise they get a one-element array and the holder is re-selected.
      if(reloadRequired)
        this.notifyUpdateListeners(permissionHolder);
      else {
        this.notifyUpdateListeners(new IPermissionHolder[]{permissionHolder});
        setPermissionHolder(permissionHolder);
      }
      return 0;
    }
    catch(UpdateException e) {
      // A null message shows "Unknown Exception"; any other message gets a retry hint.
      MessageDialog.openError(this.applyButton.getShell(), "Update Failed", 
        e.getLocalizedMessage() == null ? "Unknown Exception" :
          e.getLocalizedMessage() + "\nPlease check settings and try again.");
      return 7;
    }
  }

  /**
   * Receives updates from the permissions form, registered in the constructor, and from the custom
   * permissions action, and passes them on unchanged.
   */
  @Override
  public void dialogUpdated(Object updatedObject) {
    this.notifyUpdateListeners(updatedObject);
  }

  public void setBlankText(String title) {
    this.blankText = title;
  }
  
  /**
   * Re-applying the same holder refreshes the header label. Because the ID matches, the forced
   * clear drops unsaved edits without a prompt.
   */
  public void setUserText(String title) {
    this.userText = title;
    if(this.permissionHolder != null) {
      this.setPermissionHolder(this.permissionHolder);
    }
  }
  
  /**
   * Depends on applyButton, which exists only after createComposite and only when some modify
   * right was granted.
   */
  public Shell getShell() {
    return this.applyButton.getShell();
  }
}
