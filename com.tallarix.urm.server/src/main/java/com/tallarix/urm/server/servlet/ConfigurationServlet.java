/*
 * Shows and edits the LDAP connection settings of a URM server feature through a web form. Each
 * request to service checks modify permission. An "apply" action from a permitted user has
 * createUpdatedSettings build a fresh LDAPSettings from the form parameters and passes it to the
 * feature's attemptSettingsUpdate. Every request then gets the current settings and addresses as
 * attributes and is forwarded to an editable or read-only JSP. The feature reference is shared
 * state: the constructor registers the servlet as an update listener, and featureUpdated may
 * replace the feature while requests are being served.
 */
package com.tallarix.urm.server.servlet;

import com.tallarix.dashboardserver.core.IDashBoardServerFeature;
import com.tallarix.dashboardserver.core.IFeatureUpdateListener;
import com.tallarix.dashboardserver.core.http.AbstractConfigurationServlet;
import com.tallarix.urm.core.util.LDAPPasswordEncoder;
import com.tallarix.urm.core.util.ldap.LDAPSettings;
import com.tallarix.urm.server.AbstractURMServerFeature;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationServlet extends AbstractConfigurationServlet implements Servlet, IFeatureUpdateListener {
	/** The UID for the serialized class */
	private static final long serialVersionUID = -2439829167871088300L;
	private static Logger cat = LoggerFactory.getLogger(ConfigurationServlet.class); 
	/**
	 * Marker stored as the permissions or user address in embedded mode; pages receive an empty
	 * string in its place.
	 */
	public static final String LOCAL_IP_ADDRESS = "$IP_ADDRESS";
	/**
	 * Volatile so that a feature swapped in by featureUpdated is seen by request threads running
	 * service.
	 */
	private volatile AbstractURMServerFeature feature;
	
	public ConfigurationServlet(AbstractURMServerFeature feature) {
		this.feature = feature;
		// Registering here routes later feature replacements to featureUpdated.
		this.feature.addFeatureUpdateListener(this);
	}
	
	
	/**
	 * @return The {@link LDAPSettings} created from the {@link HttpServletRequest}
	 */
	protected LDAPSettings createUpdatedSettings(HttpServletRequest request) throws UnknownHostException, NumberFormatException {
		LDAPSettings settings = new LDAPSettings();
		// Starts from defaults so that fields the form does not set keep default values.
		settings.resetDefaults();
		settings.setServiceName(request.getParameter("urm-serviceName"));
		settings.setRunEmbedded("true".equals(request.getParameter("urm-runEmbedded")));
		settings.setAllowByDefault("true".equals(request.getParameter("urm-allowByDefault")));
		
		if (settings.isRunEmbedded() == false) {
			// A missing or blank address, or the marker itself, ends in IllegalArgumentException.
			// InetAddress.getByName must resolve the host before it is stored.
			if (request.getParameter("urm-permissionsIP") != null && request.getParameter("urm-permissionsIP").trim().length() > 0 &&
				!LOCAL_IP_ADDRESS.equals(request.getParameter("urm-permissionsIP"))) {
				
				// Fails with UnknownHostException if the host cannot be resolved.
				InetAddress.getByName(request.getParameter("urm-permissionsIP").trim());
				settings.setPermissionsIP(request.getParameter("urm-permissionsIP").trim());
				settings.setPermissionsBindDN(request.getParameter("urm-permissionsBindDN"));
				String permpw = request.getParameter("urm-permissionsBindPassword");
				if (permpw != null && permpw.trim().length() > 0) {
					// The password is stored encoded and flagged as encoded. A blank password is
					// stored as null, with the same flag.
					settings.setPermissionsBindPassword(LDAPPasswordEncoder.encodePassword(permpw), true);
				} else {
					settings.setPermissionsBindPassword(null, true);
				}
			} else {
				throw new IllegalArgumentException("Permissions LDAP host/IP must be provided.");
			}
		} 
		else {
			// Embedded mode skips the form's host and uses the marker with a fixed admin bind DN.
			settings.setPermissionsIP(LOCAL_IP_ADDRESS);
			settings.setPermissionsBindDN("uid=admin,ou=system");
		}

		// A missing or non-numeric port makes parseInt throw NumberFormatException. A missing
		// defaultDomain makes trim throw NullPointerException. Both reach the handlers in service.
		settings.setPermissionsPort(Integer.parseInt(request.getParameter("urm-permissionsPort")));
		settings.setUrmManageUsers("true".equals(request.getParameter("urm-urmManageUsers")));
		settings.setDefaultDomain(request.getParameter("urm-defaultDomain").trim());
		
		// An external user directory needs its own resolvable host, port and schema attributes.
		if (settings.isUrmManageUsers() == false) {
			if (request.getParameter("urm-userIP") != null && request.getParameter("urm-userIP").trim().length() > 0 &&
				!LOCAL_IP_ADDRESS.equals(request.getParameter("urm-userIP"))) {
				
				// Fails with UnknownHostException if the host cannot be resolved.
				InetAddress.getByName(request.getParameter("urm-userIP").trim());
				settings.setUserIP(request.getParameter("urm-userIP").trim());
				
				settings.setUserBindDN(request.getParameter("urm-userBindDN"));
				String userpw = request.getParameter("urm-userBindPassword");
				if (userpw != null && userpw.trim().length() > 0) {
					settings.setUserBindPassword(LDAPPasswordEncoder.encodePassword(userpw), true);
				} else {
					settings.setUserBindPassword(null, true);
				}
				settings.setUserPort(Integer.parseInt(request.getParameter("urm-userPort")));
				settings.setUserBaseDN(request.getParameter("urm-userBaseDN"));
				settings.setUserObjectClass(request.getParameter("urm-userObjectClass"));
				settings.setUserIDAttribute(request.getParameter("urm-userIDAttribute"));
				settings.setUserNameAttribute(request.getParameter("urm-userNameAttribute"));
				settings.setEmailAttribute(request.getParameter("urm-emailAttribute"));
				settings.setGroupBaseDN(request.getParameter("urm-groupBaseDN"));
				settings.setGroupObjectClass(request.getParameter("urm-groupObjectClass"));
				settings.setGroupIDAttribute(request.getParameter("urm-groupIDAttribute"));
				settings.setGroupNameAttribute(request.getParameter("urm-groupNameAttribute"));
				settings.setGroupMembershipAttribute(request.getParameter("urm-groupMembershipAttribute"));
			} else {
				throw new IllegalArgumentException("User LDAP host/IP must be provided.");
			}
		} 
		else {
			// When URM manages users, the user connection copies the permissions connection. The
			// encoded flag is carried over so the password is not encoded twice.
			settings.setUserIP(settings.getPermissionsIP());
			settings.setUserPort(settings.getPermissionsPort());
			settings.setUserBindDN(settings.getPermissionsBindDN());
			settings.setUserBindPassword(settings.getPermissionsBindPassword(), settings.isPermPasswordEncoded());
		}

		return settings;
	}

	
	/**
	 * Service the {@link HttpServletRequest}.
	 * 
	 * @param request {@inheritDoc}
	 * @param response {@inheritDoc}
	 * 
	 * @throws IOException {@inheritDoc}
	 * @throws ServletException {@inheritDoc}
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
     	String pageAction =	request.getParameter("pageAction");
		// This single permission result decides both whether "apply" is honoured and which JSP is
		// shown.
		boolean hasModifyPermission = isAllowed(request, "userRightsManagement.admin,connection", "modifyconnection", pageAction != null);
		
		// The form posts back to the URL that served it.
		request.setAttribute("submitURL", request.getRequestURL().toString());
		
		if (feature.getStatusMessage() != null) {
			request.setAttribute("statusMessage", feature.getStatusMessage());
		}
		
		// The action is lower-cased first, so "Apply" or "APPLY" also triggers an update.
		if (hasModifyPermission && pageAction != null && "apply".equals(pageAction.toLowerCase())) {

			try {
				LDAPSettings settings = createUpdatedSettings(request);
				
				// Update the settings.
				
				if (settings != null && feature.attemptSettingsUpdate(settings)) {
					request.setAttribute("settingsUpdated", true);
					request.setAttribute("updateTime", new Date(feature.getLastUpdateTime()));
				}
				else {
					request.setAttribute("settingsUpdated", false);
					request.setAttribute("errorInfo", "Unable to update connection settings.");
				}
			} catch (NumberFormatException e) {
				request.setAttribute("settingsUpdated", false);
				request.setAttribute("errorInfo", e.getMessage());
			} catch (Exception e) {
				cat.error("Exception updating settings", e);
				request.setAttribute("errorInfo", e.getMessage());
			}
			
			// Read after the update attempt, so the page shows whatever the feature holds now.
			String permissionsIP = feature.getFeatureSettings().getPermissionsIP();
			String userIP = feature.getFeatureSettings().getUserIP();
			// Blanking the marker keeps the form field empty instead of showing the placeholder.
			if (LOCAL_IP_ADDRESS.equals(permissionsIP)) {
				permissionsIP = "";
			}
			if (LOCAL_IP_ADDRESS.equals(userIP)) {
				userIP = "";
			}
		
			request.setAttribute("permissionsIP", permissionsIP);
			request.setAttribute("userIP", userIP);
			
			request.setAttribute("settings", feature.getFeatureSettings());
		} else {
			// A plain view, or an apply without permission, only shows the current settings.
			String permissionsIP = feature.getFeatureSettings().getPermissionsIP();
			String userIP = feature.getFeatureSettings().getUserIP();
			if (LOCAL_IP_ADDRESS.equals(permissionsIP)) {
				permissionsIP = "";
			}
			if (LOCAL_IP_ADDRESS.equals(userIP)) {
				userIP = "";
			}
		
			request.setAttribute("permissionsIP", permissionsIP);
			request.setAttribute("userIP", userIP);
			request.setAttribute("settings", feature.getFeatureSettings());
		}
		

		if (hasModifyPermission) {
			// For a service type "urm" and ID "a1", this forwards to "/urm/a1/urm-config.jsp".
			request.getRequestDispatcher("/" + feature.getServiceType() + "/" + feature.getUniqueID() + "/urm-config.jsp").forward(request, response);
		} else {
			request.getRequestDispatcher("/" + feature.getServiceType() + "/" + feature.getUniqueID() + "/urm-config-view.jsp").forward(request, response);
		}
	}


	@Override
	public void featureUpdated(IDashBoardServerFeature feature) {
		// Updates from other feature types are ignored, and the current feature is kept.
		if (feature instanceof AbstractURMServerFeature) {
			this.feature = (AbstractURMServerFeature) feature;
		}
	}
}
