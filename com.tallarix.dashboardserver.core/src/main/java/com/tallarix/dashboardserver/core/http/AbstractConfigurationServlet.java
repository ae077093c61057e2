/*
 * Base servlet whose isAllowed decides whether a request may perform an action on an object. Every
 * request is allowed when there is no permissions service, when the service is inactive or not
 * initialised, or when the caller is on the loopback. Otherwise the user comes from the session,
 * or from a sign-in with username and password parameters, and the permissions service judges that
 * user. A successful sign-in is stored in the session as user for later requests.
 */
package com.tallarix.dashboardserver.core.http;

import com.tallarix.dashboardserver.core.internal.ServerActivator;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.userprofile.IUser;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConfigurationServlet extends HttpServlet
{
    private static final long serialVersionUID = 8746049431794959437L;

    private static Logger cat = LoggerFactory.getLogger(AbstractConfigurationServlet.class);

    protected boolean isAllowed(HttpServletRequest req, String objectID, String action, boolean globally)
    {
        // A signout=true parameter drops the current session first, so the lookup below starts
        // from an empty session and is denied unless credentials come with the request.
        if ("true".equals(req.getParameter("signout")))
        {
            HttpSession session = req.getSession();
            if (session != null)
                session.invalidate();
        }

        IUser user = null;
        IPermissionsService pService = ServerActivator.getDefault().getPermissionsService();
        // The log line says localhost in each of these cases, including when the service is absent
        // or inactive.
        if (pService == null || isLocalCaller(req) || !pService.isServiceActive()
                || !pService.checkInitialisation())
        {

            cat.info("Request IP: " + req.getRemoteAddr() + "\nPermissions for " + action + " on " + objectID
                    + " allowed for localhost.");
            return true;
        }
        else
        {
            user = (IUser) req.getSession(true).getAttribute("user");
            String userName = req.getParameter("username");
            // Credentials in the request replace any session user; a failed sign-in invalidates
            // the session, so no earlier user remains.
            if (userName != null)
            {
                user = null;
                String trusted = req.getParameter("trusted");
                if ("true".equals(trusted))
                {
                    // the trusted flag names the user; the password still proves it
                    user = pService.signIn(userName, req.getParameter("password"));
                }
                else
                {
                    String password = req.getParameter("password");
                    // Without a password no sign-in is attempted, and user stays null.
                    if (password != null)
                    {
                        user = pService.signIn(userName, password);
                    }
                }
                if (user != null)
                {
                    req.getSession().setAttribute("user", user);
                }
                else
                {
                    req.getSession().invalidate();
                }
            }
        }
        if (user != null)
        {
            boolean ret = pService.isAllowed(user, objectID, action);
            cat.info("Request IP: " + req.getRemoteAddr() + "\nPermissions for " + action + " on " + objectID + " "
                    + (ret ? "allowed" : "denied") + " for " + user.getHolderID() + ".");
            return ret;
        }

        // Reached with no session user and no successful sign-in, so the request is denied.
        return false;

    }

    /**
     * A caller on this machine connects over the loopback; the request's Host header says nothing
     * of where the caller is.
     */
    private static boolean isLocalCaller(HttpServletRequest req)
    {
        try
        {
            // A numeric address string resolves without a name lookup; an address that cannot be
            // resolved counts as not local.
            return InetAddress.getByName(req.getRemoteAddr()).isLoopbackAddress();
        }
        catch (UnknownHostException e)
        {
            return false;
        }
    }

}
