/*
 * Serves one of two pages: an HTML table of JVM system properties when pageAction=debug, or
 * otherwise the server's log dump as UTF-8 plain text. The debug page is produced before the
 * monitor is checked. The log path needs a monitor and otherwise answers with a Service
 * Unavailable HTML page.
 */
package com.tallarix.dashboardserver.core.http;

import com.tallarix.dashboardserver.core.IDashBoardServerMonitor;
import com.tallarix.dashboardserver.core.internal.ServerActivator;

import java.io.IOException;
import java.util.Map;

import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class LogViewerServlet extends GenericServlet implements Servlet
{

    private static final long serialVersionUID = -8754310712010460129L;

    @Override
    public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException
    {
        IDashBoardServerMonitor monitor = ServerActivator.getDefault().getMonitor();
        // Only the exact value debug selects the property table; any other value falls through to
        // the log dump.
        if (req.getParameter("pageAction") != null && "debug".equals(req.getParameter("pageAction")))
        {
            resp.getWriter().append(
                    "<html><head><link href=\"/ServerConfig/css/general.css\" " + "type=\"text/css\" rel=\"stylesheet\">"
                            + "</head><body><table border=\"1\" "
                            + "bordercolor=\"#000000\">");
            // Keys and values are written as they are, one row per property, and a null value
            // leaves its cell empty.
            for (Map.Entry<Object, Object> entry : System.getProperties().entrySet())
            {
                resp.getWriter().append("<tr><td align=\"right\">");
                resp.getWriter().append(entry.getKey().toString());
                resp.getWriter().append("</td><td align=\"left\">");
                if (entry.getValue() != null)
                    resp.getWriter().append(entry.getValue().toString());
                resp.getWriter().append("\n</td></tr>");
            }
            resp.getWriter().append("</table></body></html>");
            return;
        }

        if (monitor != null)
        {
            // Only a non-null dump sets the content type and writes a body; a null dump still
            // flushes an empty response.
            String logDump = ServerActivator.getDefault().getServerInfo().getLogDump();
            if (logDump != null)
            {
                resp.setContentType("text/plain; charset=UTF-8");
                resp.getOutputStream().write(logDump.getBytes("UTF-8"));
            }
            resp.getOutputStream().flush();
        }
        else
        {
            // No status is set here, so this page goes out with the container's default status.
            resp.getWriter().append("<html><body><h1>Service Unavailable</h1></body></html>");
            return;
        }

    }
}
