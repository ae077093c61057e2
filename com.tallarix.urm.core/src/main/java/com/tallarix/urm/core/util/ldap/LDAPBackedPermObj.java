package com.tallarix.urm.core.util.ldap;

import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.permobj.SourceBackedPermObj;

/**
 * Permission object backed by a permission source.
 *
 */
public class LDAPBackedPermObj extends SourceBackedPermObj {

	/**
	 * @param objectID
	 * @param displayName
	 * @param objectType
	 * @param permSource
	 * @param useChildrenCol
	 */
	public LDAPBackedPermObj(String objectID, String displayName,
			String objectType, IPermissionSource permSource,
			boolean useChildrenCol) {
		// Only passes arguments through. The class adds no state or behaviour to
		// SourceBackedPermObj.
		super(objectID, displayName, objectType, permSource,
				useChildrenCol);
	}

	public LDAPBackedPermObj(String objID, IPermissionSource provider) {
		super(objID, provider);
	}
}
