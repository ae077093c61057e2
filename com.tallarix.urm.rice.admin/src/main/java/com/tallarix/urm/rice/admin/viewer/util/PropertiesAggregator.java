/*
 * Collects the properties of a permission object and of its whole subtree into one array, with one
 * entry per property ID. Source-backed objects supply their own aggregation. For the others, the
 * object's own properties are stored first, so they win over any descendant with the same ID.
 * scanForProperties then walks the children depth-first and adds only IDs not yet seen. A
 * LinkedHashMap keeps the entries in the order they were found.
 */
package com.tallarix.urm.rice.admin.viewer.util;

import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.util.permobj.SourceBackedPermObj;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A util to clean up the aggregation of a tree's properties.
 * 
 *
 */
public class PropertiesAggregator 
{
	public CompletePermissionProperty[] getAggregatedProperties(IPermissionObject permObj)
	{
		// A null object yields an empty array rather than null, so callers can iterate the result
		// directly.
		if (permObj == null) return new CompletePermissionProperty[0];
		
		if (permObj instanceof SourceBackedPermObj)
		{
			SourceBackedPermObj sourceObj = (SourceBackedPermObj)permObj;
			return sourceObj.getAggregatedProperties();
		}
		else
		{
			Map<String, CompletePermissionProperty> propsFound = new LinkedHashMap<String, CompletePermissionProperty>();
			CompletePermissionProperty[] props = permObj.getProperties();
			if (props != null)
			{
				for (CompletePermissionProperty prop : props)
				{
					// The first property seen for an ID is kept and later duplicates are dropped.
					if (!propsFound.containsKey(prop.getPropertyID()))
						propsFound.put(prop.getPropertyID(), prop);
				}
			}
			if (permObj.hasChildObjects())
			{
				for (IPermissionObject obj :permObj.getChildObjects())
				{
					scanForProperties(permObj, obj, propsFound);
				}
			}
			return propsFound.values().toArray(new CompletePermissionProperty[propsFound.size()]);
		}
	}

	protected void scanForProperties(IPermissionObject topSearch, IPermissionObject permObj, Map<String, CompletePermissionProperty> propsFound) 
	{
		if (permObj == null) return;
		
		CompletePermissionProperty[] props = permObj.getProperties();
		if (props != null)
		{
			for (CompletePermissionProperty prop : props)
			{
				if (!propsFound.containsKey(prop.getPropertyID()))
				{
					// A descendant's property is recorded as a new instance tied to topSearch
					// rather than to the child. It keeps the descendant's holder ID and display
					// name, so the result reads as if the top object carried it.
					propsFound.put(prop.getPropertyID(), new CompletePermissionProperty(prop.getHolderID(), topSearch, prop.getPropertyID(), prop.getPropertyDisplayName(), 0, true));
				}
			}
		}
		if (permObj.hasChildObjects())
		{
			for (IPermissionObject obj : permObj.getChildObjects())
			{
				scanForProperties(topSearch, obj, propsFound);
			}
		}
	}

}
