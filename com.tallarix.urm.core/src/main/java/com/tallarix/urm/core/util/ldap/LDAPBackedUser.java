/*
 * Builds a user from an LDAP entry and loads its roles lazily. initFromAttributes records the DN
 * and takes the holder ID and holder name from the configured ID attribute. It takes the display
 * name from the name attribute and sets the active flag from an optional "enabled" attribute. On
 * the first call, getRoles asks the LDAPUserSource for the roles of the stored DN, then keeps
 * returning that cached result.
 */
package com.tallarix.urm.core.util.ldap;

import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.permobj.UserWithPermSource;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

public class LDAPBackedUser extends UserWithPermSource {
	
	private LDAPUserSource userSource;
	
	private boolean rolesCached = false;
	
	/** Full DN for the user */
	private String userDN = null;
	
	public LDAPBackedUser(LDAPUserSource userSource, IPermissionSource permSource) {
		super(permSource);
		
		this.userSource = userSource;
	}
	
	public void initFromAttributes(String dn, Attributes attribs) throws NamingException, MissingDataException {
		this.userDN = dn;
		
		// Checking first turns a missing ID attribute into MissingDataException. The name
		// attribute gets no such check and would throw NullPointerException.
		if (attribs.get(userSource.getLDAPSettings().getUserIDAttribute()) == null) {
			//the ID attribute is required
			throw new MissingDataException(userSource.getLDAPSettings().getUserIDAttribute() + " is required");
		}
		
		this.setHolderID(attribs.get(userSource.getLDAPSettings().getUserIDAttribute()).get().toString());		
		this.setHolderName(attribs.get(userSource.getLDAPSettings().getUserIDAttribute()).get().toString());		
		
		this.setDisplayName(attribs.get(userSource.getLDAPSettings().getUserNameAttribute()).get().toString());
		
		Attribute attrib = attribs.get("enabled");
		
		if (attrib != null) {
			try {
				// parseBoolean yields true only for "true", ignoring case, so a value such as
				// "yes" marks the user inactive. If reading the attribute fails, the user defaults
				// to active.
				this.setActive(Boolean.parseBoolean(attrib.get().toString()));			
			}
			catch (Exception e) {
				e.printStackTrace();
				
				this.setActive(true);
			}
		}
		else {
			this.setActive(true);
		}
	}
	
	public void initFromSearchResult(SearchResult res) throws NamingException, MissingDataException {
		initFromAttributes(res.getNameInNamespace(), res.getAttributes());
	}

	@Override
	public IRole[] getRoles() {
		if (!rolesCached) {
			this.setRoles(userSource.getRolesForUserDN(userDN));
			
			rolesCached = true;
		}
		
		return super.getRoles();
	}
	
	public String getUserDN() {
		return userDN;
	}
}
