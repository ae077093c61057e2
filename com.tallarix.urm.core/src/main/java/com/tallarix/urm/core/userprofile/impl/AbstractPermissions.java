package com.tallarix.urm.core.userprofile.impl;

import com.tallarix.urm.core.permission.IPermissions;
import com.tallarix.urm.core.permission.PermissionProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract implementation for an object containing {@link PermissionProperty}s.
 * Handles caching and compares {@link PermissionProperty}'s to see if they have
 * access to objectID's.
 * 
 */
public abstract class AbstractPermissions implements IPermissions {

  /**
   * Cache of the first allowed property at or below an objectID, keyed by
   * objectID and then by propertyID; emptied whenever the properties change.
   */
  private Map<String, Map<String, PermissionProperty>> allowedBelowCache =
      new HashMap<String, Map<String, PermissionProperty>>();

  /**
   * The set of {@link PermissionProperty}'s.
   */
  private Map<String, PermissionProperty[]> propertiesCache =
      new HashMap<String, PermissionProperty[]>();

  /**
   * Adds each non-null {@link PermissionProperty} to the cache under its own
   * objectID.
   * 
   * @param props list of properties
   */
  public void initializeCache(PermissionProperty[] props) {
    // A null array leaves the cache unchanged, and null elements are skipped rather than stored.
    if (props == null)
      return;
    for (PermissionProperty prop : props) {
      if (prop == null)
        continue;
      // Each property is filed under its own objectID, so a second property with the same
      // propertyID on the same objectID replaces the first.
      addToCache(prop.getObjectID(), prop);
    }
  }

  /**
   * Adds an array of {@link PermissionProperty}'s to the caches using the
   * objectID as the key.
   * 
   * @param objectID objectID key
   * @param props list of properties
   */
  protected void addToCache(String objectID, PermissionProperty[] props) {
    // The array is stored as given and not copied, so later in-place writes by addToCache and
    // removeFromCache change the caller's array too.
    propertiesCache.put(objectID, props);
    allowedBelowCache.clear();
  }

  /**
   * Adds a {@link PermissionProperty} to the caches using the objectID as the
   * key.
   * 
   * @param objectID objectID key
   * @param prop property
   */
  protected void addToCache(String objectID, PermissionProperty prop) {
    if (prop == null || prop.getObjectID() == null)
      return;
    allowedBelowCache.clear();
    PermissionProperty[] props = propertiesCache.get(objectID);
    if (props != null) {
      for (int i = 0; i < props.length; i++) {
        // The first null slot or the first slot with the same propertyID is reused in place, so
        // freed slots are refilled before the array grows.
        if (props[i] == null || props[i].getPropertyID().equals(prop.getPropertyID())) {
          props[i] = prop;
          return;
        }
      }
      // The array grows by exactly one, with the new property last; e.g. 3 slots holding other
      // propertyIDs become 4.
      PermissionProperty[] newProps = new PermissionProperty[props.length + 1];
      System.arraycopy(props, 0, newProps, 0, props.length);
      newProps[newProps.length - 1] = prop;
      propertiesCache.put(objectID, newProps);
    } else {
      props = new PermissionProperty[] {prop};
      // A new array is keyed by the property's own objectID.
      propertiesCache.put(prop.getObjectID(), props);
    }
  }

  /**
   * Removes an element from the caches given an objectID key.
   * 
   * @param objectID objectID key
   */
  protected void removeFromCache(String objectID) {
    if (objectID == null)
      return;
    propertiesCache.remove(objectID);
    allowedBelowCache.clear();
  }

  /**
   * From an array identified by objectID key, removes the {@link PermissionProperty} given its
   * propertyID.
   * 
   * @param objectID objectID key
   * @param propertyID propertyID to remove
   */
  protected void removeFromCache(String objectID, String propertyID) {
    if (objectID == null || propertyID == null)
      return;
    allowedBelowCache.clear();
    PermissionProperty[] props = propertiesCache.get(objectID);
    if (props != null) {
      // Removal nulls slots in place instead of shrinking the array; nullCount counts both the
      // slots emptied now and those already empty.
      int nullCount = 0;
      for (int i = 0; i < props.length; i++) {
        if (props[i] != null && propertyID.equals(props[i].getPropertyID())) {
          props[i] = null;
          nullCount++;
        } else if (props[i] == null) {
          nullCount++;
        }
      }
      // Once every slot is null the entry is dropped; e.g. [A, null] with A removed leaves no
      // entry for the objectID.
      if (nullCount == props.length) {
        propertiesCache.remove(objectID);
      }
    }
  }

