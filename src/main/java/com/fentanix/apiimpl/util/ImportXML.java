package com.fentanix.apiimpl.util;

import com.fentanix.api.action.Create;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.collection.Lists;
import com.fentanix.apiimpl.core.ClassDefinitionImpl;
import com.fentanix.apiimpl.core.DomainImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.IndependentObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;

import java.io.StringWriter;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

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
 * The manifest's root element holds the objects to create, in the order they are created; each
 * is saved before the next is made, so an object may name those before it:
 * <pre>
 * &lt;ImportManifest&gt;
 *   &lt;Object Class="EventAction" Id="{...}"&gt;
 *     &lt;String Name="DisplayName"&gt;...&lt;/String&gt;
 *     &lt;Boolean Name="IsEnabled"&gt;true&lt;/Boolean&gt;
 *     &lt;Object Name="CodeModule" Class="CodeModule" Identity="{...}"/&gt;
 *     &lt;StringList Name="..."&gt;&lt;Value&gt;...&lt;/Value&gt;&lt;/StringList&gt;
 *     &lt;DependentObjects Name="DisplayNames"&gt;
 *       &lt;Object Class="LocalizedString"&gt;...properties...&lt;/Object&gt;
 *     &lt;/DependentObjects&gt;
 *   &lt;/Object&gt;
 * &lt;/ImportManifest&gt;
 * </pre>
 * An Object element with an Identity instead of an Id changes the existing object it names (an
 * id, a name or a path): the values it gives are set, its dependent objects are added to the
 * object's own. An object's Id is optional (a new one is made). Its properties are elements named after their
 * type: String, Integer32, Float64, Boolean, DateTime (ISO 8601), Id, Binary (base64), a list of
 * one of them (e.g. StringList, holding Value elements), Object (a reference to an independent
 * object of the store: its Class and its Identity, an id, a name or a path) and DependentObjects.
 * <p>
 * A class definition with a SuperclassDefinition is made as its superclass's definition would
 * make a subclass: of the same class, with the superclass's property definitions first and the
 * manifest's (made from their PropertyTemplate) after them; an Object element of its
 * PropertyDefinitions with Inherited="&lt;symbolic name&gt;" changes that inherited definition
 * (e.g. its default value) instead of adding one.
 */
public class ImportXML
{
    private static final String REPORT_ROOT = "ImportReport";
    private static final String ERROR = "Error";

    /**
     * Imports the object definitions of a manifest into an object store, reporting each problem
     * in the report document. The import stops at the first object that cannot be created.
     * @param domain the domain of the object store
     * @param objectStore the object store
     * @param manifest the manifest
     * @param report the report document; problems are added to it
     * @param importFlags the import options (none changes how the objects are made)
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
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element e = (Element) n;
            String what = e.getNodeName() + " " + e.getAttribute("Class") + " " + e.getAttribute("Id") + e.getAttribute("Identity");
            try
            {
                if (!"Object".equals(e.getNodeName()))
                    throw new IllegalArgumentException("Unknown element " + e.getNodeName());
                IndependentlyPersistableObjectImpl created = e.hasAttribute("Identity") ? changeObject(objectStore, e)
                    : createObject(objectStore, e);
                created.save(RefreshMode.NO_REFRESH);
                // A new class is known to the objects after it once the store is fetched again:
                // the server reloads the metadata of the store it installs an add-on into then.
                if (created instanceof ClassDefinitionImpl)
                    IndependentObjectImpl.fetchObject(objectStore.getObjectReference(), null,
                        objectStore.getConnection());
            }
            catch (RuntimeException ex)
            {
                // The report gives the error and, when it wraps others, the innermost one as well.
                Throwable cause = ex;
                while (cause.getCause() != null && cause.getCause() != cause)
                    cause = cause.getCause();
                addError(report, what.trim(), ex.getMessage() + (cause == ex ? "" : " (" + cause + ")"));
                return;
            }
        }
    }

    /** Makes the new object an Object element of the manifest defines. */
    private static IndependentlyPersistableObjectImpl createObject(ObjectStoreImpl os, Element def)
    {
        String className = def.getAttribute("Class");
        if (className.length() == 0)
            throw new IllegalArgumentException("Object without Class");
        Id id = def.getAttribute("Id").length() > 0 ? new Id(def.getAttribute("Id")) : Id.createId();

        EngineObjectImpl superclass = null;
        Element superDef = propertyElement(def, "SuperclassDefinition");
        if (superDef != null)
        {
            PropertyFilter pf = new PropertyFilter();
            pf.addIncludeProperty(1, null, Boolean.FALSE, "PropertyDefinitions SymbolicName", null);
            superclass = (EngineObjectImpl) os.fetchObject(superDef.getAttribute("Class"),
                superDef.getAttribute("Identity"), pf);
            className = superclass.getClassName();
        }

        IndependentlyPersistableObjectImpl eo = (IndependentlyPersistableObjectImpl) ObjectFactory.createInstance(
            ObjectFactory.getRepositoryReference(className, (GlobalIdentity) os.getObjectReference(), id), null,
            os.getConnection(), new Create(className, id.toString(), null, null, null, null));
        setProperties(os, eo.getPropertiesImpl(), def, superclass, null);
        return eo;
    }

