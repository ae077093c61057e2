package com.tallarix.urm.core.util.ldap;

import com.tallarix.urm.core.util.LDAPPasswordEncoder;

import java.util.Dictionary;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

/**
 * Used as a data object to store settings for the LDAP connection and other related configurations.
 */
public class LDAPSettings implements ILDAPSettingsConstants {

    /**
     * The class constants are the ones isDefaultUserAndRoleClasses compares against.
     * DEFAULT_NUM_USERS is both the field's starting value and the value resetDefaults restores.
     */
    public static final int DEFAULT_NUM_USERS = 2;
    public static final String DEFAULT_USER_CLASS = "urmUser";
    public static final String DEFAULT_ROLE_CLASS = "groupOfUniqueNames";

    private String serviceName;
    private String serviceID;
    private boolean allowByDefault;
    private boolean runEmbedded;
    private String permissionsIP;
    private int permissionsPort;
    private String permissionsBindDN;
    private boolean permPasswordEncoded;
    private String permissionsBindPassword;

    private boolean urmManageUsers;
    private String userIP;
    private int userPort;
    private String userBindDN;
    private boolean userPasswordEncoded;
    private String userBindPassword;
    private String defaultDomain;
    private String userBaseDN;
    private String userObjectClass;
    private String userIDAttribute;
    private String userNameAttribute;
    private String emailAttribute;
    private String groupBaseDN;
    private String groupObjectClass;
    private String groupIDAttribute;
    private String groupNameAttribute;
    private String groupMembershipAttribute;
    /**
     * Only this field has a starting value. The others start as null, false or zero until loaded
     * or reset.
     */
    private int numUsers = DEFAULT_NUM_USERS;

    /**
     * Instantiates a new LDAP connection settings.
     */
    public LDAPSettings() {
    }

    /**
     * Load from properties.
     *
     * @param properties
     *            the properties
     */
    public void loadFromProperties(Properties properties) {
        // Properties is a Dictionary<Object, Object>, and its plain get does not look in a
        // Properties defaults table. Only entries put directly into this object are seen.
        loadFromDictionary(properties);
    }

