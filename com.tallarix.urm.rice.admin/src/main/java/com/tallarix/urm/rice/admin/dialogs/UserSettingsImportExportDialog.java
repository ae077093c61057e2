/*
 * Lets an administrator copy permissions between users and roles. In export mode the holder passed
 * in is the source and several tree entries can be picked as targets; in import mode it is the
 * target and one tree entry is picked as the source. createDialogArea builds the user tree and the
 * three policy radio buttons. Each tree selection change calls updateSelectedSource, which
 * rebuilds destHolders and enables the OK button only while it is non-empty. Once the dialog
 * closes, callers read getPermissionsSource, getPermissionsDestinations and
 * getExistingPermissionsPolicy, which map the stored selection onto source and targets according
 * to the mode.
 */
package com.tallarix.urm.rice.admin.dialogs;

import com.tallarix.urm.core.admin.IPermissionsAdministration;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.rice.admin.viewer.IPermissionHolderNode;
import com.tallarix.urm.rice.admin.viewer.UserTree;
import com.tallarix.urm.rice.admin.viewer.UserTreeConfigurableFilter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class UserSettingsImportExportDialog extends TitleAreaDialog
{
	/**
	 * Values returned by getExistingPermissionsPolicy; the Skip, Overwrite and Delete radio
	 * buttons set them in that order.
	 */
	public static final int EXISTING_POLICY_SKIP = 0;
	public static final int EXISTING_POLICY_OVERWRITE = 1;
	public static final int EXISTING_POLICY_REMOVE = 2;
	
	private Image titleImage;
	private Button okButton = null;
	/**
	 * Fixed at construction; isExport and isImport are both derived from this one flag.
	 */
	private boolean isImport = false;
	private int existingPolicy;
	/**
	 * In import mode this is the holder receiving permissions; in export mode it is the holder
	 * they are copied from. Either way updateSelectedSource never adds it to destHolders.
	 */
	private IPermissionHolder sourceHolder;
	/**
	 * Holders currently picked in the tree. In import mode the tree allows a single selection, so
	 * this holds at most one entry, and that entry is the import source.
	 */
	private List<IPermissionHolder> destHolders = new LinkedList<IPermissionHolder>();
	private IPermissionsAdministration adminService;
	
	public UserSettingsImportExportDialog( Shell parentShell, IPermissionHolder aSource, boolean isImport, IPermissionsAdministration anAdminService )
	{
		super( parentShell );
		setShellStyle( SWT.MAX |SWT.MIN | SWT.RESIZE );
		sourceHolder = aSource;
		this.isImport = isImport;
		adminService = anAdminService;
	}

	public boolean isExport()
	{
		return !isImport;
	}
	
	public boolean isImport()
	{
		return !isExport();
	}
	
	@Override
    protected void createButtonsForButtonBar( Composite parent )
    {
        // The OK button's label follows the mode; createButtonsForButtonBar must have run before
        // any selection event, because updateSelectedSource enables or disables okButton.
        if( isExport() )
        {
        	okButton = createButton( parent,  OK, "Export", true );
        }
        else
        {
        	okButton = createButton( parent,  OK, "Import", true );
        }
        
        okButton.setEnabled( false );
        createButton( parent, CANCEL, IDialogConstants.CANCEL_LABEL, false );
    }

	@Override
	protected Control createContents( Composite parent )
	{
		// The superclass builds the title area, dialog area and button bar first, so the setTitle
		// and setMessage calls below have a title area to write into.
		Control contents = super.createContents( parent );
		
		setTitle( "" );
        setMessage( "", IMessageProvider.INFORMATION );
        
        if( isExport() )
        {
        	getShell().setText( "Export Permissions" );
        	setTitle( "Export Permissions To..." );
        	setMessage( "Select the users and roles to whom you wish to copy the permissions of " + sourceHolder.getDisplayName() + ".", IMessageProvider.INFORMATION );
        }
        else
        {
        	getShell().setText( "Import Permissions" );
        	setTitle( "Import Permissions From..." );
        	setMessage( "Select the user or role from whom you wish to copy the permissions to " + sourceHolder.getDisplayName() + ".", IMessageProvider.INFORMATION );
        }
        
        // Create the dialog icon
		if( titleImage == null )
		{
			// The image is created only on the first call and then reused; it is released only
			// when dispose is called.
			titleImage = AbstractUIPlugin.imageDescriptorFromPlugin( "com.tallarix.urm.rice", "images/login-image.gif" ).createImage( true );
		}
        setTitleImage( titleImage );
        
        return contents;
	}

	@Override
    protected Control createDialogArea(Composite parent)
    {
        Composite retContents = (Composite)super.createDialogArea(parent);
        retContents.setLayout(new GridLayout(1,false));
        
        // The tree is rebuilt from the administration service each time the dialog area is
        // created.
        UserTree uTree = new UserTree();
        uTree.buildFromPermissionsAdmin( adminService );
        
        // SWT.MULTI only for export, so several targets can be chosen; import keeps single
        // selection because exactly one source is needed.
        StructuredViewer viewer = uTree.createTreeViewer( retContents, SWT.BORDER | (isExport() ? SWT.MULTI : SWT.NONE), null );
        viewer.getControl().setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true, 1, 1 ) );
        
        viewer.addSelectionChangedListener( new ISelectionChangedListener()
        {
			public void selectionChanged( SelectionChangedEvent event )
			{
				updateSelectedSource( event.getSelection() );
			}
        });
        
        viewer.addFilter( new UserTreeConfigurableFilter() );
        
        Label label = new Label( retContents, SWT.NONE );
        label.setText( "Existing user permissions:" );
        label.setLayoutData( new GridData( SWT.LEFT , SWT.FILL, false, false, 1, 1 ) );
        
        // Reset here so the stored policy matches the Skip button, which is selected by default
        // below.
        existingPolicy = EXISTING_POLICY_SKIP;
        
        Button skipButton = new Button( retContents, SWT.RADIO );
        skipButton.setText( "Skip" );
        skipButton.setLayoutData( new GridData( SWT.LEFT , SWT.FILL, false, false, 1, 1 ) );
        skipButton.setSelection( true );
        skipButton.addSelectionListener( new SelectionAdapter()
        {
        	@Override
        	public void widgetSelected( SelectionEvent e )
        	{
        		existingPolicy = EXISTING_POLICY_SKIP;
        	}
        });
        
        
        Button overwriteButton = new Button( retContents, SWT.RADIO );
        overwriteButton.setText( "Overwrite" );
        overwriteButton.setLayoutData( new GridData( SWT.LEFT , SWT.FILL, false, false, 1, 1 ) );
        overwriteButton.addSelectionListener( new SelectionAdapter()
        {
        	@Override
        	public void widgetSelected( SelectionEvent e )
        	{
        		existingPolicy = EXISTING_POLICY_OVERWRITE;
        	}
        });
        
        Button deleteButton = new Button( retContents, SWT.RADIO );
        deleteButton.setText( "Delete" );
        deleteButton.setLayoutData( new GridData( SWT.LEFT , SWT.FILL, false, false, 1, 1 ) );
        deleteButton.addSelectionListener( new SelectionAdapter()
        {
        	@Override
        	public void widgetSelected( SelectionEvent e )
        	{
        		existingPolicy = EXISTING_POLICY_REMOVE;
        	}
        });

        return retContents;
    }
	
	/**
	 * Must be called by the owner of the dialog. Nulling the field lets a later createContents
	 * load a fresh image.
	 */
	public void dispose()
	{
		if( titleImage != null && !titleImage.isDisposed() )
		{
			titleImage.dispose();
			titleImage = null;
		}
	}

	@Override
	protected Point getInitialSize() 
	{
		return new Point( 400, 350 );
	}
	
	/**
	 * Rebuilds destHolders from scratch on every selection change. For example, in export mode,
	 * selecting sourceHolder and two other holders gives two entries and enables OK; selecting
	 * only sourceHolder leaves the list empty and disables OK. A selection that is not structured
	 * clears the list as well.
	 */
	protected void updateSelectedSource( ISelection selection )
	{
		destHolders.clear();
		
		if( selection instanceof IStructuredSelection )
		{
			Iterator<?> selIt = ((IStructuredSelection)selection).iterator();
			while( selIt.hasNext() )
			{
				Object selected = selIt.next();
				if( selected instanceof IPermissionHolderNode )
				{
					IPermissionHolderNode holderNode = (IPermissionHolderNode)selected;
					IPermissionHolder holder = holderNode.getPermissionHolder();
					
					// Skips nodes with no holder or no holder ID, and the dialog's own holder, so
					// permissions are never copied onto the holder they come from.
					if( holder != null && holder.getHolderID() != null && !holderNode.getPermissionHolder().equals( sourceHolder ) )
					{
						destHolders.add( holder );
					}
				}
			}
		}
		
		okButton.setEnabled( !destHolders.isEmpty() );
	}
	
	/**
	 * @return Returns the permission source. On import, this would be the selected user to import from.
	 * On export, the sourceHolder will be returned.
	 */
	public IPermissionHolder getPermissionsSource()
	{
		// In import mode this returns the single selected holder, or null while nothing is
		// selected.
		if( isImport() && !destHolders.isEmpty() )
		{
			return destHolders.get( 0 );
		}
		else if( isExport() )
		{
			return sourceHolder;
		}
		
		return null;
	}
	
	public IPermissionHolder[] getPermissionsDestinations()
	{
		if( isImport() )
		{
			return new IPermissionHolder[]{ sourceHolder };
		}
		else
		{
			// Export returns a fresh array of the selected targets, which is empty if nothing
			// valid is selected.
			return destHolders.toArray( new IPermissionHolder[ destHolders.size() ] );
		}
	}

	/**
	 * @return Returns the policy for what to do with permission holders that already have permissions set. @see UserSettingsImportExportDialog.EXISTING_POLICY_* 
	 */
	public int getExistingPermissionsPolicy()
	{
		return existingPolicy;
	}
}
