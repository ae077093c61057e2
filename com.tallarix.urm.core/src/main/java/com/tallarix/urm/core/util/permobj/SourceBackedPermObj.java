package com.tallarix.urm.core.util.permobj;

import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.PermissionProperty;
import com.tallarix.urm.core.util.IPermissionSource;

import java.util.Collection;
import java.util.LinkedList;

/**
 * A permission object designed to be backed by a particular permission source.
 */
public class SourceBackedPermObj implements IPermissionObject {

    /** The display name */
    private String displayName;

    /** The identifier */
    private String objectID;

    /** The type of object this represents */
    private String objectType;

    /** The permission source which performs checks for this object */
    private IPermissionSource permSource;

    /**
     * Collection used to collect the child objects when they are added after
     * construction; null when children come from the permission source.
     */
    private Collection<IPermissionObject> childrenCol = null;

    /** Whether the current children set has been checked for, or set. */
    private boolean childrenChecked = false;

    /** THe current children. */
    private IPermissionObject[] children = null;

    /**
     * Switch that prevents the getProperties() from checking the source for
     * properties. Only works in conjunction with childrenCol.
     */
    private boolean skipPropsCheck = false;

    /** Flag to ensure that all the template properties are checked for */
    private boolean propsChecked = false;

    /** The permission properties of this object */
    private CompletePermissionProperty[] props;

    /**
     * Derived on call to {@link #getAggregatedProperties()}. Contains all defined
     * properties for this section of the pool
     */
    private CompletePermissionProperty[] combinedProps;

    /**
     * Private variable, contains whether or not this permission object as been
     * acknowledged.
     */
    private boolean acknowledged;

    /**
     * The display name is the text after the last comma, so "a,b,c" gives "c". The type is
     * "unknown", and children come from the source.
     */
    public SourceBackedPermObj(String objectID, IPermissionSource permSource) {
        this(objectID, implyDisplayName(objectID), "unknown", permSource, false); //$NON-NLS-1$
    }

    /**
     * Constructs this source-backed permission objects with the following
     * parameters
     * 
     * @param objectID       the object ID
     * @param displayName    the display name
     * @param objectType     the type of object this represents
     * @param permSource     the permission source which manages this object
     * @param useChildrenCol whether or not to use a collection to manage children.
     *                       Useful when children need to be added after
     *                       initialization.
     */
    public SourceBackedPermObj(String objectID, String displayName, String objectType, IPermissionSource permSource,
            boolean useChildrenCol) {
        this.displayName = displayName;
        this.objectID = objectID;
        this.permSource = permSource;
        this.acknowledged = true;
        this.objectType = objectType;
        // With a collection, properties start empty and getProperties() never queries the source.
        // setProperties() or forcePropsCheck() can still replace them.
        if (useChildrenCol) {
            childrenCol = new LinkedList<>();
            skipPropsCheck = true;
            props = new CompletePermissionProperty[0];
        }
    }

    /**
     * Retrieves the template properties for this object from the permission
     * source, caching the result. An empty array is returned if the source has
     * none.
     * 
     * @return the aggregated properties
     */
    public CompletePermissionProperty[] getAggregatedProperties() {
        // This is computed once. A null result from the source is cached as an empty array, so the
        // source is not asked again.
        if (null == combinedProps) {
            Collection<CompletePermissionProperty> collection = permSource.getTemplatePropertiesFor(this, null);
            if (null != collection) {
                combinedProps = collection.toArray(new CompletePermissionProperty[collection.size()]);
            } else {
                combinedProps = new CompletePermissionProperty[0];
            }
        }
        return combinedProps;
    }

    /**
     * Extracts the objectID from the passed in property key.
     * 
     * @param propKey the ID of the property
     * @return the objectID portion of the key, or null if it cannot be found.
     */
    public static String getObjectID(String propKey) {
        // "x.y.props.z" gives "x.y". A key without ".props.", or one that starts with it (index
        // 0), gives null.
        int idIndex = propKey.lastIndexOf(".props."); //$NON-NLS-1$
        if (idIndex > 0) {
            return propKey.substring(0, idIndex);
        }
        return null;
    }

