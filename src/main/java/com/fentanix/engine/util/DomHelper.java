package com.fentanix.engine.util;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class DomHelper is used to simplify and consolidate the use of
 * the W3C DOM model.
 */
public class DomHelper
{

  /**
   * Checks the given attribute for a value. If the value is <code>null</code> or
   * an empty string then the returned value is set to <code>null</code>;
   * otherwise the trimmed value is returned.
   * 
   * @param val the value of the attribute
   * @return the nullified value
   */
  private static String nullify( String val )
  {
    // Trimming first makes whitespace-only values count as absent.
    if ( val != null )
      val = val.trim();
    
    if ( val == null || val.length() == 0)
      val = null;

    return val;
  }

  /**
   * Node Type Filters
   * 
   * @return the child nodes that are of type Element
   * @param n the parent node for which to get the list of element nodes
   * @precondition n is not null
   * @postcondition array of nodes is returned
   */
  public static ArrayList<Node> getChildElementNodes( Node n )
  {
    ArrayList<Node> elementNodes = new ArrayList<Node>();
    
    // Only direct children are scanned. Text, comment and other non-element nodes are skipped.
    NodeList nodes = n.getChildNodes();
    int count = nodes.getLength();
    
    for (int ix=0; ix<count; ix++)
    {
      Node node = nodes.item(ix);
      if(node.getNodeType() == Node.ELEMENT_NODE)
      {
        elementNodes.add(node);
      }
    }
    
    return elementNodes;
  }

  public static String getTextContent( Element e )
  {
    return nullify( e.getTextContent() );
  }

  public static Integer getIntAttribute( Element e, String attr )
  {
    // A missing or blank attribute throws EngineRuntimeException. A non-numeric value throws
    // NumberFormatException.
    return Integer.valueOf( verifyParameter( e, attr ) );
  }
  
  public static String getStringAttribute( Element e, String attr,
                                           String[] legalValues )
  {
    return verifyParameter( e, attr, legalValues );
  }
  
  public static String getStringAttribute( Element e, String attr )
  {
    return verifyParameter( e, attr );
  }
    
  public static Boolean getBooleanAttribute( Element e, String attr )
  {
    // Any present value other than "true" (ignoring case) gives FALSE.
    return Boolean.valueOf( verifyParameter( e, attr ) );
  }
  
  public static void validateNodeName( Element e, String expected )
  {
    String name = e.getNodeName();
    // The name comparison ignores case, and a null name always fails. The exception carries both
    // the actual and the expected name.
    if ((name != null) && name.equalsIgnoreCase( expected ))
    {
      return;
    }

    throw new EngineRuntimeException( ExceptionCode.RETRIEVE_SEARCH_INVALID_XML, 
                                 new Object[] { name, expected } );
  }
    
  public static Integer getIntAttributeIfAvailable( Element e, String attr,
                                                    Integer defaultValue )
  {
    // An absent, empty or blank attribute gives defaultValue. A present non-numeric value throws
    // NumberFormatException instead of falling back.
    String val = nullify( e.getAttribute( attr ) );
    if ( val == null )
      return defaultValue;
    
    return Integer.valueOf(val);
  }
  
  public static Double getDoubleAttributeIfAvailable( Element e, String attr,
                                                      Double defaultValue )
  {
    String val = nullify( e.getAttribute( attr ) );
    if ( val == null )
      return defaultValue;
    
    // As with the Integer variant, only an absent or blank value falls back to defaultValue.
    return new Double(val);
  }

  public static String getStringAttributeIfAvailable( Element e, String attr,
                                                      String defaultValue,
                                                      String[] legalValues )
  {
    String val = nullify( e.getAttribute( attr ) );
    if ( val == null )
      return defaultValue;

    // The legal-value check applies only to a present value. defaultValue is returned unchecked.
    verifyAttributeValue( attr, val, legalValues );
    return val;
  }
  
  public static Boolean getBooleanAttributeIfAvailable( Element e, String attr,
                                                        Boolean defaultValue )
  {
    String val = nullify( e.getAttribute( attr ) );
    if ( val == null )
        return defaultValue;
    
    // A present value other than "true" gives FALSE, not defaultValue.
    return Boolean.valueOf(val);
  }

