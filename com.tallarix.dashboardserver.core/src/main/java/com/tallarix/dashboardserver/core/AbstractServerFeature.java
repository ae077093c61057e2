/*
 * Base for dashboard features that keeps their update listeners and their last update time. It
 * derives running status and the config URL from the running state, service type and unique ID
 * that subclasses supply. Subclasses call setLastUpdateTime and notifyFeatureUpdateListeners when
 * their state changes.
 */
package com.tallarix.dashboardserver.core;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractServerFeature implements IDashBoardServerFeature
{
    /**
     * Copy-on-write, so listeners can be added or removed while a notification is iterating,
     * without a ConcurrentModificationException.
     */
    private Collection<IFeatureUpdateListener> listeners = new CopyOnWriteArrayList<IFeatureUpdateListener>();
    private long lastUpdateTime = System.currentTimeMillis();

    @Override
    public void addFeatureUpdateListener(IFeatureUpdateListener listener)
    {
        this.listeners.add(listener);
    }

    @Override
    public boolean isRunning()
    {
        int state = getRunningState();
        // A feature in warning state still counts as running.
        return state == STATE_RUNNING || state == STATE_WARNING;
    }

    @Override
    public String getConfigURL()
    {
        // For example, service type db and unique ID n1 give $HTTP_BASE/db/n1/;
        // PublishedServicesServlet replaces $HTTP_BASE with the request's base URL.
        return "$HTTP_BASE/" + getServiceType() + "/" + getUniqueID() + "/";
    }

    protected void setLastUpdateTime(long time)
    {
        this.lastUpdateTime = time;
    }

    @Override
    public long getLastUpdateTime()
    {
        return this.lastUpdateTime;
    }

    protected void notifyFeatureUpdateListeners()
    {
        for (IFeatureUpdateListener listener : this.listeners)
            listener.featureUpdated(this);
    }

    @Override
    public void removeFeatureUpdateListener(IFeatureUpdateListener listener)
    {
        this.listeners.remove(listener);
    }

}
