package com.fentanix.engine.util;

import com.fentanix.api.constants.GroupAction;
import com.fentanix.api.constants.RequiredState;
import com.fentanix.api.constants.SearchModifier;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.query.SearchTemplateContent;
import com.fentanix.api.query.SearchTemplateContentItem;
import com.fentanix.apiimpl.util.SubSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds the Lucene content-search part of a query from a content DOM element. load parses it into
 * a tree of IBMContent nodes with IBMItem leaves, mergeTemplateData applies template overrides by
 * itemid, and generateWhereClause renders the tree.
 */
public class IBMContentSearch extends ContentSearch
{
	private static Logger logger = Logger.getLogger( IBMContentSearch.class, SubSystem.Search);
	
	// characters that are escaped with a backslash inside search terms
	private static final char[] LUCENE_ESCAPE_SPECIAL_CHARS_FOR_WILDCARDS =
        {'\\','&','@','[',']','{','}','^',':','=','!','/','>','<','-','(',')','+',';','~','|','%'};

	private static final String[] VALID_REQUIREDSTATE_ATTR_VALUES = { "required", "prohibited", "none" };
	private static final String[] VALID_SEARCHMODIFIER_ATTR_VALUES = { "boost", "proximity", "fuzzy" };
	private static final String[] VALID_GROUPACTION_ATTR_VALUES = { "any", "all", "none" };
	private static final String[] VALID_JOINTYPE_ATTR_VALUES = { "inner", "fullouter", "leftouter" };
	private static final String[] VALID_RANGETYPE_ATTR_VALUES = { "inclusive", "exclusive" };

	private enum MARK_STATE
	{
		UNMARKED, REQUIRED, OPTIONAL
	};

	// constants for the fuzzy values
	private static final Double FUZZY_BOTTOM = new Double("0");
	private static final Double FUZZY_TOP = new Double("1");

	/*
	 * Static Content Search specific lookup used to identify special search
	 * clauses we must process
	 */
	private static HashMap<String, String> specialClauses = new HashMap<String, String>();
	static {
		// Only the keys are used; the values are never read.
		specialClauses.put("or", null);
		specialClauses.put("and", null);
		specialClauses.put("not", null);
		specialClauses.put("field", null);
	}

	private IBMContent baseContent; // base of the condition tree
	private IBMContent currentContent; // content currently being processed

	private Document domDoc; // DOM Document passed in to CTOR
	private String joinType;
	private boolean supportsRanking;
	private String dialect;
	private String version;

	private boolean supportsContentSummary;

	private HashMap<String, IBMItem> itemsByItemId;
	private int connectorDepth = 0; // depth of content search connectors

	public IBMContentSearch(Document domDoc)
	{
		this.domDoc = domDoc;
		itemsByItemId = new HashMap<String, IBMItem>();
	}

	private IBMContentSearch()
	{
	} // prevent default CTOR usage

	@Override
	public void load(Element contentsearch)
	{
		DomHelper.validateNodeName(contentsearch, "content");

		supportsContentSummary = DomHelper.getBooleanAttributeIfAvailable(contentsearch, "contentsummary", Boolean.FALSE);
		supportsRanking = DomHelper.getBooleanAttributeIfAvailable(contentsearch, "rank", Boolean.FALSE);

		joinType = DomHelper.getStringAttributeIfAvailable(contentsearch, "jointype", "inner", VALID_JOINTYPE_ATTR_VALUES);
		dialect = DomHelper.getStringAttributeIfAvailable(contentsearch, "dialect", null, null);
		version = DomHelper.getStringAttributeIfAvailable(contentsearch, "version", null, null);

		/*
		 * Process exactly one Condition set element
		 */
		Element child = null;
		NodeList nodes = contentsearch.getChildNodes();
		int count = nodes.getLength();
		int elementCount = 0;
		// Only element children count; text and comments are skipped. More than one element fails
		// the load. With none, the tree stays empty and generateWhereClause appends nothing.
		for (int ix = 0; ix < count; ix++)
		{
			Node n = nodes.item(ix);
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				elementCount++;
				child = (Element) n;
			}
		}

