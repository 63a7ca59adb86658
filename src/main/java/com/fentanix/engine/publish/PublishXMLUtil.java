/*
 * Builds a tree of PublishXMLNode objects from XML text and answers lookups on it. XMLHandler is
 * driven by a SAX parser and keeps a stack of open elements. It links each new element under the
 * one below it on the stack. At each end tag it pops that node, stores its trimmed text and calls
 * setupChildMap to index its children by tag name. The lookup and value helpers all read that
 * per-node index.
 */
package com.fentanix.engine.publish;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PublishXMLUtil {

	public static final String XML_ELE_APPLYDEFROOT = "publishapplydefinition";

	public static final String XML_ELE_CONTENTROOT = "publishtemplatecontent";

	public static final String XML_ELE_NEWINSTRUCTIONS = "newinstructions";

	public static final String XML_ELE_REPUBINSTRUCTIONS = "republishinstructions";

	public static final String XML_ELE_ISSOURCEDEPENDENT = "issourcedependent";

	public static final String XML_ELE_STYLETEMPLATEID = "styletemplateid";

	public static final String XML_ELE_VERSREPUBTYPE = "versionablerepublishtype";

	public static final String XML_ELE_NONVERSREPUBTYPE = "nonversionablerepublishtype";

	public static final String XML_VAL_VERSIONANDKEEP = "versionandkeep";

	public static final String XML_VAL_VERSIONANDREMOVE = "versionandremove";

	public static final String XML_VAL_ADDANDKEEP = "addandkeep";

	public static final String XML_VAL_ADDANDREMOVE = "addandremove";

	public static final String XML_VAL_DESTINATION = "destination";

	public static final String XML_VAL_SAMEASPUBLISH = "sameaspublish";

	public static final String XML_VAL_SOURCE = "source";

	public static final String XML_VAL_OUTPUTFOLDER = "outputfolder";

	public static final String XML_VAL_DEFAULT = "default";

	public static final String XML_VAL_CLASSDEFAULT = "classdefault";


	public static final String XML_ELE_APPLYPROPSFROM = "applypropertiesfrom";

	public static final String XML_ELE_APPLYSECFROM = "applysecurityfrom";

	public static final String XML_ELE_VERSION = "version";

	public static final String XML_ELE_CLASSDESCID = "classdescriptionid";

	public static final String XML_ELE_CLASSDESCNAME = "classdescriptionname";

	public static final String XML_ELE_PROPERTY = "property";

	public static final String XML_ELE_PROPERTIES = "properties";

	public static final String XML_ELE_PERMISSION = "permission";

	public static final String XML_ELE_PERMISSIONS = "permissions";

	public static final String XML_ELE_SECURITYPOLICYID = "securitypolicyid";

	public static final String XML_ELE_ID = "id";

	public static final String XML_ELE_NAME = "name";

	public static final String XML_ELE_FROM = "from";

	public static final String XML_ELE_VALUE = "value";

	public static final String XML_ELE_VALUES = "values";

	public static final String XML_ELE_APPLYPROPS = "applyproperties";

	public static final String XML_ELE_APPLYSEC = "applysecurity";

	public static final String XML_ELE_ACCESS = "access";

	public static final String XML_ELE_ACCESSTYPE = "accesstype";

	public static final String XML_ELE_EVENTACTIONID = "eventactionid";

	public static final String XML_ELE_EVENTACTIONNAME = "eventactionname";

	public static final String XML_ELE_GRANTEENAME = "granteename";

	public static final String XML_ELE_GRANTEEID = "granteeid";

	public static final String XML_ELE_GRANTEETYPE = "granteetype";

	public static final String XML_ELE_OUTPUTFOLDERID = "outputfolderid";

	public static final String XML_ELE_OUTPUTFOLDERNAME = "outputfoldername";

	public static final String XML_ELE_PUBLICATIONNAME = "publicationname";

	public static final String XML_ELE_CURRENTUSER = "currentuser";

	public static final String XML_ELE_PUBLICATIONINFO = "publicationinfo";

	public static final String XML_ELE_PUBLISHTEMPLATEID = "publishtemplateid";

	public static final String XML_ELE_PUBLISHTEMPLATEVSID = "pubtemplversionseriesid";

	public static final String XML_ELE_PUBLISHOPTIONS = "publishoptions";


	/**
	 * Null-tolerant wrapper so lookups can be chained: getNode(getNode(root, "a"), "b") is null
	 * when root has no "a" child, instead of failing.
	 */
	public static PublishXMLNode getNode(PublishXMLNode node, String name) {
		if (node == null)
			return null;
		else
			return getChildByName(node, name);
	}

	/**
	 * Returns the list held in the child index itself, so a caller that changes it changes the
	 * index. It is null when node is null or has no child of that name.
	 */
	public static List getNodeList(PublishXMLNode node, String name) {
		if (node != null)
			return getListByName(node, name);
		else
			return null;
	}

	/**
	 * Gives the text of the first child named name, or null when node or that child is absent.
	 */
	public static String getValue(PublishXMLNode node, String name) {
		String result = null;

		PublishXMLNode child = getNode(node, name);

		if (child != null) {
			result = child.getValue();
		}

		return result;
	}

	public String[] getValueList(PublishXMLNode node, String childName) {
		String[] results = null;

		List nodes = getNodeList(node, childName);

		// The array is sized before filling, so a missing node or name gives a zero-length array
		// rather than null.
		results = new String[nodes != null ? nodes.size() : 0];

		int i = 0;
		if (nodes != null) {
			Iterator iter = nodes.iterator();

			while (iter.hasNext()) {
				PublishXMLNode child = (PublishXMLNode)iter.next();

				results[i++] = child.getValue();
			}
		}

		return results;
	}

	/**
	 * Does the same conversion as getValueList but on a list already fetched. A null list gives a
	 * zero-length array, and the order follows the list.
	 */
	public static String[] nodeValuesToString(List nodes) {
		if (nodes == null)
			return new String[0];

		String[] result = new String[nodes.size()];

		Iterator iter = nodes.iterator();

		int i = 0;
		while (iter.hasNext()) {
			PublishXMLNode node = (PublishXMLNode)iter.next();

			result[i++] = node.getValue();
		}

		return result;
	}

	/**
	 * Reads only the index that setupChildMap stores, so a node whose index is null gives null.
	 * Each list in the index is created only when a child is added to it, so getFirst always has
	 * an element.
	 */
	public static PublishXMLNode getChildByName(PublishXMLNode node, String name)
     {
         Map idMap = node.getIDMap();
         if (idMap != null) {

             LinkedList list = (LinkedList)idMap.get(name);

             if (list != null) {
                 return (PublishXMLNode)list.getFirst();
             }
         }

         return null;
     }

	public static List getListByName(PublishXMLNode node, String name)
     {
         Map idMap = node.getIDMap();
         if (idMap != null) {

             return (List)idMap.get(name);
         }

         return null;
     }

	/**
	 * Scans the property nodes in order and returns the value child of the first one whose name
	 * child matches, ignoring case. It returns null if none match. Every scanned node needs a name
	 * child, because that value is dereferenced.
	 */
	public static String getPropertyValue(List props, String name) {
		String value = null;

		for (Iterator it = props.iterator(); it.hasNext(); ) {
			PublishXMLNode prop = (PublishXMLNode)it.next();

			if (getValue(prop, XML_ELE_NAME).equalsIgnoreCase(name)) {
				value = getValue(prop, XML_ELE_VALUE);
				break;
			}
		}

		return value;
	}

	/**
	 * SAX callback that builds the tree. After parse returns, getRootNode gives the root, because
	 * the outermost element is the last one to close.
	 */
	public static class XMLHandler extends DefaultHandler {
		private LinkedList stack = new LinkedList();

		private PublishXMLNode lastNode;

		/**
		 * Collects character data across callbacks and is emptied at each end tag. Text before a
		 * child's start tag lands in that child's value: for <a>x<b>y</b>z</a>, b gets "xy" and a
		 * gets "z".
		 */
		private StringBuffer textBuffer;

		public XMLHandler() {
			this.textBuffer = new StringBuffer();
		}

		/**
		 * Only meaningful once parsing is done. Before any end tag it is null, and mid-parse it is
		 * the most recently closed element.
		 */
		public PublishXMLNode getRootNode() {
			return lastNode;
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			this.textBuffer.append(ch, start, length);
		}

		private String grabContents() {
			String text = this.textBuffer.toString();

			text = text.trim();

			this.textBuffer = new StringBuffer();

			return text;
		}

		/**
		 * The qualified name becomes the node name, so a prefixed tag keeps its prefix. The last
		 * stack entry is the currently open parent.
		 */
		public void startElement(String namespaceURI, String simpleName, String tagName, Attributes attrs) throws SAXException {
			PublishXMLNode newNode = new PublishXMLNode(tagName);

			if (!stack.isEmpty()) {
				PublishXMLNode parentNode = (PublishXMLNode)stack.getLast();
				// add our new node as the child of the parent
				parentNode.addChild(newNode);
				newNode.setParent(parentNode);
			}

			stack.addLast(newNode);
		}

		public void endElement(String namespaceURI, String simpleName, String qualifedName) throws SAXException {
			// SAX pairs each end tag with a start tag, so the stack holds this element when it is
			// popped.
			lastNode = (PublishXMLNode)stack.removeLast();

			String contents = grabContents();

			lastNode.setValue(contents);

			lastNode.setChildren(lastNode.getChildren());

			// Every child closes before its parent, so the children are complete here and the
			// index is built once per node.
			setupChildMap(lastNode);
		}
	}

	/**
	 * Groups children by name in document order: children a, b, a give {a: [a1, a2], b: [b]}. With
	 * no children the map stays null, and the lookup helpers then report no match.
	 */
	public static void setupChildMap(PublishXMLNode node) {
		List children = node.getChildren();

		// setup our cache of map for this node
		Iterator iter = children.iterator();

		Map map = null;

		while (iter.hasNext()) {
			PublishXMLNode child = (PublishXMLNode)iter.next();

			String childName = child.getName();

			if (map == null) {
				// Sized to the child count, which is an upper bound on the number of distinct
				// names.
				map = new HashMap(children.size());
			}

			List list = (List)map.get(childName);

			// if there is no list, build and insert it
			if (list == null) {
				list = new LinkedList();
				map.put(childName, list);
			}

			list.add(child);
		}

		node.setIDMap(map);
	}
}
