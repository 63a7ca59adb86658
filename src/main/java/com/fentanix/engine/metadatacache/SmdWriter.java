/*
 * Serialises a StaticMetadata object as indented UTF-8 XML under a single MetadataRoot element.
 * toXML writes the sections in a fixed order between writeTop and writeBottom, then flushes. Each
 * section goes through multiLineBlat, which reaches the section's list by reflection, and through
 * lines, which turns one getter result per tag into a leaf element. The NS_TICK counter is shared
 * by every nil element across the whole run.
 */
package com.fentanix.engine.metadatacache;

import com.fentanix.engine.schema.MetaClass;
import com.fentanix.engine.schema.StaticMetadata;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * Writes a StaticMetadata object out as SMD XML.
 */
public class SmdWriter
{
    /**
     * Always a BufferedOutputStream after construction; every write goes through it, so output may
     * stay buffered until toXML flushes.
     */
    private OutputStream out = null;
    private StaticMetadata smd = null;
    /**
     * Numbers the namespace prefix of each nil element: ns1, ns2 and so on. It is never reset, so
     * a second toXML call on the same writer carries on from where the first stopped.
     */
    private int NS_TICK;

    /**
     * Wraps the stream only when it is not already buffered, which avoids double buffering. The
     * caller still owns the stream: toXML flushes it but never closes it.
     */
    public SmdWriter(OutputStream out, StaticMetadata smd)
    {
        if (!(out instanceof BufferedOutputStream))
            out = new BufferedOutputStream(out);
        this.out = out;
        this.smd = smd;
        this.NS_TICK = 1;
    }

    /**
     * The call order sets the order of the sections in the document: writeTop opens MetadataRoot,
     * and writeBottom must come last because it closes it.
     */
    public void toXML()
        throws IOException
    {
        writeTop();
        writeClasses(); 
        writePropertyTemplates(); 
        writeTableDefinitions(); 
        writeColumnDefinitions(); 
        writeOperators(); 
        writeConstraints(); 
        writeIndexEntries(); 
        writeIndexDefinitions(); 
        writeBottom();
        // force a flush of the output stuffs 
        //  (probably a good idea, since buffering is involved)
        out.flush();
    }

    /**
     * All text is encoded as UTF-8 so the bytes match the encoding that writeTop declares in the
     * XML prolog.
     */
    private static Charset UTF8 = Charset.forName("utf8");

    private void w8(String s) throws IOException
    {
        out.write(s.getBytes(UTF8));
    }

    private void w8n(String s) throws IOException
    {
        w8(s + "\n");
    }
    
    /**
     * One indent level is four spaces, kept as pre-encoded bytes so they are not re-encoded on
     * each write.
     */
    private static byte[] INDENT = "    ".getBytes(UTF8);
    
    private void indent(int indent) throws IOException
    {
        for (int ii=0; ii < indent; ii++)
            out.write(INDENT);
    }

    /**
     * The value must be non-null, because its length is read. Only &, < and > are escaped, which
     * is enough for element text; the tag itself is written as given. For example, tag "name" with
     * value "a<b" gives "<name>a&lt;b</name>", and an empty value gives "<name></name>".
     */
    private void oneLinerElement(int indent, String tag, String value)
        throws IOException
    {
        indent(indent);
        // it's ok to emit <tag></tag> - goes against my expectation, but it's simple to code for
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(tag).append('>');
        // escape &, < and > inline
        for (int ii=0; ii < value.length(); ii++)
        {
            char c = value.charAt(ii);
            if (c == '&')
                sb.append("&amp;");
            else if (c == '<')
                sb.append("&lt;");
            else if (c == '>')
                sb.append("&gt;");
            else 
                sb.append(c);
        }

        sb.append("</").append(tag).append('>');
        w8n(sb.toString());
    }

    /**
     * Writes the tag text exactly as given, with no escaping, and ends the line. Each call must be
     * matched by a closeElement with the same tag and indent.
     */
    private void openElement(int indent, String tag)
        throws IOException
    {
        indent(indent);
        w8n('<' + tag + '>');
    }

