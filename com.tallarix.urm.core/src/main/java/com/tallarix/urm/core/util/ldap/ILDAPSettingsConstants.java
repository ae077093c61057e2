/*
 * Defines the string keys under which LDAP settings for URM are stored and looked up; every value
 * is the field's name in camel case with the prefix "urm-". The keys fall into groups: general
 * service settings, the permissions server connection, the user server connection, and the base
 * DNs and attribute names used to map directory entries to users and groups.
 */
package com.tallarix.urm.core.util.ldap;

/**
 * Keys for the LDAP settings.
 *
 */
public interface ILDAPSettingsConstants {

	/**
	 * Companion flag keys for the two bind passwords, one for the permissions connection and one
	 * for the user connection.
	 */
	public static final String KEY_PERM_PASSWORD_ENCODED = "urm-permPasswordEncoded";
	
	public static final String KEY_USER_PASSWORD_ENCODED = "urm-userPasswordEncoded";

	/** Number of users allowed */
	public static final String KEY_NUM_USERS = "urm-numUsers";
	
	public static final String KEY_ALLOW_BY_DEFAULT = "urm-allowByDefault";
	
	public static final String KEY_SERVICE_NAME = "urm-serviceName";
	
	public static final String KEY_SERVICE_ID = "urm-serviceID";
	
	public static final String KEY_RUN_EMBEDDED = "urm-runEmbedded";
	
	/** LDAP permissions specific fields */
	///////////////////////////////////////////////////////////////////////////

	public static final String KEY_PERMISSIONS_IP = "urm-permissionsIP";
	
	public static final String KEY_PERMISSIONS_PORT = "urm-permissionsPort";
	
	public static final String KEY_PERMISSIONS_BIND_DN = "urm-permissionsBindDN";
	
	public static final String KEY_PERMISSIONS_BIND_PASSWORD = "urm-permissionsBindPassword";	
	
	public static final String KEY_URM_MANAGE_USERS = "urm-urmManageUsers";
	
	/** User source connectivity */
	///////////////////////////////////////////////////////////////////////////

	public static final String KEY_DEFAULT_DOMAIN = "urm-defaultDomain";
	
	/**
	 * The user connection keys mirror the permissions ones (address, port, bind DN, bind
	 * password), so users and permissions can each have their own connection settings.
	 */
	public static final String KEY_USER_IP = "urm-userIP";
	
	public static final String KEY_USER_PORT = "urm-userPort";
	
	public static final String KEY_USER_BIND_DN = "urm-userBindDN";
	
	public static final String KEY_USER_BIND_PASSWORD = "urm-userBindPassword";

	/** User source attributes */
	///////////////////////////////////////////////////////////////////////////
	
	public static final String KEY_USER_BASE_DN = "urm-userBaseDN";

	/**
	 * The attribute keys come in parallel user and group sets: each has a base DN, an object
	 * class, an ID attribute and a name attribute. The email key exists only for users, and the
	 * membership key only for groups.
	 */
	public static final String KEY_USER_OBJECT_CLASS = "urm-userObjectClass";

	public static final String KEY_USER_ID_ATTRIBUTE = "urm-userIDAttribute";

	public static final String KEY_USER_NAME_ATTRIBUTE = "urm-userNameAttribute";

	public static final String KEY_EMAIL_ATTRIBUTE = "urm-emailAttribute";

	public static final String KEY_GROUP_BASE_DN = "urm-groupBaseDN";

	public static final String KEY_GROUP_OBJECT_CLASS = "urm-groupObjectClass";

	public static final String KEY_GROUP_ID_ATTRIBUTE = "urm-groupIDAttribute";

	public static final String KEY_GROUP_NAME_ATTRIBUTE = "urm-groupNameAttribute";
	
	public static final String KEY_GROUP_MEMBERSHIP_ATTRIBUTE = "urm-groupMembershipAttribute";
}
