package com.fentanix.engine.retrieve;

import com.fentanix.api.admin.CmSearchFunctionDefinition;
import com.fentanix.api.collection.BinaryList;
import com.fentanix.api.collection.BooleanList;
import com.fentanix.api.collection.DateTimeList;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.Float64List;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.Integer32List;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.engine.SearchFunctionHandler;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.collection.BinaryListImpl;
import com.fentanix.apiimpl.collection.BooleanListImpl;
import com.fentanix.apiimpl.collection.DateTimeListImpl;
import com.fentanix.apiimpl.collection.Float64ListImpl;
import com.fentanix.apiimpl.collection.IdListImpl;
import com.fentanix.apiimpl.collection.Integer32ListImpl;
import com.fentanix.apiimpl.collection.StringListImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.query.parser.CustomFunction;
import com.fentanix.apiimpl.query.parser.Literal;
import com.fentanix.apiimpl.query.parser.Node;
import com.fentanix.apiimpl.query.parser.ObjectExp;
import com.fentanix.apiimpl.query.parser.PropertySpec;
import com.fentanix.apiimpl.query.parser.QueryParserHelper;
import com.fentanix.apiimpl.query.parser.QueryParserTreeConstants;
import com.fentanix.apiimpl.query.parser.SimpleNode;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.handlers.HandlerFactory;
import com.fentanix.engine.util.ActionCache;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.Logger;

import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.HashMap;

/**
 * This class is responsible for processing custom functions.
 * 
 */
public class CustomFunctionProcessor
{
  /**
   * Detail tracing through this logger records the function name as processing starts and the
   * handler's reported name during validation.
   */
  private static Logger logger = Logger.getLogger(CustomFunctionProcessor.class, SubSystem.Search);

  // fields required to process query
  private Id osId = null;
  /**
   * Shared with every nested processor; property arguments are read back from its selection list
   * when evaluate runs.
   */
  private AdHocStatement adHocStmt = null;

  // description of this custom function
  private String functionName = null;
  private CmSearchFunctionDefinition searchFuncDef = null;

  // parameters of the custom function
  private int numParameters = 0;
  /**
   * These arrays are indexed by argument position and sized once in processChildren. paramValues
   * is refilled on each evaluate call, while literal and object-constant slots keep the values set
   * during processing.
   */
  private Class[] paramTypes = null;
  private Object[] paramValues = null;
  private int[] paramNodeTypes = null;
  /**
   * Has entries only for property arguments whose property info resolved; an argument without it
   * has a null type and is never looked up here.
   */
  private HashMap<Integer, Integer> propSelectionMap = null; // map of <paramValue index / selectionList index>
  private HashMap<Integer, CustomFunctionProcessor> customFunctionMap = null; // map of param index / custom function handler

  // return type of this custom function
  private Class returnClassType = null;
  /**
   * Zero means unsupported and validate rejects it, so once process returns this is one of the
   * codes 1 to 8.
   */
  private int returnDataType = 0;
  private Cardinality returnCardinality = Cardinality.SINGLE;

  private SearchFunctionHandler handler;
  /**
   * Read from the handler once in validate, then used for every evaluate call.
   */
  private boolean requiresTransaction = false;

  /**
   * Create an instance of this object. Used to run this custom function.
   * @param ahs parent SELECT statement of this custom function
   */
  protected CustomFunctionProcessor(AdHocStatement ahs)
  {
    // All other state is filled by process, which must run before evaluate or the getters.
    adHocStmt = ahs;
  }
  
  /**
   * Process this custom function.
   * @param custFuncNode syntax structure for this custom function
   */
  protected void process(CustomFunction custFuncNode)
  {
    // check if processing objects is allowed
    if (adHocStmt.returnEngineObjects)
    {
      // Both checks run before the function definition is looked up, so a query returning engine
      // objects or using DISTINCT fails even if the named function does not exist.
      throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.RETRIEVE_CF_OBJECT_RETRIEVAL_NOT_ALLOWED, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, adHocStmt.getAdditionalContext());
    }

