/*
 * Stand-in for the Dashboard Suite, the rich client that hosts the plug-ins
 * com.tallarix.rice.serverconfig and com.tallarix.urm.rice.admin, which is not part of this
 * project: its product tree, the tree nodes and the small client that shows them.
 */
package com.tallarix.rice.dashboardsuite.tree.xmlbased;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.tree.ICSTreeObjectFactory;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Fills a node from an XML index: the index's "entry" elements are settings, and each "child"
 * becomes a child node, made by the factory registered for its equipment type.
 */
public class XMLTreeHelper {

	public static final String FACTORY_EXTENSION_POINT = "com.tallarix.rice.dashboardsuite.treeObjectFactories";

	protected final TreeParent parent;

	protected final IAcceptsXMLChildren acceptor;

	/** The children made from the index, by their child-id. */
	private final Map<String, TreeObject> children = new LinkedHashMap<String, TreeObject>();

	public XMLTreeHelper(TreeParent parent, IAcceptsXMLChildren acceptor) {
		this.parent = parent;
		this.acceptor = acceptor;
	}

	/**
	 * Makes a URL of a value that may hold $IP_ADDRESS and $HTTP_BASE, filled from the settings'
	 * address and port.
	 */
	public static URL toURL(ConnectionSettings settings, String value) throws MalformedURLException {
		String address = settings.getSetting("address");
		String port = settings.getSetting("port");
		if (address != null) {
			value = value.replace("$IP_ADDRESS", address).replace("$HTTP_BASE", "http://" + address + (port == null ? "" : ":" + port));
		}
		return new URL(value);
	}

	/**
	 * The "entry" elements right under the element, as key and text.
	 */
	public Properties getPropsFromElement(Element element) {
		Properties props = new Properties();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && "entry".equals(node.getNodeName())) {
				props.setProperty(((Element) node).getAttribute("key"), node.getTextContent());
			}
		}
		return props;
	}

	/**
	 * Makes or updates a child node for each "child" of the element's "children", and closes the
	 * children that the index no longer holds.
	 * @return whether children were added or removed.
	 */
	public boolean initChildElements(TreeParent parent, Element element) {
		Map<String, TreeObject> found = new LinkedHashMap<String, TreeObject>();
		for (Node list = element.getFirstChild(); list != null; list = list.getNextSibling()) {
			if (list instanceof Element && "children".equals(list.getNodeName())) {
				for (Node child = list.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child instanceof Element && "child".equals(child.getNodeName())) {
						TreeObject node = acceptor.addOrGetChild((Element) child);
						if (node != null) {
							found.put(getPropsFromElement((Element) child).getProperty("child-id"), node);
						}
					}
				}
			}
		}
		boolean changed = false;
		synchronized (children) {
			for (Map.Entry<String, TreeObject> old : children.entrySet()) {
				if (found.get(old.getKey()) != old.getValue()) {
					close(old.getValue());
					changed = true;
				}
			}
			changed |= !children.keySet().equals(found.keySet());
			children.clear();
			children.putAll(found);
		}
		return changed;
	}

	/**
	 * Makes the node of a "child" element: its settings are the parent's with the child's entries
	 * over them, and its factory the given one or the one registered for its equipment type.
	 * @param add whether to add a new node to the parent.
	 * @return the node, or null when no factory makes one.
	 */
	public TreeObject addOrGetChild(ConnectionSettings parentSettings, ICSTreeObjectFactory factory, Element childNode,
			boolean add) throws CoreException {
		ConnectionSettings settings = new ConnectionSettings();
		settings.addPersistentSettings(parentSettings.getSettings());
		settings.addPersistentSettings(getPropsFromElement(childNode));
		if (factory == null) {
			factory = getFactory(settings.getSetting("equipmentType"));
		}
		TreeObject node = factory == null ? null : factory.getTreeObject(settings);
		if (node != null && add && node.getParent() != parent) {
			parent.addChild(node);
		}
		return node;
	}

	/**
	 * The factory registered for the equipment type, or null.
	 */
	public static ICSTreeObjectFactory getFactory(String equipmentType) throws CoreException {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry == null || equipmentType == null) {
			return null;
		}
		for (IConfigurationElement element : registry.getConfigurationElementsFor(FACTORY_EXTENSION_POINT)) {
			if (equipmentType.equals(element.getAttribute("equipmentType"))) {
				return (ICSTreeObjectFactory) element.createExecutableExtension("class");
			}
		}
		return null;
	}

	/**
	 * Closes every child made from the index.
	 */
	public void closeAll() {
		synchronized (children) {
			for (TreeObject child : children.values()) {
				close(child);
			}
			children.clear();
		}
	}

	private void close(TreeObject child) {
		if (child instanceof IRemovableTreeObject) {
			((IRemovableTreeObject) child).close();
		}
		if (child.getParent() == parent) {
			parent.removeChild(child);
		}
	}
}
