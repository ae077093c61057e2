package com.tallarix.urm.core.permission;

import com.tallarix.urm.core.util.IDataSourceProvider;

/**
 * Interface to denote a permission service has multiple sources.
 */
public interface IMultipleSourceService extends IPermissionsService {

    /**
     * Obtain all available data sources.
     * @return all available source providers.
     */
    public IDataSourceProvider[] getSources();
    
    /**
     * Obtains the current active source.
     * @return the source currently active.
     */
    public IDataSourceProvider getActiveSource();
    
    /**
     * Sets the active source.
     * @param sourceID the source to set.
     * @return false if no updates were done or the value was the same, true if the value was updated.
     */
    public boolean setActiveSource(String sourceID);
}
