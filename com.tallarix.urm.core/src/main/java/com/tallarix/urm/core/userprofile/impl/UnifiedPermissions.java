/*
 * Merges several IPermissions sources, the user's own and then each active role's, into one view,
 * answering each query by asking every source and caching the merged answer in the inherited
 * AbstractPermissions caches. A lookup by objectID and propertyID prefers an explicit entry on
 * that exact object, then the most specific or allowed one. A lookup by objectID merges arrays per
 * propertyID. The at-or-below search returns the first allowed property any source reports. Cached
 * answers are returned without asking the sources again.
 */
package com.tallarix.urm.core.userprofile.impl;

import com.tallarix.urm.core.permission.IPermissions;
import com.tallarix.urm.core.permission.PermissionProperty;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Map;

/**
 * An implementation of {@link IPermissions} that unifies a user's permissions and thier role's
 * permissions.
 * 
 */
public class UnifiedPermissions extends AbstractPermissions implements IPermissions {

  /**
   * The ID of the user associated with this Permission object.
   */
  private String holderID;

  /**
   * The list of extended {@link IPermissions}.
   */
  private IPermissions[] extendedPermissions;

  /**
   * Comparator for the {@link PermissionProperty}'s.
   */
  private Comparator<PermissionProperty> permissionNameComparator =
      new Comparator<PermissionProperty>() {
        // Orders by propertyID and puts null entries after all non-null ones, so
        // combinePermissions works on sorted arrays whose empty slots come last.
        public int compare(PermissionProperty o1, PermissionProperty o2) {
          if (o1 == o2)
            return 0;
          if (o2 == null)
            return -1;
          if (o1 == null)
            return 1;
          return o1.getPropertyID().compareTo(o2.getPropertyID());
        }
      };

  /**
   * Initializes and unifies the {@link IUser}'s permissions with thier roles' permissions to one
   * list.
   * 
   * @param user the user who's permissions are to be unified.
   */
  public UnifiedPermissions(IUser user) {
    // The user's permissions go first, then those of each active role in role order; inactive
    // roles and null permissions are left out, so a null user yields an empty array.
    Collection<IPermissions> permCol = new LinkedList<IPermissions>();
    if (user != null) {
      holderID = user.getHolderID();
      IPermissions currentPerm = user.getPermissions();
      if (currentPerm != null)
        permCol.add(currentPerm);
      IRole[] roles = user.getRoles();
      if (roles != null) {
        for (IRole role : roles) {
          if (role.isActive()) {
            currentPerm = role.getPermissions();
            if (currentPerm != null)
              permCol.add(currentPerm);
          }
        }
      }
    }
    extendedPermissions = permCol.toArray(new IPermissions[permCol.size()]);
  }

  /**
   * Unifies an array of {@link IPermissions} in no particular order.
   * 
   * @param holderID the holderID of the permissions being unified.
   * @param extendedPermissions the list of permissions to be unified.
   */
  public UnifiedPermissions(String holderID, IPermissions[] extendedPermissions) {
    this.holderID = holderID;
    this.extendedPermissions = extendedPermissions;
  }

  /**
   * {@inheritDoc}
   */
  protected PermissionProperty populateAllowedBelowCache(String holderID, String objectID,
      String propertyID, Map<String, PermissionProperty> propMap) {
    // The first allowed answer from any source is returned. Otherwise definedProp keeps the first
    // non-null answer, replaced by any later one that is not a system default; e.g. answers of
    // default then non-default give state 0, while all defaults give MASK_USE_DEFAULT. The base
    // getFirstAllowedAtOrBelow passes holderID as null.
    PermissionProperty definedProp = null;
    PermissionProperty prop = null;

    for (IPermissions toCheck : extendedPermissions) {
      if (toCheck != null) {
        prop = toCheck.getFirstAllowedAtOrBelow(objectID, propertyID);
        if (prop != null && prop.isAllowed()) {
          propMap.put(propertyID, prop);
          return prop;
        } else if (prop != null) {
          if (definedProp == null || !prop.isSystemDefault()) {
            definedProp = prop;
          }
        }
      }
    }

    if (definedProp == null || definedProp.isSystemDefault()) {
      prop = new PermissionProperty(holderID, objectID, propertyID, propertyID, PermissionProperty.MASK_USE_DEFAULT);
    } else {
      prop = new PermissionProperty(holderID, objectID, propertyID, propertyID, 0);
    }
    propMap.put(propertyID, prop);
    return prop;
  }

