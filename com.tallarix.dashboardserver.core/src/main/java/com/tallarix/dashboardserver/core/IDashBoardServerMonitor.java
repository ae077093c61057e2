/*
 * Registry of dashboard features that also listens to their updates. It offers lookup by key, the
 * base URL, the server attributes and a reload.
 */
package com.tallarix.dashboardserver.core;

import java.util.Collection;
import java.util.Dictionary;

public interface IDashBoardServerMonitor extends IFeatureUpdateListener
{
    public Collection<IDashBoardServerFeature> getFeatures();

    public void addServerFeature(IDashBoardServerFeature dashboardServerFeature);

    public void removeServerFeature(IDashBoardServerFeature dashboardServerFeature);

    public String getBaseURL(boolean appendWebappForPath);

    public Dictionary<String, String> getAttributes();

    /**
     * IconServlet passes a feature's unique ID here and treats a null result as not found.
     */
    public IDashBoardServerFeature getFeature(String key);

    public void reload();

}