    /**
     * Load from dictionary.
     *
     * @param dict
     *            the dict
     */
    public void loadFromDictionary(Dictionary<Object, Object> dict) {
        // Keys missing from the dictionary leave their fields unchanged. Loading onto an object
        // that already holds values therefore merges rather than replaces.
        Object val;

        val = dict.get("urm-serviceName");
        if (val != null) {
            setServiceName(val.toString());
        }

        val = dict.get("urm-emailAttribute");
        if (val != null) {
            setEmailAttribute(val.toString());
        }

        val = dict.get("urm-groupBaseDN");
        if (val != null) {
            setGroupBaseDN(val.toString());
        }

        val = dict.get("urm-groupIDAttribute");
        if (val != null) {
            setGroupIDAttribute(val.toString());
        }

        val = dict.get("urm-groupMembershipAttribute");
        if (val != null) {
            setGroupMembershipAttribute(val.toString());
        }

        val = dict.get("urm-groupNameAttribute");
        if (val != null) {
            setGroupNameAttribute(val.toString());
        }

        val = dict.get("urm-groupObjectClass");
        if (val != null) {
            setGroupObjectClass(val.toString());
        }

        val = dict.get("urm-permissionsBindDN");
        if (val != null) {
            setPermissionsBindDN(val.toString());
        }

        // This flag must be read before the password below, because it decides whether that
        // password is stored as given or encoded first. If the key is absent, it stays false and
        // the password is treated as plain text.
        boolean passEncoded = false;
        val = dict.get("urm-permPasswordEncoded");
        if (val != null) {
            // Boolean.valueOf gives true only for "true" in any letter case. Any other text, such
            // as "yes" or "1", counts as false.
            passEncoded = Boolean.valueOf(val.toString());
        }

        val = dict.get("urm-permissionsBindPassword");
        if (val != null) {
            setPermissionsBindPassword(val.toString(), passEncoded);
        }

        val = dict.get("urm-permissionsIP");
        if (val != null) {
            setPermissionsIP(val.toString());
        }

        val = dict.get("urm-permissionsPort");
        if (val != null) {
            // Integer.parseInt throws NumberFormatException on text that is not a whole number.
            // Values loaded before it stay applied, so a bad port leaves the object partly loaded.
            setPermissionsPort(Integer.parseInt(val.toString()));
        }

        val = dict.get("urm-runEmbedded");
        if (val != null) {
            setRunEmbedded(Boolean.parseBoolean(val.toString()));
        }

        val = dict.get("urm-allowByDefault");
        if (val != null) {
            setAllowByDefault(Boolean.parseBoolean(val.toString()));
        }

        val = dict.get("urm-serviceID");
        if (val != null) {
            setServiceID(val.toString());
        }

        val = dict.get("urm-urmManageUsers");
        if (val != null) {
            setUrmManageUsers(Boolean.parseBoolean(val.toString()));
        }

        val = dict.get("urm-userBaseDN");
        if (val != null) {
            setUserBaseDN(val.toString());
        }

        val = dict.get("urm-userBindDN");
        if (val != null) {
            setUserBindDN(val.toString());
        }

        val = dict.get("urm-defaultDomain");
        if (val != null) {
            setDefaultDomain(val.toString());
        }

        val = dict.get("urm-userIDAttribute");
        if (val != null) {
            setUserIDAttribute(val.toString());
        }

        // This uses the value set from the dictionary above, or the instance's earlier value if
        // that key was absent. So the managed-users key must keep being loaded before this check.
        // When users are managed, the user password, IP and port keys are ignored and copied from
        // the permissions settings, but the user bind DN is still read from its own key.
        if (!isUrmManageUsers()) {
            passEncoded = false;
            val = dict.get("urm-userPasswordEncoded");
            if (val != null) {
                passEncoded = Boolean.valueOf(val.toString());
            }

            val = dict.get("urm-userBindPassword");
            if (val != null) {
                setUserBindPassword(val.toString(), passEncoded);
            }

            val = dict.get("urm-userIP");
            if (val != null) {
                setUserIP(val.toString());
            }

            val = dict.get("urm-userPort");
            if (val != null) {
                setUserPort(Integer.parseInt(val.toString()));
            }
        } else {
            // Make user match perms when managing users...
            setUserBindPassword(getPermissionsBindPassword(), isPermPasswordEncoded());
            // The copy uses the permissions values as they stand now, so the permissions keys must
            // be loaded above this point.
            setUserIP(getPermissionsIP());
            setUserPort(getPermissionsPort());
        }

        val = dict.get("urm-userNameAttribute");
        if (val != null) {
            setUserNameAttribute(val.toString());
        }

        val = dict.get("urm-userObjectClass");
        if (val != null) {
            setUserObjectClass(val.toString());
        }

        val = dict.get("urm-numUsers");
        if (val != null) {
            // Like the ports, a value that is not a whole number throws NumberFormatException
            // after the earlier keys have been applied.
            setNumUsers(Integer.parseInt(val.toString()));
        }

    }

    /**
     * Save to properties.
     * 
     * @param properties
     *            the properties
     */
    public void saveToProperties(Properties properties) {
        // A null map means values are written without substitution. Keys for null fields are not
        // written and not removed, so an older entry under such a key stays in the properties.
        populateDictionary(properties, null);
    }