  /**
   * {@inheritDoc}
   */
  public PermissionProperty getPermissions(String objectID, String propertyID) {
    // A value cached by an earlier call for this exact objectID is returned at once.
    PermissionProperty prop = fetchCachedValue(objectID, propertyID);
    if (prop != null)
      return prop;
    PermissionProperty tmpProp;
    boolean hasExactMatch = false;
    // An explicit, non-inherited answer always replaces the current pick. Until one is seen, a
    // longer objectID wins, and at equal length the newcomer wins only if allowed; e.g. a pick
    // from "a" loses to one from "a,b" whatever its state.
    for (IPermissions permissions : extendedPermissions) {
      if (permissions == null) {
        continue;
      }
      tmpProp = permissions.getPermissions(objectID, propertyID);
      if (tmpProp != null) {
        if (!tmpProp.isInherited(objectID) && tmpProp.isExplicit()) {
          hasExactMatch = true;
        }
        if (prop != null) {
          if ((!tmpProp.isInherited(objectID) && tmpProp.isExplicit())
              || ((!hasExactMatch
                  && (tmpProp.getObjectID().length() > prop.getObjectID().length()
                      || (tmpProp.getObjectID().length() == prop.getObjectID().length()
                          && tmpProp.isAllowed())))))
            prop = tmpProp;

        } else {
          prop = tmpProp;
        }
      }
      // An allowed exact explicit match cannot be beaten, so the rest are skipped; a denied one
      // keeps looking, since a later explicit answer replaces it.
      if (hasExactMatch && prop.isAllowed())
        break;
    }

    if (prop == null) {
      prop = new PermissionProperty(holderID, objectID, propertyID, propertyID, PermissionProperty.MASK_USE_DEFAULT);
    }
    // The cached copy is rebuilt with this holderID and objectID, or made as an inherited copy, so
    // later calls get that copy rather than prop.
    if (prop.isInherited(objectID)) {
      super.addToCache(objectID, prop.makeInheritedCopy());
    } else {
      super.addToCache(objectID, new PermissionProperty(holderID, objectID, prop.getPropertyID(),
          prop.getPropertyDisplayName(), prop.getPropertyState()));
    }
    return prop;
  }

  /**
   * {@inheritDoc}
   */
  public PermissionProperty[] getPermissions(String objectID) {
    if (objectID == null) {
      return null;
    }
    PermissionProperty[] foundProps = super.getPermissions(objectID);
    // Properties cached for this very object are the answer; ones inherited from a parent may
    // still be overridden by a more specific entry below.
    PermissionProperty cached = getFirstProperty(foundProps);
    if (cached != null && objectID.equals(cached.getObjectID())) {
      return foundProps;
    }
    String currentMatchOID = null;
    if (foundProps != null) {
      PermissionProperty firstProp = getFirstProperty(foundProps);
      if (firstProp != null) {
        currentMatchOID = firstProp.getObjectID();
      }
    }
    // Each source's array is merged when its first objectID equals the current match, replaces it
    // when longer and more specific, and is ignored when shorter.
    for (IPermissions permissions : extendedPermissions) {
      if (permissions == null) {
        continue;
      }
      PermissionProperty[] tmpProps = permissions.getPermissions(objectID);
      PermissionProperty firstProp = getFirstProperty(tmpProps);
      if (firstProp != null) {
        if (foundProps != null) {
          if (currentMatchOID.equals(firstProp.getObjectID())) {
            foundProps = combinePermissions(foundProps, tmpProps);
          } else if (currentMatchOID.length() < firstProp.getObjectID().length()) {
            // more specific permissions
            currentMatchOID = firstProp.getObjectID();
            foundProps = tmpProps;
          }
        } else {
          currentMatchOID = firstProp.getObjectID();
          foundProps = tmpProps;
        }
      }
    }
    if (foundProps != null) {
      // The result is cached under the requested objectID; the next call returns it at once only
      // when it holds this very object's properties, and merges again when they are inherited.
      super.addToCache(objectID, foundProps);
    }
    return foundProps;
  }

