/*
 * Publishes the server's properties and every running feature as an XML document made of entry
 * elements. service builds a base URL from the request's server name and port. getXMLForFeatures
 * then puts the server info dictionary under a properties root, and one child element per running
 * or warning feature under children. dumpFeatureToXML fills each child with fixed keys plus the
 * feature's extra attributes. In values, $HTTP_BASE becomes the base URL and $IP_ADDRESS the
 * request's server name. The document is written as indented UTF-8 XML.
 */
package com.tallarix.dashboardserver.core.http;

import com.tallarix.dashboardserver.core.IDashBoardServerFeature;
import com.tallarix.dashboardserver.core.IDashBoardServerMonitor;
import com.tallarix.dashboardserver.core.internal.ServerActivator;
import com.tallarix.dashboardserver.core.internal.ServerInfo;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;

import javax.servlet.GenericServlet;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PublishedServicesServlet extends GenericServlet implements Servlet
{

    private static final long serialVersionUID = -8754310712010460129L;

    /**
     * Appends entries in a fixed order: serviceUrl, equipmentType, available, lastUpdateTime,
     * child-id, config-url when one is set, node-name, node-image-url, then the feature's
     * additional attributes.
     */
    protected void dumpFeatureToXML(ServletRequest req, String base, Document doc, Element parent,
            IDashBoardServerFeature element)
    {
        Element entry = doc.createElement("entry");
        entry.setAttribute("key", "serviceUrl");
        entry.setTextContent("service:broadcast-equipment");
        parent.appendChild(entry);
        entry = doc.createElement("entry");
        entry.setAttribute("key", "equipmentType");
        entry.setTextContent(element.getServiceType());
        parent.appendChild(entry);
        entry = doc.createElement("entry");
        entry.setAttribute("key", "available");
        // True for running or warning; getXMLForFeatures passes only such features, so this is
        // true throughout this servlet's output.
        entry.setTextContent(String.valueOf(element.getRunningState() == IDashBoardServerFeature.STATE_RUNNING
                || element.getRunningState() == IDashBoardServerFeature.STATE_WARNING));
        parent.appendChild(entry);
        entry = doc.createElement("entry");
        entry.setAttribute("key", "lastUpdateTime");
        entry.setTextContent(String.valueOf(element.getLastUpdateTime()));
        parent.appendChild(entry);
        entry = doc.createElement("entry");
        entry.setAttribute("key", "child-id");
        entry.setTextContent(element.getUniqueID());
        parent.appendChild(entry);
        if (element.getConfigURL() != null)
        {
            entry = doc.createElement("entry");
            entry.setAttribute("key", "config-url");
            entry.setTextContent(element.getConfigURL().replace("$HTTP_BASE", base));
            parent.appendChild(entry);
        }
        entry = doc.createElement("entry");
        entry.setAttribute("key", "node-name");
        entry.setTextContent(element.getDisplayName());
        parent.appendChild(entry);
        entry = doc.createElement("entry");
        entry.setAttribute("key", "node-image-url");
        entry.setTextContent(base + "/ServerConfig/IconServlet?node-image=" + element.getUniqueID());
        parent.appendChild(entry);
        // The request's server name is the value that replaces $IP_ADDRESS in the attribute
        // values.
        dumpDictionaryToElement(doc, parent, element.getAdditionalAttributes(), req.getServerName(), base);
    }

    /**
     * Adds one entry per dictionary key: the key attribute is the key's string, and the text is
     * the value's string with placeholders replaced. A null dictionary adds nothing.
     */
    protected void dumpDictionaryToElement(Document doc, Element parent, Dictionary<?, ?> dictionary, String ipAddress,
            String baseUrl)
    {
        if (dictionary != null)
        {
            for (Object key : Collections.list(dictionary.keys()))
            {
                Element entry = doc.createElement("entry");
                entry.setAttribute("key", key.toString());
                // For example, value $IP_ADDRESS:9000 with server name host gives host:9000.
                entry.setTextContent(dictionary.get(key).toString().replace("$IP_ADDRESS", ipAddress).replace("$HTTP_BASE",
                        baseUrl));
                parent.appendChild(entry);
            }
        }
    }

    /**
     * Server-level entries sit directly under properties; feature entries go under properties,
     * children, child.
     */
    protected Document getXMLForFeatures(ServletRequest req, String baseUrl, Collection<IDashBoardServerFeature> features)
            throws ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document outDoc = builder.newDocument();

        Element propertiesElement = outDoc.createElement("properties");
        propertiesElement.setAttribute("version", "1.0");

        ServerInfo serverInfo = ServerActivator.getDefault().getServerInfo();
        if (serverInfo != null)
            dumpDictionaryToElement(outDoc, propertiesElement, serverInfo.getPropertiesDictionary(), req.getServerName(),
                    baseUrl);

        Element childrenElement = outDoc.createElement("children");
        // With null features the children element is left out entirely; an empty collection yields
        // an empty children element.
        if (features != null)
        {
            for (IDashBoardServerFeature feature : features)
            {
                // Features in any other state are left out of the published list.
                if (feature.getRunningState() == IDashBoardServerFeature.STATE_RUNNING
                        || feature.getRunningState() == IDashBoardServerFeature.STATE_WARNING)
                {
                    Element child = outDoc.createElement("child");
                    dumpFeatureToXML(req, baseUrl, outDoc, child, feature);
                    childrenElement.appendChild(child);
                }
            }

            propertiesElement.appendChild(childrenElement);
        }
        outDoc.appendChild(propertiesElement);

        return outDoc;
    }

    @Override
    public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException
    {
        IDashBoardServerMonitor monitor = ServerActivator.getDefault().getMonitor();
        // Without a monitor the response is left empty.
        if (monitor != null)
        {

            try
            {
                Document doc = getXMLForFeatures(req, "http://" + req.getServerName() + ":" + req.getServerPort(),
                        monitor.getFeatures());

                // Indents nested elements by five spaces with CRLF line ends, and keeps the XML
                // declaration for version 1.0 in UTF-8.
                OutputFormat outputFormat = new OutputFormat(doc);
                outputFormat.setLineSeparator("\r\n");
                outputFormat.setIndenting(true);
                outputFormat.setIndent(5);
                outputFormat.setEncoding("UTF-8");
                outputFormat.setMediaType("text/xml");
                outputFormat.setOmitComments(true);
                outputFormat.setOmitXMLDeclaration(false);
                outputFormat.setVersion("1.0");

                // Set before the first bytes are written, since headers cannot change once the
                // response is committed.
                resp.setContentType("text/xml");
                resp.setCharacterEncoding("UTF-8");
                XMLSerializer serializer = new XMLSerializer(resp.getOutputStream(), outputFormat);
                serializer.asDOMSerializer();
                serializer.serialize(doc);

                resp.getOutputStream().flush();
            }
            catch (ParserConfigurationException e)
            {
                // A parser configuration failure is only printed, and the response body stays
                // empty.
                e.printStackTrace();
            }

        }

    }

}