    /**
     * Populate dictionary.
     *
     * @param dict
     *            the dict
     * @param dynamicValues
     *            the dynamic values
     */
    public void populateDictionary(@SuppressWarnings("rawtypes") Dictionary dict, Map<String, String> dynamicValues) {

        if (getEmailAttribute() != null) {
            dict.put("urm-emailAttribute", updateDynamicValues(getEmailAttribute(), dynamicValues));
        }

        if (getGroupBaseDN() != null) {
            dict.put("urm-groupBaseDN", updateDynamicValues(getGroupBaseDN(), dynamicValues));
        }

        if (getGroupIDAttribute() != null) {
            dict.put("urm-groupIDAttribute", updateDynamicValues(getGroupIDAttribute(), dynamicValues));

        }
        if (getGroupMembershipAttribute() != null) {
            dict.put("urm-groupMembershipAttribute", updateDynamicValues(getGroupMembershipAttribute(), dynamicValues));
        }

        if (getGroupNameAttribute() != null) {
            dict.put("urm-groupNameAttribute", updateDynamicValues(getGroupNameAttribute(), dynamicValues));
        }

        if (getGroupObjectClass() != null) {
            dict.put("urm-groupObjectClass", updateDynamicValues(getGroupObjectClass(), dynamicValues));
        }

        if (getPermissionsBindDN() != null) {
            dict.put("urm-permissionsBindDN", updateDynamicValues(getPermissionsBindDN(), dynamicValues));
        }

        // Always set password encoded flag
        dict.put("urm-permPasswordEncoded", String.valueOf(isPermPasswordEncoded()));

        if (getPermissionsBindPassword() != null) {
            // Substitution also applies to the stored password text, so a map key that occurs
            // inside the encoded value would change what is written.
            dict.put("urm-permissionsBindPassword", updateDynamicValues(getPermissionsBindPassword(), dynamicValues));
        }

        if (getPermissionsIP() != null) {
            dict.put("urm-permissionsIP", updateDynamicValues(getPermissionsIP(), dynamicValues));
        }

        // A port of zero or less is not written. Reloading then keeps whatever port the loading
        // instance already has.
        if (getPermissionsPort() > 0) {
            dict.put("urm-permissionsPort", updateDynamicValues(String.valueOf(getPermissionsPort()), dynamicValues));
        }

        // The boolean flags are always written, even when false, so a reload sets them explicitly
        // instead of keeping an old value.
        dict.put("urm-runEmbedded", updateDynamicValues(String.valueOf(isRunEmbedded()), dynamicValues));

        dict.put("urm-allowByDefault", updateDynamicValues(String.valueOf(isAllowByDefault()), dynamicValues));

        if (getServiceID() != null) {
            dict.put("urm-serviceID", updateDynamicValues(getServiceID(), dynamicValues));
        }

        if (getServiceName() != null) {
            dict.put("urm-serviceName", updateDynamicValues(getServiceName(), dynamicValues));
        }

        // The managed-users flag is written before the user connection keys, matching the order in
        // which loading reads and then branches on it.
        dict.put("urm-urmManageUsers", updateDynamicValues(String.valueOf(isUrmManageUsers()), dynamicValues));

        if (getUserBaseDN() != null) {
            dict.put("urm-userBaseDN", updateDynamicValues(getUserBaseDN(), dynamicValues));
        }

        if (getUserBindDN() != null) {
            dict.put("urm-userBindDN", updateDynamicValues(getUserBindDN(), dynamicValues));
        }

        if (getUserIDAttribute() != null) {
            dict.put("urm-userIDAttribute", updateDynamicValues(getUserIDAttribute(), dynamicValues));
        }

        if (getDefaultDomain() != null) {
            dict.put("urm-defaultDomain", updateDynamicValues(getDefaultDomain(), dynamicValues));
        }

        if (!isUrmManageUsers()) {
            // The encoded flags are written without substitution, so they stay "true" or "false"
            // for loading. The password written is the stored value, which is already encoded
            // whenever it is non-null.
            dict.put("urm-userPasswordEncoded", String.valueOf(isUserPasswordEncoded()));
            if (getUserBindPassword() != null) {
                dict.put("urm-userBindPassword", updateDynamicValues(getUserBindPassword(), dynamicValues));
            }

            if (getUserPort() > 0) {
                dict.put("urm-userPort", updateDynamicValues(String.valueOf(getUserPort()), dynamicValues));
            }

            if (getUserIP() != null) {
                dict.put("urm-userIP", updateDynamicValues(getUserIP(), dynamicValues));
            }
        } else {
            // Use permissions values when managing users...
            dict.put("urm-userPasswordEncoded", String.valueOf(isPermPasswordEncoded()));
            // When users are managed, the user keys are written from the permissions values. This
            // keeps the saved user settings equal to what loading would copy.
            if (getPermissionsBindPassword() != null) {
                dict.put("urm-userBindPassword", updateDynamicValues(getPermissionsBindPassword(), dynamicValues));
            }

            if (getPermissionsPort() > 0) {
                dict.put("urm-userPort", updateDynamicValues(String.valueOf(getPermissionsPort()), dynamicValues));
            }

            if (getPermissionsIP() != null) {
                dict.put("urm-userIP", updateDynamicValues(getPermissionsIP(), dynamicValues));
            }
        }
        if (getUserNameAttribute() != null) {
            dict.put("urm-userNameAttribute", updateDynamicValues(getUserNameAttribute(), dynamicValues));
        }

        if (getUserObjectClass() != null) {
            dict.put("urm-userObjectClass", updateDynamicValues(getUserObjectClass(), dynamicValues));
        }

        // The number of users is always written and goes through substitution like the other
        // values.
        dict.put("urm-numUsers", updateDynamicValues(String.valueOf(getNumUsers()), dynamicValues));

    }

