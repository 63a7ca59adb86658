package com.fentanix.engine.retrieve;

import com.fentanix.api.constants.CBRSearchType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.query.parser.ClassReference;
import com.fentanix.apiimpl.query.parser.ComparisonPredicate;
import com.fentanix.apiimpl.query.parser.DaphneQuery;
import com.fentanix.apiimpl.query.parser.FromClass;
import com.fentanix.apiimpl.query.parser.Node;
import com.fentanix.apiimpl.query.parser.NullTest;
import com.fentanix.apiimpl.query.parser.Options;
import com.fentanix.apiimpl.query.parser.OrderClause;
import com.fentanix.apiimpl.query.parser.OrderProperty;
import com.fentanix.apiimpl.query.parser.PropertyExp;
import com.fentanix.apiimpl.query.parser.PropertyList;
import com.fentanix.apiimpl.query.parser.PropertySpec;
import com.fentanix.apiimpl.query.parser.QualifiedJoin;
import com.fentanix.apiimpl.query.parser.QueryParserTreeConstants;
import com.fentanix.apiimpl.query.parser.SelectProp;
import com.fentanix.apiimpl.query.parser.SimpleNode;
import com.fentanix.apiimpl.query.parser.WhereClause;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.ArrayList;

/** Rewrites a content-based retrieval parse tree for DB-First CBR queries */
public class CBRDBFirstQuery
{
    /**
     * This is the property on the class joined to the CBR class that replaces the content test
     * with an IS NOT NULL check.
     */
    private static final String IndexationProperty = "IndexationId";
    
    // final parse tree
    private DaphneQuery rootNode = null;
    
    // initializer proxy
    private AdHocStatement adHocStmt = null;
    
    // initialization fields copied from adHocStmt
    protected String contentPropName = null;
    protected String contentSearchString = null;
    protected CBRSearchType cbrSearchType = null;
    protected boolean orderByScore = false;
    protected boolean returnScore = false;
    protected boolean returnSummary = false;
    protected boolean addedThisProperty = false;
    protected String cbrClassAliasOrName = null;
    protected String classAliasOrNameJoinedToCBR = null;
    protected int orderBySelectionListIndexes[] = null;
    protected boolean returnHighlightOffsets = false;
    
    // query value fields
    protected int numHits = 0;
    protected int numSearched = 0;

    /**
     * Records one selected CBR-class property together with its position in the original selection
     * list.
     */
    protected static class CBRSelectedProps
    {
        protected int selectionIndex = -1;
        protected PropertyInfo mergedProperty = null;
        protected String propName = null;
        protected byte settability = 0;
    }
    
    /**
     * This stays null until the first CBR property is recorded, so null means none were selected.
     */
    protected ArrayList<CBRSelectedProps> cbrSelectedPropsArray = null;
    
    /**
     * Instantiates a CBRDBFirstQuery object
     * @param adHocStmt The ad hoc statement proxy for generating exceptions
     */
    public CBRDBFirstQuery(AdHocStatement adHocStmt)
    {
        this.adHocStmt = adHocStmt;
        contentPropName = adHocStmt.contentPropName;
        contentSearchString = adHocStmt.contentSearchString;
        cbrSearchType = adHocStmt.getCBRSearchType();
        orderByScore = adHocStmt.orderByScore;
        returnScore = adHocStmt.returnScore;
        returnSummary = adHocStmt.returnSummary;
        returnHighlightOffsets = adHocStmt.returnHighlightOffsets;
    }
    
    /**
     * Load selected properties from the appropriate view.
     */
    protected void loadSelectedCBRPropertyInfo()
    {
        CBRSelectedProps selectedCBRProp = null;
        
        for (int i = 0; i < adHocStmt.numSelectedProperties(); i++) 
        {
            SearchSelectedProperty sp = (SearchSelectedProperty)adHocStmt.getSelectedProperty(i);
            
            // Only properties that are returned to the client and belong to a CBR class are
            // recorded.
            if (!sp.returnToClient || !AdHocStatement.isCBRClass(sp.requiredClass))
                continue;
            
            if (sp.mergedProperty != null)
            {
                // Selected property of the CBR class.
                // Record its selection index and property information.
                selectedCBRProp = new CBRSelectedProps();
                selectedCBRProp.selectionIndex = i;
                selectedCBRProp.mergedProperty = sp.mergedProperty;
                selectedCBRProp.propName = sp.getPropName();
                selectedCBRProp.settability = sp.getSettability();
            
                if (cbrSelectedPropsArray == null)
                    cbrSelectedPropsArray = new ArrayList<CBRSelectedProps>();
                cbrSelectedPropsArray.add(selectedCBRProp);

            }
        }
    }
    
