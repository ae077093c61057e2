/*
 * Stand-in for the Dashboard Suite, the rich client that hosts the plug-ins
 * com.tallarix.rice.serverconfig and com.tallarix.urm.rice.admin, which is not part of this
 * project: its product tree, the tree nodes and the small client that shows them.
 */
package com.tallarix.rice.dashboardsuite.tree.xmlbased;

import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.IRefreshableObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads the node's index URL now and then every period, and hands the index to the node. After
 * each reading the node tells of a change, so that a viewer redraws its label and image. Reading
 * stops once the node is no longer refreshable.
 */
public class SelfUpdatingXMLTreeHelper extends XMLTreeHelper {

	private final ISelfUpdateListener listener;

	private final long period;

	private volatile URL indexURL;

	private Thread reader;

	public SelfUpdatingXMLTreeHelper(TreeParent parent, IAcceptsXMLChildren acceptor, ISelfUpdateListener listener, long period) {
		super(parent, acceptor);
		this.listener = listener;
		this.period = period;
	}

	/**
	 * Sets the index to read; the first one set starts the reading.
	 */
	public synchronized void setIndexURL(URL indexURL) {
		this.indexURL = indexURL;
		if (indexURL != null && reader == null) {
			reader = new Thread(() -> {
				while (!(acceptor instanceof IRefreshableObject) || ((IRefreshableObject) acceptor).isRefreshEnabled()) {
					refresh(false);
					try {
						Thread.sleep(period);
					} catch (InterruptedException e) {
						return;
					}
				}
			}, "Index reader " + indexURL);
			reader.setDaemon(true);
			reader.start();
		}
	}

	/**
	 * Reads the index now.
	 * @param force unused: every call reads.
	 */
	public synchronized void refresh(boolean force) {
		URL url = indexURL;
		if (url == null) {
			return;
		}
		try {
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			Document index;
			try (InputStream in = connection.getInputStream()) {
				index = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			}
			acceptor.initFromXML(index.getDocumentElement());
			listener.updateComplete(true);
		} catch (Exception e) {
			listener.updateException(e);
		}
		parent.fireChange(parent);
	}
}
