/*
 * Registers a subclass's servlets or resources with each OSGi HttpService that appears, and
 * unregisters them when that service goes away. start opens a ServiceTracker and stop closes it,
 * so start must run before stop. registerAliases does the registration and returns the aliases it
 * used, which the tracker keeps for removal.
 */
package com.tallarix.dashboardserver.core.http;

import javax.servlet.ServletException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.util.tracker.ServiceTracker;

public abstract class HttpConfigurableService
{
    private ServiceTracker httpServiceTracker;

    public abstract String[] registerAliases(HttpService service) throws ServletException, NamespaceException;

    public void start(BundleContext context)
    {
        httpServiceTracker = new HttpServiceTracker(context);
        httpServiceTracker.open();
    }

    public void stop(BundleContext context)
    {
        httpServiceTracker.close();
    }

    private class HttpServiceTracker extends ServiceTracker
    {
        /**
         * One field serves every tracked service, and each addingService call overwrites it.
         */
        private String[] aliases = null;

        public HttpServiceTracker(BundleContext context)
        {
            super(context, HttpService.class.getName(), null);
        }

        @Override
        public Object addingService(ServiceReference reference)
        {
            HttpService service = (HttpService) context.getService(reference);
            try
            {
                // If registration throws, the trace is printed, the service is still tracked, and
                // aliases keeps its previous value.
                aliases = registerAliases(service);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Returning the service tells the tracker to keep it and later pass it to
            // removedService.
            return service;
        }

        @Override
        public void removedService(ServiceReference reference, Object service)
        {
            HttpService httpService = (HttpService) service;
            if (aliases != null)
                for (String alias : aliases)
                {
                    httpService.unregister(alias);
                }
            // The superclass call releases the service reference taken with getService in
            // addingService.
            super.removedService(reference, service);
        }
    }
}