    private void closeElement(int indent, String tag)
        throws IOException
    {
        indent(indent);
        w8n("</" + tag + '>');
    }

    /**
     * Each call declares a fresh prefix. The first nil "foo" gives `<foo ns1:nil="true"
     * xmlns:ns1=...>`, and the next nil element uses ns2.
     */
    private void emptyElement(int indent, String tag)
        throws IOException
    {
        indent(indent);
        // <XXX ns4:nil="true" xmlns:ns4="http://www.w3.org/2001/XMLSchema-instance"/>
        w8n('<' + tag + " ns" + NS_TICK + ":nil=\"true\" xmlns:ns" + NS_TICK + "=\"http://www.w3.org/2001/XMLSchema-instance\"/>");
        NS_TICK++;
    }

    private void writeTop() 
        throws IOException
    {
        w8n("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        w8n("<MetadataRoot xmlns=\"http://fentanix.com/engine/schema/\">");
        // Both getters must return non-null values, because oneLinerElement reads the value's
        // length.
        oneLinerElement(1, "metadataVersion", smd.getMetadataVersion());
        oneLinerElement(1, "schemaRevision", smd.getSchemaRevision());
    }
    
    private void writeBottom()
        throws IOException
    {
        closeElement(0, "MetadataRoot");
        // Ends the document with a trailing newline after the closing root tag.
        w8("\n");
    }
    
    // writes one element per tag from item's getX()/isX() result;
    // a "~" prefix writes a nil element for null, "~~" also treats an empty string as null
    private void lines(int indent, Object item, String[] tags)
        throws IOException
    {
        // getMethods returns only public methods, inherited ones included, so a getter must be
        // public to be found.
        Method[] methods = item.getClass().getMethods();
        Map<String,Method> methodMap = new HashMap<String,Method>();
        for (int ii=0; ii < methods.length; ii++)
        {
            Method method = methods[ii];
            String name = method.getName();
            // Keys are lower-cased, so a tag such as "TableType" finds getTableType or
            // gettabletype alike. When two methods lower-case to the same name, the one put last
            // wins.
            methodMap.put(name.toLowerCase(Locale.ENGLISH), method);
        }
        for (int ii=0; ii < tags.length; ii++)
        {
            String tag = tags[ii];
            boolean skipNull = true;
            boolean emptyIsNull = false;
            if (tag.startsWith("~"))
            {
                skipNull = false;
                tag = tag.substring(1);
                if (tag.startsWith("~"))
                {
                    emptyIsNull = true;
                    tag = tag.substring(1);
                }
            }
            // The get-form wins over the is-form. A tag "isMixin" is looked up as "getismixin" and
            // then as "isismixin". If neither exists, the writer stops with a runtime exception
            // instead of skipping the tag.
            Method tagMethod = methodMap.get(("get" + tag).toLowerCase(Locale.ENGLISH));
            if (tagMethod == null)
            {
                tagMethod = methodMap.get(("is" + tag).toLowerCase(Locale.ENGLISH));
                if (tagMethod == null)
                    throw new RuntimeException("Freaking out: No getter for tag '" + item.getClass().getSimpleName() + "." + tag + "'");
            }
            Object result;
            try
            {
                // Invoked with no arguments, so the matched method must take none; any failure,
                // the getter's own exceptions included, is rethrown wrapped.
                result = tagMethod.invoke(item, (Object[]) null);
            }
            catch (Exception e)
            {
                throw new RuntimeException("Freaking out: Exception calling '" + item.getClass().getSimpleName() + "." + tagMethod.getName() + "()'", e);
            }
            // Only with "~~" does an empty string count as null. For "~~description", "" becomes a
            // nil element, while for plain "description" it becomes `<description></description>`.
            if (emptyIsNull && (result instanceof String) && (((String) result).length() == 0))
                result = null;
            // With no "~" prefix a null result writes nothing at all. With a prefix it writes a
            // nil element named by the stripped tag.
            if (result == null)
            {
                if (!skipNull)
                    emptyElement(indent, tag);
            }
            else
                oneLinerElement(indent, tag, result.toString());
        }
    }

