/*
 * Reads users and roles from an LDAP directory through JNDI and authenticates users by binding as
 * them; it never writes to the directory. Lookups check four in-memory caches (users and roles,
 * each keyed by ID and by DN) and on a miss open a fresh context with the configured bind
 * credentials, search, build an LDAPBackedUser or LDAPBackedRole, cache it and close the context.
 * The full user or role listing is fetched once and then served from the cache until reload clears
 * it. Only a holder whose ID is "@default" can be saved, and it is the only entry put back after a
 * full reload. Closing the source stops new contexts from being opened.
 */
package com.tallarix.urm.core.util.ldap;

import com.tallarix.urm.core.UpdateException;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.DefaultLoginResponse;
import com.tallarix.urm.core.util.ILoginResponse;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.IURMProgressMonitor;
import com.tallarix.urm.core.util.IUserSource;
import com.tallarix.urm.core.util.LDAPPasswordEncoder;
import com.tallarix.urm.core.util.permobj.RoleWithPermSource;
import com.tallarix.urm.core.util.permobj.UserWithPermSource;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPUserSource implements IUserSource {
  private static Logger cat = LoggerFactory.getLogger(LDAPUserSource.class);

  private IPermissionSource permSource;

  /**
   * Escapes all occurrences of the following characters from the specified
   * string:
   * 
   * ( and ), *, \, \0
   * 
   * @param filter
   * @return the escaped string
   */
  public static final String escapeLDAPSearchFilter(String filter) {
    StringBuilder sb = new StringBuilder();
    char curChar;
    for (int i = 0; i < filter.length(); i++) {
      curChar = filter.charAt(i);
      switch (curChar) {
      case '(':
        sb.append("\\28");
        break;
      case ')':
        sb.append("\\29");
        break;
      case '*':
        sb.append("\\2a");
        break;
      case '\\':
        sb.append("\\5c");
        break;
      case '\0':
        sb.append("\\00");
        break;
      default:
        sb.append(curChar);
      }
    }
    return sb.toString();
  }

  /**
   * Get a connection to the LDAP directory
   * 
   * @param userID
   * @param password
   * @return the directory context, or null if the connection failed
   */
  public synchronized DirContext connectToServer(String userID, String password) {
    DirContext dirContext = null;

    // An LDAP simple bind with a named principal and an empty password is an unauthenticated bind
    // that servers may accept, so it is refused here and counts as a failed login.
    if (userID != null && !"@default".equals(userID) && (password == null || password.length() == 0))
      return null;

    try {
      // A null ID or "@default" falls through to the configured bind DN and password, decoded
      // first when the settings mark it as encoded.
      if (userID != null && !"@default".equals(userID) && password != null) {
        // trying to authenticate with a specific user
        userID = getSecurityPrincipalDN(userID);
      } else {
        // use the configured bind credentials
        userID = settings.getUserBindDN();
        password = settings.isUserPasswordEncoded() ? LDAPPasswordEncoder.decodePassword(settings.getUserBindPassword()) : settings.getUserBindPassword();
      }

      Hashtable<String, Object> env = new Hashtable<String, Object>();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      env.put(Context.PROVIDER_URL, "ldap://" + settings.getUserIP() + ":" + settings.getUserPort());
      env.put(Context.REFERRAL, "follow");
      // Connection pooling is requested only when the principal and password equal the configured
      // bind values as stored, so per-user logins get their own connections.
      env.put("com.sun.jndi.ldap.connect.pool", String.valueOf(userID.equals(settings.getUserBindDN()) && password.equals(settings.getUserBindPassword())));
      // Connect timeout is 10000 ms and read timeout 5000 ms; either failing surfaces as an
      // exception below.
      env.put("com.sun.jndi.ldap.connect.timeout", "10000");
      env.put("com.sun.jndi.ldap.read.timeout", "5000");
      env.put(Context.SECURITY_AUTHENTICATION, "simple");
      env.put(Context.SECURITY_PRINCIPAL, userID);
      env.put(Context.SECURITY_CREDENTIALS, password);

      dirContext = new InitialDirContext(env);
    } catch (Exception e) {
      // Any failure, including bad credentials, ends here; callers treat the null return as
      // failure to connect or authenticate. The logged ID is the resolved DN when one was found.
      cat.warn("Unable to connect to the directory as " + userID + ": " + e);
      dirContext = null;
    }
    return dirContext;
  }

  /**
   * Convenience method to return the fully qualified DN for the given userID: the DN of the user
   * found under that ID, or the ID itself when no such user is found.
   * 
   * @param userID
   * @return the DN used as security principal
   */
  protected String getSecurityPrincipalDN(String userID) {
    // Goes through the user cache and, on a miss, a directory search, so a later login for the
    // same ID needs no search.
    IUser user = getUser(userID, null);
    return user instanceof LDAPBackedUser ? ((LDAPBackedUser) user).getUserDN() : userID;
  }

  /**
   * Reads every attribute of the entry at the given DN. Returns null when no context can be
   * opened; a missing entry propagates as NameNotFoundException.
   */
  protected Attributes searchUserByDN(String userDN) throws NamingException {
    // escape forward slashes in the DN
    userDN = userDN.replace("/", "\\/");

    DirContext ctx = checkoutDirContext();
    if (ctx != null) {
      try {
        // get all user attributes
        return ctx.getAttributes(userDN);
      } catch (javax.naming.CommunicationException e) {
        dirContextException(ctx, e);
        // The failed context is already closed, so clearing the reference stops the finally block
        // from closing it again.
        ctx = null;

        throw e;
      } finally {
        if (ctx != null)
          checkinDirContext(ctx);
      }
    }
    return null;
  }

  /**
   * Each attribute contributes one equality term using only its first value, with the value
   * escaped but the ID used as is. For uid=jdoe and objectClass=person the result is
   * "(&(uid=jdoe)(objectClass=person))".
   */
  protected String filterFromAttributes(Attributes attr) throws NamingException {
    // build a search filter from the attributes
    LinkedList<String> filters = new LinkedList<String>();

    NamingEnumeration<String> ne = attr.getIDs();
    while (ne.hasMoreElements()) {
      String id = ne.next();
      String value = attr.get(id).get().toString();
      filters.add("(" + id + "=" + escapeLDAPSearchFilter(value) + ")");
    }

    // A single term is returned without the AND wrapper. With no attributes the loop adds nothing
    // and the result is "(&)".
    if (filters.size() == 1) {
      return filters.getFirst();
    }

    StringBuilder sb = new StringBuilder("(&");
    for (String filter : filters)
      sb.append(filter);
    sb.append(")");

    return sb.toString();
  }

  /**
   * Searches the whole subtree under baseDN. Returns null when ctx is null; a null
   * returnAttributes leaves the controls returning all attributes.
   */
  public NamingEnumeration<SearchResult> searchWithSubTree(DirContext ctx, String baseDN, Attributes match, String[] returnAttributes) throws NamingException {
    if (ctx != null) {
      SearchControls sc = new SearchControls();
      sc.setSearchScope(SearchControls.SUBTREE_SCOPE); // search all sub branches
      if (returnAttributes != null)
        sc.setReturningAttributes(returnAttributes);

      String filterStr = null;
      if (match != null) {
        filterStr = filterFromAttributes(match);
      }

      return ctx.search(baseDN, filterStr, sc);
    }

    return null;
  }

  protected NamingEnumeration<?> searchUserByUserID(DirContext ctx, String uid) throws Exception {
    // The true flag makes attribute IDs case-insensitive, so the configured ID attribute matches
    // regardless of case.
    BasicAttributes matchAttrs = new BasicAttributes(true);
    matchAttrs.put(new BasicAttribute(settings.getUserIDAttribute(), uid));
    matchAttrs.put(new BasicAttribute("objectClass", settings.getUserObjectClass()));

    // Only the ID, name and "enabled" attributes are requested.
    return searchWithSubTree(ctx, settings.getUserBaseDN(), matchAttrs, new String[] { settings.getUserIDAttribute(), settings.getUserNameAttribute(), "enabled" });
  }

  /**
   * Same flow as searchUserByDN, applied to a role entry.
   */
  protected Attributes searchRoleByDN(String roleDN) throws NamingException {
    // escape forward slashes in the DN
    roleDN = roleDN.replace("/", "\\/");

    DirContext ctx = checkoutDirContext();
    if (ctx != null) {
      try {
        // get all role attributes
        return ctx.getAttributes(roleDN);
      } catch (javax.naming.CommunicationException e) {
        dirContextException(ctx, e);
        ctx = null;

        throw e;
      } finally {
        if (ctx != null)
          checkinDirContext(ctx);
      }
    }

    return null;
  }

  protected NamingEnumeration<?> searchRoleByRoleID(DirContext ctx, String roleID) throws NamingException {
    Attributes matchAttrs = new BasicAttributes(true);
    matchAttrs.put(new BasicAttribute(settings.getGroupIDAttribute(), roleID));
    matchAttrs.put(new BasicAttribute("objectClass", settings.getGroupObjectClass()));

    if (ctx != null) {
      // Role searches return all attributes, unlike user searches.
      return searchWithSubTree(ctx, settings.getGroupBaseDN(), matchAttrs, null);
    }

    return null;
  }

  /**
   * Synchronized maps make single get and put calls thread-safe; a lookup followed by a put is not
   * atomic, so two threads may both load the same holder and the later put wins.
   */
  private Map<String, IUser> userCache = Collections.synchronizedMap(new HashMap<String, IUser>());
  private Map<String, IUser> userDNCache = Collections.synchronizedMap(new HashMap<String, IUser>());
  private Map<String, IRole> roleCache = Collections.synchronizedMap(new HashMap<String, IRole>());
  private Map<String, IRole> roleDNCache = Collections.synchronizedMap(new HashMap<String, IRole>());

  private LDAPSettings settings;
  /**
   * Set only after a complete listing succeeds; while true, getUsers and getRoles answer from the
   * caches without searching.
   */
  private boolean usersCached = false;
  private boolean rolesCached = false;
  /**
   * Kept outside the directory so a full reload can restore it into the user cache.
   */
  private IUser defaultUser = null;

  public LDAPUserSource(LDAPSettings settings, IPermissionSource permSource) throws NamingException {
    this.settings = settings;
    this.permSource = permSource;
  }

  protected LDAPSettings getLDAPSettings() {
    return this.settings;
  }

  /**
   * @see com.tallarix.urm.core.util.IUserSource#getPermissionHolder(java.lang.String,
   *      IURMProgressMonitor mon)
   */
  @Override
  public IPermissionHolder getPermissionHolder(String username, IURMProgressMonitor monitor) {
    if (username == null || username.length() == 0)
      return null;

    // An '@' marks a user ID; anything else is a role ID. For example "jdoe@example" is looked up
    // as a user and "admins" as a role.
    if (username.indexOf('@') >= 0) {
      // this is a user
      return getUser(username, null);
    }
    // this is a role
    return getRole(username, null);
  }

  public IRole getRoleByDN(String dn) {
    IRole holder = this.roleDNCache.get(dn);
    if (holder instanceof IRole) {
      return holder;
    }

    try {
      // A NameNotFoundException from this call is handled below and means the DN has no entry.
      Attributes attribs = searchRoleByDN(dn);
      if (attribs == null)
        return null;

      LDAPBackedRole role = new LDAPBackedRole(this, this.permSource);
      role.initFromAttributes(dn, attribs);
      // The role is stored under both its holder ID and DN, so later lookups by either key skip
      // the directory.
      this.roleCache.put(role.getHolderID(), role);
      this.roleDNCache.put(role.getRoleDN(), role);

      return role;
    } catch (NameNotFoundException e) {
      // this role wasn't found
      return null;
    } catch (NamingException e) {
      cat.error("Exception fetching role by DN: " + dn, e);
      return null;
    }
  }

  @Override
  public IRole getRole(String roleID, IURMProgressMonitor monitor) {
    IRole holder = this.roleCache.get(roleID);
    if (holder instanceof IRole) {
      return holder;
    }

    DirContext ctx = null;
    try {
      ctx = checkoutDirContext();

      if (ctx != null) {
        NamingEnumeration<?> ne = searchRoleByRoleID(ctx, roleID);

        try {
          // Only the first search result is used; further matches are ignored.
          if (ne != null && ne.hasMore()) {
            Object result = ne.next();

            if (result instanceof SearchResult) {
              LDAPBackedRole role = new LDAPBackedRole(this, this.permSource);
              role.initFromSearchResult((SearchResult) result);
              // Cached under the requested ID, which may differ from the role's own holder ID.
              this.roleCache.put(roleID, role);
              this.roleDNCache.put(role.getRoleDN(), role);
              return role;
            }
          }
        } finally {
          if (ne != null)
            ne.close();
        }
      }
    } catch (Exception e) {
      // Any error is logged and the method returns null, the same as "not found".
      cat.error("Exception fetching role " + roleID, e);
    } finally {
      if (ctx != null)
        checkinDirContext(ctx);
    }

    return null;
  }

  /**
   * @see com.tallarix.urm.core.util.IUserSource#getRoles(IURMProgressMonitor mon)
   */
  @Override
  public IRole[] getRoles(IURMProgressMonitor monitor) {
    return getRolesForUserDN(null);
  }

  /**
   * With a null DN, lists every group and marks the role cache complete; with a DN, returns only
   * groups whose membership attribute holds that DN, while still caching each group found.
   */
  public IRole[] getRolesForUserDN(String userDN) {
    if (this.rolesCached && userDN == null)
      return this.roleCache.values().toArray(new IRole[this.roleCache.size()]);

    Collection<IRole> retCol = null;
    // A result list is kept only for the per-user query; the full listing is read back from the
    // cache at the end.
    if (userDN != null)
      retCol = new LinkedList<IRole>();

    try {
      Attributes matchAttrs = new BasicAttributes(true);
      matchAttrs.put(new BasicAttribute("objectClass", settings.getGroupObjectClass()));
      if (userDN != null)
        matchAttrs.put(new BasicAttribute(settings.getGroupMembershipAttribute(), userDN));

      DirContext ctx = checkoutDirContext();
      if (ctx != null) {
        NamingEnumeration<?> answer = searchWithSubTree(ctx, settings.getGroupBaseDN(), matchAttrs, null);

        try {
          LDAPBackedRole role;
          Object result;
          while (answer != null && answer.hasMore()) {
            result = answer.next();
            if (result instanceof SearchResult) {
              SearchResult res = (SearchResult) result;

              role = new LDAPBackedRole(this, this.permSource);
              role.initFromSearchResult(res);

              // throw the role into the cache
              this.roleCache.put(role.getHolderID(), role);
              // Keyed by the DN from the search result rather than by the role's own DN accessor.
              this.roleDNCache.put(res.getNameInNamespace(), role);

              if (retCol != null)
                retCol.add(role);
            }
          }

          // Nulling the reference keeps the finally block from closing the enumeration.
          answer = null;
        } catch (javax.naming.CommunicationException e) {
          // The enumeration is closed before the context is discarded, and any error from closing
          // is ignored so the original communication failure is the one rethrown.
          if (answer != null) {
            try {
              answer.close();
            } catch (Exception ex) {
            }
          }

          dirContextException(ctx, e);
          ctx = null;

          throw e;
        } finally {
          if (answer != null)
            try {
              answer.close();
            } catch (Exception e) {
            }

          if (ctx != null)
            checkinDirContext(ctx);
        }

        // Reached only when the loop finishes without an exception, so a partial listing never
        // marks the cache complete.
        if (userDN == null)
          this.rolesCached = true;
      }
    } catch (Exception e) {
      cat.error("Exception fetching roles for " + userDN, e);
    }

    // After an error the per-user query returns whatever matched before the failure, and the full
    // listing returns the current cache contents.
    if (retCol != null)
      return retCol.toArray(new IRole[retCol.size()]);

    return this.roleCache.values().toArray(new IRole[this.roleCache.size()]);
  }

  @Override
  public IUser getUser(String userID, String password, IURMProgressMonitor monitor) {
    // Authentication is the bind itself: the context only proves the credentials, so it is closed
    // at once and the profile is then read through the service binding.
    DirContext dirContext = this.connectToServer(userID, password);

    // Failure to connect means failure to authenticate.
    if (dirContext == null) {
      return null;
    }
    checkinDirContext(dirContext);

    return getUser(userID, monitor);
  }

  /**
   * Builds, caches and returns a user from an entry already found by a search, using the entry's
   * full DN.
   */
  public IUser getUserFromSearchResult(SearchResult sr) {
    if (sr == null)
      return null;

    try {
      Attributes attribs = sr.getAttributes();
      if (attribs == null)
        return null;

      LDAPBackedUser user = new LDAPBackedUser(this, this.permSource);
      user.initFromAttributes(sr.getNameInNamespace(), attribs);
      this.userCache.put(user.getHolderID(), user);
      this.userDNCache.put(user.getUserDN(), user);

      return user;
    } catch (MissingDataException e) {
      // this was handled, just return null
      return null;
    } catch (NamingException e) {
      cat.error("Exception loading user from search result", e);
      return null;
    }
  }

  /**
   * Checks the DN cache first, then reads the entry's attributes directly by DN instead of running
   * a filter search.
   */
  public IUser getUserByDN(String userDN) {
    IPermissionHolder holder = this.userDNCache.get(userDN);
    if (holder instanceof IUser)
      return (IUser) holder;

    try {
      Attributes attribs = searchUserByDN(userDN);
      if (attribs == null)
        return null;

      LDAPBackedUser user = new LDAPBackedUser(this, this.permSource);
      user.initFromAttributes(userDN, attribs);
      this.userCache.put(user.getHolderID(), user);
      this.userDNCache.put(user.getUserDN(), user);

      return user;
    } catch (MissingDataException e) {
      // this was handled, just return null
      return null;
    } catch (NamingException e) {
      cat.error("Exception loading user from DN: " + userDN, e);
      return null;
    }
  }

  @Override
  public String getUserDomain() {
    return getLDAPSettings().getDefaultDomain();
  }

  @Override
  public IUser getUser(String userID, IURMProgressMonitor monitor) {
    // The cache is keyed by the requested ID, the same key the successful load below writes.
    IPermissionHolder holder = this.userCache.get(userID);
    if (holder instanceof IUser) {
      return (IUser) holder;
    }

    DirContext ctx = null;
    try {
      ctx = checkoutDirContext();

      if (ctx != null) {
        NamingEnumeration<?> ne = searchUserByUserID(ctx, userID);

        try {
          if (ne != null && ne.hasMore()) {
            Object result = ne.next();

            if (result instanceof SearchResult) {
              LDAPBackedUser user = new LDAPBackedUser(this, this.permSource);
              user.initFromSearchResult((SearchResult) result);
              this.userCache.put(userID, user);
              this.userDNCache.put(user.getUserDN(), user);

              return user;
            }
          }
        } finally {
          if (ne != null)
            ne.close();
        }
      }
    } catch (MissingDataException e) {
      // this was handled, just return null
      return null;
    } catch (Exception e) {
      cat.error("Exception while fetching user " + userID, e);
    } finally {
      if (ctx != null) {
        try {
          // Closing directly does the same as checkinDirContext.
          ctx.close();
        } catch (Exception e) {
        }
      }
    }

    return null;
  }

  @Override
  public IUser[] getUsers(IURMProgressMonitor monitor) {
    // Once a full listing has succeeded, later calls return the cache, including users loaded by
    // single lookups since then.
    if (this.usersCached)
      return this.userCache.values().toArray(new IUser[this.userCache.size()]);

    try {
      Attributes matchAttrs = new BasicAttributes(true);
      matchAttrs.put(new BasicAttribute("objectClass", settings.getUserObjectClass()));

      DirContext ctx = checkoutDirContext();
      if (ctx != null) {
        NamingEnumeration<SearchResult> answer = searchWithSubTree(ctx, settings.getUserBaseDN(), matchAttrs, null);

        try {
          SearchResult result;
          // Entries that fail to load are dropped by getUserFromSearchResult and do not stop the
          // loop.
          while (answer.hasMore()) {
            result = answer.next();

            // loads the user and throws it into the cache
            getUserFromSearchResult(result);
          }

          answer.close();
          answer = null;
        } catch (javax.naming.CommunicationException e) {
          dirContextException(ctx, e);
          ctx = null;

          throw e;
        } finally {
          if (answer != null)
            answer.close();

          if (ctx != null)
            checkinDirContext(ctx);
        }
        // Set only when a context was obtained and the listing finished without an exception.
        this.usersCached = true;
      }
    } catch (Exception e) {
      cat.error("Exception while fetching all users", e);
    }
    // On failure the cache as it stands is returned, which may hold only part of the directory.
    return this.userCache.values().toArray(new IUser[this.userCache.size()]);
  }

  @Override
  public boolean isHolderIDInUse(String holderID, IURMProgressMonitor monitor) {
    DirContext ctx = null;
    NamingEnumeration<?> ne = null;

    try {
      if (holderID == null || holderID.length() == 0)
        return false;

      ctx = checkoutDirContext();
      ne = null;
      // The '@' rule matches getPermissionHolder, so users and roles share one ID space split by
      // that character.
      if (holderID.indexOf('@') >= 0) {
        ne = searchUserByUserID(ctx, holderID);
      } else {
        ne = searchRoleByRoleID(ctx, holderID);
      }

      // A null context makes both searches return null, which ends up as false here.
      if (ne != null && ne.hasMore()) {
        return true;
      }
    } catch (Exception e) {
      cat.error("Exception checking if " + holderID + " is in use", e);
    } finally {
      if (ne != null) {
        try {
          ne.close();
        } catch (Exception e) {
        }
      }
      if (ctx != null) {
        checkinDirContext(ctx);
      }
    }

    return false;
  }

  /**
   * A holder that supports reloading is refreshed in place so existing references stay valid;
   * otherwise it is evicted and loaded again. A null ID does nothing.
   */
  public void reloadHolder(String holderID, IURMProgressMonitor monitor) {
    if (holderID != null && holderID.indexOf('@') >= 0) {
      // this is a user
      IPermissionHolder holder = this.userCache.get(holderID);
      if (holder instanceof UserWithPermSource) {
        ((UserWithPermSource) holder).reload();
      } else {
        this.userCache.remove(holderID);
        getUser(holderID, monitor);
      }
    } else if (holderID != null) {
      // this is a role
      IPermissionHolder holder = this.roleCache.get(holderID);
      if (holder instanceof RoleWithPermSource) {
        ((RoleWithPermSource) holder).reload();
      } else {
        this.roleCache.remove(holderID);
        getRole(holderID, monitor);
      }
    }
  }

  @Override
  public void reload(String[] usersToReload, IURMProgressMonitor monitor) {
    // A non-null array, even an empty one, reloads only those holders and leaves the caches and
    // completeness flags alone.
    if (usersToReload != null) {
      for (String user : usersToReload) {
        reloadHolder(user, monitor);
      }
      return;
    }

    // cleanup all local caches
    this.usersCached = false;
    // The DN caches are cleared too, so no stale holder stays reachable by DN after the ID maps
    // are emptied.
    this.userCache.clear();
    this.userDNCache.clear();
    this.rolesCached = false;
    this.roleCache.clear();
    this.roleDNCache.clear();

    // put the default user back in the cache
    if (this.defaultUser != null) {
      // The default user lives only in memory, so it is put back after the clear; its DN cache
      // entry is not restored.
      this.userCache.put(this.defaultUser.getHolderID(), this.defaultUser);
      if (this.defaultUser instanceof UserWithPermSource) {
        ((UserWithPermSource) this.defaultUser).reload();
      }
    }
  }

  @Override
  public boolean removeRole(String roleID, IURMProgressMonitor monitor) throws IOException {
    // The directory is read-only here, so removals, role saves and password or role updates all
    // report false.
    return false;
  }

  @Override
  public boolean removeUser(String userID, IURMProgressMonitor monitor) throws IOException {
    return false;
  }

  @Override
  public boolean saveRole(IRole role, IURMProgressMonitor monitor) throws IOException, UpdateException {
    return false;
  }

  @Override
  public boolean saveUser(IUser user, String password, IURMProgressMonitor monitor) throws IOException, UpdateException {
    // Only the "@default" holder is accepted; it is kept in memory and never written to the
    // directory.
    if (user != null && "@default".equals(user.getHolderID())) {
      this.defaultUser = user;
      this.userCache.put(this.defaultUser.getHolderID(), this.defaultUser);
      return true;
    }

    return false;
  }

  @Override
  public boolean updateUserPassword(IUser user, String oldPassword, String password, IURMProgressMonitor monitor) {
    return false;
  }

  @Override
  public boolean updateUserRoles(String userID, String[] roleList, IURMProgressMonitor monitor) {
    // not supported
    return false;
  }

  /**
   * Each checkout opens a new context with the configured bind credentials; when those match the
   * stored values the JNDI connection pool supplies the underlying connection. After close() it
   * returns null, which callers treat as a failed lookup.
   */
  public synchronized DirContext checkoutDirContext() {
    if (isClosed()) {
      return null;
    }

    return connectToServer(null, null);
  }

  /**
   * Closing a pooled JNDI context returns its connection to the pool; any error while closing is
   * ignored.
   */
  public void checkinDirContext(DirContext ctx) {
    if (ctx != null) {
      try {
        ctx.close();
      } catch (NamingException ex) {
      }
    }
  }

  /**
   * Closes the context that failed; the exception passed in plays no part in that.
   */
  public synchronized void dirContextException(DirContext ctx, Exception exception) {
    if (ctx != null) {
      try {
        ctx.close();
      } catch (NamingException ex) {
      }
    }
  }

  /**
   * Volatile so a close() on one thread is seen by checkouts on other threads without locking.
   */
  private volatile boolean isClosed = false;

  public boolean isClosed() {
    return isClosed;
  }

  /**
   * Only blocks new checkouts; cached holders and contexts already handed out are left as they
   * are.
   */
  public void close() {
    this.isClosed = true;
  }

  public boolean isReadOnly() {
    return true;
  }

  /**
   * The default user is a plain in-memory user bound to the given permission source, not an LDAP
   * entry.
   */
  public IUser createDefaultUser(IPermissionSource permissionSource) {
    return new UserWithPermSource(permissionSource);
  }

  @Override
  public ILoginResponse getLoginResponse(String username, String password) {
    // A failed bind or lookup yields a null user, which is still wrapped in a response.
    IUser user = getUser(username, password, null);

    return new DefaultLoginResponse(user);
  }

}
