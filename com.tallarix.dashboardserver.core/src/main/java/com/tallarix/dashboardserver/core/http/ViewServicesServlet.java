/*
 * Builds the server-configuration page: it checks whether the caller may administer, publishes
 * server info and the submit URL as request attributes, and, when a monitor is registered,
 * optionally applies one admin action. That action is named by the pageAction parameter and can
 * target the server or the feature named by featureID. After a successful action the client is
 * redirected; otherwise each monitored feature is wrapped in a FeatureBean and the request is
 * forwarded to the admin or the view JSP.
 */
package com.tallarix.dashboardserver.core.http;

import com.tallarix.dashboardserver.core.IDashBoardServerFeature;
import com.tallarix.dashboardserver.core.IDashBoardServerMonitor;
import com.tallarix.dashboardserver.core.ILicensedFeature;
import com.tallarix.dashboardserver.core.IReloadableFeature;
import com.tallarix.dashboardserver.core.http.util.FeatureBean;
import com.tallarix.dashboardserver.core.internal.ServerActivator;
import com.tallarix.dashboardserver.core.internal.ServerApplication;
import com.tallarix.keys.core.RKException;
import com.tallarix.keys.core.model.KeyData;
import com.tallarix.keys.core.model.RequestCode;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that provides a view into the services that are available on this
 * machine.
 */
public class ViewServicesServlet extends AbstractConfigurationServlet implements Servlet {

	private static final long serialVersionUID = -8754310712010460129L;

	/**
	 * <b>Description:</b><br>see javax.servlet.http.HttpServlet#service(HttpServletRequest, HttpServletResponse)
	 * @param theReq
	 * @param theResp
	 * @throws ServletException
	 * @throws IOException
	 */   	
	protected void service(HttpServletRequest theReq, HttpServletResponse theResp)
			throws ServletException, IOException {
		String pageAction = theReq.getParameter("pageAction");
		// The last argument tells the inherited isAllowed whether an action was submitted.
		boolean isAdmin = isAllowed(theReq, "serverConfig.admin", 
			"modifyconnection", pageAction != null);

		theReq.setAttribute("serverInfo", ServerActivator.getDefault().getServerInfo());
		theReq.setAttribute("submitURL", theReq.getRequestURL().toString());

		// Now go ahead and populate the service beans.
		IDashBoardServerMonitor monitor = ServerActivator.getDefault().getMonitor();
		// Without a monitor no action is applied and no feature attributes are set, but the page
		// is still forwarded below.
		if (monitor != null) {
			String featureID = theReq.getParameter("featureID");
			IDashBoardServerFeature feature = null;
			if (featureID != null) {
				// An unknown ID yields null, so every feature-specific branch below fails its
				// instanceof test and does nothing.
				feature = monitor.getFeature(featureID);
			}
			
			// Now go ahead and process any updates (only if the user is an admin.)
			if (isAdmin) {
				// The action is lowercased, so matching is case-insensitive ("APPLY" works), and
				// only the first matching branch runs.
				if (pageAction != null && "apply".equals(pageAction.toLowerCase())) {
					// Only process the top-level server stuff.
					String serverName = theReq.getParameter("server-serverName");
					if (serverName != null) {
						ServerActivator.getDefault().getServerInfo().setServerName(serverName);
						// Reloading deactivates and reactivates the monitor, which re-advertises
						// using the new server name.
						monitor.reload();
					}
				} else if (pageAction != null && "server-restart".equals(pageAction.toLowerCase())) {
					ServerApplication.getApplication().restart();
				} else if (pageAction != null && "server-stop".equals(pageAction.toLowerCase())) {
					ServerApplication.getApplication().stop();
				} else if (feature instanceof IReloadableFeature && pageAction != null && "feature-restart".equals(pageAction.toLowerCase())) {
					((IReloadableFeature) feature).restart();
				} else if (feature instanceof IReloadableFeature && pageAction != null && "feature-start".equals(pageAction.toLowerCase())) {
					((IReloadableFeature) feature).start();
				} else if (feature instanceof IReloadableFeature && pageAction != null && "feature-stop".equals(pageAction.toLowerCase())) {
					((IReloadableFeature) feature).stop();
				} else if (feature instanceof ILicensedFeature && pageAction != null && "license-update".equals(pageAction.toLowerCase())) {
					try {
						// Form fields carry the feature's unique ID as a suffix, so one page can
						// hold inputs for every feature; ID "abc" reads "feature-keyabc".
						String licenseKey = theReq.getParameter("feature-key" + feature.getUniqueID());
						if (licenseKey == null || licenseKey.trim().length() == 0) {
							throw new RKException("No license key provided.");
						}
						ILicensedFeature licensedFeature = (ILicensedFeature) feature;
						RequestCode reqCode = new RequestCode(theReq.getParameter("feature-req" + feature.getUniqueID()));
						// The key is bound to the hardware ID taken from the submitted request
						// code.
						KeyData keyData = new KeyData(licenseKey, reqCode.getHardwareID());
						if (keyData.getFullFeatureID() != licensedFeature.getFullFeatureID()) {
							throw new RKException("License key is not for " + feature.getDisplayName());
						}
						licensedFeature.installKey(keyData, reqCode);
	                } catch (RKException e) {
	                    // Setting errorInfo suppresses the redirect below, so the message is
	                    // rendered on this response.
	                    theReq.setAttribute("errorInfo", "Exception installing license:\n" + e.getLocalizedMessage());
	                }
				} else if (feature instanceof ILicensedFeature && pageAction != null && "license-delete".equals(pageAction.toLowerCase())) {
					try {
						ILicensedFeature licensedFeature = (ILicensedFeature) feature;
                        licensedFeature.getLicenseUtils().getLicenseDataManager().removeLicense(licensedFeature.getFullFeatureID());
                        // The license is checked again after removal so the feature reevaluates
                        // its state without the removed license.
                        licensedFeature.checkLicense();
	                } catch (RKException e) {
	                    theReq.setAttribute("errorInfo", "Exception removing license:\n" + e.getLocalizedMessage());
	                }
				}
				
				// If there was an error, pass through to the view... otherwise
				// redirect to the top level.
				if (theReq.getAttribute("errorInfo") == null && pageAction != null) {
					// Redirecting to the request URL drops the query string, so reloading the page
					// does not resend the action. An unrecognised action also reaches this point.
					theResp.sendRedirect(theReq.getRequestURL().toString());
					// Returning is required because forwarding after sendRedirect would act on an
					// already committed response.
					return;
				}
			}

			// Now build the dynamic values information.
			Map<String, String> dynamicValues = new HashMap<String, String>();
			dynamicValues.put("$IP_ADDRESS", theReq.getServerName());
			dynamicValues.put("$HTTP_BASE", "http://" + theReq.getServerName() + ":" + theReq.getServerPort());

			// Generate the properties for the monitor.
			theReq.setAttribute("serviceMonitor", monitor);
			Collection<FeatureBean> features = new LinkedList<FeatureBean>();
			for (IDashBoardServerFeature currentFeature : monitor.getFeatures()) {
				features.add(new FeatureBean(currentFeature, dynamicValues));
			}
			theReq.setAttribute("serverFeatures", features);
		}
		
		// The JSP is chosen by isAdmin alone, including when no monitor exists.
		if (isAdmin) {
			theReq.getRequestDispatcher("/ServerConfig/server-config.jsp").forward(theReq, theResp);
		} else {
			theReq.getRequestDispatcher("/ServerConfig/server-view.jsp").forward(theReq, theResp);
		}

	}

}