    /**
     * Follows two getters: surrounder.containerGetterName() yields a container, and
     * container.listGetterName() yields the List. Each list item becomes one innerTag block
     * holding its lineTags leaves. The specialCase flag is only for class definitions: it adds
     * nested properties and a trailing inRevision.
     */
    private void multiLineBlat(Object surrounder, String containerGetterName, String listGetterName, int indent, String outerTag, String innerTag, String[] lineTags, boolean specialCase)
        throws IOException
    {
        // A null surrounder means the top-level StaticMetadata; only writeMetaProperties passes a
        // real object.
        if (surrounder == null)
            surrounder = smd;
        // try to uncover most problems here, rather than in code depending on correctly called methods
        Method containerGetter;
        try
        {
            // getMethod with no parameter types finds only a public no-arg method, so a misspelled
            // getter name fails here with its name in the message.
            containerGetter = surrounder.getClass().getMethod(containerGetterName, (Class[]) null);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Freaking out: No containerGetter method " + surrounder.getClass().getSimpleName() + "." + containerGetterName + "()", e);
        }

        Object container; 
        try
        {
            container = containerGetter.invoke(surrounder, (Object[]) null);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Freaking out: Error calling containerGetter method " + surrounder.getClass().getSimpleName() + "." + containerGetterName + "()", e);
        }

        List list = null;
        if (container != null)
        {
            Method listGetter;
            try
            {
                listGetter = container.getClass().getMethod(listGetterName, (Class[]) null);
            }
            catch (Exception e)
            {
                throw new RuntimeException("Freaking out: No listGetter method " + container.getClass().getSimpleName() + "." + listGetterName + "()", e);
            }
            try
            {
                list = (List) listGetter.invoke(container, (Object[]) null);
            }
            catch (Exception e)
            {
                throw new RuntimeException("Freaking out: Error calling listGetter method " + container.getClass().getSimpleName() + "." + listGetterName + "()", e);
            }
        }
        // a missing or empty list is written as a nil stub element
            if ((list == null) || (list.size() == 0))
            {
                // A null container, a null list and an empty list all give the same single nil
                // outerTag element, with no inner blocks.
                emptyElement(indent, outerTag);
                return;
            }

        openElement(indent, outerTag);
        for (Object listItem : list)
        {
            openElement(indent+1, innerTag);
            lines(indent+2, listItem, lineTags);
            // When specialCase is true, each item must be a MetaClass, or the cast below throws.
            if (specialCase)
            {
                // The properties block is nested inside the classDef two levels deeper than
                // classDef itself. It reuses this method with the MetaClass as surrounder.
                writeMetaProperties(indent+2, (MetaClass) listItem);
                // inRevision is left out of the class tag list so that it is written after the
                // nested properties, which keeps it last in each classDef.
                lines(indent+2, listItem, new String[] {"inRevision"});
            }
            closeElement(indent+1, innerTag);
        }
        closeElement(indent, outerTag);
    }

    private void writeClasses()
        throws IOException
    {   
        String tag = "classes";
        String tagI = "classDef";
        // Tags are matched to getters without regard to case. Any tag here without a matching
        // getter on the class object stops the whole write.
        String[] tags = new String[] { "Id", "classesInGroupsId", "groupId", "name", "classDefineName", "classSecurity", "description", "classGuid", "symbolicName", "dispatchGuid", "implType", "nameSpace", "tableId", "objectType", "superclassId", "searchable", "userCreatable", "supportsDescendants", "persistent", "hidden", "allowsUserProps", "allowsSubclasses", "supportsSubclassesQuery", "notRoot", "dispatchable", "wsiAddressable", "classDefClass", "javaAlias", "apiOnly", "isMixin" };
        multiLineBlat(null, "getClasses", "getClassDef", 1, tag, tagI, tags, true);
    }

