package com.fentanix.apiimpl.util;

import com.fentanix.apiimpl.core.DomainImpl;
import com.fentanix.apiimpl.core.ObjectStoreImpl;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Import of an add-on manifest (an XML document of object definitions) into an object store, and
 * the report of its problems. The report is a DOM document whose root element "ImportReport"
 * holds one "Error" element for each problem, with the manifest element concerned ("object") and
 * the problem ("message").
 * <p>
 * Stand-in: the format of the object definitions in add-on manifests is not part of this
 * program, so no object can be imported. Every object definition of a manifest is reported as an
 * error, and the installation of the add-on fails with that report.
 */
public class ImportXML
{
    private static final String REPORT_ROOT = "ImportReport";
    private static final String ERROR = "Error";

    /**
     * Imports the object definitions of a manifest into an object store, reporting each problem
     * in the report document.
     * @param domain the domain of the object store
     * @param objectStore the object store
     * @param manifest the manifest
     * @param report the report document; problems are added to it
     * @param importFlags the import options
     */
    public static void importManifest(DomainImpl domain, ObjectStoreImpl objectStore, Document manifest,
                                      Document report, Integer importFlags)
    {
        Element root = manifest.getDocumentElement();
        if (root == null)
        {
            addError(report, "", "The manifest is empty");
            return;
        }
        NodeList children = root.getChildNodes();
        boolean any = false;
        for (int i = 0; i < children.getLength(); i++)
        {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                any = true;
                addError(report, n.getNodeName(), "Importing object definitions from an add-on manifest is not available");
            }
        }
        if (!any)
            addError(report, root.getNodeName(), "The manifest holds no object definitions");
    }

    /** Returns whether the report holds any error. */
    public static boolean manifestHasErrors(Document report)
    {
        return report != null && report.getElementsByTagName(ERROR).getLength() > 0;
    }

    /**
     * Returns the report as text.
     * @param report the report
     * @param asXml true for the XML of the report, false for one line per error
     */
    public static String getErrorReportString(Document report, boolean asXml)
    {
        if (report == null)
            return "";
        if (asXml)
        {
            try
            {
                Transformer t = TransformerFactory.newInstance().newTransformer();
                t.setOutputProperty(OutputKeys.INDENT, "yes");
                StringWriter sw = new StringWriter();
                t.transform(new DOMSource(report), new StreamResult(sw));
                return sw.toString();
            }
            catch (TransformerException e)
            {
                // fall back to the text form
            }
        }
        StringBuilder sb = new StringBuilder();
        NodeList errors = report.getElementsByTagName(ERROR);
        for (int i = 0; i < errors.getLength(); i++)
        {
            Element e = (Element) errors.item(i);
            if (sb.length() > 0)
                sb.append('\n');
            String object = e.getAttribute("object");
            if (object.length() > 0)
                sb.append(object).append(": ");
            sb.append(e.getAttribute("message"));
        }
        return sb.toString();
    }

    private static void addError(Document report, String object, String message)
    {
        if (report == null)
            return;
        Element root = report.getDocumentElement();
        if (root == null)
        {
            root = report.createElement(REPORT_ROOT);
            report.appendChild(root);
        }
        Element e = report.createElement(ERROR);
        e.setAttribute("object", object);
        e.setAttribute("message", message);
        root.appendChild(e);
    }
}