    // SELECT DISTINCT is not allowed
    if (adHocStmt.rootNode.isQueryDistinct()) 
    {
      throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.RETRIEVE_CF_DISTINCT_NOT_ALLOWED, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, adHocStmt.getAdditionalContext());
    }

    osId = adHocStmt.objStoreCache.getObjectStoreId();
    // Lookup key joins prefix and name with two colons, e.g. prefix P and name f give P::f.
    functionName = custFuncNode.getFunctionPrefix() + "::" + custFuncNode.getFunctionName();

    // trace the custom function being processed
    if (logger.isDetailTraceEnabled())
      logger.traceDetail("Processing selected custom function: " + functionName);

    // verify function by looking up CmSearchFunctionDefinition object
    searchFuncDef = (CmSearchFunctionDefinition)ActionCache.getActionByFunctionName(osId, functionName);

    if (searchFuncDef == null)
    {
      throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.RETRIEVE_CF_SEARCH_FUNCTION_NOT_FOUND, new Object[] {functionName, adHocStmt.getObjStoreCache().getObjectStoreName()}, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, adHocStmt.getAdditionalContext());
    }

    // Arguments are processed only after the definition is found and enabled, and before validate,
    // because validate hands the collected parameter types to the handler.
    if (!searchFuncDef.get_IsEnabled())
    {
      throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.RETRIEVE_CF_DISABLED, new Object[] {functionName}, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, adHocStmt.getAdditionalContext());
    }

    // process syntax structure of this custom function
    processChildren(custFuncNode);
    
    // validate the type of this custom function
    validate();
  }

  /**
   * Process the children of this custom function. There may be Custom Functions,
   * Property Values, Object References, and/or Literal Values passed to this Custom Function.
   * The Property Values and Object References have to be listed in the SELECT clause. 
   * <br><br>
   * For example: <code>F_CurrentTime(LOWER(d.DocumentTitle))</code>
   *   <br>SELECT d.DocumentTitle, ... 
   *   <br>FROM Document d 
   *   <br>WHERE ...
   * @param custFuncNode syntax structure of this custom function
   */
  private void processChildren(CustomFunction custFuncNode)
  {
    // Arrays are sized by argument count; a call with no arguments gives empty arrays and the
    // handler is validated with an empty type list.
    numParameters = custFuncNode.jjtGetNumChildren();
    paramTypes = new Class[numParameters];
    paramValues = new Object[numParameters];
    paramNodeTypes = new int[numParameters];

    // all children can be a PropertySpec, Literal, or a CustomFunction
    // due to PropertySpec restriction, must verify SELECT list at runtime
    for (int i = 0; i < numParameters; i++)
    {
      Node customFuncChild = custFuncNode.jjtGetChild(i);
      
      // Property expressions may wrap a property, an object expression or a nested custom
      // function; literals sit directly under the function node.
      switch (customFuncChild.getNodeType())
      {
        case QueryParserTreeConstants.JJTPROPERTYEXP : // property expression
          Node propExpChild = customFuncChild.jjtGetChild(0);
          switch (propExpChild.getNodeType())
          {
            case QueryParserTreeConstants.JJTPROPERTYSPEC : // property spec
              processPropertySpec((PropertySpec)propExpChild, i);
              break;
            case QueryParserTreeConstants.JJTOBJECTEXP : // object expression
              processObjectExp((ObjectExp)propExpChild, i);
              break;
            case QueryParserTreeConstants.JJTFUNCTIONEXP : // function expression
              Node functionExpChild = propExpChild.jjtGetChild(0);
              switch (functionExpChild.getNodeType())
              {
                case QueryParserTreeConstants.JJTCUSTOMFUNCTION : // custom function
                  processCustomFunction((CustomFunction)functionExpChild, i);
                  break;
                default :
                  adHocStmt.throwUnexpectedNode(adHocStmt.getErrorLocation((SimpleNode)functionExpChild));
              }
              break;
            default :
              adHocStmt.throwUnexpectedNode(adHocStmt.getErrorLocation((SimpleNode)propExpChild));
          }
          break;
        case QueryParserTreeConstants.JJTLITERAL : // literal
          processLiteral((Literal)customFuncChild, i);
          break;
        default :
          adHocStmt.throwUnexpectedNode(adHocStmt.getErrorLocation((SimpleNode)customFuncChild));
      }
    }
  }

  /**
   * Process a Property Value that is passed as an argument into this custom function.
   * The property must be listed in the SELECT clause.
   * @param node syntax structure of this property
   * @param index index of current parameter
   * @see AdHocStatement#processSelectPropertySpec
   */
  private void processPropertySpec(PropertySpec node, int index)
  {
    // Also set when reached through processObjectExp, so an object-valued property argument is
    // still read from the selection list in evaluate.
    paramNodeTypes[index] = 11; // property spec

    // determine the index of this property in the SELECT list
    SearchSelectedProperty sp = adHocStmt.processSelectPropertySpec(node, node, true);

    // A null result is reported as an invalid query property.
    if (sp == null)
    {
      throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_QUERY_PROPERTY, adHocStmt.getErrorLocation(node), ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, adHocStmt.getAdditionalContext());
    }

    // Without property info the argument keeps a null type and value, no selection index is
    // recorded, and evaluate leaves its value null.
    if (sp.propertyInfo == null)
    {
      paramTypes[index] = null;
      paramValues[index] = null;
    }
    else
    {
      // map index of this custom function parameter to the value of this property
      if (propSelectionMap == null)
        propSelectionMap = new HashMap<Integer,Integer>();
      // The index is taken as the last entry of the selection list, so this relies on
      // processSelectPropertySpec having just added the property there; any selection added in
      // between would shift the mapping.
      propSelectionMap.put(index, adHocStmt.selectionList.size()-1); // map this parameter to the index of this property

      // determine data type of this property.
      // if list or enum, resolve datatype to actual object type
      paramTypes[index] = null;
      int propDataType = sp.propertyInfo.getDataType();
  
      // SINGLE gives the value class, LIST the matching list interface, and ENUM is accepted only
      // for objects. Any other data type or cardinality leaves the type null and the argument is
      // rejected.
      if (sp.propertyInfo.getCardinality() == Cardinality.SINGLE)
      {
        paramTypes[index] = getParameterTypeFromSingletonProp(propDataType);
      }
      else if (sp.propertyInfo.getCardinality() == Cardinality.LIST)
      {
        paramTypes[index] = getParameterTypeFromListProp(propDataType);
      }
      else if (sp.propertyInfo.getCardinality() == Cardinality.ENUM)
      {
        paramTypes[index] = getParameterTypeFromEnumProp(propDataType);
      }
  
      if (paramTypes[index] == null)
        throwBadArgumentDataType(node);
    }
  }

  /**
   * Get the class type of the given property original datatype that has SINGLE cardinality.
   * @param dataType original db type of this property
   * @return class type of an java object that represents this property argument passed into a custom function
   */
  private static Class getParameterTypeFromSingletonProp(int dataType)
  {
      // Codes 1 to 8 match those produced by getDataTypeFromReturnClassType; keep both in step.
      switch(dataType)
      {
        case TypeID.BINARY_AS_INT : // binary
          return byte[].class;
        case TypeID.BOOLEAN_AS_INT : // boolean
          return Boolean.class;
        case TypeID.DATE_AS_INT : // date
          return Date.class;
        case TypeID.DOUBLE_AS_INT : // float64
          return Double.class;
        case TypeID.GUID_AS_INT : // id
          return Id.class;
        case TypeID.LONG_AS_INT : // integer32
          return Integer.class;
        case TypeID.OBJECT_AS_INT : // object
          return IndependentObject.class;
        case TypeID.STRING_AS_INT : // string
          return String.class;
      }
    
    return null;
  }
  
  /**
   * Get the class type of the given property original datatype that has LIST cardinality.
   * @param dataType original db type of this property
   * @return class type of an java object that represents this property argument passed into a custom function
   */
  private static Class getParameterTypeFromListProp(int dataType)
  {
    switch(dataType)
    {
      case TypeID.BINARY_AS_INT : // binary
        return BinaryList.class;
      case TypeID.BOOLEAN_AS_INT : // boolean
        return BooleanList.class;
      case TypeID.DATE_AS_INT : // date
        return DateTimeList.class;
      case TypeID.DOUBLE_AS_INT : // float64
        return Float64List.class;
      case TypeID.GUID_AS_INT : // id
        return IdList.class;
      case TypeID.LONG_AS_INT : // integer32
        return Integer32List.class;
      case TypeID.OBJECT_AS_INT : // object
        // An object-valued LIST property maps to DependentObjectList, which
        // getDataTypeFromReturnClassType does not accept as a return type.
        return DependentObjectList.class;
      case TypeID.STRING_AS_INT : // string
        return StringList.class;
    }
    return null;
  }

  /**
   * Get the class type of the given property original datatype that has ENUM cardinality.
   * @param dataType original db type of this property
   * @return class type of an java object that represents this property argument passed into a custom function
   */
  private static Class getParameterTypeFromEnumProp(int dataType)
  {
    // Only object enumerations are allowed as arguments; an ENUM of any other data type gives null
    // and the caller rejects it.
    switch(dataType)
    {
      case TypeID.OBJECT_AS_INT : // object
        return IndependentObjectSet.class;
    }
    return null;
  }
  
  /**
   * Process a Literal that is passed as an argument into this custom function.
   * @param node syntax structure of this literal
   */
  private void processLiteral(Literal node, int index)
  {
    paramNodeTypes[index] = 50; // literal
    // The value is parsed before the type is checked, so an unknown literal type fails with the
    // datatype mismatch from getLiteralValue rather than the bad argument error.
    paramValues[index] = getLiteralValue(node);
    paramTypes[index] = getParameterTypeFromLiteral(node.getType());
    if (paramTypes[index] == null)
      throwBadArgumentDataType(node);
  }

  /**
   * Get the java object that represents the given literal.
   * @param node syntax structure of this literal
   * @return java object that represents the given literal
   */
  private Object getLiteralValue(Literal node)
  {
    switch(node.getType())
    {
      case 1 : // string
        return node.getText();
      case 2 : // integer
        // Integer.valueOf throws NumberFormatException for text outside the int range, e.g.
        // 2147483648.
        return Integer.valueOf(node.getText());
      case 3 : // double
        return Double.valueOf(node.getText());
      case 4 : // ISO date
        return QueryParserHelper.parseIsoDate(node.getText());
      case 5 : // W3C date
        return QueryParserHelper.parseW3cDate(node.getText());
      case 6 : // boolean
        // Case is ignored: UNKNOWN gives a null value with type Boolean, TRUE gives true, and any
        // other text gives false.
        if (node.getText().compareToIgnoreCase("UNKNOWN") == 0)
          return null;
        if (node.getText().compareToIgnoreCase("TRUE") == 0)
          return Boolean.TRUE;
        else
          return Boolean.FALSE;
      case 7 : // object GUID
        return new Id(node.getText()); 
      default :
        throw new EngineRuntimeException(ExceptionCode.E_DATATYPE_MISMATCH, null, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, adHocStmt.getAdditionalContext());
    }
  }
  
  /**
   * Get the class type of a java object that represents the given literal.
   * @param dataType type of the literal
   * @return class type of the java object that represents the literal
   */
  private static Class getParameterTypeFromLiteral(int dataType)
  {
    // Both date literal forms map to Date; the other cases mirror getLiteralValue.
    switch(dataType)
    {
      case 6 : // boolean
        return Boolean.class;
      case 3 : // double
        return Double.class;
      case 2 : // integer
        return Integer.class;
      case 4 : // ISO date
      case 5 : // W3C date
        return Date.class;
      case 1 : // string
        return String.class;
      case 7 : // object GUID
        return Id.class;
    }
    
    return null;
  }
  
  /**
   * Process an embedded custom function. 
   * <br><br>
   * For example: <code>F_CurrentTime(NetworkAddress(Custom::f::default('Machine A')))</code>
   * <br>In this example, <code>NetworkAddress( ... )</code> is an embedded custom function.
   * @param node syntax structure of this embedded custom function
   */
  private void processCustomFunction(CustomFunction node, int index)
  {
    // Nested processors share the parent's statement, so they pass through the same object and
    // DISTINCT checks and read the same selection list.
    paramNodeTypes[index] = 8; // custom function
    if (customFunctionMap == null)
      customFunctionMap = new HashMap<Integer,CustomFunctionProcessor>();
    
    // process the embedded custom function
    CustomFunctionProcessor cfp = new CustomFunctionProcessor(adHocStmt);
    customFunctionMap.put(index, cfp); // map parameter to handler
    cfp.process(node);
    // The outer handler is validated against the inner function's declared return class, e.g. a
    // nested function returning StringList passes StringList here.
    paramTypes[index] = cfp.returnClassType;
    if (paramTypes[index] == null)
      throwBadArgumentDataType(node);
  }

  /**
   * Process an object expression. Used by search functions that have objects as arguments.
   * There are two types of ObjectExp subtrees: property expression and object GUID.  
   * @param node syntax structure of this expression subtree
   */
  private void processObjectExp(ObjectExp node, int index)
  {
    // One child means a property reference, which must resolve to a single-valued object property;
    // otherwise the node is an object constant whose Id is resolved now.
    if (node.jjtGetNumChildren() == 1)
    {
      // this object is a property value that is listed in the SELECT clause
      PropertySpec propSpec = (PropertySpec)node.jjtGetChild(0);

      // process the actual property spec
      processPropertySpec(propSpec, index);

      if  (paramTypes[index] != IndependentObject.class) // verify the type of this parameter.
        throw new EngineRuntimeException(ExceptionCode.RETRIEVE_PARSE_INVALID_OBJECT_FUNCTION, propSpec.getPropertyName(), ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, adHocStmt.getAdditionalContext());
    }
    else
    {
      // this is an object constant
      paramNodeTypes[index] = 40; // object expression
      // Node type stays 40, so evaluate leaves this value as set here.
      paramTypes[index] = Id.class;
      paramValues[index] = adHocStmt.getObjectExpId(node);
    }
    
    if (paramTypes[index] == null)
        throwBadArgumentDataType(node);
  }

  /**
   * Validate the return type of this custom function.
   */
  private void validate()
  {
    // get the search function handler, which must implement SearchFunctionHandler
    handler = HandlerFactory.getHandler(SearchFunctionHandler.class, searchFuncDef, osId);
    if (logger.isDetailTraceEnabled())
      logger.traceDetail("Search Function getFunctionName() returned: " + handler.getFunctionName());
      
    // validate the custom function
    returnClassType = handler.validate(searchFuncDef, paramTypes);
    returnDataType = getDataTypeFromReturnClassType(returnClassType);
    returnCardinality = getCardinalityFromReturnClassType(returnClassType);

    // Also covers a null return class and list forms outside the supported set, such as
    // DependentObjectList or IndependentObjectSet.
    if (this.returnDataType == 0)  // return type not supported
      throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.RETRIEVE_CF_RETURN_TYPE_NOT_SUPPORTED, new Object[] {returnClassType, functionName}, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, adHocStmt.getAdditionalContext());

    requiresTransaction = handler.requiresTransaction();
  }

  /**
   * Run this custom function and return the result of this custom function.
   * If this custom function contains embedded custom functions, runs those functions first.
   * @return result of this custom function
   */
  protected Object evaluate()
  {
    // Argument values are recomputed on each call: property values from the current selected
    // properties, nested functions by recursion so the innermost run first.
    for (int i = 0; i < numParameters; i++)
    {
      if (paramNodeTypes[i] == 11) // property spec
      {
        if (paramTypes[i] != null)
        {
          // get the property value from the already computed selection list
          int selectionIndex = propSelectionMap.get(i);
          SearchSelectedProperty sp = (SearchSelectedProperty)adHocStmt.getSelectedProperty(selectionIndex);

          Object val = sp.getValue();

          // An object reference is replaced with the full engine object so the handler receives
          // the IndependentObject declared during validation.
          if (paramTypes[i] == IndependentObject.class && val != null && val instanceof ObjectReferenceBase)  // object
            paramValues[i] = EngineObjectFactory.getInstance((ObjectReferenceBase)val); // replace the object reference with the full object
          else
            paramValues[i] = val;
        }
      }
      else if (paramNodeTypes[i] == 8) // custom function
      {
        // run nested custom function
        CustomFunctionProcessor cfp = customFunctionMap.get(i);
        paramValues[i] = cfp.evaluate();
      }
    }

    // invoke custom function handler
    Object returnObj = null;

    if (requiresTransaction)  
    {
      J2EEServerUtil j2EEInstance = J2EEServerUtil.getInstance();
      InTransactionEvaluator ite = new InTransactionEvaluator();
      // The result comes back through the evaluator's field, not through this call's return value.
      j2EEInstance.runInNestedTransaction(ite);  // executes run() from InTransactionEvaluator() inner class.
      returnObj = ite.returnObj;
    }
    else
      returnObj = handler.evaluate(searchFuncDef, paramValues);
    
    // sanity check on the return type
    if (returnObj != null)
    {
      // A null result is returned unchecked. Otherwise implementations are folded to their
      // declared class before the exact comparison, e.g. a StringListImpl counts as StringList and
      // a java.sql.Timestamp as Date.
      Class returnObjType = getReturnObjectType(returnObj);
      if (returnObjType != returnClassType)
        throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.RETRIEVE_CF_BAD_RETURN_OBJECT_TYPE, new Object[] {returnObjType, functionName, returnClassType}, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, adHocStmt.getAdditionalContext());
    }
    
    return returnObj;
  }

  /**
   * Wraps the handler call for runInNestedTransaction; evaluate reads returnObj after the call
   * completes.
   */
  private class InTransactionEvaluator implements PrivilegedExceptionAction
  {
    private Object returnObj;
    
    /**
     * Evaluate the search function inside the nested transaction.
     */
    @Override
    public Object run()
    {
      returnObj = handler.evaluate(searchFuncDef, paramValues);
      return returnObj;
    }
  }

  // ///////////////////////////////////////////////////////////////////////
  //
  // Data Type methods
  //
  // ///////////////////////////////////////////////////////////////////////

  /**
   * Get class type of the given object.
   * @param o input object
   * @return class type of the input object
   */
  private static Class getReturnObjectType(Object o)
  {
    // List implementation classes are checked alongside their interfaces so either form maps to
    // the interface class used in validation.
    if (o instanceof String)
      return String.class;
    if (o instanceof Integer)
      return Integer.class;
    if (o instanceof Double)
      return Double.class;
    if (o instanceof Boolean)
      return Boolean.class;
    if (o instanceof Date)
      return Date.class;
    if (o instanceof Id)
      return Id.class;
    if (o instanceof byte[])
      return byte[].class;

    // RepositoryIdentity is accepted as an object result alongside IndependentObject.
    if (o instanceof IndependentObject || o instanceof RepositoryIdentity)
      return IndependentObject.class;
    
    if (o instanceof StringList || o instanceof StringListImpl)
      return StringList.class;
    if (o instanceof Integer32List || o instanceof Integer32ListImpl)
      return Integer32List.class;
    if (o instanceof Float64List || o instanceof Float64ListImpl)
      return Float64List.class;
    if (o instanceof BooleanList || o instanceof BooleanListImpl)
      return BooleanList.class;
    if (o instanceof BinaryList || o instanceof BinaryListImpl)
      return BinaryList.class;
    if (o instanceof DateTimeList || o instanceof DateTimeListImpl)
      return DateTimeList.class;
    if (o instanceof IdList || o instanceof IdListImpl)
      return IdList.class;
    
    // Any other type returns its own class, which never equals a supported return class, so
    // evaluate reports a bad return type.
    return o.getClass();  // error case
  }
  
  /**
   * Get the data type from the given class type.
   * @return data type of the given return type
   */
  private static int getDataTypeFromReturnClassType(Class returnType)
  {
    // Lists share the code of their element type, e.g. String and StringList both give 8, and
    // cardinality tells them apart. Zero marks an unsupported class.
    if (returnType == String.class)
      return TypeID.STRING_AS_INT; // string
    if (returnType == Integer.class)
      return TypeID.LONG_AS_INT; // integer32
    if (returnType == Double.class)
      return TypeID.DOUBLE_AS_INT; // float64
    if (returnType == Boolean.class)
      return TypeID.BOOLEAN_AS_INT; // boolean
    if (returnType == Date.class)
      return TypeID.DATE_AS_INT; // date
    if (returnType == Id.class)
      return TypeID.GUID_AS_INT; // id
    if (returnType == byte[].class)
      return TypeID.BINARY_AS_INT; // binary
    if (returnType == IndependentObject.class)
      return TypeID.OBJECT_AS_INT; // object
    
    if (returnType == StringList.class)
      return TypeID.STRING_AS_INT; // string
    if (returnType == Integer32List.class)
      return TypeID.LONG_AS_INT; // integer32
    if (returnType == Float64List.class)
      return TypeID.DOUBLE_AS_INT; // float64
    if (returnType == BooleanList.class)
      return TypeID.BOOLEAN_AS_INT; // boolean
    if (returnType == BinaryList.class)
      return TypeID.BINARY_AS_INT; // binary
    if (returnType == DateTimeList.class)
      return TypeID.DATE_AS_INT; // date
    if (returnType == IdList.class)
      return TypeID.GUID_AS_INT; // id
    
    return 0;  // error case
  }

  /**
   * Get the cardinality from the given class type.
   * @return cardinality of the given return type
   */
  private static Cardinality getCardinalityFromReturnClassType(Class returnType)
  {
    // Any class not listed, including unsupported ones, gives LIST; validate rejects unsupported
    // classes through the zero data type.
    if (returnType == String.class)
      return Cardinality.SINGLE;
    if (returnType == Integer.class)
      return Cardinality.SINGLE;
    if (returnType == Double.class)
      return Cardinality.SINGLE;
    if (returnType == Boolean.class)
      return Cardinality.SINGLE;
    if (returnType == Date.class)
      return Cardinality.SINGLE;
    if (returnType == Id.class)
      return Cardinality.SINGLE;
    if (returnType == byte[].class)
      return Cardinality.SINGLE;
    if (returnType == IndependentObject.class)
      return Cardinality.SINGLE;
    
    return Cardinality.LIST;
  }
  
  /**
   * Throw an exception that this parameter of this custom function is invalid.
   * @param node syntax structure of invalid parameter
   */
  private void throwBadArgumentDataType(SimpleNode node)
  {
    // Always throws, so code after a call to this method is never reached.
    throw  new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.RETRIEVE_CF_DATATYPE_NOT_SUPPORTED, new Object[] {node.getText(), functionName}, ExceptionContext.DB_ERROR_ADDITIONAL_CONTEXT, adHocStmt.getAdditionalContext());
  }
  
  /**
   * Get the data type of this custom function.
   * @return data type of this custom function
   */
  protected int getDataType()
  {
    return returnDataType;
  }

  /**
   * Get the function name of this custom function.
   * @return function name of this custom function
   */
  protected String getFunctionName()
  {
    return functionName;
  }

  /**
   * Get the cardinality of this custom function.
   * @return cardinality of this custom function
   */
  protected Cardinality getCardinality()
  {
    return returnCardinality;
  }
}
