package com.tallarix.urm.core.permission;

/**
 * Subclass of {@link PermissionProperty} that also keeps the information of the permission object
 * the property belongs to.
 */
public class CompletePermissionProperty extends PermissionProperty {

	/**
	 * Keeps the full object info alongside the object ID the parent copies from it.
	 */
	private IPermissionObjectInfo info;
	
	/**
	 * Constructs a complete permission property, this has expanded information that includes more
	 * identifiers and information on the object, mainly used for administration purposes.
	 * @param holderID the ID of the holder for this permission property.
	 * @param permObj the object that this permission was assigned.
	 * @param propertyID a property ID on the specified object.
	 * @param propertyDisplayName the user friendly version of the property ID.
	 * @param propertyState the state of this permission - whether it's allowed or not and whether it is explicit or inherited.
	 * @param isDefinedLower is the property value defined at a lower level or not.
	 */
	public CompletePermissionProperty(String holderID, IPermissionObjectInfo permObj, String propertyID, String propertyDisplayName, int propertyState,
	        boolean isDefinedLower) {
		// permObj must not be null, since its identifier becomes the object ID.
		super(holderID, permObj.getObjectIdentifier(), propertyID, propertyDisplayName, propertyState, isDefinedLower);
		this.info = permObj;
	}
	
	/**
	 * Same as the other constructor with definedLower set to false.
	 */
	public CompletePermissionProperty(String holderID, IPermissionObjectInfo permObj, String propertyID, String propertyDisplayName, int propertyState) {
        super(holderID, permObj.getObjectIdentifier(), propertyID, propertyDisplayName, propertyState);
        this.info = permObj;
    }
	
	public IPermissionObjectInfo getInfo() {
		return info;
	}
}
