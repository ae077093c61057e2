/*
 * A category entry in the permission object hierarchy. It holds an ID and a display name; its
 * parent ID is derived from the ID through PermissionProperty.getParentID. Its acknowledged flag
 * is read from the permissions service when it is constructed. Children are added one by one, and
 * the category defines no properties of its own.
 */
package com.tallarix.urm.rice.admin.internal;

import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.PermissionProperty;
import com.tallarix.urm.rice.admin.URMAdminActivator;

import java.util.Collection;
import java.util.LinkedHashSet;

public class CategoryRootNode implements IPermissionObject
{
	public static final String TYPE_ID = "com.tallarix.urm.Category"; //$NON-NLS-1$
	
	private String parentID;
	private String categoryID;
	private String categoryName;
	private boolean acknowledged;
	
	/**
	 * LinkedHashSet keeps children in insertion order and ignores any object that is already
	 * present according to equals.
	 */
	private Collection<IPermissionObject> childNodes = new LinkedHashSet<IPermissionObject>();

	public CategoryRootNode( String aCategoryID, String aCategoryName )
	{
		categoryID = aCategoryID;
		categoryName = aCategoryName;
		
		parentID = PermissionProperty.getParentID( categoryID );
		
		// Requires the activator's default instance and its permissions service to be available
		// whenever a category is constructed.
		setAcknowledged( URMAdminActivator.getDefault().getPermissionsService().isAcknowledged( aCategoryID ) );
	}
	
	public void addChildObject(IPermissionObject permissionObject)
	{
		childNodes.add( permissionObject );
	}

	public IPermissionObject[] getChildObjects()
	{
		return childNodes.toArray( new IPermissionObject[ childNodes.size() ] );
	}

	public String getDisplayName()
	{
		return categoryName;
	}

	public String getObjectIdentifier()
	{
		return categoryID;
	}

	public String getParentID()
	{
		return parentID;
	}

	public CompletePermissionProperty[] getProperties()
	{
		// Always an empty array; a category carries no permission properties.
		return new CompletePermissionProperty[ 0 ];
	}

	public boolean hasChildObjects()
	{
		if( childNodes.size() > 0 )
		{
			return true;
		}
		
		return false;
	}

	public String getObjectType()
	{
		return TYPE_ID;
	}

	public boolean isAcknowledged()
	{
		return acknowledged;
	}

	public void setAcknowledged( boolean acknowledged )
	{
		this.acknowledged = acknowledged;
	}

	public boolean isChildrenAcknowledged()
	{
		// Acknowledged only if every child subtree is acknowledged and this category itself is
		if( hasChildObjects() )
		{
			// Null children are skipped. With no children at all, the result is simply this
			// category's own flag.
			for( IPermissionObject object : getChildObjects() )
			{
				if( object != null && !object.isChildrenAcknowledged() )
				{
					return false;
				}
			}
		}
		return isAcknowledged();
	}
}