		if (elementCount > 1)
		{
			throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_XML_INVALID_CHILD_NODE_COUNT, new Object[] { "content", Integer.valueOf(1),
					Integer.valueOf(elementCount) });
		}

		if (elementCount == 1)
		{
			processChildNode(child);
		}
	}

	@Override
	public boolean supportsContentSummary()
	{
		return this.supportsContentSummary;
	}

	@Override
	public boolean supportsRanking()
	{
		return supportsRanking;
	}

	@Override
	public void generateWhereClause(StringBuffer buffer)
	{
		// Reset so each call starts at the top level, even if an earlier generation threw before
		// decrementing.
		connectorDepth = 0;
		StringBuffer sb = new StringBuffer();

		// visit the nodes to mark required/optional nodes in the tree...
		visitNodesForMarking(baseContent, null);

		// generate the content (CBR) portion of the query
		generateContentClause(baseContent, null, sb);
		// An empty content clause appends nothing rather than an empty contains() call.
		if (sb.length() > 0)
		{
			buffer.append("contains(x.*,'");
			buffer.append(sb.toString().trim());
			buffer.append("', 'Lucene')");
		}
	}

	@Override
	public void generateFromClassDecoration(StringBuffer buffer, boolean forceInnerJoin)
	{
		String join = " left outer ";
		// Any join type other than inner, fullouter included, becomes a left outer join unless the
		// caller forces an inner one.
		if (joinType.equalsIgnoreCase("inner") || forceInnerJoin)
		{
			join = " inner ";
		}

		buffer.append(join);
		buffer.append("join ContentSearch cs on x.this=cs.queriedobject ");
	}

	@Override
	public void mergeTemplateData(SearchTemplateContent content)
	{
		if (content == null)
		{
			return;
		}

		// Template values override the loaded attributes only when set; a null leaves them as
		// loaded.
		if (content.getSummary() != null)
		{
			this.supportsContentSummary = content.getSummary();
		}
		if (content.getRank() != null)
		{
			this.supportsRanking = content.getRank();
		}

		if (content.getContentItems() != null)
		{
			List<SearchTemplateContentItem> contentItems = content.getContentItems();
			int size = contentItems.size();
			for (int ix = 0; ix < size; ix++)
			{
				SearchTemplateContentItem stItem = contentItems.get(ix);

				String itemId = stItem.getItemId();
				if (itemId == null)
				{
					throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_REQUIRED_MERGE_DATA_NOT_PRESENT, new Object[] {
							"SearchTemplateContentItem", "itemId" });
				}

				Boolean exclude = stItem.getExcludeFromQuery();
				IBMItem ibmItem = itemsByItemId.get(itemId);
				if (ibmItem == null)
				{
					throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_CANNOT_MODIFY_NONEXISTENT_ITEM, new Object[] {
							"SearchTemplateContentItem", itemId });
				}

				// clear the item from the query or modify the item
				if (exclude != null && exclude.booleanValue())
				{
					// Clearing the terms keeps the item in the tree but makes it render empty.
					ibmItem.terms.clear();
				}
				else
				{
					ibmItem.mergeTemplateData(stItem);
				}
			}
		}
	}

	@Override
	public String getContentClauseConnector()
	{
		String connector = null;

		if (baseContent != null)
		{
			// use the same connector specified in the jointype
			// attribute...
			connector = " or ";
			// Null when no condition was loaded. Otherwise an inner join ANDs the content clause
			// with the rest, and any other join type ORs it.
			if (joinType.equalsIgnoreCase("inner"))
			{
				connector = " and ";
			}
		}
		return connector;
	}

	/*
	 * Generate the query terms. This gets called when a base node in the
	 * condition tree is found. Typically it gets called from within the
	 * generateContentClause() method.
	 */

	private void generateCondition(IBMContent content, String parentNodeType, StringBuffer buffer)
	{
		// An item with no range and no terms, such as one excluded through the template, adds
		// nothing, so the enclosing connector or NOT drops that side.
		IBMItem item = content.getItem();
		if (item != null && (item.rangeType != null || item.terms.size() > 0))
		{
			String term = item.getDecoratedTerm();
			buffer.append(term);
		}
	}

	private void visitNodesForMarking(IBMContent content, String parentNodeType)
	{
		if (content != null)
		{
			// if this is a connector node
			String contentType = content.nodeName;
			if (contentType != null && (contentType.equalsIgnoreCase("or") || contentType.equalsIgnoreCase("and")))
			{
				IBMContent child1 = content.getChild(0);
				IBMContent child2 = content.getChild(1);

				markNodes(child1, child2);

				// recurse
				visitNodesForMarking(child1, contentType);
				visitNodesForMarking(child2, contentType);
			}
		}
	}

	/**
	 * Only item nodes can report required. When exactly one side is required, that side is marked
	 * required and the other optional. When both or neither are required, nothing changes and both
	 * stay unmarked.
	 */
	private void markNodes(IBMContent child1, IBMContent child2)
	{
		// if both children exist
		if (child1 != null && child2 != null)
		{
			// if child1 is required and child2 is not required
			if (child1.isRequired() == true && child2.isRequired() == false)
			{
				child1.markRequired(); // mark it v required
				child2.markOptional(); // mark it v optional
			}

			// if child2 is required and child1 is not required
			else if (child1.isRequired() == false && child2.isRequired() == true)
			{
				child2.markRequired(); // mark it v required
				child1.markOptional(); // mark it v optional
			}
		}
	}

	/*
	 * Generate the query itself in the empty StringBuffer passed in. This
	 * typically only applies to the content portion of a query. Calls itself to
	 * generate sub-sections that need to be qualified with () before adding to
	 * the total query (typically for connectors). Also calls are made to
	 * specialized sections to process "NOT" or "Field" portions of the query.
	 */
	private void generateContentClause(IBMContent content, String parentNodeType, StringBuffer buffer)
	{
		if (content != null)
		{
			// if this is an AND or OR
			String contentType = content.nodeName;
			if (contentType != null && (contentType.equalsIgnoreCase("or") || contentType.equalsIgnoreCase("and")))
			{
				connectorDepth++; // bump the depth from the current count

				// process the two children and append them to the same
				// node; ANDing/ORing those...
				IBMContent child1 = content.getChild(0);
				IBMContent child2 = content.getChild(1);

				StringBuffer buffer1 = new StringBuffer();
				StringBuffer buffer2 = new StringBuffer();

				String connector = contentType;
				generateContentClause(child1, contentType, buffer1);
				generateContentClause(child2, contentType, buffer2);

				boolean child1Exists = (buffer1.length() > 0) ? true : false;
				boolean child2Exists = (buffer2.length() > 0) ? true : false;

				// if both children exist
				if (child1Exists == true && child2Exists == true)
				{
					// add the connector and parens between the items...

					buffer1.append(" ");
					buffer1.append(connector.toUpperCase());
					buffer1.append(" ");

					// prefix optional sides with %
					if (child1.isMarkedOptional() == true)
					{
						buffer1.insert(0, "%");
					}
					if (child2.isMarkedOptional() == true)
					{
						buffer1.append("%");
					}

					// if depth is greater 1, paren the two sides
					// separately...
					if (connectorDepth > 1)
					{
						buffer.append("(");
						buffer2.append(")");
					}
				}

				buffer.append(buffer1);
				buffer.append(buffer2);

				connectorDepth--;
			}
			else if (contentType != null && (contentType.equalsIgnoreCase("not")))
			{
				generateContentNotClause(content, contentType, buffer);
			}
			else if (contentType != null && (contentType.equalsIgnoreCase("field")))
			{
				generateContentFieldClause(content, contentType, buffer);
			}
			else
			{
				// connector not needed, get content for this node
				generateCondition(content, null, buffer);
			}
		}
	}

	/*
	 * If the "Not" node is found, this needs to specifically process its
	 * children. The "children" represent a BINARY represenation of the query
	 * for the condition tree. So the first child is processed and if there is
	 * also a sibling, that needs to be NOTed. The sibling is likewise
	 * processed.
	 */
	private void generateContentNotClause(IBMContent not, String parentNodeType, StringBuffer buffer)
	{
		if (not != null)
		{
			StringBuffer buffer1 = new StringBuffer();
			StringBuffer buffer2 = new StringBuffer();

			IBMContent child1 = not.getChild(0);
			IBMContent child2 = not.getChild(1);

			generateContentClause(child1, "not", buffer1);
			generateContentClause(child2, "not", buffer2);

			boolean child1Exists = (buffer1.length() > 0) ? true : false;
			boolean child2Exists = (buffer2.length() > 0) ? true : false;

			// if both children exist
			if (child1Exists == true && child2Exists == true)
			{
				buffer1.append(" NOT ");
			}
			buffer.append(buffer1);
			buffer.append(buffer2);
		}
	}

	/*
	 * Fields also have a base node - this allows for Fields to represent an
	 * entire sub-section of the condition tree.
	 */
	private void generateContentFieldClause(IBMContent field, String parentNodeType, StringBuffer buffer)
	{
		if (field != null)
		{
			IBMContent child1 = field.getChild(0);

			StringBuffer buffer1 = new StringBuffer();
			generateContentClause(child1, "field", buffer1);

			// A field whose subtree rendered nothing is left out entirely, name included. Only its
			// first child is used.
			if (buffer1.length() > 0)
			{
				buffer.append(checkForQuotes(field.fieldName) + ":");
				buffer.append(buffer1);
			}
		}
	}

	private void processChildNode(Element e)
	{
		String name = e.getNodeName();

		// The node is pushed before its children are processed so they attach to it, and popped at
		// the end so siblings attach to the same parent. After the root is popped, currentContent
		// is null again.
		pushContent().initialize(e);

		if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail("IBMContentSearch: processChildNode: node name = " + name);
		}

		// Names are lowercased for the lookup, so the clause keys must stay lower case. Anything
		// other than and, or, not or field is loaded as an item, which accepts only item and
		// fielditem.
		if (specialClauses.containsKey(name.toLowerCase()) == true)
		{
			// for field, not, and, or
			processChildNodes(e);
		}
		else
		{
			// for single terms
			IBMContent content = getCurrentContent();
			// The item's itemid becomes its key for template merging, and a later item with the
			// same itemid replaces the earlier one. A fielditem has no itemid and is stored under
			// a null key.
			IBMItem item = content.setItem(e);

			// save item in the path
			itemsByItemId.put(item.itemId, item);
		}

		popContent(); // ...done with this node...
	}

	private void processChildNodes(Element e)
	{
		NodeList nodes = e.getChildNodes();
		int count = nodes.getLength();
		for (int ix = 0; ix < count; ix++)
		{
			Node n = nodes.item(ix);
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				processChildNode((Element) n);
			}
		}
	}

	private IBMContent popContent()
	{
		IBMContent p = currentContent.parent;
		currentContent = p;

		if (p != null && logger.isDetailTraceEnabled())
		{
			logger.traceDetail("IBMContentSearch: IBMContent.popContent: node name = " + p.nodeName);
		}

		return p;
	}

	private IBMContent getCurrentContent()
	{
		if (currentContent == null)
		{
			// bootstrap
			pushContent();
		}

		return currentContent;
	}

	/**
	 * The first node pushed becomes the root. Every later one becomes a child of the current node,
	 * which throws once that node already has two children.
	 */
	private IBMContent pushContent()
	{
		IBMContent content = new IBMContent();
		if (baseContent == null)
		{
			// define the base node
			baseContent = content;
		}
		else
		{
			// define the relationship between nodes
			currentContent.addChild(content);
			content.parent = currentContent;
		}
		currentContent = content;

		return content;
	}

	private class IBMContent
	{
		String nodeName; // the condition name: and, or, not, field, item
		ArrayList<IBMContent> children; // collection of children nodes (0, 1,
										// or 2 is exploded at 3)
		IBMContent parent; // parent node for this content
		IBMItem item; // item content is defined to be a node I the set of items
		String fieldName;
		MARK_STATE markState;

		/**
		 * The tree is binary: and, or and not read exactly two children, and a third child throws
		 * in addChild.
		 */
		private int MAX_CHILDREN = 2; // the # of binary relationships in the query

		public IBMContent()
		{
			nodeName = null;
			parent = null;
			children = null;
			item = null;
			fieldName = null;
			markState = MARK_STATE.UNMARKED;
		}

		public IBMItem getItem()
		{
			return item;
		}

		public void markRequired()
		{
			if (item != null)
			{
				item.markRequired();
			}
			else
			{
				markState = MARK_STATE.REQUIRED;
			}
		}

		/**
		 * An item node passes the mark to its IBMItem, which prints the % itself in
		 * getDecoratedTerm. Any other node keeps the mark here, so generateContentClause prints
		 * the % before that side.
		 */
		public void markOptional()
		{
			if (item != null)
			{
				item.markOptional();
			}
			else
			{
				markState = MARK_STATE.OPTIONAL;
			}
		}

		public boolean isRequired()
		{
			boolean result = false;
			if (item != null && item.isRequired() == true)
			{
				result = true;
			}
			return result;
		}

		public boolean isMarkedOptional()
		{
			boolean result = false;
			if (markState == MARK_STATE.OPTIONAL)
			{
				result = true;
			}
			return result;
		}

		public boolean isProhibited()
		{
			boolean result = false;
			if (item != null && item.isProhibited() == true)
			{
				result = true;
			}
			return result;
		}

		public void initialize(Element e)
		{
			nodeName = e.getNodeName();

			if (nodeName.equalsIgnoreCase("field"))
			{
				fieldName = DomHelper.getStringAttribute(e, "name");
			}

			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("IBMContentSearch: IBMContent.initialize: node name = " + nodeName);
			}
		}

		private void addChild(IBMContent ibmContent)
		{
			if (children == null)
			{
				children = new ArrayList<IBMContent>();
			}

			// verify we can have any more children
			if (children.size() >= MAX_CHILDREN)
			{
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_XML_INVALID_CONTENT_ITEM_COUNT, null);
			}

			// Add this child
			children.add(ibmContent);

			if (ibmContent != null && logger.isDetailTraceEnabled())
			{
				logger.traceDetail("IBMContentSearch: IBMContent.addChild: node name = " + ibmContent.nodeName);
			}
		}

		private IBMItem setItem(Element searchitem)
		{
			if (this.item != null)
			{
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_XML_INVALID_RESET_OF_CONTENT_ITEM, null);
			}
			this.item = new IBMItem();
			this.item.load(searchitem);
			return this.item;
		}

		/**
		 * Connectors read children 0 and 1, so an and, or or not with fewer than two children
		 * fails here during generation.
		 */
		private IBMContent getChild(int index)
		{
			if (children == null || children.size() <= index)
			{
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_XML_INVALID_RETRIEVE_OF_CONTENT_ITEM, null);
			}
			return children.get(index);
		}

	}

	private class IBMTerm
	{
		Boolean isPhrase = Boolean.FALSE;
		String term = null;
		IBMItem parent;

		public IBMTerm(IBMItem item)
		{
			this.parent = item;
		}

		public void load(Element termE)
		{
			DomHelper.validateNodeName(termE, "term");

			isPhrase = DomHelper.getBooleanAttributeIfAvailable(termE, "phrase", Boolean.FALSE);
			this.setTerm(DomHelper.getTextContent(termE));
		}

		public void setTerm(String termStr)
		{
			term = termStr;
			// A term with a space or a leading quote is treated as a phrase. Quotes are stripped
			// only when it also ends with one, so "big dog" in quotes becomes big dog as a phrase.
			if ((term != null) && ((term.indexOf(" ") != -1) || (term.startsWith("\""))))
			{
				if (term.length() > 1 && term.startsWith("\"") && term.endsWith("\""))
					term = term.substring("\"".length(), term.length() - "\"".length());

				isPhrase = Boolean.TRUE;
			}
			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("IBMContentSearch: setTerm: term = " + term);
			}
		}

		/**
		 * Decorations are applied in a fixed order: escape, phrase quotes with proximity, leading
		 * minus for prohibited, then boost or fuzzy. A prohibited phrase with proximity 5 takes
		 * the shape -"<term>"~5.
		 */
		public String getTerm()
		{
			String newTerm = encodeTerm(term);
			if (newTerm == null)
			{
				return null;
			}

			/*
			 * Phrases require special formatting: phrase is qualified with ""
			 * and the valid upper modifiers are completed
			 */
			if (isPhrase != null && isPhrase.booleanValue() == true)
			{
				newTerm = "\"" + newTerm + "\"";
				// Proximity applies only to phrases; a single word with a proximity modifier gets
				// no ~.
				if (parent.isProximity())
				{
					newTerm = newTerm + "~";
					if (parent.searchModifierRange != null)
					{
						newTerm = newTerm + getVerifyProximityModifier(parent.searchModifierRange);
					}
				}
			}

			/*
			 * Prohibited terms get a leading minus
			 */
			if (parent.isProhibited())
			{
				newTerm = "-" + newTerm; // required for lucene
			}

			/*
			 * Boosting phrases require this format
			 */
			if (parent.isBoosted())
			{
				newTerm = newTerm + "^";
				if (parent.searchModifierRange != null)
				{
					newTerm = newTerm + getBoostModifier(parent.searchModifierRange);
				}
			}

			/*
			 * Fuzzy is only applied when the term is not boosted.
			 */
			else if (parent.isFuzzy())
			{
				newTerm = newTerm + "~";
				if (parent.searchModifierRange != null)
				{
					newTerm = newTerm + getVerifyFuzzyModifier(parent.searchModifierRange);
				}
			}

			return newTerm;
		}

		public String encodeTerm(String term)
		{
			if (term != null)
			{
				// encode the term for embedded valid LUCENE special characters
				StringBuffer buffNewVal = new StringBuffer();
				char[] charVals = term.toCharArray();
				// Each listed character gets one backslash in front, so "a-b" becomes "a\-b".
				// Because backslash is itself listed, an existing backslash is doubled. '*' and
				// '?' are not listed and pass through unescaped.
				for (int i = 0; i < charVals.length; i++)
				{
					for (int j = 0; j < LUCENE_ESCAPE_SPECIAL_CHARS_FOR_WILDCARDS.length; j++)
					{
						if (charVals[i] == LUCENE_ESCAPE_SPECIAL_CHARS_FOR_WILDCARDS[j])
						{
							buffNewVal.append('\\');
							break;
						}
					}
					buffNewVal.append(charVals[i]);
				}
				// check for quotes here
				term = buffNewVal.toString();
				term = checkForQuotes(term);
			}
			return term;
		}

		/**
		 * 2.0 renders as "2"; 1.5 stays "1.5".
		 */
		private String getBoostModifier(Double boostModifier)
		{
			String val = boostModifier.toString();
			if (val.endsWith(".0"))
			{
				val = val.substring(0, val.length() - 2);
			}
			return val;
		}

		/**
		 * Proximity must be a whole number: 3.0 renders as "3" and 3.5 throws. Values beyond int
		 * range also throw, since intValue truncates them to a different value.
		 */
		private String getVerifyProximityModifier(Double proximityModifier)
		{
			// verify it is an integer value
			String val = proximityModifier.toString();
			Double truncated = new Double(proximityModifier.intValue());
			if (proximityModifier.equals(truncated))
			{
				if (val.endsWith(".0"))
				{
					val = val.substring(0, val.length() - 2);
				}
			}
			else
			{
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_XML_INVALID_PROXIMITY_MODIFIER, new Object[] { val });
			}
			return val;
		}

		/**
		 * Fuzzy similarity must lie strictly between 0 and 1: 0.5 passes, 0 and 1 throw, and NaN
		 * fails both comparisons and throws.
		 */
		private String getVerifyFuzzyModifier(Double fuzzyModifier)
		{
			// verify its standard range
			String val = fuzzyModifier.toString();
			if (!(((fuzzyModifier.doubleValue() > FUZZY_BOTTOM.doubleValue()) && (fuzzyModifier.doubleValue() < FUZZY_TOP.doubleValue()))))
			{
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_XML_INVALID_FUZZY_MODIFIER, new Object[] { val });
			}
			return val;
		}
	}

	private class IBMItem
	{
		String itemId;

		// numerical ranges...
		String operator;
		Integer distance;
		String rangeType;
		String lowerRange;
		String upperRange;

		String groupaction = null;
		ArrayList<IBMTerm> terms = new ArrayList<IBMTerm>();
		String searchModifier;
		Double searchModifierRange;
		String requiredState;

		MARK_STATE markState = MARK_STATE.UNMARKED;

		public IBMItem()
		{
		}

		public void markRequired()
		{
			markState = MARK_STATE.REQUIRED;
		}

		public void markOptional()
		{
			markState = MARK_STATE.OPTIONAL;
		}

		public boolean isMarkedRequired()
		{
			return (markState == MARK_STATE.REQUIRED) ? true : false;
		}

		public boolean isMarkedOptional()
		{
			return (markState == MARK_STATE.OPTIONAL) ? true : false;
		}

		public boolean isRequired()
		{
			boolean result = false;
			if (requiredState != null && requiredState.equalsIgnoreCase(RequiredState.REQUIRED.toString()))
			{
				result = true;
			}
			return result;
		}

		public boolean isBoosted()
		{
			boolean result = false;
			if (searchModifier != null && searchModifier.equalsIgnoreCase(SearchModifier.BOOST.toString()))
			{
				result = true;
			}
			return result;
		}

		public boolean isFuzzy()
		{
			boolean result = false;
			if (searchModifier != null && searchModifier.equalsIgnoreCase(SearchModifier.FUZZY.toString()))
			{
				result = true;
			}
			return result;
		}

		public boolean isProximity()
		{
			boolean result = false;
			if (searchModifier != null && searchModifier.equalsIgnoreCase(SearchModifier.PROXIMITY.toString()))
			{
				result = true;
			}
			return result;
		}

		public boolean isProhibited()
		{
			boolean result = false;
			if (requiredState != null && requiredState.equalsIgnoreCase(RequiredState.PROHIBITED.toString()))
			{
				result = true;
			}
			return result;
		}

		public void mergeTemplateData(SearchTemplateContentItem contentItem)
		{
			if (contentItem == null)
			{
				return;
			}

			GroupAction action = contentItem.getGroupAction();
			if (action != null)
			{
				if (action == GroupAction.ALL)
				{
					this.groupaction = "all";
				}
				else if (action == GroupAction.ANY)
				{
					this.groupaction = "any";
				}
				else if (action == GroupAction.NONE)
				{
					this.groupaction = "none";
				}
				else
				{
					throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_XML_INVALID_ATTRIBUTE_VALUE, new Object[] { "groupaction",
							action.toString() });
				}
			}

			// Item data replaces all loaded terms; a null list keeps them.
			List<String> itemdata = contentItem.getItemData();
			if (itemdata != null)
			{
				int size = itemdata.size();
				this.terms.clear();
				// With "any" or "all", every word becomes a term, and an empty list leaves the
				// item with no terms. With "none" or no group action, exactly one word is
				// required.
				if ((this.groupaction != null) && (!this.groupaction.equalsIgnoreCase("none")))
				{
					for (int ix = 0; ix < size; ix++)
					{
						String word = itemdata.get(ix);
						// process term...
						IBMTerm ibmTerm = new IBMTerm(this);
						ibmTerm.setTerm(word);
						this.terms.add(ibmTerm);
					}
				}
				/*
				 * if GroupAction is none, exactly one Term is allowed;
				 * otherwise the grouping is not valid.
				 */
				else if (size == 1)
				{
					IBMTerm ibmTerm = new IBMTerm(this);
					ibmTerm.setTerm(itemdata.get(0));
					this.terms.add(ibmTerm);
				}
				else
				{
					throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_INVALID_GROUPING, new Object[] { "SearchTemplateContentItem", itemId });
				}
			}

			RequiredState reqState = contentItem.getRequiredState();
			if (reqState != null)
			{
				// the template may override the required state
				this.requiredState = reqState.toString();
			}

			SearchModifier modifier = contentItem.getSearchModifier();
			if (modifier != null)
			{
				this.searchModifier = modifier.toString();
				// The range is replaced together with the modifier, even when the template gives
				// none.
				this.searchModifierRange = contentItem.getSearchModifierRange();
			}
		}

		/**
		 * A range item renders as [lower TO upper] when inclusive and {lower TO upper} otherwise,
		 * ignoring terms and marks. Other items join their non-null terms with the group
		 * connector, inside parentheses when there is more than one and after a % if marked
		 * optional. "any" with terms a and b, marked optional, gives %(a OR b).
		 */
		public String getDecoratedTerm()
		{
			String newTerm = null;

			// if this is a range query, process it now...
			if (rangeType != null)
			{
				String lower = checkForQuotes(lowerRange);
				String upper = checkForQuotes(upperRange);
				if (rangeType.equalsIgnoreCase("inclusive"))
				{
					newTerm = "[" + lower + " TO " + upper + "]";
				}
				else
				{
					newTerm = "{" + lower + " TO " + upper + "}";
				}
			}
			else
			{
				// process it as regular condition...
				StringBuffer sb = new StringBuffer();

				int count = terms.size();
				String connector = null;

				if (isMarkedOptional()) // optional
				{
					sb.append("%");
				}

				if (count > 1)
				{
					// add the connector and paren
					connector = getGroupActionConnector();
					sb.append("(");
				}

				int termCount = 0;
				for (int ix = 0; ix < count; ix++)
				{
					IBMTerm ibmTerm = terms.get(ix);
					newTerm = ibmTerm.getTerm();
					if (newTerm != null)
					{
						if (termCount > 0)
						{
							sb.append(connector);
						}
						sb.append(newTerm);
						termCount++;
					}
				}

				if (count > 1)
				{
					sb.append(")");
				}
				newTerm = sb.toString();
			}

			return newTerm;
		}

		public void load(Element searchitem)
		{
			String name = searchitem.getNodeName();
			// A fielditem reads only the range attributes, so its itemId and groupaction stay
			// null.
			if (name.equalsIgnoreCase("fielditem"))
			{
				this.rangeType = DomHelper.getStringAttribute(searchitem, "rangetype", VALID_RANGETYPE_ATTR_VALUES);
				this.lowerRange = DomHelper.getStringAttribute(searchitem, "lowerrange");
				this.upperRange = DomHelper.getStringAttribute(searchitem, "upperrange");
			}
			else
			{
				DomHelper.validateNodeName(searchitem, "item");

				this.itemId = DomHelper.getStringAttribute(searchitem, "itemid");
				// Items without the attribute get "none", which allows only one term when merging
				// template data.
				this.groupaction = DomHelper.getStringAttributeIfAvailable(searchitem, "groupaction", "none", VALID_GROUPACTION_ATTR_VALUES);
				this.searchModifier = DomHelper.getStringAttributeIfAvailable(searchitem, "searchmodifier", null, VALID_SEARCHMODIFIER_ATTR_VALUES);
				if (searchModifier != null)
				{
					this.searchModifierRange = DomHelper.getDoubleAttributeIfAvailable(searchitem, "searchmodifierrange", null);
					verifySearchModifierRange();
				}
				this.requiredState = DomHelper.getStringAttributeIfAvailable(searchitem, "requiredstate", null, VALID_REQUIREDSTATE_ATTR_VALUES);

				// getElementsByTagName finds term elements at any depth below the item, in
				// document order.
				NodeList nodes = searchitem.getElementsByTagName("term");

				int count = nodes.getLength();

				for (int ix = 0; ix < count; ix++)
				{
					Element termE = (Element) nodes.item(ix);

					// process the term...
					IBMTerm ibmTerm = new IBMTerm(this);
					ibmTerm.load(termE);
					terms.add(ibmTerm);
				}
			}
		}

		/**
		 * Boost and proximity need a range; fuzzy may omit it.
		 */
		private void verifySearchModifierRange()
		{
			if (searchModifier != null && !searchModifier.equalsIgnoreCase("fuzzy") && searchModifierRange == null)
			{
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_XML_REQUIRED_ELEMENT_OR_ATTRIBUTE_NOT_PRESENT,
						new Object[] { "searchmodifierrange" });
			}
		}

		private String getGroupActionConnector()
		{
			if (this.groupaction == null)
			{
				throw new EngineRuntimeException(ExceptionCode.RETRIEVE_SEARCH_XML_INVALID_ATTRIBUTE_VALUE, new Object[] { "groupaction", groupaction });
			}

			// Every group action except "any" joins with AND, "none" included.
			return ((this.groupaction.equalsIgnoreCase("any")) ? " OR " : " AND ");
		}
	}
}
