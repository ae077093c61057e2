package com.tallarix.urm.core.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes the LDAP bind passwords that are kept in the settings, saved with them and published to
 * the clients, so that they are not stored or sent as typed. The encoding is reversible: each side
 * decodes the password before it binds. A null password stays null.
 */
public class LDAPPasswordEncoder {

	public static String encodePassword(String password) {
		if (password == null) {
			return null;
		}
		return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
	}

	public static String decodePassword(String encoded) {
		if (encoded == null) {
			return null;
		}
		return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
	}
}
