/*
 * Leaf permission object below a parent, offering view and modify properties for permissions. Its
 * identifier is the parent's identifier plus ",permobj", and it keeps its own acknowledgement
 * flag.
 */
package com.tallarix.urm.rice.admin.prodtree;

import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionObjectAcknowledge;

/**Implements a web configurable permissions object that allows modification of the permissions
 * of this connection.
 *
 */
public class PermissionsObjectPermObj implements IPermissionObject,IPermissionObjectAcknowledge {

    /**
     * Returned by getObjectType to identify this kind of object.
     */
    public static final String TYPE_ID="com.tallarix.dashboardserver.urm.admin.PermObj";

    private IPermissionObject parentObj;

    private boolean acknowledged=false;

    /**Creates the permissions object below the given parent.
     * @param parentObj
     */
    public PermissionsObjectPermObj(IPermissionObject parentObj) {
        this.parentObj=parentObj;
    }

    @Override
    public IPermissionObject[] getChildObjects() {
        // Returns null, not an empty array; hasChildObjects reports false to match.
        return null;
    }

    @Override
    public String getDisplayName() {
        return "Device Permissions";
    }

    /**
     * Recomputed on every call from the parent, so a parent "dev1" yields "dev1,permobj"; a null
     * parent throws here.
     */
    @Override
    public String getObjectIdentifier() {
        //this has a unique id per permission type
        return new StringBuilder().append(getParentID()).append(",").append("permobj").toString();
    }

    @Override
    public String getObjectType() {
        return TYPE_ID;
    }

    @Override
    public String getParentID() {
        return parentObj.getObjectIdentifier();
    }
    @Override
    public CompletePermissionProperty[] getProperties() {
        // Each call builds a new array and new property objects, so callers get separate
        // instances.
        return new CompletePermissionProperty[]{
          new CompletePermissionProperty(null, this,"viewobj","View Permissions",0),
          new CompletePermissionProperty(null, this,"modifyobj","Modify Permissions",0)
        };
    }
    @Override
    public boolean hasChildObjects() {
        return false;
    }

    @Override
    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged=acknowledged;
    }

    @Override
    public boolean isChildrenAcknowledged() {
        // No children exist, so this simply mirrors the object's own acknowledged flag.
        return isAcknowledged();
    }

}