    /**
     * Save the pre-mapped DB column selection list
     * indices for each of the sort columns.
     */
    protected void saveOrderBySelectionListIndexes()
    {
        // Sort indexes are kept only when CBR properties were selected, because they refer to the
        // original selection list.
        if (cbrSelectedPropsArray == null)
            return;
        
        int count = adHocStmt.orderByInfo.numOrderColumns;
        if (count == 0 )
            return;
        
        // The indexes are copied here so later remapping of the selection list does not change
        // them.
        orderBySelectionListIndexes = new int[count];
        for (int i = 0; i < count; i++)
            orderBySelectionListIndexes[i] = adHocStmt.orderByInfo.selectionListIndex[i];

    }
    
    /**
     * Transform a parse tree to handle ContentSearch.
     * This method calls the following methods for each respective node:
     * <pre>
     * ClassReference -- buildClassReference()
     * PropertyList -- buildPropertyList()
     * WhereClause -- buildWhereClause()
     * OrderClause -- buildOrderClause()
     * </pre>
     * @param cbrRootNode The parse tree to transform
     * @return The transformed parse tree
     */
    public DaphneQuery buildRootNode(DaphneQuery cbrRootNode)
    {
        PropertyList propList = null;
        ClassReference classRef = null;
        WhereClause whereClause = null;
        OrderClause orderClause = null;
        Options options = null;
        
        // create a new root node
        rootNode = new DaphneQuery(3);
        rootNode.setQueryDistinct(cbrRootNode.isQueryDistinct());
        rootNode.setTopRows(cbrRootNode.getTopRows());
        rootNode.setText(cbrRootNode.getText());
        
        int numChildren = cbrRootNode.jjtGetNumChildren();
        
        // Children are sorted by type. Any unexpected child type is rejected, and a repeated type
        // keeps the last one seen.
        for (int i = 0; i < numChildren; i++)
        {
            Node n = cbrRootNode.jjtGetChild(i);
            if (n instanceof PropertyList)
                propList = (PropertyList) n;
            else if (n instanceof ClassReference)
                classRef = (ClassReference) n;
            else if (n instanceof WhereClause)
                whereClause = (WhereClause) n;
            else if (n instanceof OrderClause)
                orderClause = (OrderClause) n;
            else if (n instanceof Options)
                options = (Options) n;
            else
                throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_BAD_ROOT_CHILD, null,
                    ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, adHocStmt.getAdditionalContext());
        }

        // The class reference must be built first: it sets cbrClassAliasOrName and
        // classAliasOrNameJoinedToCBR, which the property list and WHERE rewrite both read.
        int index = 0;
        
        // Property list and from clause (class reference)
        buildClassReference(classRef, index++);
        buildPropertyList(propList, index++);

        // Where clause
        buildWhereClause(whereClause, index++);
        
        // Order clause
        if (orderClause != null)
            index += buildOrderClause(orderClause, index);
            
        if (options != null)
            addChildNode(rootNode, options, null, index);

