package com.tallarix.urm.core.permission;

/**
 * Data object to represent a single permission property that has been bound to a 
 * uniquely identified object and holder.
 */
public class PermissionProperty {
  
	/**
	 * Bit flags combined in the property state. For example, 0x03 is an explicit allow, 0x01 an
	 * inherited allow, 0x02 an explicit deny, and 0x04 marks a value taken from the system
	 * default.
	 */
	public static final int MASK_ALLOWED	 = 0x01;
	public static final int MASK_EXPLICIT    = 0x02;
	public static final int MASK_USE_DEFAULT = 0x04;

	
	private String holderID;
	
	/** The object identifier. */
	private String objectID;
	
	/** The permission identifier without the object ID. */
	private String propertyID;
	private String propertyDisplayName;
	
	private int propertyState;
	/** 
	 * Indicates whether the property is allowed by default. Updated from the allowed bit whenever
	 * a non-explicit state is set.
	 */
	private boolean allowedByDefault = false;
	/**
	 * The baseline compared against propertyState by isDirty, and reset by setClean.
	 */
	private int initialState;
    private boolean definedLower = false;
	
	/**
     * Creates a permission property.
     * @param holderID the holder ID this permission is assigned to.
     * @param objectID the object the property was retrieved from.
     * @param propertyID the property identifier within the object.
     * @param propertyDisplayName the user friendly version for a property within an object.
     * @param propertyState the state of this permission - whether it's allowed or not and whether it is explicit or inherited.
     */
	public PermissionProperty(String holderID, String objectID, String propertyID, String propertyDisplayName,
	        int propertyState) {
	    this(holderID, objectID, propertyID, propertyDisplayName, propertyState, false);
	}
	
	/**
	 * Creates a permission property.
	 * @param holderID the holder ID this permission is assigned to.
	 * @param objectID the object the property was retrieved from.
	 * @param propertyID the property identifier within the object.
	 * @param propertyDisplayName the user friendly version for a property within an object.
	 * @param propertyState the state of this permission - whether it's allowed or not and whether it is explicit or inherited.
	 * @param isDefinedLower is the property value defined at a lower level or not.
	 */
	public PermissionProperty(String holderID, String objectID, String propertyID, String propertyDisplayName,
	        int propertyState, boolean isDefinedLower) {
		this.holderID = holderID;
		// Taken from the constructor argument so a newly built property is never dirty.
		initialState = propertyState;
		this.definedLower = isDefinedLower;
		setObjectID(objectID);
		setPropertyID(propertyID);
		setPropertyDisplayName(propertyDisplayName);
		// Called last so allowedByDefault is seeded from a non-explicit starting state.
		setPropertyState(propertyState);
	}
	
	/**
	 * Obtains the object permission ID.
	 * @return the object permission identifier for this property.
	 */
	public String getObjectID() {
		return objectID;
	}
	
	/**
	 * A helper method to set the object on this permission property.
	 * @param objectID the object identifier to set.
	 */
	public void setObjectID(String objectID) {
		this.objectID = objectID;
	}
	
	/**
	 * The name of the property asking permissions for.
	 * @return the identifier for this property.
	 */
	public String getPropertyID() {
		return propertyID;
	}
	
	/**
	 * Used to add or modify property ID.
	 * @param propertyID the new property ID.
	 */
	public void setPropertyID(String propertyID) {
		this.propertyID = propertyID;
	}
	
	/**
	 * Obtains the display name for this property.
	 * @return the name for this permission.
	 */
	public String getPropertyDisplayName() {
		return propertyDisplayName;
	}
	
	/**
	 * Used to modify the display name for this property.
	 * @param displayName the new name for this property.
	 */
	public void setPropertyDisplayName(String displayName) {
		this.propertyDisplayName = displayName;
	}
	
	/**
	 * Returns the state of this property.
	 * @return an int representing the state - whether it's allowed or not and if it's explicit or inherited.
	 */
	public int getPropertyState() {
		return propertyState;
	}
	
	/**
	 * Used to modify the state of this property. Use `(& MASK_ALLOWED) != 0` to check
	 * for an ALLOW flag and `(& MASK_EXPLICIT) != 0` to check for explicit permissions.
	 * @param propertyState the new property state for this property.
	 */
	public void setPropertyState(int propertyState) {
		this.propertyState = propertyState;
		// Only non-explicit states update the stored default. For example, 0x01 sets it true, 0x00
		// sets it false, and 0x03 leaves it unchanged.
		if ((propertyState & MASK_EXPLICIT) == 0) {
			allowedByDefault = (propertyState & PermissionProperty.MASK_ALLOWED) != 0;
		}
	}
	
	/**
	 * Obtains if this property is allowed by default.
	 */
	public boolean isAllowedByDefault() {
	    return allowedByDefault;
	}
	
