/*
 * Callback through which a feature passes itself to its listeners when it changes.
 */
package com.tallarix.dashboardserver.core;

public interface IFeatureUpdateListener
{
    public void featureUpdated(IDashBoardServerFeature feature);
}