    /** Fetches the existing object an Object element with an Identity names and makes its changes. */
    private static IndependentlyPersistableObjectImpl changeObject(ObjectStoreImpl os, Element def)
    {
        StringBuilder lists = new StringBuilder("SymbolicName");
        for (Node n = def.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE && "DependentObjects".equals(n.getNodeName()))
                lists.append(' ').append(((Element) n).getAttribute("Name"));
        PropertyFilter pf = new PropertyFilter();
        pf.addIncludeProperty(1, null, Boolean.FALSE, lists.toString(), null);
        pf.addIncludeType(2, null, Boolean.FALSE, FilteredPropertyType.ANY_NON_OBJECT, null);
        IndependentlyPersistableObjectImpl eo = (IndependentlyPersistableObjectImpl) os.fetchObject(
            def.getAttribute("Class"), def.getAttribute("Identity"), pf);
        setProperties(os, eo.getPropertiesImpl(), def, null, eo);
        return eo;
    }

    /**
     * Sets on the properties the values the property elements under the definition give; the
     * dependent objects are added to those of the existing object changed, or of the superclass's
     * definition.
     */
    private static void setProperties(ObjectStoreImpl os, PropertiesImpl props, Element def, EngineObjectImpl superclass,
                                      EngineObjectImpl existing)
    {
        for (Node n = def.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element p = (Element) n;
            String type = p.getNodeName();
            String name = p.getAttribute("Name");
            if (name.length() == 0)
                throw new IllegalArgumentException(type + " without Name");
            if ("Object".equals(type))
            {
                if ("SuperclassDefinition".equals(name) && superclass != null)
                    props.putObjectValue(name, superclass);
                else
                    props.putObjectValue(name, os.getObject(p.getAttribute("Class"), p.getAttribute("Identity")));
            }
            else if ("DependentObjects".equals(type))
            {
                SubListImpl list = new SubListImpl(EngineObjectImpl.class);
                List inherited = existing != null ? existing.getPropertiesImpl().getDependentObjectListValue(name)
                    : "PropertyDefinitions".equals(name) && superclass != null
                        ? superclass.getPropertiesImpl().getDependentObjectListValue(name) : null;
                if (inherited != null)
                {
                    for (int i = 0; i < inherited.size(); i++)
                    {
                        // An inherited definition the manifest changes goes in its place holding
                        // just the values it gives: the server merges them into that definition.
                        EngineObjectImpl pd = (EngineObjectImpl) inherited.get(i);
                        Element change = "PropertyDefinitions".equals(name)
                            ? inheritedChange(p, pd.getPropertiesImpl().getStringValue("SymbolicName")) : null;
                        if (change != null)
                        {
                            pd = ObjectFactory.getDependentInstance(null, pd.getClassName(), null, null, null, null);
                            setProperties(os, pd.getPropertiesImpl(), change, null, null);
                        }
                        list.loadElement(pd);
                    }
                }
                for (Node c = p.getFirstChild(); c != null; c = c.getNextSibling())
                {
                    if (c.getNodeType() != Node.ELEMENT_NODE || ((Element) c).hasAttribute("Inherited"))
                        continue;
                    Element o = (Element) c;
                    EngineObjectImpl dep = ObjectFactory.getDependentInstance(null, o.getAttribute("Class"), null,
                        null, null, null);
                    setProperties(os, dep.getPropertiesImpl(), o, null, null);
                    list.add(dep);
                }
                props.putObjectValue(name, list);
            }
            else if (type.endsWith("List"))
            {
                String itemType = type.substring(0, type.length() - "List".length());
                ArrayList values = new ArrayList();
                NodeList items = p.getElementsByTagName("Value");
                for (int i = 0; i < items.getLength(); i++)
                    values.add(parse(itemType, items.item(i).getTextContent()));
                ListImpl list = Lists.createPropertyList(dataType(itemType), new ArrayList());
                list.addAll(values);
                props.putObjectValue(name, list);
            }
            else
            {
                props.putObjectValue(name, parse(type, p.getTextContent()));
            }
        }
    }

    /** @return the Object element under the list that changes the inherited definition of that name, or null */
    private static Element inheritedChange(Element list, String symbolicName)
    {
        for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE && ((Element) n).getAttribute("Inherited").equals(symbolicName))
                return (Element) n;
        return null;
    }

    /** @return the property element of that name directly under the definition, or null */
    private static Element propertyElement(Element def, String name)
    {
        for (Node n = def.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(((Element) n).getAttribute("Name")))
                return (Element) n;
        return null;
    }

    /** @return the datatype number of a type name (1 binary ... 8 string, as Lists takes it) */
    private static int dataType(String type)
    {
        String[] types = { "Binary", "Boolean", "DateTime", "Float64", "Id", "Integer32", "Object", "String" };
        for (int i = 0; i < types.length; i++)
            if (types[i].equals(type))
                return i + 1;
        throw new IllegalArgumentException("Unknown type " + type);
    }

    /** @return the value of that type the text gives */
    private static Object parse(String type, String text)
    {
        String t = text.trim();
        switch (dataType(type))
        {
            case TypeID.BINARY_AS_INT:
                return Base64.getDecoder().decode(t);
            case TypeID.BOOLEAN_AS_INT:
                return Boolean.valueOf(t);
            case TypeID.DATE_AS_INT:
                return Date.from(OffsetDateTime.parse(t).toInstant());
            case TypeID.DOUBLE_AS_INT:
                return Double.valueOf(t);
            case TypeID.GUID_AS_INT:
                return new Id(t);
            case TypeID.LONG_AS_INT:
                return Integer.valueOf(t);
            case TypeID.STRING_AS_INT:
                return text;
            default:
                throw new IllegalArgumentException("Unknown type " + type);
        }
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
