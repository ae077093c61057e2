/*
 * A leaf permission object under a parent object, exposing two properties: viewing and modifying
 * connection settings. Its identifier is the parent's identifier plus ",connection", so a parent
 * "dev1" gives "dev1,connection". It also keeps an acknowledgement flag.
 */
package com.tallarix.urm.rice.admin.prodtree;

import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionObjectAcknowledge;

public class ConnectionPermObj implements IPermissionObject,IPermissionObjectAcknowledge {

    public static final String TYPE_ID="com.tallarix.dashboardserver.urm.admin.serverSettings";

    private IPermissionObject parentObj;

    private boolean acknowledged=false;

    public ConnectionPermObj(IPermissionObject parentObj) {
        this.parentObj=parentObj;
    }

    @Override
    public IPermissionObject[] getChildObjects() {
        // Returns null, not an empty array; hasChildObjects reports false to match.
        return null;
    }

    @Override
    public String getDisplayName() {
        return "Connection Settings";
    }

    @Override
    public String getObjectIdentifier() {
        // Rebuilt on each call from the parent, so it follows any change to the parent's
        // identifier; a null parent throws here.
        return new StringBuilder().append(getParentID()).append(",").append("connection").toString();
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
        // Each call returns a new array with new property objects.
        return new CompletePermissionProperty[]{
          new CompletePermissionProperty(null, this,"viewconnection","View Connection Settings",0),
          new CompletePermissionProperty(null, this,"modifyconnection","Modify Connection Settings",0)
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
        // With no children, the children count as acknowledged exactly when this object is.
        return isAcknowledged();
    }

}