    /**
     * calculates the display name from the passed in object ID. Default
     * implementation searches for the last occurrence of a comma, then uses
     * everything after that as the display name. If no comma is found the entire
     * string is used.
     * 
     * @param objectID the identifier for the current object
     * @return the implied display name.
     */
    public static String implyDisplayName(String objectID) {
        // "a,b,c" gives "c", and a value ending in a comma gives an empty name.
        int firstComma = objectID.lastIndexOf(',');
        if (firstComma < 0) {
            return objectID;
        }
        return objectID.substring(firstComma + 1);
    }

    @Override
    public synchronized IPermissionObject[] getChildObjects() {
        // The flag is set before fetching, so a null result from the source is also cached;
        // hasChildObjects() treats null as no children.
        if (!childrenChecked) {
            childrenChecked = true;
            if (childrenCol == null) {
                children = this.permSource.getChildObjects(this.getObjectIdentifier(), null);
            } else {
                children = childrenCol.toArray(new IPermissionObject[childrenCol.size()]);
            }
        }
        return children;
    }

    public synchronized void addChildObject(IPermissionObject obj) {
        // This clears the cached array so the next getChildObjects() rebuilds it from the
        // collection. A collection created here starts empty, so children earlier fetched from the
        // source are not carried over.
        this.childrenChecked = false;
        this.children = null;
        if (this.childrenCol == null) {
            this.childrenCol = new LinkedList<IPermissionObject>();
        }
        this.childrenCol.add(obj);
    }

    public synchronized void setChildObjects(IPermissionObject[] objs) {
        // The array is returned as given until addChildObject() clears it. The collection is not
        // updated, so a later add rebuilds children from the collection alone.
        this.children = objs;
        this.childrenChecked = true;
    }

    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    @Override
    public String getObjectIdentifier() {
        return this.objectID;
    }

    @Override
    public String getObjectType() {
        return this.objectType;
    }

    @Override
    public String getParentID() {
        return PermissionProperty.getParentID(this.getObjectIdentifier());
    }

    @Override
    public CompletePermissionProperty[] getProperties() {
        // Once checked, or when the children collection was requested at construction, the stored
        // array is returned without asking the source.
        if (!this.skipPropsCheck && (!this.propsChecked)) {
            forcePropsCheck();
        }
        return props;
    }

    public void forcePropsCheck() {
        // The flag is set before the query, so getProperties() does not retry on its own. A null
        // result from the source is kept as an empty array, as in getAggregatedProperties().
        this.propsChecked = true;
        Collection<CompletePermissionProperty> collection =
                this.permSource.getTemplatePropertiesFor(this, null);
        this.props = collection == null ? new CompletePermissionProperty[0]
                : collection.toArray(new CompletePermissionProperty[collection.size()]);
    }

    public void setProperties(CompletePermissionProperty[] props) {
        this.props = props;
        this.propsChecked = true;
    }

    @Override
    public boolean hasChildObjects() {
        IPermissionObject[] children = this.getChildObjects();
        if (children == null || children.length <= 0) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isAcknowledged() {
        return this.acknowledged;
    }

    /**
     * Sets whether this permission object has been acknowledged.
     * 
     * @param acknowledged the new acknowledged value, true if it has been
     *                     acknowledged
     */
    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    /**
     * Children share this object's acknowledged flag.
     */
    @Override
    public boolean isChildrenAcknowledged() {
        return this.isAcknowledged();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends only on the object ID, matching hashCode(), so objects differing in
        // name or type are treated as equal.
        if ((obj instanceof SourceBackedPermObj)
                && this.objectID.equals(((SourceBackedPermObj) obj).getObjectIdentifier())) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.objectID.hashCode();
    }
}