    /**
     * Replaces every occurrence of each dynamic variable in the value with its dynamic value.
     *
     * @param originalValue
     *            the original value
     * @param dynamicValues
     *            the dynamic values
     * @return the string
     */
    protected String updateDynamicValues(String originalValue, Map<String, String> dynamicValues) {
        // With a null map or a null value, the value is returned unchanged.
        if (dynamicValues != null && originalValue != null) {
            Entry<String, String> entry;
            for (Iterator<Entry<String, String>> iter = dynamicValues.entrySet().iterator(); iter.hasNext();) {
                entry = iter.next();
                // This is a literal text replacement, not a regex. For example, "uid=$U,ou=system"
                // with {"$U" -> "admin"} gives "uid=admin,ou=system". Entries are applied in the
                // map's iteration order, so a replacement that contains another key may be
                // replaced again by a later entry.
                originalValue = originalValue.replace(entry.getKey(), entry.getValue());
            }
        }
        return originalValue;
    }

    /**
     * Reset defaults.
     */
    public void resetDefaults() {
        // Every setting except allowByDefault is overwritten here, and allowByDefault keeps its
        // current value.
        setServiceName("User Rights Management");
        setServiceID("urm");
        setRunEmbedded(true);
        setPermissionsIP("$IP_ADDRESS");
        setPermissionsPort(389);
        setPermissionsBindDN("uid=admin,ou=system");
        // The password is encoded once here and then stored with encoded true, so it is not
        // encoded again. The user password below reuses this encoded value on the same rule.
        setPermissionsBindPassword(LDAPPasswordEncoder.encodePassword("secret"), true);

        setUrmManageUsers(true);

        // The permissions settings must be set before these lines, because the user connection
        // copies them.
        setUserIP(getPermissionsIP());
        setUserPort(getPermissionsPort());
        setUserBindDN(getPermissionsBindDN());
        setUserBindPassword(getPermissionsBindPassword(), true);

        setUserBaseDN("ou=users,ou=system");
        // These values equal DEFAULT_USER_CLASS and DEFAULT_ROLE_CLASS, so
        // isDefaultUserAndRoleClasses is true right after a reset.
        setUserObjectClass("urmUser");
        setUserIDAttribute("uid");
        setUserNameAttribute("cn");
        setEmailAttribute("mail");
        // With a null default domain, populateDictionary writes no domain key.
        setDefaultDomain(null);

        setGroupBaseDN("ou=groups,ou=urm");
        setGroupObjectClass("groupOfUniqueNames");
        setGroupNameAttribute("cn");
        setGroupIDAttribute("cn");
        setGroupMembershipAttribute("uniqueMember");

        setNumUsers(DEFAULT_NUM_USERS);
    }

