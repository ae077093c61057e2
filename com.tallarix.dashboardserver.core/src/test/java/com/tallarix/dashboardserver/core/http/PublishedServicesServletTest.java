/*
 * Passes PublishedServicesServlet.dumpFeatureToXML a feature and a request, both built as dynamic
 * proxies, and checks the elements it appends to the given parent. Each appended element must be
 * named entry, hold its key in the key attribute and its value as text. The $ macros in the
 * feature's values must come out resolved, against the base URL and the request.
 */
package com.tallarix.dashboardserver.core.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallarix.dashboardserver.core.IDashBoardServerFeature;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * How a running feature is written into the PublishedServices index.
 */
public class PublishedServicesServletTest {

	@Test
	public void everyItemOfAFeatureIsAnEntryWithItsValuesResolved() throws Exception {
		// The additional attribute is written as the $IP_ADDRESS macro, and the last assertion
		// expects it to be replaced by the request's host.
		Hashtable<Object, Object> attributes = new Hashtable<Object, Object>();
		attributes.put("urm-permissionsIP", "$IP_ADDRESS");
		IDashBoardServerFeature feature = (IDashBoardServerFeature) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IDashBoardServerFeature.class}, (proxy, method, args) -> {
					// Only the methods named here answer; any other method of the feature returns
					// null.
					switch (method.getName()) {
					case "getServiceType": return "com.example.Service";
					// A running state is expected to appear as the entry available=true.
					case "getRunningState": return IDashBoardServerFeature.STATE_RUNNING;
					case "getLastUpdateTime": return 42L;
					case "getUniqueID": return "urm";
					case "getConfigURL": return "$HTTP_BASE/com.example.Service/urm/";
					case "getDisplayName": return "User Rights Management";
					case "getAdditionalAttributes": return attributes;
					default: return null;
					}
				});
		// Every request method returns server.example, so whichever one the servlet uses to
		// resolve $IP_ADDRESS yields that host.
		ServletRequest request = (ServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ServletRequest.class}, (proxy, method, args) -> "server.example");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element child = doc.createElement("child");

		new PublishedServicesServlet().dumpFeatureToXML(request, "http://server.example:8080", doc, child, feature);

		// Entries are gathered by key; if a key appeared twice, only its last value would be kept.
		Properties entries = new Properties();
		for (Node n = child.getFirstChild(); n != null; n = n.getNextSibling()) {
			assertEquals("entry", n.getNodeName());
			entries.setProperty(((Element) n).getAttribute("key"), n.getTextContent());
		}
		// The icon URL is the base URL, then the IconServlet alias under /ServerConfig, then the
		// unique ID urm as the node-image parameter.
		assertEquals("http://server.example:8080/ServerConfig/IconServlet?node-image=urm", entries.get("node-image-url"));
		assertEquals("http://server.example:8080/com.example.Service/urm/", entries.get("config-url"));
		assertEquals("true", entries.get("available"));
		assertEquals("urm", entries.get("child-id"));
		assertEquals("com.example.Service", entries.get("equipmentType"));
		assertEquals("server.example", entries.get("urm-permissionsIP"));
	}
}
