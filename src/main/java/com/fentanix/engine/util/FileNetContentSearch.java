/*
 * Turns a content-search XML element into a tree of nodes: "verityand" and "verityor" nodes with
 * up to two children, and leaf nodes that each hold one item made of word units. It then renders
 * that tree as a contains(content,'...','K2VQL') where-clause fragment plus a join to
 * [contentsearch]. load builds the tree through the pushContent/popContent cursor and registers
 * each item by itemid in itemsByItemId. mergeTemplateData must run after load, because it only
 * changes items already in that map. generateWhereClause walks the tree from baseContent, maps
 * attribute and operator names to bracketed tokens through veritySpecialNames, and escapes words
 * in encodeWord.
 */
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

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileNetContentSearch extends ContentSearch
{

    /**
     * Used only for detail tracing in generateCondition and generateContentClause.
     */
    private static Logger logger = Logger.getLogger( FileNetContentSearch.class, SubSystem.Search );

    /**
     * Keys are lower-case attribute values or operator element names, and lookups are
     * case-sensitive. translate turns a missing key, including null, into an empty string.
     */
    private static HashMap<String, String> veritySpecialNames = new HashMap<String, String>();
    /**
     * Only the keys matter here: generateCondition checks get() against null to decide whether an
     * order="true" operator adds <Order>.
     */
    private static HashMap<String, String> verityGenericOperatorsCheckOrder = new HashMap<String, String>();

    /**
     * Used as a set, since its values are null and only containsKey is called. FileNetUnit.load
     * rejects these word variations when case is true.
     */
    private static HashMap<String, String> invalidCaseWordAttributes = new HashMap<String, String>();

    private static Boolean defaultCheckOrderAttrValue = Boolean.valueOf( "false" );

    /**
     * encodeWord puts a backslash before each of these characters, so "a,b" becomes "a\,b". The
     * double quote is not in the list, so the quotes around a phrase pass through unescaped.
     */
    private static final char[] VERITY_ESCAPE_CHARS = { ',', '(', ')', '[', '{', '=', '>', '<', '!',
            '`', '@', '/', '\\', '&', '|' };

    /**
     * Passed with the default "none" when the groupaction attribute of a verityitem is read.
     */
    private static final String[] VALID_GROUPACTION_ATTR_VALUES = { "any", "all", "in", "paragraph",
            "sentence", "near", "phrase", "unit", "vql", "none" };

    /**
     * Passed with the default "inner" when the jointype attribute is read.
     */
    private static final String[] VALID_JOINTYPE_ATTR_VALUES = { "inner", "fullouter", "leftouter" };

    /**
     * Passed with the default "none" when the wordvariation attribute of a verityunit is read.
     */
    private static final String[] VALID_WORDVARIATION_ATTR_VALUES = { "stem", "soundex",
            "thesaurus", "word", "typo", "wildcard", "none" };

    /**
     * Default for typocount on units read from XML; units built from template data leave typocount
     * null instead.
     */
    private static final Integer DEFAULT_TYPO_COUNT = Integer.valueOf( 2 );

    /**
     * Set by load from the contentsummary attribute; mergeTemplateData may override it later.
     */
    private boolean supportsContentSummary;
    /**
     * When true, getRankingPrefix returns "<Many>", which is put before group actions, zones and
     * stemmed words.
     */
    private boolean supportsRanking;
    /**
     * Only load sets this, so load must run before generateFromClassDecoration, which dereferences
     * it unconditionally.
     */
    private String joinType;

    /**
     * Root of the parsed tree, set by the first pushContent. It stays null when veritycontent has
     * no element child, and then no where clause or connector is produced.
     */
    private FileNetContent baseContent = null;
    /**
     * Cursor for building the tree. pushContent moves it down and popContent moves it up, and it
     * is null again once the root is popped.
     */
    private FileNetContent currentContent = null;
    /**
     * A later item with an itemid that is already present replaces the earlier entry, so template
     * merges reach only the last item loaded with that id.
     */
    private HashMap<String, FileNetItem> itemsByItemId;
    private Document domDoc;

    static
    {

        // Values are null on purpose; only the key set is consulted.
        invalidCaseWordAttributes.put( "soundex", null );
        invalidCaseWordAttributes.put( "stem", null );
        invalidCaseWordAttributes.put( "thesaurus", null );

        // Keys are operator element names that may carry order="true".
        verityGenericOperatorsCheckOrder.put( "verityall", "all" );
        verityGenericOperatorsCheckOrder.put( "verityparagraph", "paragraph" );
        verityGenericOperatorsCheckOrder.put( "veritysentence", "sentence" );
        verityGenericOperatorsCheckOrder.put( "verityparagraphall", "paragraphall" );
        verityGenericOperatorsCheckOrder.put( "veritysentenceall", "sentenceall" );
        verityGenericOperatorsCheckOrder.put( "verityphraseall", "phraseall" );
        verityGenericOperatorsCheckOrder.put( "veritynear", "near" );

        // Several operator and group-action spellings collapse to the same token; for example
        // "verityany", "any" and "veritynearany" all become <Any>.
        veritySpecialNames.put( "veritynear", "<Near>" );
        veritySpecialNames.put( "verityparagraphany", "<Any>" );
        veritySpecialNames.put( "verityany", "<Any>" );
        veritySpecialNames.put( "veritysentenceany", "<Any>" );
        veritySpecialNames.put( "veritynearany", "<Any>" );
        veritySpecialNames.put( "verityphraseany", "<Any>" );
        veritySpecialNames.put( "verityparagraphall", "<All>" );
        veritySpecialNames.put( "veritysentenceall", "<All>" );
        veritySpecialNames.put( "verityall", "<All>" );
        veritySpecialNames.put( "verityphraseall", "<All>" );
        veritySpecialNames.put( "verityphrase", "<Phrase>" );
        veritySpecialNames.put( "veritysentence", "<Sentence>" );
        veritySpecialNames.put( "verityparagraph", "<Paragraph>" );
        veritySpecialNames.put( "soundex", "<Soundex>" );
        veritySpecialNames.put( "stem", "<Stem>" );
        veritySpecialNames.put( "thesaurus", "<Thesaurus>" );
        veritySpecialNames.put( "typo", "<Typo>" );
        veritySpecialNames.put( "wildcard", "<Wildcard>" );
        veritySpecialNames.put( "word", "<Word>" );
        veritySpecialNames.put( "all", "<All>" );
        veritySpecialNames.put( "any", "<Any>" );
        veritySpecialNames.put( "in", "<In>" );
        veritySpecialNames.put( "paragraph", "<Paragraph>" );
        veritySpecialNames.put( "sentence", "<Sentence>" );
        veritySpecialNames.put( "near", "<Near>" );
        veritySpecialNames.put( "phrase", "<Phrase>" );
        veritySpecialNames.put( "unit", "<Unit>" );
        veritySpecialNames.put( "vql", "<Vql>" );

    }

    /**
     * The only constructor that creates the item map, which load needs for registering items.
     */
    public FileNetContentSearch( Document domDoc )
    {
        this.domDoc = domDoc;
        itemsByItemId = new HashMap<String, FileNetItem>();
    }

    /**
     * An instance made here has no item map and no DOM document.
     */
    private FileNetContentSearch()
    {

    }

    /**
     * Overrides loaded settings with template values. A null summary, rank or item list leaves
     * what load set. Each template item must carry an itemid that load registered, otherwise an
     * EngineRuntimeException is thrown, and items handled before the failing one keep their
     * changes.
     */
    @Override
    public void mergeTemplateData( SearchTemplateContent content )
    {
        if ( content != null )
        {
            if ( content.getSummary() != null )
            {
                // Auto-unboxing of the template's Boolean; the null check above keeps this from
                // failing.
                supportsContentSummary = content.getSummary();
            }

            if ( content.getRank() != null )
            {
                supportsRanking = content.getRank();
            }

            if ( content.getContentItems() != null )
            {

                List<SearchTemplateContentItem> contentItems = content.getContentItems();
                int size = contentItems.size();

                for ( int ix = 0; ix < size; ix++ )
                {
                    SearchTemplateContentItem stItem = contentItems.get( ix );
                    String itemId = stItem.getItemId();
                    // An itemid is the only link between a template item and a loaded verityitem.
                    if ( itemId == null )
                    {
                        // throw error - itemid is required for this item
                        throw new EngineRuntimeException(
                                ExceptionCode.RETRIEVE_SEARCH_REQUIRED_MERGE_DATA_NOT_PRESENT,
                                new Object[] { "SearchTemplateContentItem", "itemId" } );
                    }
                    Boolean exclude = stItem.getExcludeFromQuery();

                    // The map is filled only by load, so calling this before load fails on the
                    // first template item.
                    FileNetItem filenetItem = itemsByItemId.get( itemId );
                    if ( filenetItem == null )
                    {
                        // throw error - no item loaded with this itemid
                        throw new EngineRuntimeException(
                                ExceptionCode.RETRIEVE_SEARCH_CANNOT_MODIFY_NONEXISTENT_ITEM,
                                new Object[] { "SearchTemplateContentItem", itemId } );

                    }
                    // Excluding clears data, userText and units, so the item counts as empty.
                    if ( exclude != null && exclude.booleanValue() )
                    {
                        filenetItem.data = null;
                        filenetItem.userText = null;
                        filenetItem.units.clear();
                    }
                    else
                    {
                        // Not excluded: required state, group action and item data are merged into
                        // the item instead.
                        filenetItem.mergeTemplateData( stItem );
                    }
                }
            }

        }

    }

    /**
     * Reads the veritycontent element, whose name is checked first. Attributes fall back to false,
     * false and "inner". Non-element children such as whitespace text are ignored. At most one
     * element child is allowed, and it becomes the tree root, so an empty element leaves
     * baseContent null.
     */
    @Override
    public void load( Element contentsearch )
    {
        DomHelper.validateNodeName( contentsearch, "veritycontent" );

        supportsContentSummary = DomHelper.getBooleanAttributeIfAvailable( contentsearch,
                "contentsummary", Boolean.FALSE );
        supportsRanking = DomHelper.getBooleanAttributeIfAvailable( contentsearch, "rank",
                Boolean.FALSE );
        joinType = DomHelper.getStringAttributeIfAvailable( contentsearch, "jointype", "inner",
                VALID_JOINTYPE_ATTR_VALUES );
        NodeList nodes = contentsearch.getChildNodes();
        Element child = null;
        int count = nodes.getLength();
        int elementCount = 0;
        // Counts element children and keeps the last one; the count check below ensures that one
        // is the only one.
        for ( int ix = 0; ix < count; ix++ )
        {
            Node n = nodes.item( ix );
            if ( n.getNodeType() == Node.ELEMENT_NODE )
            {
                elementCount++;
                child = (Element) n;
            }
        }

        if ( elementCount > 1 )
        {
            // error more than one child node detected
            throw new EngineRuntimeException(
                    ExceptionCode.RETRIEVE_SEARCH_XML_INVALID_CHILD_NODE_COUNT, new Object[] {
                            "veritycontent", Integer.valueOf( 1 ), Integer.valueOf( elementCount ) } );
        }

        if ( elementCount == 1 )
        {

            // Builds the whole tree recursively starting from this single child.
            processChildNode( child );
        }
    }

    /**
     * Renders the tree into a separate buffer first, so that nothing, not even the contains(
     * prefix, is appended when the tree yields no text, for example when baseContent is null or
     * every item was excluded. For a single item with unit "cat", wordvariation stem and ranking
     * off, the inner text is "<Stem>" followed by encodeWord("cat").
     */
    @Override
    public void generateWhereClause( StringBuffer buffer )
    {
        StringBuffer contentClause = new StringBuffer();
        generateContentClause( baseContent, null, contentClause );

        if ( contentClause.length() > 0 )
        {
            buffer.append( "contains(content," );
            buffer.append( "'" );
            buffer.append( contentClause );
            buffer.append( "', 'K2VQL')" );
        }
    }

    /**
     * Emits " inner" when jointype is "inner" or when the caller forces it; otherwise it emits "
     * left outer". This includes jointype "fullouter", which therefore also yields a left outer
     * join.
     */
    @Override
    public void generateFromClassDecoration( StringBuffer buffer, boolean forceInnerJoin )
    {
        String join = " left outer";

        if ( joinType.equalsIgnoreCase( "inner" ) || forceInnerJoin )
        {
            join = " inner";
        }
        buffer.append( join );
        buffer.append( " join [contentsearch] [cs] on x.this=cs.queriedobject " );
    }

    /**
     * Returns null when no tree was loaded, " and " for an inner join, and " or " for both
     * "leftouter" and "fullouter".
     */
    @Override
    public String getContentClauseConnector()
    {
        String connector = null;
        if ( baseContent != null )
        {
            connector = " or ";
            if ( joinType.equalsIgnoreCase( "inner" ) )
            {
                connector = " and ";
            }
        }
        return connector;
    }

    @Override
    public boolean supportsContentSummary()
    {
        return supportsContentSummary;
    }

    @Override
    public boolean supportsRanking()
    {
        return supportsRanking;
    }

    /**
     * Shared by group actions, zones and stemmed words, so a single flag controls every <Many> in
     * the clause.
     */
    private String getRankingPrefix()
    {
        if ( supportsRanking )
        {
            return "<Many>";
        }
        return "";
    }

    /**
     * Renders one leaf. Empty items produce nothing. A verityvql item appends its user text
     * through checkForQuotes. Any other item writes, in order: "(" if zoned, then ranking prefix,
     * group-action token and "(" with optional <Order>, then the comma-separated decorated units,
     * ")", and for zones ")" followed by the zone buffer. For example, group action "any" with
     * units cat and dog (variation none) gives "<Any>(" + encoded cat + "," + encoded dog + ")".
     */
    private void generateCondition( FileNetContent content, String parentNodeType,
            StringBuffer buffer )
    {
        String val;

        FileNetItem verityitem = content.getItem();

        if ( verityitem != null )
        {

            if ( logger.isDetailTraceEnabled() )
            { 
                logger.traceDetail( "--------------------------" );
                val = ( verityitem.itemId == null ) ? "NA" : verityitem.itemId;
                logger.traceDetail( "verity item: itemid = " + val );

                val = ( verityitem.data == null ) ? "NA" : verityitem.data;
                logger.traceDetail( "verity item: data = " + val );

                val = ( verityitem.groupAction == null ) ? "NA" : verityitem.groupAction;
                logger.traceDetail( "verity item: groupaction = " + val );

                val = ( verityitem.operator == null ) ? "NA" : verityitem.operator;
                logger.traceDetail( "verity item: operator = " + val );

                val = ( verityitem.userText == null ) ? "NA" : verityitem.userText;
                logger.traceDetail( "verity item: usertext = " + val );

                val = ( verityitem.checkOrder == null ) ? "NA" : verityitem.checkOrder.toString();
                logger.traceDetail( "verity item: checkorder = " + val );

                logger.traceDetail( "verity item: prohibted = " + Boolean.toString( verityitem.prohibted ) );

                logger.traceDetail( "verity item: in zone = " + Boolean.toString( verityitem.inZone() ) );
            }

            // An item is empty when userText and data are null and it has no units, which is the
            // state an excluded template item is left in. The parent and/or then emits only the
            // sibling, with no connector.
            if ( verityitem.isEmpty() )
            {
                // empty items are ignored
                return;
            }

            String itemId = verityitem.itemId;
            verityitem.getItemData();
            // VQL items skip group actions, zones and unit decoration entirely.
            if ( verityitem.isVql() )
            {
                buffer.append( verityitem.getVqlText() );
            }

            else
            {

                StringBuffer zoneBuffer = null;

                if ( verityitem.inZone() )
                {
                    buffer.append( "(" ); // closed below, before the zone buffer is appended
                    // Built now but appended after the group action closes, so the zone applies to
                    // the whole group.
                    zoneBuffer = generateZones( verityitem );
                }

                if ( verityitem.groupActionSpecified() )
                {

                    String groupAction = null;
                    // For "in", the token comes from the operator instead. Under verityin that is
                    // the inner operator element, so "verityparagraph" gives <Paragraph>.
                    if ( verityitem.groupAction.equalsIgnoreCase( "in" ) )
                    {
                        groupAction = translate( verityitem.getOperator() ); // see
                        // also
                        // generateZones
                    }
                    else
                    {
                        // Lower-cased because the map keys are lower case; for example "ALL"
                        // becomes <All>.
                        groupAction = translate( verityitem.groupAction.toLowerCase() );
                    }

                    appendGroupActionRankingPrefix( buffer, groupAction );
                    buffer.append( groupAction + "(" );

                    // <Order> needs both an operator listed in the check-order map (exact-case
                    // element name) and order="true" on it; for example veritynear with
                    // order="true" gives "<Near>(<Order>...".
                    if ( verityGenericOperatorsCheckOrder.get( verityitem.getOperator() ) != null
                            && verityitem.checkOrderRequired() )
                    {
                        buffer.append( "<Order>" );
                    }
                }

                ArrayList<FileNetUnit> units = verityitem.getUnits();
                if ( units != null && units.size() > 0 )
                {
                    int count = units.size();

                    for ( int ix = 0; ix < count; ix++ )
                    {
                        if ( ix > 0 )
                        { // append comma
                            // A comma is written before every unit after the first, whether or not
                            // that unit has a word.
                            buffer.append( "," );
                        }

                        FileNetUnit unit = units.get( ix );
                     
                        if ( logger.isDetailTraceEnabled() )
                        {
                            logger.traceDetail( "    =========================" );
                            val = ( unit.word == null ) ? "NA" : unit.word;
                            logger.traceDetail( "    unit.word = " + val );
                            val = ( unit.wordvariationAttr == null ) ? "NA" : unit.wordvariationAttr;
                            logger.traceDetail( "    unit.wordvariationAttr" + val );
                            val = ( unit.caseAttr == null ) ? "NA" : unit.caseAttr.toString();
                            logger.traceDetail( "    unit.caseAttr = " + val );
                            val = ( unit.manyAttr == null ) ? "NA" : unit.manyAttr.toString();
                            logger.traceDetail( "    unit.manyAttr = " + val );
                            val = ( unit.notAttr == null ) ? "NA" : unit.notAttr.toString();
                            logger.traceDetail( "    unit.notAttr = " + val );
                            val = ( unit.typocountAttr == null ) ? "NA" : unit.typocountAttr.toString();
                            logger.traceDetail( "    unit.typocountAttr " + val );
                        }

                        String word = unit.word;

                        if ( word != null )
                        {
                            // apply word variation attr if necessary

                            String wordvar = translate( unit.wordvariationAttr );
                    
                            if ( logger.isDetailTraceEnabled() )
                            {
                                logger.traceDetail( "   unit: word = " + word + ", wordvar = " + ( wordvar == null ? "NA" : wordvar ) );
                            }
                            word = decorateWord( word, wordvar, verityitem, unit );
                            
                            buffer.append( word );
                        }
                    }
                }

                if ( verityitem.groupActionSpecified() )
                {
                    // Closes the parenthesis opened after the group-action token.
                    buffer.append( ")" );
                }

                if ( zoneBuffer != null )
                {
                    // Closes the "(" opened before the group action, then appends the zone suffix,
                    // for example "(<Any>(...))<In>title".
                    buffer.append( ")" ); // see also generateCondition "(" for
                    // zones
                    buffer.append( zoneBuffer );
                }

            }
        }
    }

    /**
     * Builds the zone suffix: an optional ranking prefix, then "<In>" and the zone names joined by
     * ", ". Two or more names are wrapped in parentheses, so title and body give "(<In>title,
     * body)", while one name gives "<In>title". Callers must check inZone first, because zoneNames
     * is dereferenced.
     */
    private StringBuffer generateZones( FileNetItem verityitem )
    {
        StringBuffer zoneBuffer = new StringBuffer();

        String groupAction = translate( verityitem.getOperator() ); // see also
        // generateCondition
        appendGroupActionRankingPrefix( zoneBuffer, groupAction );

        int count = verityitem.zoneNames.size();

        if ( count > 1 )
        {
            zoneBuffer.append( "(" );
        }

        zoneBuffer.append( "<In>" );

        for ( int ix = 0; ix < count; ix++ )
        {
            String name = verityitem.zoneNames.get( ix );
            if ( ix > 0 )
            {
                zoneBuffer.append( ", " );
            }
            zoneBuffer.append( name );

        }

        if ( count > 1 )
        {
            zoneBuffer.append( ")" );
        }

        return zoneBuffer;
    }

    /**
     * Unknown names and null both give "", so translate("stem") is "<Stem>" while
     * translate("none") is "".
     */
    private String translate( String str )
    {
        String newStr = veritySpecialNames.get( str );

        if ( newStr == null )
        {
            newStr = "";
        }

        return newStr;
    }

    /**
     * Appends only the ranking prefix, whatever group action is passed.
     */
    private void appendGroupActionRankingPrefix( StringBuffer buffer, String groupAction )
    {

        buffer.append( getRankingPrefix() );
    }

    /**
     * A word is a phrase if it contains a space anywhere or both starts and ends with a double
     * quote. A lone double quote character counts, because it both starts and ends with one.
     */
    private boolean isPhrase( String word )
    {
        boolean isPhrase = false;

        if ( word != null
                && ( word.indexOf( " " ) != -1 || ( word.startsWith( "\"" ) && word.endsWith( "\"" ) ) ) )
        {

            isPhrase = true;
        }

        return isPhrase;
    }

    /**
     * Builds the final token in a fixed order: an optional <Not> (from a prohibited item or
     * not="true"), then the variation token, then the escaped word. Stemmed words get the ranking
     * prefix in front of everything, so a prohibited stemmed "cat" with ranking on becomes
     * "<Many><Not><Stem>" followed by encodeWord("cat").
     */
    private String decorateWord( String word, String wordvar, FileNetItem verityitem,
            FileNetUnit unit )
    {
        String specialOperator = "";

        if ( verityitem.prohibted || ( unit.notAttr != null && unit.notAttr.booleanValue() == true ) )
        {
            specialOperator = "<Not>";
        }

        if ( isPhrase( word ) )
        {
            // Phrases always get <Case>, whatever variation the unit asked for, and so never
            // receive the <Many> prefix.
            wordvar = "<Case>";
            if ( !( word.startsWith( "\"" ) && word.endsWith( "\"" ) ) )
            {
                word = "\"" + word + "\""; // add quotes if not there
            }

        }
        else if ( word.indexOf( "?" ) != -1 || word.indexOf( "*" ) != -1 )
        {
            wordvar = "<Wildcard>";
        }

        word = specialOperator + wordvar + ( encodeWord( word ) );

        if ( wordvar != null && wordvar.equalsIgnoreCase( "<Stem>" ) )
        {
            word = getRankingPrefix() + word;
        }

        return word;
    }

    /**
     * Returns null for null input. Otherwise it escapes each character listed in
     * VERITY_ESCAPE_CHARS, including the backslash itself, and passes the result through
     * checkForQuotes. For example "a(b)" becomes "a\(b\)" before that last step.
     */
    public String encodeWord( String term )
    {
        if ( term != null )
        {
            StringBuffer buffNewVal = new StringBuffer();
            // Replace all illegal VERITY chars with escaped equivalent
            char[] charVals = term.toCharArray();
            for ( int i = 0; i < charVals.length; i++ )
            {
                // The break means a character gets at most one backslash, even though it is
                // matched against the whole list.
                for ( int j = 0; j < VERITY_ESCAPE_CHARS.length; j++ )
                {
                    if ( charVals[i] == VERITY_ESCAPE_CHARS[j] )
                    {
                        buffNewVal.append( '\\' );
                        break;
                    }
                }
                buffNewVal.append( charVals[i] );
            }

            term = buffNewVal.toString();

            term = checkForQuotes( term );
        }
        return term;
    }

    /**
     * Recurses through the tree. An and/or node renders both children into separate buffers. If
     * both are non-empty it writes "<And>(" or "<Or>(", first, ",", second, ")". If only one is
     * non-empty, that text appears bare. If neither is, nothing is written. So a verityor whose
     * first item was excluded yields just the second item's text. getChild throws when a child is
     * missing, so an and/or with fewer than two children fails here rather than in load.
     */
    private void generateContentClause( FileNetContent content, String parentNodeType,
            StringBuffer buffer )
    {

        if ( content != null )
        {
            String contentType = content.nodeType;
            String parent = ( parentNodeType != null ) ? parentNodeType : "NA";
            if ( contentType != null
                    && ( contentType.equalsIgnoreCase( "verityor" ) || contentType.equalsIgnoreCase( "verityand" ) ) )
            {
                if ( logger.isDetailTraceEnabled() )
                {
                    logger.traceDetail( "**** ContentType node type = " + contentType
                            + ", parent node type = " + parent + ", buffer = " + buffer.toString() );
                }
                StringBuffer buffer1 = new StringBuffer();
                StringBuffer buffer2 = new StringBuffer();

                FileNetContent child1 = content.getChild( 0 );
                FileNetContent child2 = content.getChild( 1 );

                generateContentClause( child1, contentType, buffer1 );
                generateContentClause( child2, contentType, buffer2 );

                boolean child1Exists = buffer1.length() > 0;
                boolean child2Exists = buffer2.length() > 0;

                if ( child1Exists && child2Exists )
                {
                    // verityand gives <And>; every other value reaching this line is verityor, so
                    // it gives <Or>.
                    String connector = contentType.equalsIgnoreCase( "verityand" ) ? "<And>(" : "<Or>(";
                    buffer.append( connector );
                    // The separator and closing parenthesis are added only when both sides exist,
                    // so a single surviving child is never wrapped.
                    buffer1.append( "," );
                    buffer2.append( ")" );
                }

                buffer.append( buffer1 );
                buffer.append( buffer2 );
            }

            else
            {
                if ( contentType != null )
                {
                    if ( logger.isDetailTraceEnabled() )
                    {
                        logger.traceDetail( "**** GenerateCondition node type = " + contentType
                                + ", parent node type = " + parent + ", buffer = " + buffer.toString() );
                    }
                }
                // Anything other than and/or is treated as a leaf holding an item.
                generateCondition( content, null, buffer );
            }
        }

    }

    /**
     * Pushes a new node for the element and records its name. verityand and verityor recurse into
     * their element children. Any other name is loaded as a leaf item, and FileNetItem.load
     * accepts only verityitem, so other names throw. Popping afterwards returns the cursor to the
     * parent, so the next sibling attaches beside this node.
     */
    private void processChildNode( Element e )
    {
        String name = e.getNodeName();

        pushContent().nodeType = name;

        if ( name.equalsIgnoreCase( "verityor" ) || name.equalsIgnoreCase( "verityand" ) )
        {
            processChildNodes( e );
        }
        else
        {
            // This local shadows the field; it is the node pushed just above, so getCurrentContent
            // never pushes here.
            FileNetContent currentContent = getCurrentContent();

            FileNetItem item = currentContent.setItem( e );
            // Registering by itemid is what lets mergeTemplateData find this item later.
            itemsByItemId.put( item.itemId, item );
        }

        popContent();
    }

    /**
     * Only element children are visited, so whitespace between elements is ignored.
     */
    private void processChildNodes( Element e )
    {
        NodeList nodes = e.getChildNodes();
        int count = nodes.getLength();

        for ( int ix = 0; ix < count; ix++ )
        {
            Node n = nodes.item( ix );
            if ( n.getNodeType() == Node.ELEMENT_NODE )
            {

                processChildNode( (Element) n );
            }
        }
    }

    /**
     * Moves the cursor to the parent. After the root is popped the cursor is null, while
     * baseContent keeps the finished tree.
     */
    private FileNetContent popContent()
    {
        FileNetContent p = currentContent.parent;
        currentContent = p;
        return p;
    }

    /**
     * Creates a node when none is open; in the load flow a node is already open when this is
     * called.
     */
    private FileNetContent getCurrentContent()
    {
        if ( currentContent == null )
        {
            pushContent();
        }

        return currentContent;
    }

    /**
     * The first push creates the root. Later pushes attach the new node under the open node, and
     * addChild rejects a third child. Only one tree is built per instance: once the root is popped
     * the cursor is null, and this branch relies on a node being open.
     */
    private FileNetContent pushContent()
    {
        FileNetContent content = new FileNetContent();

        if ( baseContent == null )
        {
            baseContent = content;
        }
        else
        {
            currentContent.addChild( content );
            content.parent = currentContent;

        }
        currentContent = content;

        return content;

    }

    /**
     * A tree node: and/or nodes use children, while leaf nodes use verityitem. nodeType holds the
     * XML element name.
     */
    private class FileNetContent
    {

        String nodeType;
        ArrayList<FileNetContent> children;
        FileNetContent parent;
        FileNetItem verityitem;
        /**
         * Both and and or are binary, so a third child is an error.
         */
        private int MAX_CHILDREN = 2;

        public FileNetContent()
        {
            nodeType = null;
            parent = null;
            children = null;
            verityitem = null;
        }

        public FileNetItem getItem()
        {
            return verityitem;
        }

        void addChild( FileNetContent verityContent )
        {
            if ( children == null )
            {
                children = new ArrayList<FileNetContent>();
            }

            // For example, a verityand with three element children throws on the third.
            if ( children.size() >= MAX_CHILDREN )
            {
                // throw error - invalid child content count
                throw new EngineRuntimeException(
                        ExceptionCode.RETRIEVE_SEARCH_XML_INVALID_CONTENT_ITEM_COUNT, null );
            }

            children.add( verityContent );
        }

        /**
         * Each leaf holds exactly one item. Any failure in FileNetItem.load propagates, which
         * stops the whole load.
         */
        FileNetItem setItem( Element item )
        {
            if ( verityitem != null )
            {
                // not allowed to re-use existing node content values
                throw new EngineRuntimeException(
                        ExceptionCode.RETRIEVE_SEARCH_XML_INVALID_RESET_OF_CONTENT_ITEM, null );
            }

            verityitem = new FileNetItem();
            verityitem.load( item );
            return verityitem;
        }

        /**
         * Throws rather than returning null, so a missing child surfaces as an exception during
         * clause generation.
         */
        FileNetContent getChild( int index )
        {
            if ( children != null && children.size() > index )
            {
                return children.get( index );
            }

            throw new EngineRuntimeException(
                    ExceptionCode.RETRIEVE_SEARCH_XML_INVALID_RETRIEVE_OF_CONTENT_ITEM, null );

        }

        FileNetContent getParent()
        {
            return parent;
        }
    }

    /**
     * One parsed verityitem. data and userText are always set together, and units hold the
     * individual words that are rendered.
     */
    private class FileNetItem
    {

        String itemId;
        String userText;
        String operator;
        String groupAction;
        Boolean checkOrder;
        ArrayList<String> zoneNames;
        ArrayList<FileNetUnit> units;
        String data;
        /**
         * Set only by a PROHIBITED template state and never cleared. It adds <Not> to every unit
         * of the item.
         */
        boolean prohibted = false;

        public FileNetItem()
        {
            units = new ArrayList<FileNetUnit>();
            userText = null;
            zoneNames = null;
            data = null;
        }

        /**
         * userText can be null when the usertext element has no text, or after an exclusion.
         */
        public boolean isEmpty()
        {
            if ( userText == null && data == null && ( units == null || units.isEmpty() ) )
            {
                return true;
            }
            return false;
        }

        /**
         * Applies one template item. PROHIBITED sets the prohibted flag, REQUIRED is rejected, and
         * any search modifier is rejected. A group action replaces the loaded one. Item data
         * replaces all units with new stemmed units and rebuilds the text. These steps run in
         * order, so an error thrown partway leaves the earlier changes in place.
         */
        public void mergeTemplateData( SearchTemplateContentItem contentItem )
        {
            if ( contentItem != null )
            {

                RequiredState rs = contentItem.getRequiredState();
                if ( rs != null )
                {
                    if ( rs == RequiredState.PROHIBITED )
                    {
                        prohibted = true;
                    }
                    else if ( rs == RequiredState.REQUIRED )
                    {
                        throw new EngineRuntimeException(
                                ExceptionCode.RETRIEVE_SEARCH_XML_INVALID_ATTRIBUTE_VALUE,
                                new Object[] { "SearchTemplateContentItem", "requiredstate",
                                        rs.toString() } );
                    }
                }

                SearchModifier sm = contentItem.getSearchModifier();
                if ( sm != null )
                {

                    throw new EngineRuntimeException(
                            ExceptionCode.RETRIEVE_SEARCH_INVALID_ATTRIBUTE, new Object[] {
                                    "SearchTemplateContentItem", "searchmodifier", sm.toString() } );
                }

                GroupAction ga = contentItem.getGroupAction();
                if ( ga != null )
                {
                    groupAction = ga.toString().toLowerCase();
                }

                List<String> templateData = contentItem.getItemData();
                if ( templateData != null )
                {
                    // An empty template list clears the units but sets userText to "". Because
                    // that is not null, the item is not empty and still renders its group action
                    // and zone with no words.
                    units.clear();
                    int size = templateData.size();
                    for ( int ix = 0; ix < size; ix++ )
                    {
                        String word = templateData.get( ix );
                        // Template words default to stem with case, not and many false, and
                        // typocount is left null.
                        FileNetUnit unit = new FileNetUnit( word );
                        units.add( unit );
                    }
                    regenerateUserTextData();
                }
            }

        }

        /**
         * Requires exactly one usertext element among all descendants, and takes its text as both
         * userText and data. An operator is needed whenever groupaction is not "none". Each
         * verityunit descendant that has child nodes becomes a unit. Every exception thrown inside
         * the try, including the specific codes raised here, is rewrapped as
         * E_UNEXPECTED_EXCEPTION, so callers see the specific code only as the cause.
         */
        public void load( Element verityitem )
        {

            DomHelper.validateNodeName( verityitem, "verityitem" );

            try
            {
                itemId = DomHelper.getStringAttribute( verityitem, "itemid" );
                groupAction = DomHelper.getStringAttributeIfAvailable( verityitem, "groupaction",
                        "none", VALID_GROUPACTION_ATTR_VALUES );
                // getElementsByTagName searches all descendants, not only direct children.
                NodeList nodes = verityitem.getElementsByTagName( "usertext" );
                if ( nodes.getLength() != 1 )
                {
                    // error missing/Invalid required child node usertext
                    throw new EngineRuntimeException(
                            ExceptionCode.RETRIEVE_SEARCH_XML_REQUIRED_ELEMENT_OR_ATTRIBUTE_NOT_PRESENT,
                            new Object[] { "usertext" } );

                }
                else
                {
                    Element usertext = (Element) nodes.item( 0 );
                    data = userText = DomHelper.getTextContent( usertext );
                }

                Element verityoperator = getOperatorNode( verityitem );
                if ( verityoperator == null )
                {
                    // For example, groupaction="any" with verityunit as the only element inside
                    // verityitemdata throws here.
                    if ( groupAction != null && !groupAction.equalsIgnoreCase( "none" ) )
                    {
                        throw new EngineRuntimeException(
                                ExceptionCode.RETRIEVE_SEARCH_XML_INVALID_GROUPACTION_ATTRIBUTE,
                                null );
                    }
                }
                else
                {
                    // The operator is an element name such as "veritynear"; under verityin it is
                    // the inner operator.
                    operator = verityoperator.getNodeName();
                    checkOrder = DomHelper.getBooleanAttributeIfAvailable( verityoperator, "order",
                            Boolean.FALSE );
                }

                // Also a descendant search, so units nested under a verityin operator are
                // collected too.
                nodes = verityitem.getElementsByTagName( "verityunit" );

                if ( nodes.getLength() != 0 )
                {
                    int count = nodes.getLength();
                    for ( int ix = 0; ix < count; ix++ )
                    {
                        Element verityunit = (Element) nodes.item( ix );

                        // A verityunit element with no child nodes has no word and is skipped.
                        if ( verityunit != null && verityunit.hasChildNodes() )
                        {
                            FileNetUnit unit = new FileNetUnit();

                            unit.load( verityunit );
                            units.add( unit );
                        }
                    }
                }

            }
            catch ( Throwable t )
            {
                throw new EngineRuntimeException( t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null );
            }
        }

        /**
         * True only once getOperatorNode has parsed a verityin operator, because only that creates
         * zoneNames.
         */
        public boolean inZone()
        {

            return zoneNames != null;
        }

        public boolean isVql()
        {
            if ( operator == null )
            {
                return false;
            }
            return operator.equalsIgnoreCase( "verityvql" );
        }

        public String getVqlText()
        {
            return checkForQuotes( userText );
        }

        public String getOperator()
        {
            return operator;
        }

        public boolean checkOrderRequired()
        {
            if ( checkOrder != null )
            {
                return checkOrder.booleanValue();
            }
            return false;
        }

        /**
         * A null or "none" group action means no group-action token and no surrounding
         * parentheses.
         */
        public boolean groupActionSpecified()
        {
            boolean val = false;

            if ( groupAction != null )
            {
                val = !( groupAction.equalsIgnoreCase( "none" ) );
            }

            return val;
        }

        public ArrayList<FileNetUnit> getUnits()
        {
            return units;
        }

        /**
         * Joins the unit words with single spaces, so ["big", "cat"] gives "big cat". A null word
         * is appended as the text "null" by StringBuffer.append.
         */
        private void regenerateUserTextData()
        {
            StringBuffer newData = new StringBuffer();
            int size = units.size();
            for ( int ix = 0; ix < size; ix++ )
            {
                if ( ix > 0 )
                {
                    newData.append( " " );
                }

                FileNetUnit u = units.get( ix );
                newData.append( u.word );
            }

            data = userText = newData.toString();
        }

        /**
         * Takes the first verityitemdata descendant in document order. The loop breaks at the
         * first match, so the count check fails only when there is none. That element must have
         * exactly one element child. verityunit means no operator, and null is returned. verityin
         * collects zone names, then takes the single element child of its own verityitemdata as
         * the operator. Any other child is itself the operator.
         */
        private Element getOperatorNode( Element verityitem ) throws XPathExpressionException
        {
            NodeList nodes = verityitem.getElementsByTagName( "verityitemdata" );
            int count = nodes.getLength();
            int elementCount = 0;
            Element verityitemdata = null;
            for ( int ix = 0; ix < count; ix++ )
            {
                Node n = nodes.item( ix );
                if ( n.getNodeType() == Node.ELEMENT_NODE )
                {
                    elementCount++;
                    if ( n.getNodeName().equalsIgnoreCase( "verityitemdata" ) )
                    {
                        verityitemdata = (Element) n;
                        break;
                    }
                }
            }

            if ( elementCount != 1 )
            {

                throw new EngineRuntimeException(
                        ExceptionCode.RETRIEVE_SEARCH_XML_REQUIRED_ELEMENT_OR_ATTRIBUTE_NOT_PRESENT,
                        new Object[] { "verityitemdata" } );
            }

            nodes = verityitemdata.getChildNodes();
            count = nodes.getLength();
            elementCount = 0;
            Element verityoperator = null;
            for ( int ix = 0; ix < count; ix++ )
            {
                Node n = nodes.item( ix );
                if ( n.getNodeType() == Node.ELEMENT_NODE )
                {
                    elementCount++;
                    verityoperator = (Element) n;
                }
            }

            if ( elementCount != 1 )
            {

                throw new EngineRuntimeException(
                        ExceptionCode.RETRIEVE_SEARCH_XML_REQUIRED_ELEMENT_OR_ATTRIBUTE_NOT_PRESENT,
                        new Object[] { "verity operator" } );
            }
            String operatorName = verityoperator.getNodeName();
            if ( operatorName != null && operatorName.equalsIgnoreCase( "verityunit" ) )
            {
                // The item is just units, with no operator, so groupaction must be "none".
                return null; // no operator defined
            }

            if ( operatorName != null && operatorName.equalsIgnoreCase( "verityin" ) )
            {
                nodes = verityoperator.getElementsByTagName( "verityzonename" );
                count = nodes.getLength();

                if ( nodes.getLength() == 0 )
                {
                    throw new EngineRuntimeException(
                            ExceptionCode.RETRIEVE_SEARCH_XML_REQUIRED_ELEMENT_OR_ATTRIBUTE_NOT_PRESENT,
                            new Object[] { "verityzonename" } );
                }

                // Creating this list, even if every zone name is skipped, is what makes inZone
                // true. An all-null set of names therefore renders as a bare "<In>".
                zoneNames = new ArrayList<String>();

                for ( int ix = 0; ix < count; ix++ )
                {
                    Element zonename = (Element) nodes.item( ix );
                    String name = DomHelper.getTextContent( zonename );
                    if ( name != null )
                    {
                        // Zone names are stored after checkForQuotes and written as-is by
                        // generateZones, without encodeWord.
                        name = checkForQuotes(name);
                        zoneNames.add( name );
                    }
                }

                nodes = verityoperator.getElementsByTagName( "verityitemdata" );

                // Exactly one verityitemdata must sit under verityin; this one supplies the inner
                // operator.
                if ( nodes.getLength() != 1 )
                {
                    throw new EngineRuntimeException(
                            ExceptionCode.RETRIEVE_SEARCH_XML_REQUIRED_ELEMENT_OR_ATTRIBUTE_NOT_PRESENT,
                            new Object[] { "verityitemdata" } );
                }

                verityitemdata = (Element) nodes.item( 0 );
                nodes = verityitemdata.getChildNodes();
                count = nodes.getLength();
                elementCount = 0;
                for ( int ix = 0; ix < count; ix++ )
                {
                    Node n = nodes.item( ix );
                    if ( n.getNodeType() == Node.ELEMENT_NODE )
                    {
                        elementCount++;
                        verityoperator = (Element) n;
                    }
                }

                // The inner verityitemdata must hold exactly one element, which replaces verityin
                // as the item's operator.
                if ( elementCount != 1 )
                {
                    throw new EngineRuntimeException(
                            ExceptionCode.RETRIEVE_SEARCH_XML_REQUIRED_ELEMENT_OR_ATTRIBUTE_NOT_PRESENT,
                            new Object[] { "verityitemdata" } );
                }
            }
            return verityoperator;
        }

        public String getItemData()
        {
            return data;
        }
    }

    /**
     * One word of an item, together with its variation and flags.
     */
    private class FileNetUnit
    {

        String wordvariationAttr;
        Boolean caseAttr;
        Boolean manyAttr;
        Boolean notAttr;
        Integer typocountAttr;
        String word;

        public FileNetUnit()
        {

        }

        /**
         * Used for template words, which default to stemming with case, not and many off.
         */
        public FileNetUnit( String word )
        {
            wordvariationAttr = "stem";
            this.word = word;
            caseAttr = Boolean.FALSE;
            notAttr = Boolean.FALSE;
            manyAttr = Boolean.FALSE;
        }

        /**
         * The name must be verityunit. Attributes default to variation "none", typocount
         * DEFAULT_TYPO_COUNT, and false flags. The word is the element's text.
         */
        void load( Element verityunit )
        {
            DomHelper.validateNodeName( verityunit, "verityunit" );

            wordvariationAttr = DomHelper.getStringAttributeIfAvailable( verityunit,
                    "wordvariation", "none", VALID_WORDVARIATION_ATTR_VALUES );
            typocountAttr = DomHelper.getIntAttributeIfAvailable( verityunit, "typocount",
                    DEFAULT_TYPO_COUNT );
            caseAttr = DomHelper.getBooleanAttributeIfAvailable( verityunit, "case",
                    Boolean.FALSE );
            manyAttr = DomHelper.getBooleanAttributeIfAvailable( verityunit, "many",
                    Boolean.FALSE );
            notAttr = DomHelper.getBooleanAttributeIfAvailable( verityunit, "not", Boolean.FALSE );

            // For example, wordvariation="stem" with case="true" throws, while
            // wordvariation="word" with case="true" is accepted.
            if ( caseAttr && invalidCaseWordAttributes.containsKey( wordvariationAttr ) )
            {

                // error case attribute is invalid with this word variation

                throw new EngineRuntimeException(
                        ExceptionCode.RETRIEVE_SEARCH_XML_INVALID_WORKVARIATION_ATTRIBUTE,
                        new Object[] { wordvariationAttr } );

            }

            // Read last, so a rejected attribute combination throws before any word is stored.
            word = DomHelper.getTextContent( verityunit );

        }

    }

}