    private void writeMetaProperties(int indent, MetaClass metaClass)
        throws IOException
    {
        String tag = "properties";
        String tagI = "property";
        String[] tags = new String[] {"propertyTemplateId", "columnId", "persistentProperty", "listIsSet", "allowsDefaultChange", "allowsForeignObject", "copyToReservation", "deletionAction", "dynamicSystemProp", "isOrderable", "isSelectable", "isReadOnly", "isHidden", "isSupported", "isValueRequired", "modificationAccess", "nameProperty", "requiredAccess", "securityPropagation", "settability", "apiOnly", "constraintValue", "defaultValue", "cheetahDefined", "inRevision", "cbrPropagationType"} ;
        // Here indent is the level of the class's leaf lines, so "properties" sits beside them and
        // each property goes one level further in.
        multiLineBlat(metaClass, "getProperties", "getProperty", indent, tag, tagI, tags, false);
    }

    private void writePropertyTemplates()
        throws IOException
    {
        String tag = "propertyTemplates";
        String tagI = "propertyTemplate";
        // description and specialFeatures are always written: a null or empty value becomes a nil
        // element, while the other tags are left out when null.
        String[] tags = new String[] {"name", "cardinality", "datatype", "~~description", "id", "propertyDefineName", "propertyGuid", "symbolicName", "~~specialFeatures"};
        multiLineBlat(null, "getPropertyTemplates", "getPropertyTemplate", 1, tag, tagI, tags, false);
    }

    private void writeTableDefinitions()
        throws IOException
    {
        String tag = "tableDefs";
        String tagI = "tableDef";
        String[] tags = new String[] {"name", "id", "TableType", "DefineName", "guid", "inRevision", "isQueue"};
        multiLineBlat(null, "getTableDefs", "getTableDef", 1, tag, tagI, tags, false);
    }

    private void writeColumnDefinitions()
        throws IOException
    {
        String tag = "columnDefs";
        String tagI = "columnDef";
        // A null or empty column Size is written as a nil element and never left out.
        String[] tags = new String[] {"id", "tableId", "sequenceNumber", "Name", "~~Size", "Datatype", "allowsNull", "primaryKey", "clusteredPrimary", "allowsUserIndex", "cheetahDefined", "inRevision"};
        multiLineBlat(null, "getColumnDefs", "getColumnDef", 1, tag, tagI, tags, false);
    }

    private void writeOperators()
        throws IOException
    {
        String tag = "operators";
        String tagI = "Operator";
        String[] tags = new String[] {"componentName", "operatorId", "operatorDefineName", "resourceCategory", "operatorName", "operatorDescription", "operatorDatatype", "resultIsList", "safeToEliminate", "minOperands", "maxOperands", "joinParticipation", "flag1", "flag2", "flag3", "flag4", "flag5", "operatorContext", "operandIndex", "operandDatatype", "singletonAllowed", "listAllowed", "constantAllowed", "propertyAllowed", "expressionAllowed"};
        multiLineBlat(null, "getOperators", "getOperator", 1, tag, tagI, tags, false);
    }

    private void writeConstraints()
        throws IOException
    {
        String tag = "constraints";
        String tagI = "Constraint";
        String[] tags = new String[] {"name", "id"};
        // Both the container getter and the list getter are named getConstraints: the first is
        // called on the metadata root, the second on whatever it returns.
        multiLineBlat(null, "getConstraints", "getConstraints", 1, tag, tagI, tags, false);
    }

    private void writeIndexEntries()
        throws IOException
    {
        String tag = "indexEntries";
        String tagI = "Entries";
        String[] tags = new String[] {"id", "ordinal", "indexDefinitionId", "columnId", "descending"};
        // The inner tag "Entries" is the element name for each index entry, paired with the list
        // getter getEntries.
        multiLineBlat(null, "getIndexEntries", "getEntries", 1, tag, tagI, tags, false);
    }

    private void writeIndexDefinitions()
        throws IOException
    {
        String tag = "indexDefinitions";
        String tagI = "Definitions";
        String[] tags = new String[] {"id", "tableId", "unique", "clustered", "~~useCase", "inRevision"};
        multiLineBlat(null, "getIndexDefinitions", "getDefinitions", 1, tag, tagI, tags, false);
    }
}
