/*
 * Writes the server's connection properties as a Java properties XML document in UTF-8, copied
 * from ServerInfo.getProperties(). If the activator has no ServerInfo, the response body is left
 * empty.
 */
package com.tallarix.dashboardserver.core.http;

import com.tallarix.dashboardserver.core.internal.ServerActivator;
import com.tallarix.dashboardserver.core.internal.ServerInfo;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ConnectionPropsServlet extends GenericServlet implements Servlet
{

    private static final long serialVersionUID = 8238497744282343138L;

    @Override
    public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException
    {
        ServerInfo serverInfo = ServerActivator.getDefault().getServerInfo();
        if (serverInfo != null)
        {
            Properties properties = new Properties();
            // The entries are copied into a new Properties because storeToXML is defined on
            // Properties.
            properties.putAll(serverInfo.getProperties());
            properties.storeToXML(resp.getOutputStream(),"Connection Properties","UTF-8");
        }

    }

}