  /**
   * Gives the first non-null element, or null for a null, empty or all-null array; its objectID
   * stands for the whole array.
   */
  protected PermissionProperty getFirstProperty(PermissionProperty[] props) {
    if (props == null || props.length == 0) {
      return null;
    }
    for (PermissionProperty prop : props) {
      if (prop != null) {
        return prop;
      }
    }
    return null;
  }


  /**
   * Both inputs are copied because sorting and naieveCombine reorder and null out slots; the
   * result holds at most both lengths and is trimmed to what was filled.
   */
  protected PermissionProperty[] combinePermissions(PermissionProperty[] argPermissions,
      PermissionProperty[] argPermissions2) {
    if (argPermissions == null) {
      return argPermissions2;
    }
    if (argPermissions2 == null) {
      return argPermissions;
    }
    PermissionProperty[] permissions = new PermissionProperty[argPermissions.length];
    System.arraycopy(argPermissions, 0, permissions, 0, argPermissions.length);
    Arrays.sort(permissions, permissionNameComparator);
    PermissionProperty[] permissions2 = new PermissionProperty[argPermissions2.length];
    System.arraycopy(argPermissions2, 0, permissions2, 0, argPermissions2.length);
    Arrays.sort(permissions2, permissionNameComparator);
    PermissionProperty[] newPerms =
        new PermissionProperty[permissions.length + permissions2.length];
    int counter = 0;
    // The first pass pairs entries by propertyID and adds unmatched first-array ones, leaving that
    // copy all null, so the second pass only appends the second array's leftovers. E.g. {read
    // allowed, write denied} with {write allowed, exec} gives read, the allowed write and exec: 3
    // of 4 slots.
    counter = naieveCombine(counter, permissions, permissions2, newPerms);
    counter = naieveCombine(counter, permissions2, permissions, newPerms);
    if (counter != newPerms.length) {
      PermissionProperty[] retProps = new PermissionProperty[counter];
      System.arraycopy(newPerms, 0, retProps, 0, counter);
      newPerms = retProps;
    }
    return newPerms;
  }

  /**
   * Writes from counter onward and returns the next free index; matched entries are nulled in both
   * arrays so each is used only once.
   */
  private int naieveCombine(int counter, PermissionProperty[] permissions,
      PermissionProperty[] permissions2, PermissionProperty[] newPerms) {
    for (int i = 0; i < permissions.length; i++) {
      if (permissions[i] == null)
        continue;
      boolean permissionFound = false;
      for (int j = 0; j < permissions2.length; j++) {
        if (permissions2[j] == null
            || !permissions2[j].getPropertyID().equals(permissions[i].getPropertyID()))
          continue;
        permissionFound = true;
        // The first array's entry wins only when it is allowed and the other is not; otherwise,
        // ties included, the second array's entry is kept.
        if (permissions[i].isAllowed() && (!permissions2[j].isAllowed())) {
          newPerms[counter] = permissions[i];
        } else {
          newPerms[counter] = permissions2[j];
        }
        permissions[i] = null;
        permissions2[j] = null;
        counter++;
        break;
      }
      if (!permissionFound) {
        newPerms[counter] = permissions[i];
        permissions[i] = null;
        counter++;
      }
    }
    return counter;
  }


}