  /**
   * From an array identified by objectID key, removes the {@link PermissionProperty}.
   * 
   * @param prop property to remove
   */
  protected void removeFromCache(PermissionProperty prop) {
    if (prop == null)
      return;
    removeFromCache(prop.getObjectID(), prop.getPropertyID());
  }

  /**
   * Clears all the permissions from the cache.
   */
  protected void clearCache() {
    // The map is replaced rather than cleared, so arrays handed out earlier keep their contents.
    propertiesCache = new HashMap<String, PermissionProperty[]>();
    allowedBelowCache.clear();
  }

  /**
   * Finds the first allowed property at or below the objectID, stores it in
   * propMap under the propertyID and returns it. If none is allowed, a property
   * with state 0 is stored and returned instead.
   * 
   * @param holderID holder ID for a newly created property
   * @param objectID objectID to search at or below
   * @param propertyID propertyID to search for
   * @param propMap map to store the result in
   * @return property found or created
   */
  protected PermissionProperty populateAllowedBelowCache(String holderID, String objectID,
      String propertyID, Map<String, PermissionProperty> propMap) {
    // Entries are scanned in HashMap order, so when several matching entries hold an allowed
    // property, which one is returned is not fixed.
    for (Map.Entry<String, PermissionProperty[]> entry : propertiesCache.entrySet()) {
      if (matches(entry.getKey(), objectID)) {
        for (PermissionProperty prop : entry.getValue()) {
          if (prop != null && prop.getPropertyID().equals(propertyID) && prop.isAllowed()) {
            propMap.put(propertyID, prop);
            return prop;
          }
        }
      }
    }
    // The state 0 fallback is cached as well, so later lookups for the same pair return it without
    // scanning again.
    PermissionProperty prop =
        new PermissionProperty(holderID, objectID, propertyID, propertyID, 0);
    propMap.put(propertyID, prop);
    return prop;

  }

  /**
   * An entry matches when it equals objectId, or has more comma-separated parts and starts with
   * objectId and a comma; e.g. "a,b,c" matches "a,b", but "a,bc,d" and "a,b" do not match "a,b,c".
   */
  private boolean matches(String entry, String objectId) {
    String[] entryParts = splitEscaped(entry, ",");
    String[] objectIdParts = splitEscaped(objectId, ",");

    if (entryParts.length > objectIdParts.length && entry.startsWith(objectId + ","))
      return true;
    if (entryParts.length == objectIdParts.length && entry.equals(objectId))
      return true;
    return false;
  }

  private String[] splitEscaped(String entry, String delimiter) {
    // Without a backslash no delimiter can be escaped, so a plain split is enough; String.split
    // drops trailing empty parts.
    if (entry.indexOf('\\') < 0)
      return entry.split(Pattern.quote(delimiter));
    List<String> matchList = new ArrayList<String>();
    // A backslash and the character after it form one unit, so an escaped comma stays inside its
    // part; e.g. "a\,b,c" gives "a\,b" and "c". Empty parts never appear.
    Pattern regex = Pattern.compile("(?:\\\\.|[^" + (Pattern.quote(delimiter)) + "\\\\]++)+");
    Matcher regexMatcher = regex.matcher(entry);
    while (regexMatcher.find()) {
      matchList.add(regexMatcher.group());
    }
    return matchList.toArray(new String[matchList.size()]);
  }

