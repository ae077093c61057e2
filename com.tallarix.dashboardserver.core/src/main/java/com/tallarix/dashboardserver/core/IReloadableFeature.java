/*
 * A feature that can be stopped, started and restarted, with flags that say which of those actions
 * is currently enabled.
 */
package com.tallarix.dashboardserver.core;

public interface IReloadableFeature extends IDashBoardServerFeature
{
    public void stop();

    public void start();

    public void restart();

    public boolean isStopEnabled();

    public boolean isStartEnabled();

    public boolean isRestartEnabled();
}
