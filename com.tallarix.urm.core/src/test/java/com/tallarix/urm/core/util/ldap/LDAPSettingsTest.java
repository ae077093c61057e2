/*
 * Checks LDAPSettings. resetDefaults fills in an encoded bind password and the $IP_ADDRESS macro.
 * saveToProperties and loadFromProperties carry changed values and encoded passwords across.
 * populateDictionary replaces the macro, and loadFromDictionary takes the user connection from the
 * permissions connection while users are managed.
 */
package com.tallarix.urm.core.util.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.urm.core.util.LDAPPasswordEncoder;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The settings' defaults, their round trip through properties and dictionaries, the
 * $IP_ADDRESS macro and the encoded passwords.
 */
public class LDAPSettingsTest {

	@Test
	public void settingsSavedToPropertiesLoadBackWithEncodedPasswords() {
		LDAPSettings settings = new LDAPSettings();
		settings.resetDefaults();
		// The stored default differs from the plain text and decodes back to it through
		// LDAPPasswordEncoder.
		assertNotEquals("secret", settings.getPermissionsBindPassword());
		assertEquals("secret", LDAPPasswordEncoder.decodePassword(settings.getPermissionsBindPassword()));

		settings.setUrmManageUsers(false);
		settings.setUserIP("ldap.example.com");
		settings.setUserPort(1389);
		settings.setUserBindPassword("user-pw", false);
		settings.setAllowByDefault(true);
		settings.setNumUsers(5);
		Properties saved = new Properties();
		settings.saveToProperties(saved);
		// No property value equals the plain password, and the urm-userPasswordEncoded flag is
		// written as the string "true".
		assertFalse(saved.containsValue("user-pw"));
		assertEquals("true", saved.get("urm-userPasswordEncoded"));

		LDAPSettings loaded = new LDAPSettings();
		loaded.loadFromProperties(saved);
		assertEquals("user-pw", LDAPPasswordEncoder.decodePassword(loaded.getUserBindPassword()));
		assertEquals("secret", LDAPPasswordEncoder.decodePassword(loaded.getPermissionsBindPassword()));
		assertEquals("ldap.example.com", loaded.getUserIP());
		assertEquals(1389, loaded.getUserPort());
		assertEquals(5, loaded.getNumUsers());
		assertTrue(loaded.isAllowByDefault());
		// The macro survives the properties round trip unreplaced; only populateDictionary
		// substitutes it.
		assertEquals("$IP_ADDRESS", loaded.getPermissionsIP());
	}

	@Test
	public void theMacroIsReplacedAndManagedUsersFollowThePermissionsConnection() {
		LDAPSettings settings = new LDAPSettings();
		settings.resetDefaults();
		settings.setPermissionsPort(10389);
		Hashtable<Object, Object> dict = new Hashtable<Object, Object>();
		// The map gives the value for each macro. The user IP and port are copied from the
		// permissions ones, so the port 10389 appears as the string "10389".
		settings.populateDictionary(dict, Collections.singletonMap("$IP_ADDRESS", "10.0.0.5"));
		assertEquals("10.0.0.5", dict.get("urm-permissionsIP"));
		assertEquals("10.0.0.5", dict.get("urm-userIP"));
		assertEquals("10389", dict.get("urm-userPort"));

		// Loaded with users managed, the user connection is taken from the permissions one.
		dict.put("urm-userPort", "1");
		LDAPSettings loaded = new LDAPSettings();
		loaded.loadFromDictionary(dict);
		assertEquals(10389, loaded.getUserPort());
		// The user bind DN and the default user and role classes come out as their defaults.
		assertEquals("uid=admin,ou=system", loaded.getUserBindDN());
		assertTrue(loaded.isDefaultUserAndRoleClasses());
	}
}