  /**
   * {@inheritDoc}
   */
  public PermissionProperty getFirstAllowedAtOrBelow(String objectID, String propertyID) {
    // The cache has two levels, objectID then propertyID; a miss at either level is filled and the
    // result is kept for later calls.
    Map<String, PermissionProperty> propMap = allowedBelowCache.get(objectID);
    PermissionProperty prop = null;
    if (propMap != null)
      prop = propMap.get(propertyID);
    if (propMap == null || prop == null) {
      if (propMap == null) {
        propMap = new HashMap<String, PermissionProperty>();
        allowedBelowCache.put(objectID, propMap);
      }
      // holderID is null here, so a fallback property built by this class carries no holder.
      prop = populateAllowedBelowCache(null, objectID, propertyID, propMap);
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
    PermissionProperty[] returnVals = propertiesCache.get(objectID);
    if (returnVals == null) {
      // A missing objectID falls back to its parent's array as inherited copies, recursing until a
      // parent ID is null, which yields null.
      return makeInheritedCopy(getPermissions(PermissionProperty.getParentID(objectID)));
    }
    return returnVals;
  }

  /**
   * {@inheritDoc}
   */
  public PermissionProperty getPermissions(String objectID, String propertyID) {
    if (propertyID == null || propertyID.trim().length() == 0)
      return null;
    if (objectID == null || objectID.trim().length() == 0) {
      // A blank objectID yields a fresh state 4 property with an empty objectID instead of a
      // cached value.
      return new PermissionProperty(null, "", propertyID, propertyID, PermissionProperty.MASK_USE_DEFAULT);

    }
    PermissionProperty prop = fetchCachedValue(objectID, propertyID);
    if (prop != null) {
      return prop;
    }
    // Each level of the walk wraps the parent's result in another inherited copy.
    return makeInheritedCopy(
        getPermissions(PermissionProperty.getParentID(objectID), propertyID));
  }

  /**
   * Fetches a {@link PermissionProperty} from the cache given the objectID
   * and propertyID.
   * 
   * @param objectID objectID key
   * @param propertyID propertyID
   * @return property found
   */
  public PermissionProperty fetchCachedValue(String objectID, String propertyID) {
    PermissionProperty[] props = propertiesCache.get(objectID);
    if (props != null) {
      for (PermissionProperty prop : props) {
        if (prop != null && propertyID.equals(prop.getPropertyID())) {
          return prop;
        }
      }
    } else {
      return null;
    }
    return null;
  }

  /**
   * Creates a list of {@link PermissionProperty}'s that have been inherited from a higher objectID.
   * 
   * @param props list of properties to apply inherited modifier
   * @return list of inherited properties
   */
  public PermissionProperty[] makeInheritedCopy(PermissionProperty[] props) {
    if (props == null)
      return null;
    PermissionProperty[] retProps = new PermissionProperty[props.length];
    for (int i = 0; i < props.length; i++) {
      retProps[i] = makeInheritedCopy(props[i]);
    }
    return retProps;
  }

  /**
   * Creates a {@link PermissionProperty} that has been inherited from a higher objectID.
   * 
   * @param prop Property to apply inherited modifier
   * @return inherited property
   */
  public PermissionProperty makeInheritedCopy(PermissionProperty prop) {
    if (prop == null)
      return null;
    return prop.makeInheritedCopy();
  }

  /**
   * {@inheritDoc}
   */
  public PermissionProperty[] getPermissions() {
    // A HashSet drops duplicates across arrays, gives no fixed order, and keeps any null slots as
    // a single null element.
    Collection<PermissionProperty> col = new HashSet<PermissionProperty>();
    for (PermissionProperty[] propArray : propertiesCache.values()) {
      if (propArray != null)
        col.addAll(Arrays.asList(propArray));
    }
    return col.toArray(new PermissionProperty[col.size()]);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer(this.getClass().getSimpleName() + ":[");
    for (Map.Entry<String, PermissionProperty[]> entry : propertiesCache.entrySet()) {
      if (entry != null) {
        sb.append(entry.getKey());
        sb.append(": ");
        for (PermissionProperty prop : entry.getValue()) {
          if (prop != null) {
            sb.append(prop);
            sb.append(", ");
          }
        }
      }

    }
    return sb.toString() + "]";
  }

}