	/**
	 * Sets the property allowed as the default setting.
	 * @param allow the setting to set (true if the property is allowed)
	 */
	public void setAllowedByDefault(boolean allow) {
	    allowedByDefault = allow;
	}
	
	/**
	 * Checks to see if this property state is allowed or not. If this 
	 * property is not allowed, it is denied.
	 * @return true if the permission is deemed to be allowed, false if the permission is denied.
	 */
	public boolean isAllowed() {
	    if ((propertyState & MASK_ALLOWED) != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks if this property was explicitly defined on this object, rather
	 * than inherited.
	 * @return true if this object was explicitly defined, false if it is implicit.
	 */
	public boolean isExplicit() {
	    if ((propertyState & MASK_EXPLICIT) != 0) {
	        return true;
	    } else {
	        return false;
	    }
	}
	
	/**
	 * Checks if this object was generated from a system default.
	 * @return true if this object is from a system default
	 * @see #isExplicit()
	 * @see #isAllowed()
	 */
	public boolean isSystemDefault() {
		if ((propertyState & MASK_USE_DEFAULT) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks if this property's object is a parent (prefix) of the specified object ID.
	 * Null passed in returns false.
	 * @param objectID the ID of the object to test against.
	 * @return true if the specified object ID starts with, but differs from, this object ID.
	 */
	public boolean isInherited(String objectID) {
		// An equal ID is not inherited. Beyond that it is a plain prefix test with no separator
		// check, so "a,b" counts as a parent of "a,bc".
		if (objectID == null || this.objectID == null || this.objectID.equals(objectID)) {
			return false;
		}
		return objectID.startsWith(this.objectID);
	}
	
	/**
	 * Checks if this permission has been modified.
	 * @return true if the initialState doesn't match the current state.
	 */
	public boolean isDirty() {
	    // Compares the whole state, including the default bit, so changing only that bit also
	    // makes the property dirty.
	    if (this.propertyState != this.initialState) {
	        return true;
	    } else {
	        return false;
	    }
	}
	
	/**
	 * Marks the current state as the initial state.
	 */
	public void setClean() {
	    this.initialState = this.propertyState;
	}
	
	/**
	 * Creates a new instance that is the inherited version of this property state.
	 * @return a new object that has the same object ID and property values as this object
	 * but with the explicit flag cleared. 
	 */
	public PermissionProperty makeInheritedCopy() {
	    // The copy starts clean with the cleared state as its initial state. definedLower is not
	    // carried over, and any allowedByDefault set only through setAllowedByDefault is replaced
	    // by the allowed bit.
	    return new PermissionProperty(getHolderID(), getObjectID(), getPropertyID(),
	            getPropertyDisplayName(), getPropertyState() & ~MASK_EXPLICIT);
	}

	@Override
	public String toString() {
		String holderID = (this.holderID == null) ? "unknown" : this.holderID;
		// A system-default state with the allowed bit set prints as "allow", not "default".
		return holderID + ": " + objectID + ":" + propertyID + "[" + 
			(isAllowed()? "allow" : (isSystemDefault()? "default" : "deny")) + ", " + 
			((isExplicit()) ? "explicit" : "inherited") + "]";
	}
	
	/**
	 * Extracts a parent ID from the provided child object ID.
	 * @param objectID the child object ID
	 * @return the parent ID, or null if there is none
	 */
	public static String getParentID(String objectID) {
		if (objectID == null) {
			return null;
		}
		// find the last comma that is not escaped with a backslash
		for (int lastIndex = objectID.length() - 1; lastIndex >= 0; lastIndex--) {
			// Jumps straight to the previous comma. If none remains, lastIndexOf returns -1, the
			// decrement makes it -2 and the loop ends.
			lastIndex = objectID.lastIndexOf(',', lastIndex);
			// A comma preceded by a backslash is escaped and skipped. For example, "a,b\,c,d"
			// gives "a,b\,c", then "a", and "a" gives null. A leading comma, as in ",x", gives an
			// empty string.
			if (lastIndex == 0 || (lastIndex > 0 && objectID.charAt(lastIndex - 1) != '\\')) {
				return objectID.substring(0, lastIndex);
			}
		}

		return null;
	}

    /**
     * @return the definedLower
     */
    public boolean isDefinedLower() {
        return definedLower;
    }

    /**
     * @param definedLower the definedLower to set
     */
    public void setDefinedLower(boolean definedLower) {
        this.definedLower = definedLower;
    }

    
    /**
     * @return the holderID
     */
    public String getHolderID() {
        return holderID;
    }

    /**
     * @return the initialState
     */
    public int getInitialState() {
        return initialState;
    }
	
}