    /**
     * Checks if is run embedded.
     *
     * @return true, if is run embedded
     */
    public boolean isRunEmbedded() {
        return runEmbedded;
    }

    /**
     * Sets the run embedded.
     *
     * @param runEmbedded
     *            the new run embedded
     */
    public void setRunEmbedded(boolean runEmbedded) {
        this.runEmbedded = runEmbedded;
    }

    /**
     * Gets the LDAP server IP address.
     * 
     * @return the LDAP server IP address.
     */
    public String getPermissionsIP() {
        return permissionsIP;
    }

    /**
     * Sets the LDAP server IP address.
     * 
     * @param permissionsIP
     *            the LDAP server IP address.
     */
    public void setPermissionsIP(String permissionsIP) {
        this.permissionsIP = permissionsIP;
    }

    /**
     * Gets the port that LDAP connects to.
     * 
     * @return the port that LDAP connects to.
     */
    public int getPermissionsPort() {
        return permissionsPort;
    }

    /**
     * Sets the permissions port.
     * 
     * @param permissionsPort
     *            the port to be used.
     */
    public void setPermissionsPort(int permissionsPort) {
        this.permissionsPort = permissionsPort;
    }

    /**
     * Gets the permissions bind dn.
     * 
     * @return the bind dn for LDAP permissions.
     */
    public String getPermissionsBindDN() {
        return permissionsBindDN;
    }

    /**
     * Sets the bind dn for urm permissions.
     * 
     * @param permissionsBindDN
     *            the bind DN used for urm permissions.
     */
    public void setPermissionsBindDN(String permissionsBindDN) {
        this.permissionsBindDN = permissionsBindDN;
    }

    /**
     * Returns the permissions binding password.
     * 
     * @return the permissions binding password.
     */
    public String getPermissionsBindPassword() {
        return permissionsBindPassword;
    }

    /**
     * Checks if is perm password encoded.
     *
     * @return true, if is perm password encoded
     */
    public boolean isPermPasswordEncoded() {
        return permPasswordEncoded;
    }

    /**
     * Checks if is user password encoded.
     *
     * @return true, if is user password encoded
     */
    public boolean isUserPasswordEncoded() {
        return userPasswordEncoded;
    }

    /**
     * Sets the permissions bind password, encoding it unless it is already encoded.
     *
     * @param permissionsBindPassword
     *            the permissions bind password.
     * @param encoded
     *            whether the password is already encoded
     */
    public void setPermissionsBindPassword(String permissionsBindPassword, boolean encoded) {
        // The stored password is always in encoded form, so the flag ends up true after any
        // non-null value. The encoded argument only decides whether to encode here or keep the
        // value as given. A null clears the password and leaves the flag as it was.
        if (permissionsBindPassword == null) {
            this.permissionsBindPassword = null;
        } else if (encoded) {
            // The flag is set to true in both branches, so it describes the stored value, not the
            // argument.
            this.permPasswordEncoded = true;
            this.permissionsBindPassword = permissionsBindPassword;
        } else {
            this.permPasswordEncoded = true;
            this.permissionsBindPassword = LDAPPasswordEncoder.encodePassword(permissionsBindPassword);
        }
    }

    /**
     * Checks if is default user and role classes.
     *
     * @return true, if is default user and role classes.
     */
    public boolean isDefaultUserAndRoleClasses() {
        // The constants are on the left, so a null class gives false instead of throwing.
        if (DEFAULT_ROLE_CLASS.equals(getGroupObjectClass()) && DEFAULT_USER_CLASS.equals(getUserObjectClass())) {
            return true;
        } else {
            // Only if both role and user class is default return true.
            return false;
        }
    }

