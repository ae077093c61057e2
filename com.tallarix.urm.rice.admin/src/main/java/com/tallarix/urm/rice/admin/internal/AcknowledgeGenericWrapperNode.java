/*
 * A tree wrapper node that reports whether everything beneath it is acknowledged. It recurses
 * through nested wrapper nodes and hands PermissionsObjectNode children to their own checks.
 * Children of any other type are ignored, so a node whose children are all of other types reports
 * true.
 */
package com.tallarix.urm.rice.admin.internal;

import com.tallarix.rice.dashboardsuite.tree.GenericWrapperHierarchyNode;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

public class AcknowledgeGenericWrapperNode extends GenericWrapperHierarchyNode
{
	public AcknowledgeGenericWrapperNode( TreeObject representation )
	{
		super( representation );
	}

	public AcknowledgeGenericWrapperNode()
	{
		super();
	}

	/**
	 * Walks the same children as isChildrenAcknowledged, but wrapper and PermissionsObjectNode
	 * children use their NoWait check with defaultAnswer passed on. A node with no children counts
	 * as acknowledged.
	 */
	public boolean isChildrenAcknowledgedNoWait( boolean defaultAnswer )
	{
		if( hasChildren() )
		{
			for( TreeObject obj : getChildren() )
			{
				// Returns on the first child that fails, so the remaining children are not
				// examined.
				if( obj instanceof AcknowledgeGenericWrapperNode && !((AcknowledgeGenericWrapperNode)obj).isChildrenAcknowledgedNoWait( defaultAnswer ) )
				{
					return false;
				}
				else if( obj instanceof PermissionsObjectNode && !((PermissionsObjectNode)obj).isChildrenAcknowledgedNoWait( defaultAnswer ) )
				{
					return false;
				}
			}
			
			return true;
		}
		
		return true;
	}

	/**
	 * Uses the same walk as the NoWait variant, but asks each PermissionsObjectNode child's
	 * permission object directly rather than the node itself.
	 */
	public boolean isChildrenAcknowledged()
	{
		if( hasChildren() )
		{
			for( TreeObject obj : getChildren() )
			{
				if( obj instanceof AcknowledgeGenericWrapperNode && !((AcknowledgeGenericWrapperNode)obj).isChildrenAcknowledged() )
				{
					return false;
				}
				else if( obj instanceof PermissionsObjectNode && !((PermissionsObjectNode)obj).getPermissionObject().isChildrenAcknowledged() )
				{
					return false;
				}
			}
			
			return true;
		}
		
		return true;
	}
	
	
}