  /**
   * Returns the node with the given name found in the given list.
   */
  public static Node getChildNode( NodeList nodes, String childNodeName )
  {
    // Matching is exact and case-sensitive, and the first match wins. n is reset after each miss,
    // so no match leaves it null.
    Node n = null;
    int count = nodes.getLength();
    for ( int ix=0; ix<count; ix++ )
    {
      n = nodes.item(ix);
      String name = n.getNodeName();
      if ( name != null && name.equals(childNodeName ))
        break;
      n = null;
    }

    if ( n == null )
    {
      throw new EngineRuntimeException( ExceptionCode.RETRIEVE_SEARCH_XML_REQUIRED_ELEMENT_OR_ATTRIBUTE_NOT_PRESENT, 
                                   new Object[] { childNodeName } );
    }
    
    return n;
  }

  /**
   * Returns the node with the given name found in the given list.
   * Compare to getChildNode, it returns null if child does not exist without
   * throwing exception.
   */
  public static Node getChildNodeIfAvailable( NodeList nodes, String childNodeName )
  {
    // Same search as getChildNode, but returns null instead of throwing.
    Node n = null;
    int count = nodes.getLength();
    for ( int ix=0; ix<count; ix++ )
    {
      n = nodes.item(ix);
      String name = n.getNodeName();
      if ( name != null && name.equals(childNodeName ))
        break;
      n = null;
    }

    return n;
  }
     
  public static Node getChildNodeIfAvailable( ArrayList<Node> nodes, String childNodeName )
  {
    Node n = null;
    
    int count = nodes.size();
    
    for ( int ix=0; ix<count; ix++ )
    {
      n = nodes.get(ix);
      String name = n.getNodeName();
    
      if ( name != null && name.equals(childNodeName ))
      {
        break;
      }
      
      n = null;
    }

    return n;
  }

  /**
   * Validate that the given attribute is present on the element with
   * a non-empty value.
   * Validate the value with the optionally given set of legal
   * string values.
   * If any of these tests fail, throw an
   * EngineRuntimeException. 
   */  
  public static String verifyParameter( Element e, String key, String[] legalValues )
  {
    // The DOM returns an empty string for an absent attribute, which nullify turns into null.
    String val = nullify( e.getAttribute( key ) );
    if ( val == null ) 
    {
      throw new EngineRuntimeException( ExceptionCode.RETRIEVE_SEARCH_XML_REQUIRED_ELEMENT_OR_ATTRIBUTE_NOT_PRESENT, 
                                   new Object[] { key } );
    }
    
    verifyAttributeValue( key, val, legalValues );
    return val;
  }

  /**
   * Validate that the given attribute is present on the element with
   * a non-empty value.
   * If not, throw an
   * EngineRuntimeException. 
   */  
  public static String verifyParameter( Element e, String key )
  {
    String val = nullify( e.getAttribute( key ) );
    if ( val == null )
    {
      throw new EngineRuntimeException( ExceptionCode.RETRIEVE_SEARCH_XML_REQUIRED_ELEMENT_OR_ATTRIBUTE_NOT_PRESENT, 
                                   new Object[] { key } );
    }

    return val;
  }


  /**
   * Verifies the given value falls within the given legal values. If the value is
   * not found to be a value in the legal values array, throws an exception. If the 
   * given legal values array is <code>null</code> or empty, then it is simply ignored.
   * 
   * @param attr the name of the attribute
   * @param val the value of the attribute
   * @param legalValues the allowed values, compared ignoring case
   */
  private static void verifyAttributeValue( String attr, String val, String[] legalValues )
  {
    // A null or empty legalValues accepts any value. The comparison ignores case, but the caller
    // gets the value in its original case.
    if ( legalValues != null && legalValues.length > 0 )
    {
      boolean invalid = true;
      int count = legalValues.length;
      
      for ( int ix=0; ix<count; ix++ )
      {
        String legalVal = legalValues[ix];
        if ( val.equalsIgnoreCase( legalVal ) )
        {
          invalid = false;
          break;
        }
      }
     
      if ( invalid )
      {
        throw new EngineRuntimeException( ExceptionCode.RETRIEVE_SEARCH_XML_INVALID_ATTRIBUTE_VALUE, 
                                     new Object[] { val, attr } );
      }
    }
  }

}
