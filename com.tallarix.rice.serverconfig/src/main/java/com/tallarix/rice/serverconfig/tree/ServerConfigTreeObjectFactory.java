package com.tallarix.rice.serverconfig.tree;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.tree.ITreeObjectListener;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class ServerConfigTreeObjectFactory implements ICSTreeObjectFactory{

	/**
	 * A static cache shared by every factory instance. It holds at most one tree object per
	 * server, so the same node-id always maps to the same object.
	 */
	private static Collection<ServerConfigTreeObject> configTreeObjects = new LinkedList<ServerConfigTreeObject>(); 
	
	public ServerConfigTreeObjectFactory()
	{
		
	}
	
	@Override
	public TreeObject getTreeObject(ConnectionSettings cs) {
		
		//we may already have a tree object for this set of connection settings
		Iterator<ServerConfigTreeObject> it = configTreeObjects.iterator();
		
		//see if we can find a server config tree object from this
		ServerConfigTreeObject config;
		while(it.hasNext())
		{
			config = it.next();
			if(config != null)
			{
				if(config.isConnectionMatch(cs))
				{
					// An existing object for the same node-id is reused and takes the new settings
					// rather than being duplicated.
					config.updateConnectionSettings(cs);
					return config;
				}
			}
		}
		
		//cache the new object so the same server is not created twice
		ServerConfigTreeObject treeObj = new ServerConfigTreeObject(cs);
		
		//remember to remove our cached obj
		treeObj.addTreeObjectListener(new ITreeObjectListener(){

			@Override
			public void replaceTreeObject(TreeObject oldObject,
					TreeObject newObject) {
				
				// On replacement the old object leaves the cache and its replacement takes its
				// place.
				if(oldObject instanceof ServerConfigTreeObject)
				{
					configTreeObjects.remove(oldObject);
				}
				
				if(newObject instanceof ServerConfigTreeObject)
				{
					configTreeObjects.add((ServerConfigTreeObject)newObject);
				}
			}

			@Override
			public void treeObjectClosed(TreeObject obj) {
				// Closed objects are dropped, so a later lookup for that server builds a fresh
				// one.
				configTreeObjects.remove(obj);
			}

			@Override
			public void treeObjectUpdated(TreeObject obj) {
			}
			
		});
		// Cached only after the listener is attached, so a close can always remove it again.
		configTreeObjects.add(treeObj);
		
		return treeObj;
	}

}