    /**
     * Checks if is urm manage users.
     *
     * @return true, if is urm manage users
     */
    public boolean isUrmManageUsers() {
        return urmManageUsers;
    }

    /**
     * Sets the urm manage users.
     *
     * @param urmManageUsers
     *            the new urm manage users
     */
    public void setUrmManageUsers(boolean urmManageUsers) {
        this.urmManageUsers = urmManageUsers;
    }

    /**
     * Gets the user ip.
     *
     * @return the user ip
     */
    public String getUserIP() {
        return userIP;
    }

    /**
     * Sets the user ip.
     *
     * @param userIP
     *            the new user ip
     */
    public void setUserIP(String userIP) {
        this.userIP = userIP;
    }

    /**
     * Gets the user port.
     *
     * @return the user port
     */
    public int getUserPort() {
        return userPort;
    }

    /**
     * Sets the user port.
     *
     * @param userPort
     *            the new user port
     */
    public void setUserPort(int userPort) {
        this.userPort = userPort;
    }

    /**
     * Gets the user bind dn.
     *
     * @return the user bind dn
     */
    public String getUserBindDN() {
        return userBindDN;
    }

    /**
     * Sets the user bind dn.
     *
     * @param userBindDN
     *            the new user bind dn
     */
    public void setUserBindDN(String userBindDN) {
        this.userBindDN = userBindDN;
    }

    /**
     * Gets the user bind password.
     *
     * @return the user bind password
     */
    public String getUserBindPassword() {
        return userBindPassword;
    }

    /**
     * Sets the user bind password.
     *
     * @param userBindPassword
     *            the user bind password
     * @param encoded
     *            whether the password is already encoded
     */
    public void setUserBindPassword(String userBindPassword, boolean encoded) {
        // Same rule as the permissions password: a non-null value is stored encoded and sets the
        // flag true. Passing an already encoded value with encoded false would encode it a second
        // time.
        if (userBindPassword == null) {
            this.userBindPassword = null;
        } else if (encoded) {
            this.userPasswordEncoded = true;
            this.userBindPassword = userBindPassword;
        } else {
            this.userPasswordEncoded = true;
            this.userBindPassword = LDAPPasswordEncoder.encodePassword(userBindPassword);
        }
    }

    /**
     * Gets the user object class.
     *
     * @return the user object class.
     */
    public String getUserObjectClass() {
        return userObjectClass;
    }

    /**
     * Sets the user object class.
     *
     * @param userObjectClass
     *            the new user object class.
     */
    public void setUserObjectClass(String userObjectClass) {
        this.userObjectClass = userObjectClass;
    }

    /**
     * Gets the user name attribute.
     *
     * @return the user name attribute
     */
    public String getUserNameAttribute() {
        return userNameAttribute;
    }

    /**
     * Sets the user name attribute.
     *
     * @param userNameAttribute
     *            the new user name attribute
     */
    public void setUserNameAttribute(String userNameAttribute) {
        this.userNameAttribute = userNameAttribute;
    }

    /**
     * Gets the user id attribute.
     *
     * @return the user id attribute
     */
    public String getUserIDAttribute() {
        return userIDAttribute;
    }

    /**
     * Sets the user id attribute.
     *
     * @param userIDAttribute
     *            the new user id attribute
     */
    public void setUserIDAttribute(String userIDAttribute) {
        this.userIDAttribute = userIDAttribute;
    }

    /**
     * Gets the email attribute.
     *
     * @return the email attribute
     */
    public String getEmailAttribute() {
        return emailAttribute;
    }

    /**
     * Sets the email attribute.
     *
     * @param emailAttribute
     *            the new email attribute
     */
    public void setEmailAttribute(String emailAttribute) {
        this.emailAttribute = emailAttribute;
    }

