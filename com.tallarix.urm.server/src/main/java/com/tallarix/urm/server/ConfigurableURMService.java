/*
 * Publishes the web configuration pages for one URM feature under a base path built from the
 * feature's service type and unique ID. registerAliases puts the configuration servlet at that
 * path, serves the bundle's /web folder as static files under /files, and runs JSPs from the same
 * folder through a context-path adaptor. It returns the three aliases it registered.
 */
package com.tallarix.urm.server;

import com.tallarix.dashboardserver.core.http.HttpConfigurableService;
import com.tallarix.urm.server.servlet.ConfigurationServlet;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.eclipse.equinox.http.helper.BundleEntryHttpContext;
import org.eclipse.equinox.http.helper.ContextPathServletAdaptor;
import org.eclipse.equinox.jsp.jasper.JspServlet;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * <p>Title: ConfigurableURMService</p>
 * 
 * <p>Description: Registers the configuration servlet for the URM server feature</p>
 */
public class ConfigurableURMService extends HttpConfigurableService {

  public AbstractURMServerFeature feature;

  /**
   * <p>Constructs a new ConfigurableURMService instance.</p>
   *
   * @param feature the feature to configure
   */
  public ConfigurableURMService(AbstractURMServerFeature feature) {
    super();
    this.feature = feature;
  }

  /*
   * (non-Javadoc)
   * @see com.tallarix.dashboardserver.core.http.HttpConfigurableService#registerAliases
   * (org.osgi.service.http.HttpService)
   */
  @Override
  public String[] registerAliases(HttpService httpService) throws ServletException,
      NamespaceException {
    // For a feature whose unique ID is urm this gives
    // /com.tallarix.urm.core.permission.IPermissionsService/urm; a second feature with the same ID
    // would hit an alias that is already registered, and HttpService throws NamespaceException.
    String instancePath = "/" + feature.getServiceType() + "/" + feature.getUniqueID();
    HttpContext context =
        new BundleEntryHttpContext(URMServerActivator.getDefault().getBundle(), "/web");
    httpService.registerServlet(instancePath, new ConfigurationServlet(feature), null, context);
    System.out.println("REGISTERING: " + instancePath);
    httpService.registerResources(instancePath + "/files", "/", context);
    // The adaptor makes the JSP servlet see instancePath as its context path, so pages resolve
    // relative to the feature's alias rather than the server root.
    Servlet adaptor =
        new ContextPathServletAdaptor(new JspServlet(URMServerActivator.getDefault().getBundle(),
            "/web"), instancePath);

    httpService.registerServlet(instancePath + "/*.jsp", adaptor, null, context);


    return new String[] {instancePath, instancePath + "/files", instancePath + "/*.jsp"};
  }
}
