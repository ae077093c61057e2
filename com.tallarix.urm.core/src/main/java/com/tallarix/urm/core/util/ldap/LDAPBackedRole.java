/*
 * Builds a role from an LDAP group entry and resolves its members lazily. initFromAttributes or
 * initFromSearchResult must run first: it records the group DN, sets the holder ID and display
 * name from the configured group name attribute, marks the role active and copies each membership
 * value into userDNs. The first getUsers call turns those DNs into users through the
 * LDAPUserSource, drops any it cannot resolve, and stores the array in the parent class.
 */
package com.tallarix.urm.core.util.ldap;

import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.permobj.RoleWithPermSource;

import java.util.Collection;
import java.util.LinkedList;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

public class LDAPBackedRole extends RoleWithPermSource {
	
	/** Used to go from DN -> returning the users */
	private LDAPUserSource userSource;
	
	/** Full DNs of the role's members */
	private Collection<String> userDNs = new LinkedList<String>();
	
	private String roleDN = null;
	
	private boolean usersCached = false;

	public LDAPBackedRole(LDAPUserSource userSource, IPermissionSource permSource) {
		super(permSource);
		
		this.userSource = userSource;
	}
	
	public void initFromAttributes(String dn, Attributes attribs) throws NamingException {
		this.roleDN = dn;
		
		// Uses only the first value. If the entry lacks the name attribute, attribs.get returns
		// null and this line throws NullPointerException.
		String displayName = attribs.get(userSource.getLDAPSettings().getGroupNameAttribute()).get(0).toString();
		this.setHolderID(displayName);	
		this.setDisplayName(displayName);
		
		this.setActive(true);
		
		Attribute memberAttrib = attribs.get(userSource.getLDAPSettings().getGroupMembershipAttribute());
		
		if (memberAttrib != null) {
			NamingEnumeration<?> memberEnum = memberAttrib.getAll(); 
			
			try {
				while (memberEnum.hasMore()) {
					userDNs.add(memberEnum.next().toString());
				}
				
				// Setting the enumeration to null after a full read skips the close in finally, so
				// close runs only when reading the members threw.
				memberEnum = null;				
			}
			finally {
				if (memberEnum != null) {
					memberEnum.close();
				}
			}
		}
	}
	
	public void initFromSearchResult(SearchResult res) throws NamingException {
		initFromAttributes(res.getNameInNamespace(), res.getAttributes());
	}

	@Override
	public IUser[] getUsers() {
		if (!usersCached) {
			Collection<IUser> userCol = new LinkedList<IUser>();
			
			for (String fullDN : userDNs) {
				IUser user = userSource.getUserByDN(fullDN);
				
				if (user != null) {
					userCol.add(user);
				}
			}
			
			super.setUsers(userCol.toArray(new IUser[userCol.size()]));
			
			// Later calls return the cached array, so members resolved or added afterwards are not
			// seen by this object.
			usersCached = true;
		}
		
		return super.getUsers();
	}
	
	public String getRoleDN() {
		return this.roleDN;
	}
}
