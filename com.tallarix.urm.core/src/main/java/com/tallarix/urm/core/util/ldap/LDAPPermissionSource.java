package com.tallarix.urm.core.util.ldap;

import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionObjectInfo;
import com.tallarix.urm.core.permission.PermissionProperty;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.IURMProgressMonitor;
import com.tallarix.urm.core.util.LDAPPasswordEncoder;
import com.tallarix.urm.core.util.NullURMProgressMonitor;
import com.tallarix.urm.core.util.SubtaskURMProgressMonitor;
import com.tallarix.urm.core.util.permobj.SourceBackedPermObj;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.naming.Binding;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPPermissionSource implements IPermissionSource {
    
    /**
     * Use slf4j to log information.
     */
    private static Logger cat = 
        LoggerFactory.getLogger(LDAPPermissionSource.class);
    
    /**
     * Keep track of the number of items checked out.
     */
    private volatile int checkoutCount = 0;
    
    /**
     * The ldap connection settings 
     */
    private LDAPSettings settings;
    
    /**
     * Set to true when the close() method is called.
     */
    private volatile boolean isClosed = false;
    
    /**
     * The base DN to use when searching for information.
     * Note that when searching for permission objects only objects that are 
     * direct children of the baseDN will be found, not deeper objects.
     */
    private String baseDN;
    
    /**
     * Base DN containing configurable users.
     */
    public static final String CONFIG_BASE_DN = "ou=config,ou=system";
    
    /**
     * Base DN where other permissions will be stored.
     */
    public static final String DEFAULT_BASE_DN = "ou=urm";
    
    /**
     * The baseDN used for locating basic configuration information.
     */
    private String configBaseDN = CONFIG_BASE_DN;
    
    /**
     * The cached list of all library users who are set as configurable.
     */
    private volatile String[] configurableUsers;
    
    /**
     * Primitive access serialization to the configurable user list.
     */
    private Object configurableUsersMutex = new Object();
    
    /**
     * Create a new LDAPPermissionsSource.
     * 
     * @param baseDN
     *      The basic distinguished name to use when searching for
     *      information.  All queries will start searching from this name
     *      and only find information that is a direction descendant of 
     *      baseDN.
     * @param settings
     *      The ldap connection settings to use to connect to the ldap server 
     *      and access the permissions.
     */
    public LDAPPermissionSource(String baseDN, LDAPSettings settings) {
        super();
        
        this.baseDN = baseDN;
        this.settings = settings;
    }
    
    /**
     * Creates and returns a new DirContext for working with the ldap server.
     * <b>NOTE:</b> The connection is a pooled connection, so the connection 
     * will not actually be closed, the connection simply gets returned back to
     * the pool when the context is closed.
     *
     * If a context can not be created then null is returned and an error is 
     * logged.
     *
     * @return The newly created DirContext, or null, 
     * if one could not be created.
     */
    public DirContext connectToServer() {
        return connectToServer(null, null);
    }

    /**
     * Creates and returns a new DirContext for working with the ldap server.
     * <b>NOTE:</b> The connection is a pooled connection, so the connection 
     * will not actually be closed, the connection simply gets returned back to
     * the pool when the context is closed.
     *
     * If a context can not be created then null is returned and an error is 
     * logged.
     *
     * @param userID the full ldapDN such as "cn=manager,cn=users,dc=company,dc=com"
     * @param password the password
     * @return The newly created DirContext, or null, 
     * if one could not be created.
     */
    public DirContext connectToServer(String userID, String password) {
        DirContext dirContext = null;
        try {
            // Attempt to fetch the username and password from the connection
            // settings.
            if (userID == null || password == null) {
                userID = settings.getPermissionsBindDN();
                // Obtain the plaintext password
                password = settings.isPermPasswordEncoded() ?
                    LDAPPasswordEncoder.decodePassword(
                        settings.getPermissionsBindPassword()) :
                    settings.getPermissionsBindPassword();
            }
            Hashtable<String, Object> env = new Hashtable<String, Object>();
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, "ldap://" + settings.getPermissionsIP() 
            + ":" + String.valueOf(settings.getPermissionsPort())); 
            env.put(Context.REFERRAL, "follow");
            
            env.put("com.sun.jndi.ldap.connect.pool", "true");
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, userID);
            env.put(Context.SECURITY_CREDENTIALS, password);
            
            dirContext = new InitialDirContext(env);
        } catch (Exception e) {
            cat.error("Unable to create directory context", e);
            dirContext = null;
        }
        return dirContext;
    }
    
    /**
     * Obtain a DirContext for communicating with the LDAP server.
     * If a context is returned, it must be returned 
     * by calling checkinDirContext() when the loading is complete or
     * the context can not be used anymore.
     * If the source was closed then null will be returned.
     * 
     * @return 
     *      The dir context that can be used for directly accessing the
     *      LDAP server, or null if one could not be obtained.
     */
    public DirContext checkoutDirContext() {
        if (isClosed())
            return null;
        checkoutCount++;
        
        return connectToServer(null, null);
    }
    
    /**
     * Checks a DirContext back into the LDAP Pool, decrementing the number
     * of items checked out, and closes the connection to the LDAP Source.
     * If the DirContext passed in is null, no action is taken and no error is
     * thrown.
     * 
     * @param ctx 
     *      The DirContext that was checked out for use.
     */
    public void checkinDirContext(DirContext ctx) {
        if (ctx != null) {
            checkoutCount--;
            try {
                ctx.close();
            } catch (NamingException e) { }
        }
    }
    
    /**
     * Checks a DirContext that has thrown an exception into the LDAP pool,
     * decrementing the number of items checked out and closes the connection to
     * the LDAP Source.
     * If the DirContext passed in is null, not action is taken and no error is
     * thrown.
     * 
     * @param ctx
     *      The DirContext to be checked back into the LDAP source.
     * @param exception
     *      The exception that was caught on the resource.
     */
    public void dirContextException(DirContext ctx, Exception exception) {
        if (ctx != null) {
            checkoutCount--;
            try {
                ctx.close();
            } catch (NamingException e) { }
        }
    }
    
    /**
     * Searches for attributes on the property name.  The search uses the 
     * content of the current baseDN as the baseDN for searching.
     * An attribute name can be specified for limiting the attributes returned.
     * If the list of attribute names is null then all attributes are returned.
     * 
     * @param ctx
     *      The directory context to search on.  If the directory context is
     *      null then null is returned.
     * @param objectID
     *      The object ID to search for attributes on.  This will not be 
     *      null, otherwise a runtime exception will occur.
     * @param propertyID
     *      The ID of the portion of the object to obtain attributes on.
     * @param attribNames
     *      The list of attributes to return back.  If this is null then all
     *      attributes will be returned.
     * @return
     *      An Attributes object containing the requested attributes.  If the
     *      context can not be accessed then null is returned.  If a naming
     *      exception occurs, it is not caught and handled.  If no attributes
     *      are found, an empty attribute set is returned.
     * @see {@link #searchPropertyAttributes(DirContext, String, String, String[])}
     * @throws NamingException 
     *      When an LDAP naming error occurs.
     */
    protected Attributes searchPropertyAttributes(DirContext ctx, 
            String objectID, String propertyID, String[] attribNames) 
            throws NamingException {
        return searchPropertyAttributes(ctx, baseDN, objectID, propertyID, 
            attribNames);
    }
    
    /**
     * Searches for attributes on the property name.  An attribute name can be 
     * specified for limiting the attributes returned.  If the list of
     * attribute names is null then all attributes are returned.
     * 
     * @param ctx
     *      The directory context to search on.  If the directory context is
     *      null then null is returned.
     * @param baseDN
     *      The distringuished name containing the property.  If null is 
     *      specified, the baseDN set in the constructor is used.
     * @param objectID
     *      The object ID to search for attributes on.  This will not be 
     *      null, otherwise a runtime exception will occur.
     * @param propertyID
     *      The ID of the portion of the object to obtain attributes on.
     * @param attribNames
     *      The list of attributes to return back.  If this is null then all
     *      attributes will be returned.
     * @return
     *      An Attributes object containing the requested attributes.  If the
     *      context can not be accessed then null is returned.  If a naming
     *      exception occurs, it is not caught and handled.  If no attributes
     *      are found, an empty attribute set is returned.
     * @see {@link #searchPropertyAttributes(DirContext, String, String, String[])}
     * @throws NamingException 
     *      When an LDAP naming error occurs.
     */
    protected Attributes searchPropertyAttributes(DirContext ctx,
            String baseDN, String objectID, String propertyID, String[] attribNames) 
            throws NamingException {
        if (ctx == null)
            return null;
        return ctx.getAttributes(
            "propertyID=" + propertyID + "," + objectIDToLDAP(baseDN, objectID),
            attribNames);
    }
    
    /**
     * Fetch all properties for the object.
     * 
     * @param context
     *      The LDAP context to search from.
     * @param objectID
     *      The id of the object that will be searched for properties.
     * @param recursive
     *      True to search recursively, false to only search the content of
     *      the object.
     * @return
     *      Enumeration containing search result items that are property items.
     *      If null is passed into the context then null is returned.
     * @throws NamingException
     *      If an LDAP exception is thrown while searching.  Note that it will
     *      not be converted to a communication exception(if appropriate) by
     *      this method.
     */
    protected NamingEnumeration<SearchResult> searchProperties(
            DirContext context, String objectID, boolean recursive) 
            throws NamingException {
        Attributes matchAttrs = new BasicAttributes(true); // ignore case
        matchAttrs.put(new BasicAttribute("objectClass", "permProperty"));
        
        if (context != null) {
            SearchControls sc = new SearchControls();

            if (recursive)
                sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            else
                sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            
            return context.search(objectIDToLDAP(objectID), 
                    "objectClass=permProperty", sc);
        } else {
            return null;
        }
    }
    
    /**
     * Performs the basic acknowledgement of the specified object and all 
     * parent objects.  This method does not acknowledge properties.
     * 
     * @param context
     *      The context to do the actual loading from.  If this method will
     *      not be responsible for closing the context.
     * @param baseDN
     *      The baseDN that contains the permission object.
     * @param objectID
     *      The object to basicly acknowledge.  This will not be null.
     * @return
     *      True if the object was acknowledged without failure, false if
     *      an error occured acknowledging the object or if the context is 
     *      bad.
     * @throws NamingException
     *      If a naming error occurs when acknowledging the objects.
     */
    protected boolean basicAcknowledgeObject(DirContext context, String baseDN, String objectID)
            throws NamingException {
        // Make sure all objects in the chain are acknowledged.
        Stack<String> stack = new Stack<String>();
        String idToCheck = objectID;
        while (idToCheck != null &&
                !isAcknowledged(context, baseDN, idToCheck, null)) {
            stack.push(idToCheck);
            idToCheck = PermissionProperty.getParentID(idToCheck);     
        }
        
        if (context == null) {
            return false;
        }

        if (!stack.isEmpty()) {
            while (!stack.isEmpty()) {            
                String objID = stack.pop();
                Attributes attribs = new BasicAttributes(true);
                Attribute objectClass = new BasicAttribute("objectClass");
                objectClass.add("permObj");
                objectClass.add("top");
                attribs.put(objectClass);
                
                // attribute "cn"
                attribs.put(new BasicAttribute("cn", 
                                    getLastIDElement(objID)));                
                
                // attribute "permObjID"
                attribs.put(new BasicAttribute("permObjID", 
                    getLastIDElement(objID)));
                
                Context sub = context.createSubcontext(objectIDToLDAP(baseDN, objID), 
                    attribs);
                if (sub != null)
                    sub.close();
            }
            
            return true;
        }
        
        return true;
    }
    
    /**
     * Acknowledges the requested object so the object can have permissions set
     * on, as well as loaded by the load methods.
     *
     * @param object
     *      The object being acknowledged.
     * @param monitor
     *      The progress monitor for the acknowledge operation.  This is not
     *      used.
     * @return 
     *      True if the object was acknowledged, false if the object was not
     *      acknowledged, such as an error occurred.  If the object was already
     *      acknowledged, this will return true.  If the object is null then
     *      false is returned.
     */
    @Override
    public boolean acknowledgeObject(IPermissionObjectInfo object, IURMProgressMonitor monitor) {
        if (object == null)
            return false;
        
        DirContext context = checkoutDirContext();
        
        if (context != null) {
            try {
                //Make sure all objects in the chain are acknowledged.
                basicAcknowledgeObject(context, baseDN, object.getObjectIdentifier());
                                
                // attribute "permObjType"
                Attribute objectType = new BasicAttribute("permObjType",
                    object.getObjectType());
                // attribute "permObjID"
                Attribute objectID = new BasicAttribute("permObjID", 
                    getLastIDElement(object.getObjectIdentifier()));
                // attribute "cn"
                String displayName = object.getDisplayName();
                if (displayName == null || displayName.trim().length() == 0)
                    displayName = "[unknown]";
                Attribute cn = new BasicAttribute("cn", displayName);
                
                context.modifyAttributes(
                    objectIDToLDAP(object.getObjectIdentifier()),
                    new ModificationItem[]{
                        new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectType),
                        new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectID),
                        new ModificationItem(DirContext.REPLACE_ATTRIBUTE, cn)});
            } catch (CommunicationException e) {
                dirContextException(context, e);
                context = null;
                return false;
            } catch (NamingException e) {
                cat.error("Exception thrown while acknowledging " +
                    object.getObjectIdentifier(),
                    e);
                return false;
            } finally {
                if (context != null)
                    checkinDirContext(context);
            }
            return true;
        }
        
        return false;
    }

    /**
     * Commits the changes made through the other methods to the source.
     * 
     * @param monitor
     *      The progress monitor that will be notified of the progress of 
     *      committing the changes.
     */
    @Override
    public void commit(IURMProgressMonitor monitor) {
    }

    /**
     * Inserts the found objects into a tree structure and returns the root 
     * entries back.
     * 
     * @param map
     *      The mapping of IDs to objects.
     * @param foundObjects
     *      The objects that were found.
     * @return
     *      This will never be null, but the array may be empty.  The array
     *      will only contain the roots of new trees.
     */
    protected IPermissionObject[] buildTreeAndGetRoots(Map<String, SourceBackedPermObj> map, 
            IPermissionObject[] foundObjects) {
        Collection<IPermissionObject> roots = new LinkedList<IPermissionObject>();
        for (IPermissionObject child : foundObjects) {
            String parentObjectID = child.getParentID();
            if (parentObjectID == null) {
                roots.add(child);
            } else {
                SourceBackedPermObj parentObj = map.get(parentObjectID);
                if (parentObj != null)
                    parentObj.addChildObject(child);
            }
        }
        
        return roots.toArray(new IPermissionObject[roots.size()]);
    }

    /**
     * Fetches all objects acknowledges for the existing urm source that are 
     * direct children of the source itself.  In other words, if an object (A) 
     * is acknowledged, and another object (B) also exists that is the children
     * of A, only A will be returned.
     * 
     * @param monitor
     *      The progress monitor that will be notified of the progress of
     *      finding all the acknowledged objects, and will be asked to cancel
     *      the operation if requested by the user.
     *      This will not be called.
     * @return 
     *      An array of all objects that are direct children of the source
     *      itself and have been acknowledged.
     */
    @Override
    public IPermissionObject[] getAllAcknowledgedObjects(IURMProgressMonitor monitor) {
        Map<String, LDAPBackedPermObj> idToObjMap = 
            new HashMap<String, LDAPBackedPermObj>();
        Collection<IPermissionObject> props = new LinkedList<IPermissionObject>();
        try {
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            
            DirContext context = checkoutDirContext();
            if (context != null) {
                NamingEnumeration<?> answer = 
                    context.search(baseDN, 
                        "(&(objectClass=permObj))", sc);
                try {
                    while (answer.hasMore()) {
                        SearchResult res = (SearchResult)answer.next();
                        Attributes attribs = res.getAttributes();
                        String permObjType = null;
                        Attribute attrib = attribs.get("permObjType");
                        if (attrib != null)
                            permObjType = attrib.get(0).toString();
                        LDAPBackedPermObj obj =
                            new LDAPBackedPermObj(
                                    ldapToObjectID(res.getNameInNamespace()),
                                    attribs.get("cn").get(0).toString(),
                                    permObjType, 
                                    this,
                                    false);
                        obj.setAcknowledged(true);
                        idToObjMap.put(obj.getObjectIdentifier(), obj);
                        props.add(obj);
                    }
                    answer = null;
                } catch (CommunicationException e) {
                    dirContextException(context, e);
                    context = null;
                    throw e;
                } finally {
                    if (answer != null)
                        answer.close();
                    if (context != null)
                        checkinDirContext(context);
                }
            }
        } catch (NamingException e) {
            cat.error("Exception thrown while fetching acknowledged object", e);
        }
        
        return props.toArray(new IPermissionObject[props.size()]);
    }

    /**
     * Fetches the users who can be assigned rights for the specified object and
     * property.
     * 
     * @param objectID
     *      The object that the permission is being fetched for.
     * @param propertyID
     *      The property to fetch the allowed users for.
     * @param monitor
     *      The progress monitor to notify on the status of the loading so the
     *      user can see the progress of the load to some extent, and the
     *      progress monitor can be used to cancel the operation.
     * @return 
     *      An array of all users who can have permissions assigned.  If the
     *      source could not perform the request for 
     *      permissions on the property because an underlying exception occurs,
     *      an empty array is returned and the problem is logged.
     */
    @Override
    public String[] getAllowedUsers(String objectID, String propertyID,
        IURMProgressMonitor monitor) {
        return getAllowedUsers(baseDN, objectID, propertyID, monitor);
    }
    
    /**
     * Fetches the users who can be assigned rights for the specified object and
     * property, using the provided DN for the base of the search.  This is
     * true even though the object ID is specified, which is meant to be a 
     * complete object ID.
     * 
     * @param baseDN
     *      The distinguished name to use when searching for permissions, or null
     *      if the default baseDN should be used.
     * @param objectID
     *      The object the permission is being fetched for.
     * @param propertyID
     *      The property to fetch allowed users for.  This will not be null,
     *      otherwise a runtime exception may be thrown.
     * @param monitor 
     *      The progress monitor to notify on the status of the loading so the
     *      user can see the progress of the load to some extent, and the
     *      progress monitor can be used to cancel the operation.
     * @return 
     *      An array of all users who can have permissions assigned.  If the
     *      source could not perform the request for 
     *      permissions on the property because an underlying exception occurs,
     *      an empty array is returned and the problem is logged.
     */
    protected String[] getAllowedUsers(String baseDN, String objectID,
        String propertyID, IURMProgressMonitor monitor) {
        DirContext ctx = checkoutDirContext();
        Collection<String> userIDs = new LinkedList<String>();

        if (ctx != null) {
            try {
                Attributes attribs = searchPropertyAttributes(ctx, baseDN, 
                    objectID, propertyID, 
                    new String[] {"allow"});
                if (attribs != null) {
                    Attribute attrib = attribs.get("allow");
                    if (attrib == null)
                        return new String[0];
                    NamingEnumeration<?> userEnum = attrib.getAll();
                    try {
                        while (userEnum.hasMore()) {
                            userIDs.add(userEnum.next().toString());
                        }
                        userEnum = null;
                    } finally {
                        if (userEnum != null)
                            userEnum.close();
                    }
                }
            } catch (NameNotFoundException e) {
                // This is ignored, we're looking for permissions, not objects
                // here.
            } catch (NamingException e) {
                cat.error("Exception thrown while fetching allowed users for " +
                    objectID + " " + propertyID,
                    e);
            } finally {
                if (ctx != null)
                    checkinDirContext(ctx);
            }
        }
        
        return userIDs.toArray(new String[userIDs.size()]);
    }

    /**
     * Fetches all child objects that exist as direct children of the specified
     * object.  The object itself does not need to be acknowledged to get the
     * children objects of the parent object.
     * 
     * @param parentID
     *      The object to return children objects for, or null if the children
     *      root objects are being requested.
     * @param monitor
     *      To show the progress of loading the children values.  A monitor 
     *      cannot be used to cancel the operation.  If null no progress 
     *      monitor is used.
     * @return 
     *      The list of all children objects that exist as children of the 
     *      specified parent object.  If the parent ID does not match an object
     *      in the tree, an empty array is returned.  If an error occurs
     *      while fetching the objects an empty array is returned.  
     *      This will never return null.
     */
    @Override
    public IPermissionObject[] getChildObjects(String parentID, IURMProgressMonitor monitor) {
        Collection<IPermissionObject> objs = new LinkedList<IPermissionObject>();
        try {
            String parentLDAPID = objectIDToLDAP(parentID);
            Attributes matchAttrs = new BasicAttributes(true); // ignore case
            matchAttrs.put(new BasicAttribute("objectClass", "permObj"));
            DirContext context = checkoutDirContext();
            if (context != null) {
                NamingEnumeration<?> answer = 
                    context.search(parentLDAPID, 
                        matchAttrs, 
                        new String[] {"cn", "permObjID", "permObjType"});
                try {
                    while (answer != null && answer.hasMore()) {
                        SearchResult res = (SearchResult)answer.next();
                        Attributes attribs = res.getAttributes();
                        Attribute attrib = attribs.get("permObjID");
                        if (attrib != null) {
                            String objectID = ldapToObjectID(res.getNameInNamespace());
                            String displayName = objectID;
                            String objectType = null;
                            attrib = attribs.get("cn");
                            if (attrib != null)
                                displayName = attrib.get(0).toString();
                            attrib = attribs.get("permObjType");
                            if (attrib != null)
                                objectType = attrib.get(0).toString();
                            
                            objs.add(new LDAPBackedPermObj(objectID, displayName,
                                    objectType, this, false));
                        }
                    }
                    answer = null;
                } catch (CommunicationException e) {
                    dirContextException(context, e);
                    context = null;
                    throw e;
                } finally {
                    if (answer != null)
                        answer.close();
                    if (context != null)
                        checkinDirContext(context);
                }
            }
        } catch (NoInitialContextException e) {
            // This is just fine, we're finding a list of items
        } catch (NamingException e) {
            cat.error("Exception thrown while fetching child objects for " +
                parentID, e);
        }
        
        return objs.toArray(new IPermissionObject[objs.size()]);
    }

    /**
     * Fetches the explicitly set permissions for the specified user and 
     * property on the specified object.  If was set directly by the user,
     * that explicit permission will be returned, even if that value is 
     * NO_PERMISSION or UNKNOWN_PERMISSION.  The urm backend only directly
     * handles NO_PERMISSION and PERMISSION_ALLOWED.  This backend will record
     * UNKNOWN_PERMISSION if explicitly set, but never directly return
     * UNKNOWN_PERMISSION for a property that was not explicitly set.
     * Note that even though a permission object is returned, the object
     * may not be acknowledged.
     * 
     * @param userID
     *      The user id to check for permissions for.
     * @param objectID
     *      The object id to check for permissions for.
     * @param propertyID
     *      The specific property to check for permissions for.  This cannot
     *      be null, otherwise a runtime exception may occur.
     * @param monitor 
     *      The progress monitor to notify on the status of the loading so the
     *      user can see the progress of the load to some extent, and the
     *      progress monitor can be used to cancel the operation.
     * @return 
     *      The permission defined for the specified user on the specified 
     *      property.  If no such rights have been explicitly set, then null is
     *      returned.  A return value of null does not indicate weather or not 
     *      the user actually has access to the object, only that no explicit 
     *      permission exists.  If an error occurs while loading 
     *      permissions, null is returned and the permission system should treat
     *      this as UNKNOWN_PERMISSION, but the permissions will be attempted
     *      to load again at a later time.
     */
    @Override
    public PermissionProperty getPermission(String userID, String objectID,
        String propertyID, IURMProgressMonitor monitor) {
        return getPermission(userID, baseDN, objectID, propertyID, monitor);
    }
    
    /**
     * Fetches the explicitly set permissions for the specified user and 
     * property on the specified object, using the specified distinguished
     * name as the base of the search for permissions.
     * Note that even though a permission object is returned, the object
     * may not be acknowledged.
     * 
     * @param userID
     *      The user id to check for permissions for.
     * @param baseDN
     *      The complete distinguished name to use when searching for 
     *      permissions.
     * @param objectID
     *      The object id to check for permissions for.
     * @param propertyID
     *      The specific property to check for permissions for.  This cannot
     *      be null, otherwise a runtime exception may occur.
     * @param monitor 
     *      The progress monitor to notify on the status of the loading so the
     *      user can see the progress of the load to some extent, and the
     *      progress monitor can be used to cancel the operation.
     * @return 
     *      The permission defined for the specified user on the specified 
     *      property.  If no such rights have been explicitly set, then null is
     *      returned.  A return value of null does not indicate weather or not 
     *      the user actually has access to the object, only that no explicit 
     *      permission exists.  If an error occurs while loading 
     *      permissions, null is returned and the permission system should treat
     *      this as UNKNOWN_PERMISSION, but the permissions will be attempted
     *      to load again at a later time.
     *
     */
    protected PermissionProperty getPermission(String userID, String baseDN,
        String objectID, String propertyID, IURMProgressMonitor monitor) {
        DirContext ctx = checkoutDirContext();
        
        if (ctx != null) {
            try {
                Attributes attribs = searchPropertyAttributes(ctx, baseDN, objectID, 
                    propertyID, new String[] { "allow", "deny" });
                
                // If no permissions were found, the user is not explicitly 
                // allowed or denied, so just return null.
                if (attribs == null)
                    return null;
                
                Attribute attrib = attribs.get("allow");
                if (attrib != null) {
                    NamingEnumeration<?> userEnum = attrib.getAll();
                    try {
                        while (userEnum.hasMore()) {
                            if (userID.compareToIgnoreCase(
                                userEnum.next().toString()) == 0) {
                                userEnum.close();
                                return new PermissionProperty(userID,
                                    objectID,
                                    propertyID,
                                    propertyID,
                                    PermissionProperty.MASK_ALLOWED | PermissionProperty.MASK_EXPLICIT);
                            }
                        }
                        userEnum = null;
                    } finally {
                        if (userEnum != null)
                            userEnum.close();
                    }
                }
                attrib = attribs.get("deny");
                if (attrib == null)
                    return null;
                NamingEnumeration<?> userEnum = attrib.getAll();
                try {
                    while (userEnum.hasMore()) {
                        if (userID.compareToIgnoreCase(
                            userEnum.next().toString()) == 0) {
                            userEnum.close();
                            return new PermissionProperty(userID,
                                objectID,
                                propertyID,
                                propertyID,
                                PermissionProperty.MASK_EXPLICIT);
                        }
                    }
                    userEnum = null;
                } finally {
                    if (userEnum != null)
                        userEnum.close();
                }
            } catch (NameNotFoundException e) {
                // This is fine, just return null.
            } catch (NamingException e) {
                cat.error("Exception while fetching permissions for " +
                    userID + " " + objectID,
                    e);
            } finally {
                if (ctx != null)
                    checkinDirContext(ctx);
            }
        }
        
        return null;
    }

    /**
     * Fetches the names of all users who have explicit permissions defined
     * for the specified object or on any property of the specified object.
     * 
     * @param objectID
     *      The object to search for explicit permissions on.  The object does
     *      not need to be acknowledged to be searched for.  This will
     *      not be null, otherwise a runtime exception may occur.
     * @param monitor
     *      The progress monitor that will be notified on the status of the
     *      user loading, so the user can see the progress of the load to some 
     *      extent, and can be asked to cancel the operation.  This will
     *      not be used and may be null.
     * @return 
     *      A non-null list of all users who have explicit permissions defined
     *      for the specified object, or the list may be empty if no user has
     *      explicit permssions defined on the specified object, or
     *      permissions could not be obtained for an underlying problem in
     *      the backend implementation.
     */
    @Override
    public Collection<String> getPermissionHolders(String objectID, IURMProgressMonitor monitor) {
        Collection<String> userIDs = new HashSet<String>();
        try {
            String[] returnAttribs = new String[] {"allow", "deny"};
            Attributes matchAttrs = new BasicAttributes(true); // ignore case
            matchAttrs.put("objectClass", "permProperty");
            DirContext context = checkoutDirContext();
            if (context != null) {
                NamingEnumeration<?> answer = 
                    context.search(objectIDToLDAP(objectID), 
                        matchAttrs, returnAttribs);
                try {
                    while (answer.hasMore()) {    
                        NamingEnumeration<?> userEnum = null;
                        SearchResult res = 
                            (SearchResult)answer.next();
                        Attributes attribs = res.getAttributes();
                        
                        if (attribs != null) {
                            Attribute attrib = attribs.get("allow");
                            if (attrib != null) {
                                userEnum = attrib.getAll();
                                try {
                                    while (userEnum.hasMore()) {
                                        userIDs.add(userEnum.next().toString());
                                    }
                                    userEnum = null;
                                } finally {
                                    if (userEnum != null)
                                        userEnum.close();
                                }
                            }
                             
                            attrib = attribs.get("deny");
                            if (attrib != null) {
                                userEnum = attrib.getAll();
                                try {
                                    while (userEnum.hasMore()) {
                                        userIDs.add(userEnum.next().toString());
                                    }
                                    userEnum = null;
                                } finally {
                                    if (userEnum != null)
                                        userEnum.close();
                                }
                            }
                        }
                    }
                    answer = null;
                } catch (CommunicationException e) {
                    dirContextException(context, e);
                    context = null;
                    throw e;
                } finally {
                    if (answer != null)
                        answer.close();
                    if (context != null)
                        checkinDirContext(context);
                }
            }
        } catch (NameNotFoundException e) {
            // Ignore
        } catch (NamingException e) {
            cat.error(
                "Exception while fetching permission holders for " + objectID, e);
        }
        
        return userIDs;
    }

    /**
     * Fetches the permission object with the specified objectID.  The 
     * resulting object may have children objects or may not, and the object 
     * may not be a direct child of the source's baseDN.  If the object can not
     * be found in the source, null is returned.
     * 
     * @param objectID
     *      The objectID used to fetch the permission object by.
     * @return 
     *      The permission object with the specified objectID, or null if the
     *      object could not be found in the source or the object ID was null.
     */
    @Override
    public IPermissionObject getPermissionObject(String objectID) {
        IPermissionObject retObj = null;
        DirContext context = null;
        try {
            String ldapID = objectIDToLDAP(objectID);
            context = checkoutDirContext();
            if (context != null) {
                Attributes attribs = context.getAttributes(objectIDToLDAP(objectID));
                
                Attribute attrib = attribs.get("permObjID");
                if (attrib != null) {
                    String displayName = ldapID;
                    String objectType = null;
                    
                    attrib = attribs.get("cn");
                    if (attrib != null)
                        displayName = attrib.get(0).toString();
                    attrib = attribs.get("permObjType");
                    if (attrib != null)
                        objectType = attrib.get(0).toString();
                    retObj = new LDAPBackedPermObj(objectID, displayName, objectType, this, false);
                }
            }
        } catch (CommunicationException e) {
            dirContextException(context, e);
            context = null;
            return retObj;
        } catch (NamingException e) {
            cat.error("Exception loading " + objectID + " from LDAP", e);
            return retObj;
        } finally {
            if (context != null)
                checkinDirContext(context);
        }
        return retObj;
    }
    
    /**
     * Fetches all objects that are defined as top-level objects for the 
     * backend object.  Note that this does not have to be all objects 
     * registered with the backend, just the first level.
     * 
     * @param monitor 
     *      The progress monitor that will be shown to the user to inform them
     *      of the progress while loading the root objects, and that can be
     *      used to cancel the load.
     * @return 
     *      Array containing the root permission objects that can then be 
     *      descended into to access all permission properties in the source.
     *      If an error occurred while loading the objects, then an empty array
     *      is returned and the error is logged.
     */
    @Override
    public IPermissionObject[] getPermissionRoots(IURMProgressMonitor monitor) {
        return getChildObjects(null, monitor);
    }

    /**
     * Fetches all property permissions contained in the source for the 
     * specified user.
     * Note that the loaded permission objects may not be acknowledged objects,
     * but if you desire to use the object, acknowledgeObject() should be called.
     * 
     * @param userID
     *      The unique ID of the user to load the permisions for.
     * @param monitor 
     *      The progress monitor that will be shown to the user while the 
     *      permissions are being loaded, and that can be used to cancel the
     *      operation.
     * @return 
     *      An array of all PermissionProperty objects with the specified user
     *      as the permission holder.  If an error occured while loading the 
     *      permissions, then a zero length array is returned and the problem
     *      is logged.
     */
    @Override
    public PermissionProperty[] getPermissions(String userID, IURMProgressMonitor monitor) {
        return getPermissions(userID, null, monitor);
    }

    /**
     * Fetches all property permissions contained in the specified object.  If
     * the specified objectID is null, all properties are returned.
     * 
     * @param userID
     *      The unique ID of the user to load the permisions for.
     * @param objectID
     *      The unique ID of the object to load permissions for.  If null, all
     *      objects will be searched.
     * @param monitor 
     *      The progress monitor that will be shown to the user while the 
     *      permissions are being loaded, and that can be used to cancel the
     *      operation.
     * @return 
     *      An array of all PermissionProperty objects with the specified user
     *      as the permission holder.  If an error occured while loading the 
     *      permissions, then a zero length array is returned and the problem
     *      is logged.
     */
    @Override
    public PermissionProperty[] getPermissions(String userID, String objectID, IURMProgressMonitor monitor) {
        Collection<PermissionProperty> props = new LinkedList<PermissionProperty>();
        try {
            String ladpID = objectID != null ? objectIDToLDAP(objectID) : baseDN;
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            
            DirContext context = checkoutDirContext();
            if (context != null) {
                // The user ID is passed as a filter argument so it gets escaped.
                NamingEnumeration<?> answer = 
                    context.search(ladpID, 
                        "(&(objectClass=permProperty)(|(allow={0})(deny={0})))",
                        new Object[] {userID}, sc);
                try {
                    while (answer.hasMore()) {
                        SearchResult res = (SearchResult)answer.next();
                        Attributes attribs = res.getAttributes();
                        
                        if (attribs != null) {
                            Attribute attrib = attribs.get("allow");
                            PermissionProperty propObj;
                            if (attrib != null) {
                                NamingEnumeration<?> userEnum = attrib.getAll();
                                try {
                                    while (userEnum.hasMore()) {
                                        if (userID.compareToIgnoreCase(userEnum.next().toString()) == 0) {
                                            propObj =
                                                new PermissionProperty(userID,
                                                    ldapToObjectID(res.getNameInNamespace()),
                                                    attribs.get("propertyID").get(0).toString(),
                                                    attribs.get("cn").get(0).toString(),
                                                    PermissionProperty.MASK_ALLOWED | PermissionProperty.MASK_EXPLICIT);
                                            props.add(propObj);
                                            break;
                                        }
                                    }
                                } finally {
                                    userEnum.close();
                                }
                            }
                            
                            attrib = attribs.get("deny");
                            if (attrib != null) {
                                NamingEnumeration<?> userEnum = attrib.getAll();
                                try {
                                    while (userEnum.hasMore()) {
                                        if (userID.compareToIgnoreCase(userEnum.next().toString()) == 0) {
                                            propObj =
                                                new PermissionProperty(userID,
                                                    ldapToObjectID(res.getNameInNamespace()),
                                                    attribs.get("propertyID").get(0).toString(),
                                                    attribs.get("cn").get(0).toString(),
                                                    PermissionProperty.MASK_EXPLICIT);
                                            props.add(propObj);
                                            break;
                                        }
                                    }
                                    
                                } finally {
                                    userEnum.close();
                                }
                            }
                        }
                    }
                    answer.close();
                    answer = null;
                } catch (CommunicationException e) {
                    dirContextException(context, e);
                    context = null;
                    throw e;                    
                } finally {
                    if (answer != null)
                        answer.close();
                    if (context != null)
                        checkinDirContext(context);
                }
            }
        } catch (NameNotFoundException e) {
            // This is fine, just means there are no permissions to load.
        } catch (NamingException e) {
            cat.error("Exception while loading " + objectID + 
                "  permissions for " + userID, e);
        } 

        return props.toArray(new PermissionProperty[props.size()]);
    }

    /**
     * Fetches all property names that are defined as property name children
     * of the objectID.  If the object is not found the 
     * returned collection will be empty.  If an exception occurs while 
     * loading the property names, then the problem will be logged and an
     * empty collection will be returned.  The property names returned do not
     * include the fully qualified property path into the root objects.  For
     * instance, for property ABC stored in object A\B\C, only ABC will be 
     * returned, not A\B\C\ABC.
     * 
     * @param objectID
     *      The object ID that all properties will be found on.  For any given
     *      property, relative to objectID, a directed connection must exist 
     *      between objectID and the property name.
     * @return 
     *      A list of all property names that exist for the specified objectID.
     *      This will never be null, but may be empty if no properties exist for
     *      the object ID, the object ID does not define a node in the source,
     *      or an error occurs during the name loading.
     */
    @Override
    public Collection<String> getPropertyNamesFor(String objectID,
        IURMProgressMonitor monitor) {
        Collection<String> retCol = new LinkedList<String>();
        DirContext context = null;
        try {
            context = checkoutDirContext();
            NamingEnumeration<?> res = searchProperties(context, objectID, false);
            try {
                while (res != null && res.hasMore()) {
                    SearchResult sr = (SearchResult)res.next();
                    Attribute propID = sr.getAttributes().get("propertyID"); 
                    if (propID != null)
                        retCol.add(propID.get(0).toString());
                }
                res = null;
            } finally {
                if (res != null)
                    res.close();
            }
        } catch (Exception e) {
            cat.error(
                "Exception fetching property names for " + 
                    objectID, e);
        } finally {
            if (context != null)
                checkinDirContext(context);
        }
        
        return retCol;
    }

    /**
     * Fetches all properties listed as children of the object that is defined
     * to contain properties of the specified object type.  If no object type
     * is defined for urm properties, or no properties are defined for the 
     * object type the returned list will be empty.  The returned list of
     * properties will contain the property ID, but not the
     * holder ID, the allow permission, or other information only set by
     * allowing a user to access to the property.  The returned list of 
     * properties will not be acknowledged.
     * 
     * @param objectInfo
     *      The information about the object to fetch the properties for.  This
     *      will not be null, otherwise a runtime exception may occur.
     * @param monitor
     *      The progress monitor that will be shown to the user if the load
     *      is going to take a long time.  The progress monitor may be null, in
     *      which case no monitor will be shown to the user.
     * @return 
     *      The list of all properties that could potentially be on the object.
     *      This will never return null, but the list may be empty if the
     *      object could not be found or no properties have been defined for
     *      the object.  The properties returned will not be acknowledged.
     */
    @Override
    public Collection<CompletePermissionProperty> getTemplatePropertiesFor(
        IPermissionObjectInfo objectInfo, IURMProgressMonitor monitor) {
        Collection<CompletePermissionProperty> retCol = 
            new LinkedList<CompletePermissionProperty>();
        DirContext context = null;
        try {
            context = checkoutDirContext();
            NamingEnumeration<?> res = 
                searchProperties(context, objectInfo.getObjectIdentifier(), false);
            try {
                while (res != null && res.hasMore()) {
                    SearchResult sr = (SearchResult)res.next();
                    Attribute propID = sr.getAttributes().get("propertyID"); 
                    Attribute propName = sr.getAttributes().get("cn");
                    if (propID != null && propName != null)
                        retCol.add(
                            new CompletePermissionProperty(null, objectInfo,
                                propID.get(0).toString(), 
                                propName.get(0).toString(), 
                                0));
                }
                res = null;
            } finally {
                if (res != null)
                    res.close();
            }
        } catch (Exception e) {
            cat.error(
                "Unable to fetch template properties for " + 
                    objectInfo.getObjectIdentifier(), e);
        } finally {
            if (context != null)
                checkinDirContext(context);
        }
        
        return retCol;
    }
    
    /**
     * Determines if the specified property is acknowledged.
     * 
     * @param baseDN
     *      The baseDN to search from, or null if the default baseDN should be
     *      used.
     * @param objectID
     *      The objectID of the object the property is defined on.  This will
     *      not be null, otherwise a runtime exception may occur.
     * @param propertyID
     *      The ID of the property to check.
     * @param monitor
     *      A progress monitor to notify the user of how the operation is 
     *      proceding.
     * @return
     *      True if the property is acknowledged and exists in the LDAP source,
     *      false otherwise.
     */
    protected boolean isAcknowledged(String baseDN, String objectID, String propertyID,
            IURMProgressMonitor monitor) {
        DirContext context = checkoutDirContext();
        if (context != null) {
            try {
                // Check to see if the item can be found.
                String propertyName = "propertyID=" + propertyID + "," +
                    objectIDToLDAP(baseDN, objectID);
                Object obj = context.lookup(propertyName);
                if (obj instanceof Context) {
                    try {
                        ((Context)obj).close();
                    } catch (Exception e1) {
                    }
                } else {
                    return false;
                }
            } catch (CommunicationException e) {
                dirContextException(context, e);
                context = null;
                return false;
            } catch (NameNotFoundException e) {
                return false;
            } catch (NamingException e) {
                cat.error("Exception checking acknowledged state for " + objectID + " " + propertyID);
                return false;
            } finally {
                if (context != null)
                    checkinDirContext(context);
            }
        } else {
            // Couldn't load, so nope.
            return false;
        }
        return true;
    }

    /**
     * Determines if the specified object is acknowledged.
     * 
     * @param objectID
     *      The objectID of the object the property is defined on.
     * @param monitor
     *      A progress monitor to notify the user of how the operation is 
     *      proceding.
     * @return
     *      True if the property is acknowledged, false otherwise.
     */
    @Override
    public boolean isAcknowledged(String objectID, IURMProgressMonitor monitor) {
        DirContext context = checkoutDirContext();
        try {
            return isAcknowledged(context, baseDN, objectID, monitor);
        } catch (NamingException e) {
            return false;
        } finally {
            if (context != null)
                checkinDirContext(context);
        }
    }
    
    /**
     * Determines if the specified object is acknowledged.
     * 
     * @param context
     *      The context to search for the object in.
     * @param baseDN
     *      The baseDN that contains the object.
     * @param objectID
     *      The objectID of the object the property is defined on.
     * @param monitor
     *      A progress monitor to notify the user of how the operation is 
     *      proceding.
     * @return
     *      True if the property is acknowledged, false otherwise.
     */
    protected boolean isAcknowledged(DirContext context, String baseDN,
        String objectID, IURMProgressMonitor monitor) throws NamingException {
        if (context != null) {
            try {
                String idStr = objectIDToLDAP(baseDN, objectID);
                if (idStr == null)
                    return false;
                Object obj = context.lookup(idStr);
                if (obj instanceof Context) {
                    try {
                        ((Context)obj).close();
                    } catch (Exception e1) {
                    }
                } else {
                    return false;
                }
            } catch (NameNotFoundException e) {
                return false;
            }
        } else {
            // Couldn't load, so nope.
            return false;
        }
        return true;
    }

    /**
     * Removes all permission objects from the system.  This does not 
     * acknowledge the object, this simply tells the backend system to discard 
     * all information about the permission object with the specified objectID.
     * Note that the object may still be acknowledged after this method returns.
     * 
     * @param objectID
     *      The object ID to remove permissions for.
     * @return
     *      True if the object permissions were removed, false otherwise.
     */
    protected boolean removeAllPermissions(String objectID) {
        DirContext context = checkoutDirContext();
        if (context != null) {
            try {
                Collection<String> namesToRemove = new LinkedList<String>();
                NamingEnumeration<SearchResult> propsFound = 
                    searchProperties(context, objectID, false);
                try {
                    while (propsFound.hasMore()) {
                        SearchResult res = propsFound.next();
                        namesToRemove.add(res.getNameInNamespace());
                    }
                    propsFound = null;
                } finally {
                    if (propsFound != null)
                        propsFound.close();
                }
                 
                try {
                    if (context != null) {
                        for (String name : namesToRemove) {
                            context.unbind(name);
                        }
                    } else {
                        return false;
                    }
                } catch (CommunicationException e) {
                    dirContextException(context, e);
                    context = null;
                    throw e;
                }
            } catch (Exception e) {
                cat.error("Exception while removing permissions for " + 
                    objectID, e);
                return false;
            } finally {
                if (context != null)
                    checkinDirContext(context);
            }
            
        } else {
            return false;
        }
        
        return true;
    }

    /**
     * Determines if the specified objectID is a leaf object in the directory,
     * meaning there are no objects below it.
     * 
     * @param objectID
     *      The objectID to check to see if it is a leaf object.
     * @return
     *      True if the specified objectID is a leaf object and was found in the
     *      directory, false otherwise.
     * @throws NamingException
     *      If a naming error occurs while checking the object.  If a naming
     *      exception is thrown, the objectID could have been found or not.
     */
    public boolean isLeaf(String objectID) throws NamingException {
        boolean retValue = false;
        Attributes matchAttrs = new BasicAttributes(true); // ignore case
        matchAttrs.put(new BasicAttribute("objectClass", "permObj"));
        DirContext context = checkoutDirContext();
        if (context != null) {
            try {
                NamingEnumeration<SearchResult> answer = 
                    context.search(objectIDToLDAP(objectID),
                        matchAttrs);
                retValue = !answer.hasMore();
                answer.close();
                return retValue;
            } catch (CommunicationException e) {
                dirContextException(context, e);
                context = null;
                throw e;
            } finally {
                if (context != null)
                    checkinDirContext(context);
            }
        } else {
            throw new CommunicationException("Unable to obtain DirContext");
        }
    }
    
    /**
     * Removes all permission data from the system for the specified object.  
     * Note that the object may still be acknowledged after this method 
     * returns.  This deletes all objects that are underneath the specified permission object.  If recursive is true then all sub objects are also 
     * deleted.  If recursive is false then only permission properties directly defined on the 
     * object are removed, permissions contained in children objects, if any exist, are not removed.
     * If the specified object is a leaf object, and recursive is set to false,
     * the method will behave as if recursive was true.
     * 
     * @param objectID
     *      ID of the object to remove all permissions for.
     * @param recursive
     *      True to recursively delete permissions.  False to only delete the 
     *      permissions directly defined for the object.
     * @param monitor 
     *      The progress monitor that will be shown to the user while the 
     *      permissions are being removed, and that can be used to cancel the
     *      operation.  This may be null, in which case no progress monitor
     *      should be shown or usd.
     * @return 
     *      True if all of the specified objects permissions could be removed,
     *      false otherwise.
     */
    @Override
    public boolean removeAllPermissions(String objectID, boolean recursive, IURMProgressMonitor monitor) {
        
        try {
            if (recursive || isLeaf(objectID)) {
                DirContext ctx = checkoutDirContext();
                try {
                    return recursiveUnbind(ctx, objectIDToLDAP(objectID), null, monitor);
                } catch (CommunicationException e) {
                    dirContextException(ctx, e);
                    ctx = null;
                } catch (NamingException e) {
                    cat.error(
                        "Exception while removing permissions for " + objectID, e);
                } finally {
                    if (ctx != null)
                        checkinDirContext(ctx);
                }
            } else 
                return removeAllPermissions(objectID);
        } catch (NamingException e) {
            return false;
        }
        
        return false;
    }
    
    /**
     * Records a permission property to the source for later queries and 
     * removes or modifies the permission property if PermissionProperty.NO_PERMISSION 
     * is passed in for the permission value.
     * <B>NOTE:<B> If the object or property is not acknowledged, it will be 
     * acknowledged even if the prop value is set to NO_PERMISSION.
     * 
     * @param userID
     *      The user to set the permission property for.
     * @param prop 
     *      The complete property, containing the object and property 
     *      information and the permission value to set to the object and 
     *      property for.  For any properties not acknowledged, they will be
     *      acknowledged by this method.
     * @param monitor 
     *      The progress monitor that will be shown to the user while the 
     *      permissions are being removed or modified, and that can be used to 
     *      cancel the operation. This may be null, in which case no progress 
     *      monitor should be shown or usd.
     * @return 
     *      True if the property was set in the source, false
     *      if an error occurred while recording the property.  If a complete
     *      permission was passed in and an error occured while acknowledging the
     *      object, then false is returned.
     */
    @Override
    public boolean updatePermission(String userID, CompletePermissionProperty prop,
        IURMProgressMonitor monitor) {
        return updatePermission(userID, baseDN, prop, monitor);
    }

    /**
     * Records a permission property to the source for later queries and 
     * removes or modifies the permission property if PermissionProperty.NO_PERMISSION 
     * is passed in for the permission value.
     * <B>NOTE:<B> If the object or property is not acknowledged, it will be 
     * acknowledged even if the prop value is set to NO_PERMISSION.
     * 
     * @param userID
     *      The user to set the permission property for.
     * @param baseDN
     *      The base DN to use when creating the objects, or null if the default
     *      baseDN stored in the source should be used.
     * @param prop 
     *      The complete property, containing the object and property 
     *      information and the permission value to set to the object and 
     *      property for.  For any properties not acknowledged, they will be
     *      acknowledged by this method.
     * @param monitor 
     *      The progress monitor that will be shown to the user while the 
     *      permissions are being removed or modified, and that can be used to 
     *      cancel the operation. This may be null, in which case no progress 
     *      monitor should be shown or usd.
     * @return 
     *      True if the property was set in the source, false
     *      if an error occurred while recording the property.  If a complete
     *      permission was passed in and an error occurred while acknowledging the
     *      object, then false is returned.
     */
    protected boolean updatePermission(String userID, String baseDN, 
        PermissionProperty prop, IURMProgressMonitor monitor) {
        if ((prop instanceof CompletePermissionProperty) &&
                !acknowledgeObject(
                    ((CompletePermissionProperty)prop).getInfo(), null))
            return false;
        
        boolean propExists = 
            isAcknowledged(baseDN, prop.getObjectID(), prop.getPropertyID(), null);
        if (!propExists && !prop.isExplicit())
            return false;
        try {
            // If the property is unknown and we're adding an allow or a deny, 
            // add another entry.
            if (!propExists) {
                DirContext ctx = checkoutDirContext();
                if (ctx != null) {
                    try {
                        //Make sure all objects in the chain are acknowledged also.
                        if (!propExists &&
                              !(prop instanceof CompletePermissionProperty))
                            basicAcknowledgeObject(ctx, baseDN, prop.getObjectID());

                        Attributes attribs = new BasicAttributes(true);
                        Attribute objectClass = new BasicAttribute("objectClass");
                        objectClass.add("permProperty");
                        objectClass.add("top");
                        attribs.put(objectClass);
                        String displayName = prop.getPropertyDisplayName();
                        if (displayName == null || displayName.trim().length() == 0)
                            displayName = "[unknown]";
                        attribs.put(new BasicAttribute("cn", displayName));
                        attribs.put(new BasicAttribute("propertyID", 
                            getLastIDElement(prop.getPropertyID())));
                        if (prop.isAllowed()) 
                            attribs.put(new BasicAttribute("allow", userID));
                        else
                            attribs.put(new BasicAttribute("deny", userID));
                        Context newCtx = ctx.createSubcontext(
                            "propertyID=" + prop.getPropertyID() + "," +
                            objectIDToLDAP(baseDN, prop.getObjectID()),
                            attribs);
                        newCtx.close();
                    } catch (CommunicationException e) {
                        dirContextException(ctx, e);
                        ctx = null;
                        throw e;
                    } finally {
                        if (ctx != null)
                            checkinDirContext(ctx);
                    }
                } else {
                    return false;
                }
            } else {
                PermissionProperty originalValue = getPermission(userID, 
                    baseDN, prop.getObjectID(), prop.getPropertyID(), null);
                boolean doModify = false;
                ModificationItem[] modItems = null;
                if (!prop.isExplicit() && originalValue != null) {
                    modItems = new ModificationItem[] { 
                        new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                            new BasicAttribute(originalValue.isAllowed() ? 
                                    "allow" : "deny", userID))
                    };
                    doModify = true;
                } else if (prop.isExplicit() && prop.isAllowed() && originalValue == null) {
                    // Modify the existing list to add the user, note that the current
                    // value must be explicit() due to the propExists check, so no
                    // need to filter for that scenario
                    modItems = new ModificationItem[] { 
                        // Add to allowed list
                        new ModificationItem(DirContext.ADD_ATTRIBUTE,
                                new BasicAttribute("allow", userID))
                    };
                    doModify = true;
                } else if (prop.isExplicit() && prop.isAllowed() && !originalValue.isAllowed()) {
                    modItems = new ModificationItem[] {
                        // Add to allow list and remove from deny list.
                        new ModificationItem(DirContext.ADD_ATTRIBUTE,
                                new BasicAttribute("allow", userID)),
                        new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                            new BasicAttribute("deny", userID))
                    };
                    doModify = true;
                } else if (prop.isExplicit() && !prop.isAllowed() && originalValue == null) {
                    modItems = new ModificationItem[] {
                        // Add to deny list.
                        new ModificationItem(DirContext.ADD_ATTRIBUTE,
                                new BasicAttribute("deny", userID)),
                    };                    
                    doModify = true;
                } else if (prop.isExplicit() && !prop.isAllowed() && originalValue.isAllowed()) {
                    modItems = new ModificationItem[] {
                        new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                            new BasicAttribute("allow", userID)),
                        new ModificationItem(DirContext.ADD_ATTRIBUTE,
                                new BasicAttribute("deny", userID))
                    };
                    doModify = true;
                }
                if (!doModify)
                    return false;
                DirContext ctx = checkoutDirContext();
                try {
                    ctx.modifyAttributes("propertyID=" + prop.getPropertyID() + "," + 
                            objectIDToLDAP(baseDN, prop.getObjectID()), modItems);
                } catch (CommunicationException e) {
                    dirContextException(ctx, e);
                    ctx = null;
                    throw e;
                } finally {
                    if (ctx != null)
                        checkinDirContext(ctx);
                }

            }
        } catch (NamingException e) {
            cat.error("Exception updaing permissions for " + userID + " on " + 
                prop.getObjectID() + " " + prop.getPropertyID(), e);
            return false;
        }
        return true;
    }
    
    /**
     * Converts the fully qualifed LDAP distinguished name to an object reference
     * in the urm.
     * 
     * @param distinguishedName
     *      The fully qualified LDAP distinguished name of the object to convert
     *      to an object ID.
     * @return 
     *      The object ID of the object specified by the distinguished name in
     *      a format usable by the system.
     */
    protected String ldapToObjectID(String distinguishedName) {
        if (distinguishedName.startsWith("propertyID=")) {
            distinguishedName = distinguishedName.substring(distinguishedName.indexOf(',') + 1);
        }
        if (distinguishedName.endsWith("," + baseDN)) {
            distinguishedName = distinguishedName.substring(0, distinguishedName.length() -
                (baseDN.length() + 1));
        }
        
        distinguishedName = distinguishedName.replaceAll("\\w*\\Q=\\E", "");
        StringBuffer sb = new StringBuffer();
        String[] idParts = distinguishedName.split("\\Q,\\E");
        for (int i = idParts.length - 1; i >= 0; i--) {
            sb.append(idParts[i]);
            if (i > 0)
                sb.append(",");
        }
        
        return sb.toString();
    }

    /**
     * Returns the very last element in an id.  The parts are delimited by the
     * comma, so the very last element is the last section of characters at 
     * the end of the string that does not contain the comma character.
     * Escaped characters are unescaped before the id is split.
     * If null is passed in then null is returned.
     * @param id The id to fetch the last element from.
     * @return The last element name of the id.
     */
    protected String getLastIDElement(String id) {
        if (id == null)
                return null;
        // Allow the escaping of both "\\" like "\\abc" to "\abc" as well as
        // escaping of other characters like "\,".
        id = id.replaceAll("[\\\\]([^\\\\])", "$1"); // Resolve "\," -> "," or "\;" -> ";"
        id = id.replace("\\\\", "\\");
        int lastComma = id.lastIndexOf(',');
        if (lastComma < 0)
            return id;
        return id.substring(lastComma + 1);
    }

    /**
     * Converts an object ID describing the object to the LDAP formatted
     * distinguished name equivalent, using the default baseDN.
     * 
     * @param id
     *      The urm based ID of the object for the purpose of uniquely 
     *      identifying the object in the hierarchy of objects.  If null, the
     *      baseDN is returned.
     * @return
     *      The fully qualified LDAP distinguished name that gives the same
     *      location information as the id that was passed in.
     * @see {@link #objectIDToLDAP(String, String)}
     */
    protected String objectIDToLDAP(String id) {
        return objectIDToLDAP(baseDN, id);
    }
    
    /**
     * Converts an object ID describing the object to the LDAP formatted
     * distinguished name equivalent, using the specified baseDN for the base of
     * the distinguished name that is returned back.
     * 
     * @param baseDN
     *      The base distinguished name that all objects found in the properties
     *      file are actually stored under.  When searching, the search will use
     *      this value as the base of searching.  This does not need to start with 
     *      the full path to the base of the trusted domain, that is set when
     *      binding to the server.
     * @param id
     *      The urm based ID of the object for the purpose of uniquely 
     *      identifying the object in the hierarchy of objects.  If null, the
     *      baseDN is returned.
     * @return
     *      The fully qualified LDAP distinguished name that gives the same
     *      location information as the id that was passed in, and is based
     *      on the specified baseDN.
     */
    protected String objectIDToLDAP(String baseDN, String id) {
        if (id == null)
            return baseDN;
//      Fix escape chars.
        id = id.replace("\\\\", "\\\\\\\\").replace("+", "\\\\+")
            .replace(";", "\\\\;").replace("\"", "\\\\\"")
            .replace("<", "\\\\<").replace(">", "\\\\>");
        StringBuffer sb = new StringBuffer();
        String[] idParts = id.split("\\Q,\\E");
        for (int i = idParts.length - 1; i >= 0; i--) {
            sb.append("permObjID=");
            sb.append(idParts[i]);
            if (i > 0)
                sb.append(",");
        }
        return sb.toString() + "," + baseDN;
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public void close() {
        isClosed = true;
    }

    @Override
    public String getSourceName() {
        return settings.getPermissionsIP() + ":" + settings.getPermissionsPort();
    }

    @Override
    public boolean removePermissions(String userID,
        String objectID, String propertyID, IURMProgressMonitor monitor) {
        // First we have to get the old value, then we need to write the old value, then modify.
        PermissionProperty originalValue = 
            getPermission(userID, objectID, propertyID, null);
        // If the old value is null, that's a problem...
        if (originalValue == null)
            return false;
        
        try {
            DirContext ctx = null;
            try {
                ctx = checkoutDirContext();
                if (ctx == null)
                    return false;
                ModificationItem[] modItems = null;
                if (originalValue.isExplicit() && originalValue.isAllowed()) {
                    modItems = new ModificationItem[] {
                            new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                                new BasicAttribute("allow", userID))
                        };
                } else if (originalValue.isExplicit() && !originalValue.isAllowed()) {
                    modItems = new ModificationItem[] {
                            new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                                new BasicAttribute("deny", userID))
                        };
                }
                ctx.modifyAttributes("propertyID=" + propertyID + "," + 
                    objectIDToLDAP(objectID), modItems);
            } catch (CommunicationException e) {
                dirContextException(ctx, e);
                ctx = null;
                throw e;
            } finally {
                if (ctx != null)
                    checkinDirContext(ctx);
            }
        } catch (Exception e) {
            cat.error("Exception removing permissions for " + userID + " " +
                objectID + " " + propertyID, e);
            return false;
        } 
        return true;
    }
    
    /**
     * Copies the source context and destination name, including all 
     * sub-contexts, to the destination context/name.  If a name already exists
     * at the specified location, the existing name will be overwritten.
     * 
     * @param rootContext
     *      The root context from which contexts are bound.
     * @param copySrc
     *      The source to copy from.
     * @param ldapDest
     *      The destination to rebind the copySrc to.
     * @param destCN
     *      The display name to give the object, or null if not renaming
     *      copySource.
     * @throws NamingException 
     *      When a naming error occurs.
     */
    protected void copyWithChildren(DirContext rootContext, 
            DirContext copySrc, String ldapDest, String destCN) 
            throws NamingException {
        // First, rebind the parent item.
        Attributes attribs = null;
        // Copy the property attributes too.
        if (copySrc.getNameInNamespace().startsWith("permObjID")) {
            attribs = rootContext.getAttributes(copySrc.getNameInNamespace());
            attribs.remove("permObjID");
            if (destCN != null) {
                attribs.remove("cn");
                attribs.put("cn", destCN);
            }
        }
        rootContext.rebind(ldapDest, copySrc, attribs);
        NamingEnumeration<NameClassPair> ne = null;
        String srcName = copySrc.getNameInNamespace();
        
        // Second, copy all of the existing children.
        try {
            ne = rootContext.list(copySrc.getNameInNamespace());
            while (ne.hasMore()) {
                NameClassPair pair = ne.next();
                String subName = pair.getNameInNamespace();
                subName = subName.substring(0, 
                    subName.length() - srcName.length());
                try {
                    copySrc = (DirContext)rootContext.lookup(
                            pair.getNameInNamespace());
                    copyWithChildren(rootContext, copySrc, 
                            subName + ldapDest, null);
                } finally {
                    if (copySrc != null) {
                        try {
                            copySrc.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } finally {
            if (ne != null) {
                try {
                    ne.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Recursively unbinds all children objects of the binding with the 
     * specified name.
     * 
     * @param ctx
     *      The contxt to recursively unbind from.
     * @param name
     *      The binding name to remove children from.  The binding name is also 
     *      removed.  This will not be null, otherwise a runtime exception may
     *      occur.
     * @param toUnbind
     *      This list of items left to remove, or null if the list of items to
     *      remove is being created.
     * @param monitor
     *      The monitor to notify of the progress of the delete operations,
     *      or null if no progress needs to be shown to the user.
     * @return
     *      True if all children were removed without an exception occuring,
     *      false otherwise.
     * @throws NamingException
     *      If a naming exception occurs.
     */
    protected boolean recursiveUnbind(DirContext ctx, String name, 
            Stack<String> toUnbind, IURMProgressMonitor monitor) throws NamingException {
        IURMProgressMonitor unbindMonitor = null;
        boolean monitorStarted = false;
        boolean removed = false;
        try {
            boolean doRemove = false;
            if (monitor == null)
                monitor = new NullURMProgressMonitor();
            if (monitor.isCanceled())
                return false;
            
            IURMProgressMonitor searchMonitor;
            if (toUnbind == null) {
                toUnbind = new Stack<String>();
                doRemove = true;
                monitor.beginTask("Removing objects", 1000);
                unbindMonitor = new SubtaskURMProgressMonitor(monitor, 500);
                searchMonitor = new SubtaskURMProgressMonitor(monitor, 500);
                monitorStarted = true;
            } else {
                searchMonitor = monitor;
            }
            
            toUnbind.add(name);
            try {
                Collection<String> detectedBindings = new LinkedList<String>();
                NamingEnumeration<Binding> ne = ctx.listBindings(name);
                while (ne.hasMore()) {
                    if (monitor.isCanceled())
                        return false;
                    Binding bind = ne.next();
                    detectedBindings.add(bind.getNameInNamespace());
                }
                ne.close();
                try {
                    searchMonitor.beginTask("Searching for objects (" +
                            toUnbind.size() + " detected)", detectedBindings.size() * 100);
                    for (String nameInNamespace : detectedBindings) {
                        if (monitor.isCanceled())
                            return false;
                        recursiveUnbind(ctx, nameInNamespace, toUnbind,
                            new SubtaskURMProgressMonitor(searchMonitor, 100));
                    }
                } finally {
                    searchMonitor.done();
                }
            } catch (NameNotFoundException e) {
                // The name was not found, so there are no children to list.
            }
            if (doRemove) {
                try {
                    unbindMonitor.beginTask("Building remove list: " + 
                        toUnbind.size() + 
                        " detected", toUnbind.size());
                    while (!toUnbind.empty()) {
                        if (monitor.isCanceled())
                            return false;
                        removed = true;
                        String unBindName = toUnbind.pop();
                        unbindMonitor.subTask("Removing " + unBindName + " (" + 
                            toUnbind.size() + " remaining)");
                        ctx.unbind(unBindName);
                        unbindMonitor.worked(1);
                    }
                } finally {
                    unbindMonitor.done();
                }
            }
        } finally {
            if (monitorStarted)
                monitor.done();
        }
        return removed;
    }
    
    /**
     * Set the specified destination user's permission to match the allow and
     * deny of all properties for the specified source user.
     * 
     * @param srcUserID
     *      The source user to bulk copy permissions From.
     * @param destUserID
     *      The destination user to bulk copy permissions To.
     * @param removeExistingPermissions
     *      Indicates if the destination user's permissions should be removed
     *      before the new permission are copied over.  If true, the individual
     *      permission properties are not removed or modified, the entire set
     *      of all properties the user is allowed or denied access to is affected.
     * @param overwriteExistingPermissions
     *      Indicates if the destination user's permissions should be written over
     *      with the new permissions, if false, then only properties not already
     *      set for the destination user will be written.
     * @param monitor 
     *      The progress monitor to notify of the progress of the copy operation,
     *      or null to show no progress.
     * @return 
     *      True if permissions were changed for the specified user, False if
     *      no changes were made, such as no underlying permission objects were 
     *      changed.
     */
    @Override
    public boolean copyPermissions(String srcUserID, String destUserID, 
            boolean removeExistingPermissions, boolean overwriteExistingPermissions, 
            IURMProgressMonitor monitor) {
        if (monitor != null)
            monitor.beginTask("Copying from " + srcUserID + 
                " to " + destUserID, 100);
        boolean retValue = false;
        
        if (monitor != null)
            monitor.subTask("Fetching permissions for " + srcUserID);
        PermissionProperty[] newProps = getPermissions(srcUserID, null);
        if (monitor != null) {
            monitor.worked(20);
            monitor.subTask("Fetching permissions for " + destUserID);
        }
        PermissionProperty[] existingProps = getPermissions(destUserID, null);
        if (monitor != null)
            monitor.worked(20);
        
        if (removeExistingPermissions) {
            if (monitor != null)
                monitor.subTask("Removing existing permissions for " + 
                    destUserID);
            DirContext ctx = null;
            try {
                ctx = checkoutDirContext();
                if (ctx != null) {
                    for (PermissionProperty prop : existingProps) {
                        ctx.modifyAttributes("propertyID=" + prop.getPropertyID() + "," + 
                            objectIDToLDAP(prop.getObjectID()), 
                            new ModificationItem[] {
                                new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                                    new BasicAttribute(
                                            prop.isAllowed() ? "allow" : "deny", 
                                            prop.getHolderID()))
                            });
                        retValue = true;
                    }
                    
                    existingProps = null;
                } 
            } catch (CommunicationException e) {
                dirContextException(ctx, e);
                ctx = null;
            } catch (NameNotFoundException e) {
                // No problem
            } catch (NamingException e) {
                cat.error("Exception copying permissions " + srcUserID + 
                  " to " + destUserID + " remove existing: " + 
                  removeExistingPermissions + " overwrite: " + 
                  overwriteExistingPermissions, e);
            } finally {
                if (ctx != null)
                    checkinDirContext(ctx);
            }
            if (monitor != null)
                monitor.worked(30);
        } else if (monitor != null)
            monitor.worked(30);

//      Copy the permissions from the new user.
        if (monitor != null)
            monitor.subTask("Writing new permissions for " + destUserID);
        
        if (newProps != null) {
            for (PermissionProperty prop : newProps) {
                if (overwriteExistingPermissions || 
                        !contains(existingProps, prop)) {
                    retValue = updatePermission(destUserID, baseDN, prop, monitor) ||
                        retValue;
                }
            }
        }
        
        if (monitor != null) {
            monitor.worked(30);
            monitor.done();
        }
        return retValue;
    }
    
    /**
     * Determines if the properties array contains a property with the same
     * objectID and propertyID as the find parameter.
     * 
     * @param props
     *      The property list to search through.
     * @param find
     *      The item to find.  The objectID and propertyID will be used to find
     *      the property in the list.  If find is null then false is returned.
     * @return
     *      True if the list contains the specified property, as determined by
     *      the objectID and propertyID.  False otherwise.
     */
    private boolean contains(PermissionProperty[] props,
            PermissionProperty find) {
        if (props == null || props.length == 0 || find == null)
            return false;
        for (PermissionProperty prop : props) {
            if (prop != null && prop.getObjectID().equals(find.getObjectID()) && 
                    prop.getPropertyID().equals(find.getPropertyID()))
                return true;
        }
        return false;
    }
    
    /**
     * Copies all permissions defined for srcID to the object that destObj
     * defines, and optionally can copy the permissions recursively, copying
     * properties for children and their children, all the way down the tree as
     * well.  The existing permissions of the destination are removed first.
     * 
     * @param srcID
     *      The source object to copy permissions From.
     * @param destObj
     *      The destination object to copy permissions To.  The destObj does
     *      not have to be acknowledged for the copy operation to be performed.
     * @param recursive
     *      True to also copy permissions from all children of srcID to the children
     *      of destObj, false to only copy properties within srcID directly to
     *      properties within destObj.
     * @param monitor 
     *      The progress monitor to notify of the progress of the copy operation,
     *      or null to show no progress.
     * @return 
     *      True if the permissions were copied, false if the source could not
     *      be accessed or an error occurred.
     */
    @Override
    public boolean copyPermissions(String srcID, IPermissionObjectInfo destObj, 
            boolean recursive, IURMProgressMonitor monitor) {
        if (monitor != null && destObj != null)
            monitor.beginTask("Copying to " + destObj.getDisplayName(), 100);
        DirContext ctx = null;
        try {
            ctx = checkoutDirContext();
            if (ctx != null) {
//              Make sure the destination is created.
                acknowledgeObject(destObj, null);
                
                DirContext srcCtx = (DirContext)ctx.lookup(objectIDToLDAP(srcID));
                if (srcCtx != null) {
                    try {
                        String srcName = srcCtx.getNameInNamespace();
                        String destLdapID = objectIDToLDAP(
                            destObj.getObjectIdentifier());
                        if (recursive) {
                            if (monitor != null)
                                monitor.subTask("Removing old permissions for " +
                                    destObj.getDisplayName());
//                          Remove it first.
                            recursiveUnbind(ctx, destLdapID, null, null);
                            if (monitor != null) {
                                monitor.worked(50);
                                monitor.subTask("Copying new permissions for " +
                                    destObj.getDisplayName());
                            }
    
//                          This includes copying the parent, then copying any 
//                          children beneath.
                            copyWithChildren(ctx, srcCtx, destLdapID, destObj.getDisplayName());
                            if (monitor != null)
                                monitor.worked(50);
                        } else {
                            if (monitor != null)
                                monitor.subTask("Removing old permissions for " +
                                    destObj.getDisplayName());
                            NamingEnumeration<SearchResult> ne = 
                                searchProperties(ctx, destObj.getObjectIdentifier(),
                                        false);
                            if (ne != null) {
                                try {
                                    // First, get a list of all items to remove.
                                    Collection<String> toUnbind = new LinkedList<String>();
                                    while (ne.hasMore()) {
                                        toUnbind.add(ne.next().getNameInNamespace());
                                    }
                                    ne.close();
                                    // Second, remove the items that were found.
                                    for (String propName : toUnbind) {
                                        recursiveUnbind(ctx, propName, null, null);
                                    }
                                } finally {
                                    if (ne != null) {
                                        try {
                                            ne.close();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                            if (monitor != null) {
                                monitor.worked(50);
                                monitor.subTask("Copying new permissions for " +
                                    destObj.getDisplayName());
                            }
                            
                            // Get all of the properties that exist in the srcID.
                            ne = searchProperties(ctx, srcID, false);
                            if (ne != null) {
                                try {
                                    while (ne.hasMore()) {
                                        SearchResult sr = ne.next();
                                        String subName = sr.getNameInNamespace();
                                        subName = subName.substring(0, 
                                            subName.length() - srcName.length());
                                        String destPropertyID = 
                                            subName + destLdapID;
                                        Object tmpCtx = null;
                                        try {
                                            tmpCtx = ctx.lookup(sr.getNameInNamespace());
                                            ctx.bind(destPropertyID, tmpCtx);
                                        } finally {
                                            if (tmpCtx instanceof Context) {
                                                try {
                                                    ((Context)tmpCtx).close();
                                                } catch (Exception e) { }
                                            }
                                        }
                                    }
                                } finally {
                                    ne.close();
                                }
                            }
                            if (monitor != null)
                                monitor.worked(50);
                        }
                        if (monitor != null)
                            monitor.done();
                    } finally {
                        if (srcCtx != null) {
                            try {
                                srcCtx.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                    return true;
                } 
            } 
        } catch (CommunicationException e) {
            dirContextException(ctx, e);
            ctx = null;
        } catch (NameNotFoundException e) {
            // No problem
        } catch (NamingException e) {
            cat.error("Exception copying permissions from " + srcID + 
              " to " + destObj.getObjectIdentifier() + " recursive: " + 
              recursive, e);
        } finally {
            if (ctx != null)
                checkinDirContext(ctx);
        }

        if (monitor != null && destObj != null)
            monitor.done();
        return false;
    }

    @Override
    public boolean isContainsSettings(String objectID, boolean recursive,
        IURMProgressMonitor monitor) {
        NamingEnumeration<SearchResult> namEnum = null;
        DirContext ctx = checkoutDirContext();
        if (ctx != null) {
            try {
                namEnum = searchProperties(ctx, objectID, recursive);
                return namEnum.hasMore();
            } catch (NamingException e) { 
            } finally {
                if (namEnum != null) {
                    try {
                        namEnum.close();
                    } catch (Exception e) { }
                }
                if (ctx != null) {
                    try {
                        this.checkinDirContext(ctx);
                    } catch (Exception e) { }
                }
            }
        }
        return false;
    }
    
    @Override
    public boolean isAllowByDefault() {
        return settings.isAllowByDefault();
    }

    @Override
    public boolean isAllowByDefault(IPermissionHolder holder) {
        return isAllowByDefault();
    }

    @Override
    public boolean isPermissionsConfigurable(String holderID) {
        if (settings.getNumUsers() == 0)
            return true;
        
        String[] configurableUsers = getConfigurableUserList();
        
        if (configurableUsers == null || holderID == null)
            return false;
        
        if (Arrays.binarySearch(configurableUsers, holderID) >= 0)
            return true;
        
        return false;
    }
    
    /**
     * Insures that the baseDN is created.  The baseDN is created by evaluating
     * each part of the ID, starting from the last part, and creating any
     * missing "ou=" parts as organizational units.
     * 
     * @param baseDN
     *      The base DN to verify existence of.
     * @return
     *      True if the base DN exists or was created.
     * @throws NamingException 
     *      If a part of the base DN is missing and could not be created.
     */
    protected boolean checkForBaseDN(String baseDN) throws NamingException {
        Stack<String> stack = new Stack<String>();
        String idToCheck = baseDN;
        int index = -1;
        while ((index = idToCheck.indexOf(',')) >= 0) {
            stack.push(idToCheck);
            idToCheck = idToCheck.substring(index + 1);
        }
        stack.push(idToCheck);
//      Make sure all parts of the base DN exist.
        DirContext ctx = null;
        try {
            ctx = checkoutDirContext();
            if (ctx != null) {
                while (!stack.isEmpty()) {
                    idToCheck = stack.pop();
                    try {
                        Object obj = ctx.lookup(idToCheck);
                        if (obj instanceof Context) {
                            ((Context)obj).close();
                        }
                    } catch (NameNotFoundException ex) {
                        if (idToCheck.startsWith("ou=")) {
                            Attributes attribs = new BasicAttributes(true);
                            Attribute objectClass = new BasicAttribute("objectClass");
                            objectClass.add("organizationalUnit");
                            objectClass.add("top");
                            attribs.put(objectClass);
                            LdapName name = new LdapName(idToCheck);
                            attribs.put(new BasicAttribute("ou", 
                                name.getRdn(name.size() - 1).getValue()));
                            Context sub = ctx.createSubcontext(idToCheck, attribs);
                            if (sub != null)
                                sub.close();
                        } else {
                            throw ex;
                        }
                    }
                }
                
                return true;
            }
        } finally {
            if (ctx != null)
                checkinDirContext(ctx);
        }
        return true;
    }
    
    /**
     * Set the specified user's ability to be able to access the user rights
     * manager server and read/write permissions.
     * @param holderID       The user to give access to.
     * @param configurable   True to allow the user access, false to remove 
     *                       access.
     * @return 
     *      True if the user is now configurable, false if the user is not
     *      configurable, an exception occured or LDAP security rights don't
     *      allow modifying the user.
     */
    @Override
    public boolean setPermissionsConfigurable(String holderID, 
            boolean configurable) {
        int allowed = 0;
        if (configurable) {
            try {
                checkForBaseDN(configBaseDN);
                allowed = PermissionProperty.MASK_ALLOWED | PermissionProperty.MASK_EXPLICIT;
            } catch (NamingException e) {
                cat.error("Unable to verify base DN for " + 
                  "configurable users: " + configBaseDN, e);
                return false;
            }
        }
        PermissionProperty prop = 
            new PermissionProperty(
                holderID,
                "userRightsManagement.admin", 
                "configurable", 
                "configurable", allowed);
        boolean retValue = updatePermission(holderID, configBaseDN, prop, null);
        invalidateCachedData();
        return retValue;
    }

    @Override
    public int getNumLicensedUsersAllowed() {
        return settings.getNumUsers();
    }

    @Override
    public int getNumLicensedUsersUsed() {
        String[] users = getConfigurableUserList();
        return users == null ? 0 : users.length;
    }

    @Override
    public String[] getConfigurableUserList() {
        String[] configList = configurableUsers;
        if (configList != null)
            return configList;
        synchronized (configurableUsersMutex) {
            if (configurableUsers != null)
                return configurableUsers;
            // sorted before it is published, as readers search it without the lock
            String[] allowedUsers =
                getAllowedUsers(this.configBaseDN, 
                "userRightsManagement.admin",
                "configurable", null);
            if (allowedUsers != null)
                Arrays.sort(allowedUsers);
            configurableUsers = allowedUsers;
            return configurableUsers;
        }
    }
    
    @Override
    public boolean rebuildConfigurableUserList() {
        // Load the existing list.
        String[] startingList = getAllowedUsers(configBaseDN, 
                "userRightsManagement.admin",
                "configurable", null);
        String urmBaseDN = baseDN;
        String baseDN = configBaseDN;
        DirContext ctx = null;
        NamingEnumeration<SearchResult> srEnum = null;
        NamingEnumeration<?> valEnum = null;
        try {
//          Build the attribute list.
            Set<String> newListSet = new HashSet<String>();
            Attribute newList = new BasicAttribute("allow");
            for (String uid : startingList) {
                if (newListSet.add(uid)) {
                    newList.add(uid);
                }
            }
//          Search through each "allow" or "deny" found in the urm.
            ctx = checkoutDirContext();
            if (ctx == null)
                return false;
            
            SearchControls ctrl = new SearchControls();
            ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
            ctrl.setReturningAttributes(new String[] {"allow", "deny"});
            srEnum = 
                ctx.search(urmBaseDN, 
                    "(&(objectClass=permProperty)(|(allow=*)(deny=*)))", 
                    ctrl);
            while (srEnum.hasMoreElements()) {
                SearchResult res = srEnum.next();
                Attributes attribs = res.getAttributes();
                Attribute allowAttrib = attribs.get("allow");
                if (allowAttrib != null) {
                    valEnum = allowAttrib.getAll();
                    if (valEnum != null) {
                        while (valEnum.hasMoreElements()) {
                            String value = valEnum.nextElement().toString();
//                          Avoid adding users to the configurable list if they
//                          are denied access.
                            if (newListSet.add(value))
                                newList.add(value);
                        }
                    }
                    valEnum.close();
                    valEnum = null;
                }
            }
            srEnum.close();
            srEnum = null;
//          Write the new values back to the source.
            if (checkForBaseDN(baseDN)) {
                // Delete the item if it exists.
                boolean propExists = 
                    isAcknowledged(baseDN, "userRightsManagement.admin", 
                            "configurable", null);

                if (propExists)
                    ctx.unbind("propertyID=" + 
                            "configurable" + "," + 
                            objectIDToLDAP(baseDN, 
                                    "userRightsManagement.admin"));
                else
                  basicAcknowledgeObject(ctx, baseDN, 
                          "userRightsManagement.admin");
                
                Attributes attribs = new BasicAttributes(true);
                Attribute objectClass = new BasicAttribute("objectClass");
                objectClass.add("permProperty");
                objectClass.add("top");
                attribs.put(objectClass);
                String displayName = 
                    "configurable";
                if (displayName == null || displayName.trim().length() == 0)
                    displayName = "[unknown]";
                attribs.put(new BasicAttribute("cn", displayName));
                attribs.put(new BasicAttribute("propertyID", 
                    "configurable"));
                attribs.put(newList);
                Context newCtx = ctx.createSubcontext(
                    "propertyID=" + "configurable" + 
                    "," +
                    objectIDToLDAP(baseDN, 
                            "userRightsManagement.admin"),
                    attribs);
                newCtx.close();
                return true;
            } else
                return false;
        } catch (NamingException e) {
            cat.error("Exception while rebuilding configurable user list.", e);
            return false;
        } finally {
            if (valEnum != null) {
                try {
                    valEnum.close();
                } catch (Exception e) { }
            }
            if (srEnum != null) {
                try {
                    srEnum.close();
                } catch (Exception e) { }
            }
            checkinDirContext(ctx);
            invalidateCachedData();
        }
    }

    @Override
    public void invalidateCachedData() {
        synchronized (configurableUsersMutex) {
            configurableUsers = null;
        }
    }

    @Override
    public boolean enablePermissions(IPermissionObject permObj) {
        return true;
    }

    @Override
    public void getServerDefaultPermission() {
    }
}