        return rootNode;
    }
    
    /**
     * Rebuild the class reference.
     * This method is called by <code>buildRootNode()</code>.
     * @param cbrClassRef The root's class reference node
     * @param index ClassReference always has an index of 0
     */
    private void buildClassReference(ClassReference cbrClassRef, int index)
    {
        // new ClassReference node
        ClassReference newClassRef = new ClassReference(12);
        addChildNode(rootNode, newClassRef, cbrClassRef, index);
        
        // children of old CLASS_REFERENCE
        // child 0 is the top of the JOIN tree
        SimpleNode topNode = (SimpleNode)cbrClassRef.jjtGetChild(0);
        
        // left child is a FromClass (node type 14) or a QualifiedJoin (node type 13);
        // right child is a FromClass
        SimpleNode topLeftNode = (SimpleNode)topNode.jjtGetChild(0);
        FromClass topRightFrom = (FromClass)topNode.jjtGetChild(1);
        
        // The ContentSearch table is the topRightFrom node of the top join
        if (isContentSearchClass(topRightFrom))
        {
            cbrClassAliasOrName = getClassAliasOrName(topRightFrom);
            
            // The left branch is either a single FromClass (type 14) or a nested join.
            if (topLeftNode.getNodeType() == QueryParserTreeConstants.JJTFROMCLASS)
            {
                // The left branch is the single database class joined to the CBR class.
                classAliasOrNameJoinedToCBR = getClassAliasOrName((FromClass)topLeftNode);
            }
            else    // topLeftNode is a join
            {
                // Use the side of the join condition that does not
                // refer to the CBR class.
                PropertyExp topRemainingPE = getComparisonPropertyExpression(topNode, topRightFrom, true);
                PropertySpec topRemainingPS = (PropertySpec)topRemainingPE.jjtGetChild(0);
                classAliasOrNameJoinedToCBR = topRemainingPS.getClassName();
            }

            // we need to link remaining root class with this new class reference
            addChildNode(newClassRef, topLeftNode, null, 0);
            return;
        }
        
        // The ContentSearch table is the FromClass on the left of the top join
        else if ((topLeftNode.getNodeType() == QueryParserTreeConstants.JJTFROMCLASS) &&
                  isContentSearchClass((FromClass)topLeftNode))
        {
            cbrClassAliasOrName = getClassAliasOrName((FromClass)topLeftNode);
            classAliasOrNameJoinedToCBR = getClassAliasOrName(topRightFrom);

            // With ContentSearch on the left, the right class alone becomes the FROM target, and
            // the join condition is dropped.
            addChildNode(newClassRef, topRightFrom, null, 0);
            return;
        }
        
        
        // Otherwise the ContentSearch table is further down the left branch of joins.
        
        FromClass lastRightFrom = topRightFrom;
        // The top join's right class and ON condition are kept; its left child is filled in by the
        // loop below.
        ComparisonPredicate lastOnCondition = (ComparisonPredicate) topNode.jjtGetChild(2);
        QualifiedJoin newQJ = new QualifiedJoin(13);
        addChildNode(newQJ, lastRightFrom, null, 1);
        addChildNode(newQJ, lastOnCondition, null, 2);
        
        // run through each join sequence and re-create it
        
        QualifiedJoin node = (QualifiedJoin) topLeftNode;
        QualifiedJoin lastNewQJ = newQJ;
        boolean foundCSJoin = false;
        FromClass csClass = null;
        FromClass csJoinClass = null;
        boolean lastJoin = false;
        // Each join node has at least three children: left, right and ON condition.
        while (node.jjtGetNumChildren() >= 3)
        {
            SimpleNode leftNode = (SimpleNode)node.jjtGetChild(0);
            SimpleNode rightNode = (SimpleNode)node.jjtGetChild(1);
            SimpleNode onNode = (SimpleNode)node.jjtGetChild(2);
            
            if (isContentSearchClass((FromClass)rightNode))
            {
                foundCSJoin = true;
                csClass = (FromClass) rightNode;

                // If the left side is itself a join, that whole join subtree is kept below, not
                // just one class.
                if (leftNode.getNodeType() != QueryParserTreeConstants.JJTQUALIFIEDJOIN)
                {
                    // left side is a single class, not a further join
                    lastJoin = true;
                    csJoinClass = (FromClass) leftNode;
                }
            }
            else if (leftNode.getNodeType() != QueryParserTreeConstants.JJTQUALIFIEDJOIN)
            {
                if (isContentSearchClass((FromClass)leftNode))
                {
                    foundCSJoin = true;
                    csClass = (FromClass) leftNode;
                    csJoinClass = (FromClass) rightNode;
                    lastJoin = true;
                }
            }
            
            
            // otherwise its a normal join, recreate the elements of the join
            if (!foundCSJoin)
            {
                lastRightFrom = (FromClass) rightNode;
                lastOnCondition = (ComparisonPredicate) onNode;
                QualifiedJoin newLastQJ = new QualifiedJoin(13);
                addChildNode(newLastQJ, lastRightFrom, null, 1);
                addChildNode(newLastQJ, lastOnCondition, null, 2);
                addChildNode(lastNewQJ, newLastQJ, null, 0);
                lastNewQJ = newLastQJ;
                
            }
            else // found ContentSearch join in the QJ tree, process last join
            {
                cbrClassAliasOrName = getClassAliasOrName(csClass);
                
                // Use the side of the join condition that does not
                // refer to the CBR class.
                PropertyExp remainingPE = getComparisonPropertyExpression(node, csClass, true);
                PropertySpec remainingPS = (PropertySpec)remainingPE.jjtGetChild(0);
                classAliasOrNameJoinedToCBR = remainingPS.getClassName();

                // The join that holds ContentSearch is replaced by its other side, so the CBR
                // class and that ON condition both drop out.
                if (lastJoin) // last join
                    addChildNode(lastNewQJ, csJoinClass, null, 0);
                else 
                    addChildNode(lastNewQJ, leftNode, null, 0);

                break;
            }
            node = (QualifiedJoin)leftNode;
        }

        // This is reached when the loop ran out of join nodes without finding a ContentSearch
        // class.
        if (!foundCSJoin)
            adHocStmt.throwUnexpectedNode("FROM CLAUSE. SQL Syntax error while parsing DB First. ContentSearch join not found.");
        
        // finally add in the new join to the class reference
        addChildNode(newClassRef, newQJ, null, 0);
    }
    
    /**
     * Gets the class alias or name of a FromClass node.
     * @param from the from class node
     * @return the alias, or the class id if there is no alias
     */
    private String getClassAliasOrName(FromClass from)
    {
        String name = from.getClassAlias(); 
        // An empty alias is treated as no alias, and the class id is used instead.
        if (name == null || name.length() == 0)
            name = from.getClassId();
        return name;
     }

    /**
     * Gets one side of the join condition of a join node.
     * @param node the join node
     * @param fromClass the class whose side of the condition is tested
     * @param remainder true to get the side that does not refer to fromClass
     * @return the selected property expression
     */
    private PropertyExp getComparisonPropertyExpression(SimpleNode node, FromClass fromClass, boolean remainder)
    {
        // node must be a condition 'left=right'
        // get left property expression to see who it is
        ComparisonPredicate cpNode = (ComparisonPredicate)node.jjtGetChild(2);
        PropertyExp pe1Node = (PropertyExp)cpNode.jjtGetChild(0);
        PropertySpec ps1Node = (PropertySpec)pe1Node.jjtGetChild(0);
        PropertyExp pe2Node = (PropertyExp)cpNode.jjtGetChild(2);
        // The match uses the class alias of fromClass, or its class id when there is no alias, and is case-insensitive.
        if (getClassAliasOrName(fromClass).equalsIgnoreCase(ps1Node.getClassName()))
            if (remainder)
                return pe2Node;
            else
                return pe1Node;
        
        // ps1Node is not the fromClass reference.  must be the right node.
        if (remainder)
            return pe1Node;
        else
            return pe2Node;
    }
     
    /**
     * Rebuilds the property list for the new query.
     * This method is called by <code>buildRootNode()</code>.
     * Properties that come from the CBR class are left out.
     * If no database properties remain, the This property of the
     * class joined to the CBR class is selected instead.
     * @param cbrPropList The root's property list node
     * @param index PropertyList always has an index of 1
     */
    private void buildPropertyList(PropertyList cbrPropList, int index)
    {
        boolean hasCBRProperties = false;
        boolean hasDBProperties = false;
        
        
        // first check to see if there are CBR properties and database properties
        int numChildren = cbrPropList.jjtGetNumChildren();
        for (int i = 0; i<numChildren; i++)
        {
            SelectProp selectProp = (SelectProp)cbrPropList.jjtGetChild(i);
            SimpleNode propExp = (SimpleNode)selectProp.jjtGetChild(0);
            
            if (propExp == null)
                adHocStmt.throwUnexpectedNode("Property List. Could not parse a null property node during DB First CBR.");
            if (!(propExp instanceof PropertyExp))
                adHocStmt.throwBadParseType(propExp);

            SimpleNode propSpec = (SimpleNode)propExp.jjtGetChild(0);
            
            if (propSpec == null)
                adHocStmt.throwUnexpectedNode("Property List. Could not parse a null property node during DB First CBR.");
            if (!(propSpec instanceof PropertySpec))
                adHocStmt.throwBadParseType(propSpec);

            PropertySpec prop = (PropertySpec)propSpec;
            
            // Class-qualified properties belong to the CBR class or to the DB.
            String tableName = prop.getClassName();
            // A class-qualified property counts as CBR only if its qualifier matches the CBR alias
            // or name.
            if (tableName != null && tableName.length() > 0)
            {
                if (tableName.equalsIgnoreCase(cbrClassAliasOrName))
                    hasCBRProperties = true;
                else
                    hasDBProperties = true;
                continue;
            }
                
            // Unqualified properties come from the DB,
            // except Rank, ContentSummary and QueriedObject.
            if (!prop.getPropertyName().equalsIgnoreCase("Rank") &&
                !prop.getPropertyName().equalsIgnoreCase("ContentSummary") &&
                !prop.getPropertyName().equalsIgnoreCase("QueriedObject"))
            {
                hasDBProperties = true;
                continue;
            }
            
            // unqualified CBR property
            hasCBRProperties = true;
            continue;
        }
        
        
        // if there are no CBR properties in the list, then don't do a thing
        if (!hasCBRProperties)
        {
            addChildNode(rootNode, cbrPropList, null, index);
            return;
        }

        // Create the new property list, which will contain a subset of the original
        // minus those that will eventually come from the CBR engine
        // If there is no extra data required from the DB, then put in the join index
        // and indicate we did so for later.
        
        PropertyList dbPropList = new PropertyList(4);
        addChildNode(rootNode, dbPropList, cbrPropList, index);
        
        int newIndex = 0;
        // With only CBR properties selected, This of the joined class is selected so the database
        // list is never empty; addedThisProperty records that this was done.
        if (!hasDBProperties)
        {
            SelectProp selectProp = new SelectProp(5);
            addChildNode(dbPropList, selectProp, null, newIndex++);
            
            PropertyExp propExp = new PropertyExp(6);
            addChildNode(selectProp, propExp, null, 0);
            
            PropertySpec propSpec = new PropertySpec(11);
            addChildNode(propExp, propSpec, null, 0);
            
            propSpec.setPropertyName("This");
            propSpec.setClassName(classAliasOrNameJoinedToCBR);

            addedThisProperty = true;
        }
        
        
        // we will run through the list of properties building a new one as we go
        // we will skip all the CBR properties and just add in the ones we care about
        
        for (int i = 0; i<numChildren; i++)
        {
            SelectProp selectProp = (SelectProp)cbrPropList.jjtGetChild(i);
            SimpleNode propExp = (SimpleNode)selectProp.jjtGetChild(0);
            SimpleNode propSpec = (SimpleNode)propExp.jjtGetChild(0);
            
            PropertySpec prop = (PropertySpec)propSpec;
            
            String tableName = prop.getClassName();
            if (tableName != null && tableName.length() > 0)
            {
                if (tableName.equalsIgnoreCase(cbrClassAliasOrName))
                    // do skip it
                    continue;
            }
            else
            if (isCBRProperty(prop))
                // skip unqualified CBR properties
                continue;                    
                                                    
            addChildNode(dbPropList, selectProp, null, newIndex++);
        }

    }
    
    /**
     * Recreates the WHERE clause for the new query.
     * This method is called by <code>buildRootNode()</code>.
     * Walks the WHERE clause until it finds a CONTAINS node
     * and replaces it.
     * 
     * @param whereClause
     */
    private void buildWhereClause(WhereClause whereClause, int index)
    {
        if (whereClause == null)
            adHocStmt.throwUnexpectedNode("WHERE CLAUSE. Missing CONTAINS during DB First CBR parsing.");
        // The clause is attached first and then rewritten in place, so the rewrite shows up in the
        // new tree.
        addChildNode(rootNode, whereClause, null, index);

        // Replaces contains clause in WHERE clause.
        if(!removeContentTest(whereClause))
            adHocStmt.throwUnexpectedNode("WHERE CLAUSE. Could not process CONTAINS during DB First CBR parsing.");
    }

    /**
     * Recursive method called by buildWhereClause().
     * Replaces the first content test node (node type 37) found.
     * @param origNode starting node
     * @return true if a content test is found in the tree, and it was replaced.
     */
    private boolean removeContentTest(SimpleNode origNode)
    {
        int numChildren = origNode.jjtGetNumChildren();
        
        for(int i = 0; i < numChildren; i++)
        {
            SimpleNode origChild = (SimpleNode) origNode.jjtGetChild(i);
            
            // Only the first content test found (depth-first, left to right) is replaced; the
            // search stops there.
            if(origChild.getNodeType() == QueryParserTreeConstants.JJTCONTENTTEST)
            {
                replaceContentTestNode(origNode, i);
                return true;
            }
            else if(removeContentTest(origChild))
                return true;
        }
        
        return false;
    }
    
   
    /**
     * Replaces the child node with a NULL_TEST (IS NOT NULL) token.
     * Called by removeContentTest().
     * @param parentNode Current node, the parent of the replaced child
     * @param childIndex Index of the child node to be replaced
     */
    private void replaceContentTestNode(SimpleNode parentNode, int childIndex)
    {
        // NULL_TEST  object after removing CONTENT_TEST.
        NullTest newNullTest = new NullTest(29);
        newNullTest.setNotNull(true);
        // The null test goes in at the content test's index, overwriting that child, so the
        // surrounding boolean structure is unchanged.
        addChildNode(parentNode, newNullTest, null, childIndex);

        // PROPERTY_EXP object
        PropertyExp newPE = new PropertyExp(6);
        addChildNode(newNullTest, newPE, null, 0);

        // PROPERTY_SPEC object
        PropertySpec newPS = new PropertySpec(11);
        newPS.setPropertyName(IndexationProperty);
        newPS.setClassName(classAliasOrNameJoinedToCBR);
        addChildNode(newPE, newPS, null, 0);
    }
    
    /**
     * Recreates the order clause for the new query.
     * This method is called by <code>buildRootNode()</code>.
     * If we are sorting by rank then we should remove it from the list.
     * @param cbrOrderClause The order clause node of the root
     * @param index If the order clause is rebuilt, it always has an index of 3
     * @return 1 if an order clause was added to the new root, otherwise 0
     */
    private int buildOrderClause(OrderClause cbrOrderClause, int index)
    {
        // Without score ordering or a removed rank sort, the original order clause is kept
        // unchanged.
        if (!adHocStmt.orderByScore && !adHocStmt.orderByRankRemoved)
        {
            addChildNode(rootNode, cbrOrderClause, null, index);
            return 1;
        }
        
        // run through the list of order by properties and just add in those that are
        // actual database properties.
        
        // If no database property in the sort list, then the new order by
        // clause node is not created.
        
        int newIndex = 0;
        OrderClause newOrderClause = null;
        
        int count = cbrOrderClause.jjtGetNumChildren();
        for (int i=0; i<count; i++)
        {
            OrderProperty orderProp = (OrderProperty) cbrOrderClause.jjtGetChild(i);

            if (!adHocStmt.isOrderByRankProperty(orderProp))
            {
                // The clause is created lazily, so an order clause with no entries is never added
                // to the tree.
                if (newOrderClause == null)
                {
                    newOrderClause = new OrderClause(47);
                    addChildNode(rootNode, newOrderClause, cbrOrderClause, index);
                }
                addChildNode(newOrderClause, orderProp, null, newIndex++);
            }
        }
        
        // Returning 0 keeps the caller's index where it was, so Options takes slot 3.
        if (newOrderClause == null)
            return 0;
        
        return 1;
        
    }
    
    /**
     * Helper method used by buildClassReference().
     * @param from The node from the parse tree
     * @return true if the from token is for ContentSearch
     */
    private boolean isContentSearchClass(FromClass from)
    {
        // Both class ids are matched case-insensitively.
        if( from.getClassId().equalsIgnoreCase("ContentSearch") || 
            from.getClassId().equalsIgnoreCase("VerityContentSearch"))
            return true;
        
        return false;
    }
    
    /**
     * Helper method used by buildPropertyList().
     * @param prop The node from the parse tree
     * @return true if the property name is a CBR property
     */
    private boolean isCBRProperty(PropertySpec prop)
    {
        if (prop.getPropertyName().equalsIgnoreCase("Rank") ||
            prop.getPropertyName().equalsIgnoreCase("ContentSummary") ||
            prop.getPropertyName().equalsIgnoreCase("QueriedObject"))
            return true;
        
        return false;
    }
    
    /**
     * Adds a node to the parse tree being built, setting the
     * child in its parent and the parent in the child, and copying
     * the original node's text when one is given.
     * @param parent The new parent node
     * @param child The new child node
     * @param origChild The original node, or null
     * @param index The index at which the new child should be added
     */
    private void addChildNode(SimpleNode parent, SimpleNode child, SimpleNode origChild, int index)
    {
        // The child and parent links are set both ways, so tree walks in either direction see the
        // new structure.
        parent.jjtAddChild(child, index);
        child.jjtSetParent(parent);
        
        // Copy the old child's text, up front, so that error recovery during
        // serialization will throw appropriate exceptions.
        if (origChild != null)
            child.setText(origChild.getText());
        
    }
}
