/*
 * Tree node for one server described by ConnectionSettings, whose children come from an XML index
 * loaded through a SelfUpdatingXMLTreeHelper. initFromXML merges element properties into the
 * settings and builds children, while updateComplete and updateException set initState, which in
 * turn picks the icon, status and status message. Each time the settings change (constructor, XML
 * merge, updateConnectionSettings) the index URL is recomputed and pushed to the helper. The node
 * registers itself in the identifiable-object registry, offers a permission object only when the
 * active permission source belongs to this server, and on close notifies and drops its listeners
 * and leaves its parent.
 */
package com.tallarix.rice.serverconfig.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.IUpdateableConnectable;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.httpconfig.core.ISimpleWebConfigElement;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObject;
import com.tallarix.rice.dashboardsuite.identifiable.IIdentifiableObjectListener;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectListenerManager;
import com.tallarix.rice.dashboardsuite.identifiable.IdentifiableObjectRegistryFactory;
import com.tallarix.rice.dashboardsuite.tree.IConnectableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.IToolTipProvider;
import com.tallarix.rice.dashboardsuite.tree.StatusTreeParent;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.IAcceptsXMLChildren;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.ISelfUpdateListener;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.SelfUpdatingXMLTreeHelper;
import com.tallarix.rice.dashboardsuite.tree.xmlbased.XMLTreeHelper;
import com.tallarix.rice.dashboardsuite.util.IConditionallyPersistableElement;
import com.tallarix.rice.dashboardsuite.util.IImageDescriptorProvider;
import com.tallarix.rice.dashboardsuite.util.IRefreshableObject;
import com.tallarix.rice.serverconfig.ServerCoreActivator;
import com.tallarix.urm.core.permission.IMultipleSourceService;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionObjectProvider;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.util.IDataSourceProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IMemento;
import org.w3c.dom.Element;

