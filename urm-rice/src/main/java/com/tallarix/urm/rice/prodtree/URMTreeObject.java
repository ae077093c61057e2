package com.tallarix.urm.rice.prodtree;

import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.permission.IMultipleSourceService;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.rice.internal.URMRiceActivator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IMemento;
import org.osgi.framework.ServiceRegistration;

/**
 * The product tree's node for a URM data source. Its data source is offered to the permissions
 * service as a source, and the node follows the service: {@link #updateSourceState} says whether
 * its source is the service's active one.
 */
public class URMTreeObject extends TreeParent {

	private volatile IDataSourceProvider dataSource;

	private ServiceRegistration<?> sourceRegistration;

	private volatile boolean activeSource = false;

	public URMTreeObject(IDataSourceProvider dataSource) {
		this.dataSource = dataSource;
		URMTreeObjectRegistry.getRegistry().register(dataSource.getSourceID(), this);
		sourceRegistration = URMRiceActivator.offerSource(dataSource);
		updateSourceState(URMRiceActivator.getPermissionsService());
	}

	public IDataSourceProvider getDataSource() {
		return dataSource;
	}

	/**
	 * Takes the data source made from newer settings of the same source, in place of the old one.
	 * A source made from the same settings again is closed, and the node keeps its own.
	 */
	public synchronized void updateDataSource(IDataSourceProvider newSource) {
		IDataSourceProvider old = dataSource;
		if (old != newSource && old instanceof CSDataSourceProvider && newSource instanceof CSDataSourceProvider
				&& ((CSDataSourceProvider) old).getConnectionSettings().getSettings()
						.equals(((CSDataSourceProvider) newSource).getConnectionSettings().getSettings())) {
			newSource.close();
			return;
		}
		ServiceRegistration<?> oldRegistration = sourceRegistration;
		dataSource = newSource;
		URMTreeObjectRegistry.getRegistry().register(newSource.getSourceID(), this);
		sourceRegistration = URMRiceActivator.offerSource(newSource);
		URMRiceActivator.withdrawSource(oldRegistration);
		if (old != newSource) {
			old.close();
		}
		updateSourceState(URMRiceActivator.getPermissionsService());
	}

	/**
	 * Follows the permissions service: the node's source is active when it is the service's.
	 */
	public void updateSourceState(IPermissionsService service) {
		IDataSourceProvider active = service instanceof IMultipleSourceService ? ((IMultipleSourceService) service).getActiveSource() : null;
		activeSource = active != null && active.getSourceID().equals(dataSource.getSourceID());
		fireChange(this);
	}

	public boolean isActiveSource() {
		return activeSource;
	}

	@Override
	public String getDisplayName() {
		return dataSource.getDisplayName();
	}

	/**
	 * The node has no image of its own.
	 */
	public ImageDescriptor getImageDescriptor(int size) {
		return null;
	}

	/**
	 * A double click opens the node; it runs no action.
	 */
	public IAction getDefaultAction() {
		return null;
	}

	/**
	 * The node comes from its server's index, so it is not kept across sessions.
	 */
	public boolean isPersistable() {
		return false;
	}

	public String getFactoryId() {
		return null;
	}

	public void saveState(IMemento memento) {
	}

	public boolean isRemoveEnabled() {
		return true;
	}

	/**
	 * Takes the node out of the tree and its source out of the permissions service, and closes the
	 * source.
	 */
	public synchronized void close() {
		URMTreeObjectRegistry.getRegistry().unregister(dataSource.getSourceID(), this);
		URMRiceActivator.withdrawSource(sourceRegistration);
		sourceRegistration = null;
		dataSource.close();
		if (getParent() != null) {
			getParent().removeChild(this);
		}
		fireClosed(this);
	}
}
