/*
 * Contract for one monitored feature of the dashboard server. It covers identity, display name and
 * icon, service type, an integer running state taken from the STATE_ constants, a status message,
 * a config URL, extra attributes and update listeners.
 */
package com.tallarix.dashboardserver.core;

import java.net.URL;
import java.util.Dictionary;

import org.eclipse.jface.resource.ImageDescriptor;

public interface IDashBoardServerFeature
{
    /**
     * Codes returned by getRunningState; only RUNNING and WARNING count as running in isRunning
     * and in the published-services list.
     */
    public static final int STATE_UNKNOWN = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_WARNING = 3;
    public static final int STATE_STOPPED = 4;
    public static final int STATE_ERROR = 5;
    public static final int STATE_RESTART = 7;

    /**
     * IconServlet passes 0 as the size when the request gives no usable size.
     */
    public URL getImageLocation(int size);

    public ImageDescriptor getIcon();

    public String getDisplayName();

    public String getUniqueID();

    public boolean isRunning();

    public String getServiceType();

    public String getServiceTypeName();

    public int getRunningState();

    public String getConfigURL();

    public String getStatusMessage();

    public long getLastUpdateTime();

    public Dictionary<Object, Object> getAdditionalAttributes();

    public void addFeatureUpdateListener(IFeatureUpdateListener listener);

    public void removeFeatureUpdateListener(IFeatureUpdateListener listener);
}
