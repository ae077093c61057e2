package com.tallarix.urm.rice.prodtree;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The URM nodes of the product tree, by the IDs of their data sources.
 */
public class URMTreeObjectRegistry {

	private static final URMTreeObjectRegistry registry = new URMTreeObjectRegistry();

	private final Map<String, URMTreeObject> nodes = new ConcurrentHashMap<String, URMTreeObject>();

	public static URMTreeObjectRegistry getRegistry() {
		return registry;
	}

	/**
	 * @return the node of the data source, or null.
	 */
	public URMTreeObject getDataSourceTreeObj(String sourceID) {
		return sourceID == null ? null : nodes.get(sourceID);
	}

	public Collection<URMTreeObject> getTreeObjects() {
		return nodes.values();
	}

	void register(String sourceID, URMTreeObject node) {
		nodes.put(sourceID, node);
	}

	void unregister(String sourceID, URMTreeObject node) {
		nodes.remove(sourceID, node);
	}
}
