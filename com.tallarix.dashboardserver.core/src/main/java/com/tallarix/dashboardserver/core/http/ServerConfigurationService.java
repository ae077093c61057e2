/*
 * Publishes the server's configuration web interface through the OSGi HttpService. It registers
 * five servlets, two resource folders and the JSP pages, all under BASE_PATH and all sharing one
 * HttpContext that reads entries from the bundle's /web folder. registerAliases returns the
 * aliases it registered, in one array.
 */
package com.tallarix.dashboardserver.core.http;

import com.tallarix.dashboardserver.core.internal.ServerActivator;

import javax.servlet.ServletException;

import org.eclipse.equinox.http.helper.BundleEntryHttpContext;
import org.eclipse.equinox.http.helper.ContextPathServletAdaptor;
import org.eclipse.equinox.jsp.jasper.JspServlet;
import org.osgi.framework.Bundle;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * Registers the server's configuration servlets, resources and pages under /ServerConfig, in one
 * HttpContext over the bundle's web folder, so that the servlets' forwards reach the pages.
 */
public class ServerConfigurationService extends HttpConfigurableService
{
    /**
     * Prefix of every alias registered below; the JSP adaptor also receives it as its context
     * path.
     */
    public static final String BASE_PATH = "/ServerConfig";

    @Override
    public String[] registerAliases(HttpService httpService) throws ServletException, NamespaceException
    {
        Bundle bundle = ServerActivator.getDefault().getBundle();
        // Resource and page lookups resolve inside the bundle's /web folder, so a name such as
        // /images means the bundle entry /web/images.
        HttpContext context = new BundleEntryHttpContext(bundle, "/web");
        httpService.registerServlet(BASE_PATH + "/ViewServices", new ViewServicesServlet(), null, context);
        httpService.registerServlet(BASE_PATH + "/PublishedServices", new PublishedServicesServlet(), null, context);
        httpService.registerServlet(BASE_PATH + "/IconServlet", new IconServlet(), null, context);
        httpService.registerServlet(BASE_PATH + "/LogViewer", new LogViewerServlet(), null, context);
        httpService.registerServlet(BASE_PATH + "/ConnectionProps", new ConnectionPropsServlet(), null, context);
        // For example, BASE_PATH/images/x maps to /images/x in the context above, which is the
        // bundle entry /web/images/x.
        httpService.registerResources(BASE_PATH + "/images", "/images", context);
        httpService.registerResources(BASE_PATH + "/css", "/css", context);
        // The JSP servlet reads pages from the bundle's /web folder; the adaptor wraps it with
        // BASE_PATH as its context path.
        httpService.registerServlet(BASE_PATH + "/*.jsp",
                new ContextPathServletAdaptor(new JspServlet(bundle, "/web"), BASE_PATH), null, context);

        // Must list exactly the aliases registered above; an alias registered but left out here
        // would be missing from what this method reports.
        return new String[] {BASE_PATH + "/ViewServices", BASE_PATH + "/PublishedServices", BASE_PATH + "/IconServlet",
                BASE_PATH + "/LogViewer", BASE_PATH + "/ConnectionProps", BASE_PATH + "/images", BASE_PATH + "/css",
                BASE_PATH + "/*.jsp"};
    }
}