    /**
     * Gets the group object class.
     *
     * @return the group object class
     */
    public String getGroupObjectClass() {
        return groupObjectClass;
    }

    /**
     * Sets the group object class.
     *
     * @param groupObjectClass
     *            the new group object class
     */
    public void setGroupObjectClass(String groupObjectClass) {
        this.groupObjectClass = groupObjectClass;
    }

    /**
     * Gets the group name attribute.
     *
     * @return the group name attribute
     */
    public String getGroupNameAttribute() {
        return groupNameAttribute;
    }

    /**
     * Sets the group name attribute.
     *
     * @param groupNameAttribute
     *            the new group name attribute
     */
    public void setGroupNameAttribute(String groupNameAttribute) {
        this.groupNameAttribute = groupNameAttribute;
    }

    /**
     * Gets the group id attribute.
     *
     * @return the group id attribute
     */
    public String getGroupIDAttribute() {
        return groupIDAttribute;
    }

    /**
     * Sets the group id attribute.
     *
     * @param groupIDAttribute
     *            the new group id attribute
     */
    public void setGroupIDAttribute(String groupIDAttribute) {
        this.groupIDAttribute = groupIDAttribute;
    }

    /**
     * Gets the group membership attribute.
     *
     * @return the group membership attribute
     */
    public String getGroupMembershipAttribute() {
        return groupMembershipAttribute;
    }

    /**
     * Sets the group membership attribute.
     *
     * @param groupMembershipAttribute
     *            the new group membership attribute
     */
    public void setGroupMembershipAttribute(String groupMembershipAttribute) {
        this.groupMembershipAttribute = groupMembershipAttribute;
    }

    /**
     * Gets the user base dn.
     *
     * @return the user base dn
     */
    public String getUserBaseDN() {
        return userBaseDN;
    }

    /**
     * Sets the user base dn.
     *
     * @param userBaseDN
     *            the new user base dn
     */
    public void setUserBaseDN(String userBaseDN) {
        this.userBaseDN = userBaseDN;
    }

    /**
     * Gets the group base dn.
     *
     * @return the group base dn
     */
    public String getGroupBaseDN() {
        return groupBaseDN;
    }

    /**
     * Sets the group base dn.
     *
     * @param groupeBaseDN
     *            the new group base dn
     */
    public void setGroupBaseDN(String groupeBaseDN) {
        this.groupBaseDN = groupeBaseDN;
    }

    /**
     * Gets the service name.
     *
     * @return the service name
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Sets the service name.
     *
     * @param serviceName
     *            the new service name
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Gets the service id.
     *
     * @return the service id
     */
    public String getServiceID() {
        return serviceID;
    }

    /**
     * Sets the service id.
     *
     * @param serviceID
     *            the new service id
     */
    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    /**
     * Gets the default domain.
     *
     * @return the default domain
     */
    public String getDefaultDomain() {
        return defaultDomain;
    }

    /**
     * Sets the default domain.
     *
     * @param defaultDomain
     *            the new default domain
     */
    public void setDefaultDomain(String defaultDomain) {
        this.defaultDomain = defaultDomain;
    }

    /**
     * Checks if is allow by default.
     *
     * @return true, if is allow by default
     */
    public boolean isAllowByDefault() {
        return allowByDefault;
    }

    /**
     * Sets the allow by default.
     *
     * @param allowByDefault
     *            the new allow by default
     */
    public void setAllowByDefault(boolean allowByDefault) {
        this.allowByDefault = allowByDefault;
    }

    /**
     * Gets the number of users.
     * 
     * @return the number of users.
     */
    public int getNumUsers() {
        return numUsers;
    }

    /**
     * Sets the number of users.
     * 
     * @param numUsers
     *            the number of users.
     */
    public void setNumUsers(int numUsers) {
        this.numUsers = numUsers;
    }

}