public class ServerConfigTreeObject extends StatusTreeParent  implements IImageDescriptorProvider, IConditionallyPersistableElement,
																		 IRemovableTreeObject, ISimpleWebConfigElement, IPermissionObjectProvider,
																		 IIdentifiableObject, IRefreshableObject, IAcceptsXMLChildren, ISelfUpdateListener,
																		 IConnectableTreeObject, IUpdateableConnectable, IToolTipProvider{

	public static final String DEFAULT_CATEGORY="Server";
	
	//0 ==  init
	//1 == updateComplete
	//2 == exception
	private int initState = 0;
	private ConnectionSettings settings;
	/**
	 * Volatile so isRefreshEnabled sees the flag set by close without locking.
	 */
	private volatile boolean isClosed = false;
	private IdentifiableObjectListenerManager listenerManager = null;
	private String statusMessage;
	private SelfUpdatingXMLTreeHelper xmlHelper;
	
	public ServerConfigTreeObject(ConnectionSettings settings)
	{
		super(true);
		
		this.settings = settings;
		
		listenerManager = new IdentifiableObjectListenerManager(this);
		
		// Registration happens before the XML helper exists, so the registry may see the node
		// before it can load.
		IdentifiableObjectRegistryFactory.getIdentifiableObjectRegistry().addIdentifiableObject(this);
		
		// setXMLHelper is overridable and called from the constructor, so an override runs before
		// a subclass's own fields are initialised.
		xmlHelper = setXMLHelper();
		
		// Must follow the settings assignment, since getIndexURL reads them.
		xmlHelper.setIndexURL(getIndexURL());
	}
	
	protected SelfUpdatingXMLTreeHelper setXMLHelper()
	{
		return new SelfUpdatingXMLTreeHelper(this,this,this,10000l);
	}
	
	@Override
	public String getDisplayName() {
		return settings.getSetting("node-name");
	}

	@Override
	public ImageDescriptor getImageDescriptor(int size) {
		//the size is ignored
		switch(initState)
		{
		// initState 0 (no update yet) and 2 (last update failed) each get their own icon; any
		// other state gets the normal one.
		case 0:
			return ServerCoreActivator.imageDescriptorFromPlugin(ServerCoreActivator.PLUGIN_ID, "icons/internet_help_16.png");
		case 2://exception case
			return ServerCoreActivator.imageDescriptorFromPlugin(ServerCoreActivator.PLUGIN_ID, "icons/internet_close_16.png");	
		default:
			return ServerCoreActivator.imageDescriptorFromPlugin(ServerCoreActivator.PLUGIN_ID, "icons/internet_16.png");
		}
	}
	
	@Override
	public boolean isConnectionMatch(ConnectionSettings settings) {
		
		//If they have the same ID, and are not null, they match
		if(settings != null)
		{
			String myID = getPrimaryIdentifier();
			// Matching is by node-id alone; a node with no ID matches nothing. A node with ID
			// "srv1" matches any settings whose node-id is "srv1".
			if(myID != null && myID.equals(settings.getSetting("node-id")))
				return true;
		}
		
		return false;
	}
	
	@Override
	public boolean initFromXML(Element elem) {
		
		//merge the settings from the XML into ours
		Properties propsFromXML = xmlHelper.getPropsFromElement(elem);
		// Merging before recomputing the index URL lets an index-url carried in the XML take
		// effect.
		settings.addPersistentSettings(propsFromXML);
		
		//update the index URL from the merged settings
		xmlHelper.setIndexURL(getIndexURL());
		
		//build the child elements
		if(xmlHelper.initChildElements(this, elem))
			fireChange(this);
		
		// Always reports success; a change event fires only when the helper reports that children
		// changed.
		return true;
	}

	@Override
	public boolean isPersistable() {
		return true;
	}

	@Override
	public String getFactoryId() {
		return "com.tallarix.rice.dashboardsuite.tree.CSTreeObjectElementFactory";
	}

	@Override
	public void saveState(IMemento memento) {
		
		if (isPersistable()) {
			ConnectionSettingsPersistable csp = new ConnectionSettingsPersistable(
					settings);
			// The settings are written under a "connectionSettings" child; isPersistable is always
			// true here, so this always runs.
			csp.saveState(memento.createChild("connectionSettings"));
		}
		
	}
	
	@Override
	public void close() {
		
		//notify and remove all listeners
		listenerManager.fireObjectClosed(this);
		listenerManager.removeAllListeners();
		
		synchronized (this) {
			// Once set, isRefreshEnabled reports false for good.
			isClosed = true;
		}
		
		TreeParent parent = getParent();
		if (parent != null) 
		{
			parent.removeChild(this);
		}
		
		fireClosed(this);	
	}

	@Override
	public boolean isRemoveEnabled() {
		return true;
	}

	@Override
	public int getStatus() {
		
		//if we had an error or havent finished xml yet this status takes precedence
		switch(initState)
		{
		// Before any update the status is 3 and after a failure it is 2, overriding the superclass
		// status; only state 1 defers to super.getStatus.
		case 0:
			return 3;
		case 2:
			return 2;
		default:
			return super.getStatus();
		}
		
	}

	@Override
	public String getStatusMessage() {
		
		// In the error state the message stored by updateException wins; otherwise a null or empty
		// superclass message becomes "OK".
		if(initState == 2)
			return this.statusMessage;
		
		String statMessage = super.getStatusMessage();
		return statMessage != null && !statMessage.isEmpty() ? 
								statMessage : "OK";
		
	}
	
	public URL getIndexURL()
	{
		String indexStr = settings.getSetting("index-url");
		
		if(indexStr!=null)
		{
			try {
				// The index string is resolved through XMLTreeHelper together with the settings,
				// unlike the config and icon URLs, which are parsed directly; a malformed value
				// quietly yields null.
				return XMLTreeHelper.toURL(settings, indexStr);
			} catch (MalformedURLException e) {
				//we dont need to print this
				return null;
			}
		}
		
		return null;
	}
	
	public URL getConfigURL()
	{
		String configStr = settings.getSetting("config-url");
		if(configStr != null)
		{
			try {
				// A malformed config-url prints a stack trace and counts as absent.
				return new URL(configStr);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		return null;
	}
	
	public URL getIconURL()
	{
		String configStr = settings.getSetting("node-image-url");
		if(configStr != null)
		{
			try {
				// Same handling as getConfigURL, for node-image-url.
				return new URL(configStr);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			}
		}
		
		return null;
	}

	@Override
	public boolean isUseCurrentUser() {
		return true;
	}

	/**
	 * True only when config-url is present and parses as a URL.
	 */
	@Override
	public boolean isWebConfigurable() {
		//if we have no config url this isnt enabled
		if(getConfigURL()!=null)
			return true;
		
		return false;
	}

	@Override
	public IPermissionObject getPermissionObject() {
		//only return a permission object when the active source belongs to this server
		IPermissionsService service = ServerCoreActivator.getDefault().getPermissionsService();
		if(service != null && service instanceof IMultipleSourceService)
		{
			IMultipleSourceService mss = (IMultipleSourceService)service;
			IDataSourceProvider dp = mss.getActiveSource();
			
			// The colon stops prefix collisions: with node-id "srv1", a source "srv1:users"
			// qualifies but "srv10:users" does not.
			if(dp != null && dp.getSourceID() != null && 
							 dp.getSourceID().startsWith(settings.getSetting("node-id") + ":"))
			{
				return new ServerConfigPermObj(this);
			}
		}
		
		return null;
	}
	
	@Override
	public void addIdentifiableObjectListener(IIdentifiableObjectListener listener) {
		listenerManager.addListener(listener);
	}
	
	@Override
	public String getDescription() {
		return getDisplayName();
	}
	
	@Override
	public Object getObject() {
		return this;
	}
	
	@Override
	public String getPrimaryIdentifier() {
		return getConnectionSettings().getSetting("node-id");
	}
	
	@Override
	public String[] getSecondaryIdentifiers() {
		return null;
	}

	@Override
	public void removeIdentifiableObjectListener(IIdentifiableObjectListener listener) {
		listenerManager.removeListener(listener);
	}

	@Override
	public boolean isRefreshEnabled() {
		// Refresh is offered until close runs.
		return !isClosed;
	}

	@Override
	public void refresh() {
		
		//reload the tree from the index
		xmlHelper.refresh(false);
	}

	@Override
	public TreeObject addOrGetChild(Element childNode) {
		try {
			// On a CoreException the trace is printed and null is returned, so that element gets
			// no child node.
			return xmlHelper.addOrGetChild(getConnectionSettings(),null,childNode,true);
		} catch (CoreException e) {
			// the child is left out of the tree, and the reason is told
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void updateComplete(boolean success) {
		//updated so set state higher
		initState = 1;
		statusMessage = null;
	}

	@Override
	public void updateException(Exception ex) {
		//record the error state
		initState = 2;
		// The localized message is used when present, otherwise a message naming the exception
		// class, so the error state always has text.
		statusMessage = ex.getLocalizedMessage();
		if(statusMessage == null)
			statusMessage = "Exception while updating: " + ex.getClass().getName();
		
		// Fired after initState is set, so listeners receive status 2 and the stored message.
		getStatusListenerManager().fireStatusChanged(this, getStatus(), getStatusMessage());
		
		//close down until we get a valid copy
		xmlHelper.closeAll();
	}

	@Override
	public boolean isAutoDetected() {
		
		// Auto-detected only when discovery type is "SLP".
		if(getConnectionSettings().getDiscoveryType().equals("SLP"))
			return true;
		
		return false;
	}

	@Override
	public String getCategory() {
		// A missing node-category falls back to "Server".
		String catString = getConnectionSettings().getSetting("node-category");
		if(catString != null){
			return catString;
		}
		
		return DEFAULT_CATEGORY;
	}

	@Override
	public ConnectionSettings getConnectionSettings() {
		return settings;
	}

	@Override
	public boolean updateConnectionSettings(ConnectionSettings newSettings) {
		
		// The factory calls this when new settings match an existing node; the index URL is
		// recomputed from the replacement.
		this.settings = newSettings;
		xmlHelper.setIndexURL(getIndexURL());
		return true;
	}

	@Override
	public String getToolTipText() {
		String statusMessage = getStatusMessage();
		
		String address = getConnectionSettings().getSetting("address");
		String port = getConnectionSettings().getSetting("port");
		
		// Address and port are shown only when both are set: name "Lab", address "host", port "80"
		// gives "Lab: (host:80)" followed by a status line. Otherwise only the status message is
		// returned.
		if(address != null && port != null)
		{
			String retMessage = getDisplayName() + ": (" + address + ":" + port + ")";
			if(statusMessage != null)
				retMessage += "\nStatus: " + statusMessage;
			return retMessage;
		}
		
		return statusMessage;
	}
}
