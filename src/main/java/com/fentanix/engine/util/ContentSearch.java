/*
 * Picks a content-search implementation from a search clause's DOM and lets it add its own pieces
 * to a query under construction. The factory creates one of two subclasses, depending on which tag
 * the clause holds, and calls load on it with that element. The decorate methods append fixed
 * select-list and order-by fragments that alias the content table as cs. Subclasses supply the
 * parsing, the FROM and WHERE text, and the connector.
 */
package com.fentanix.engine.util;

import com.fentanix.api.query.SearchTemplateContent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class ContentSearch {
	   public static ContentSearch createContentSearch( Document domDoc, Element searchclause ) {
	        ContentSearch contentSearch = null;
	        NodeList nodes = null; 
	     
	        nodes = searchclause.getElementsByTagName("content"); 
	        // getElementsByTagName matches all descendants, not only direct children, and only
	        // exactly one match counts. A "content" tag is checked first and wins over
	        // "veritycontent". If neither tag appears exactly once, null is returned, so callers
	        // must check for it.
	        if (nodes.getLength() == 1) {
	          Element content = (Element)nodes.item(0);
	          contentSearch = new IBMContentSearch(domDoc);
	          contentSearch.load( content );
	        } else {
	          nodes = searchclause.getElementsByTagName("veritycontent"); 
	          if (nodes.getLength() == 1) {
	            Element veritycontent = (Element)nodes.item(0);
	            contentSearch = new FileNetContentSearch(domDoc);
	            contentSearch.load( veritycontent );
	          }
	        }
	        return contentSearch;
	      }

	      /**
	       * Doubles every single quote so the value can sit inside a quoted SQL literal, e.g.
	       * O'Neil becomes O''Neil.
	       */
	      public String checkForQuotes( String sVal )
	      {
	        StringBuffer buffNewVal = new StringBuffer();
	        char[] charVals = sVal.toCharArray();
	        for (int i = 0; i < charVals.length ; i++ )
	        {
	          buffNewVal.append( charVals[i] );
	          if ( charVals[i] == '\'' )
	          {
	            buffNewVal.append( charVals[i] );
	          }
	        }
	        return buffNewVal.toString();
	      }
	      
	      /**
	       * Each fragment starts with a comma or a space, so it must be appended after the
	       * existing select items or clause.
	       */
	      public void decorateRankingSelectList( StringBuffer buffer )
	      {
	        buffer.append(", cs.rank[content.rank]");
	      }

	      public void decorateContentSummarySelectList( StringBuffer buffer )
	      {
	        buffer.append(", cs.contentsummary[content.contentsummary]");
	      }

	      public void decorateRankingOrderBy( StringBuffer buffer )
	      {
	        buffer.append(" order by cs.rank desc");
	      }

	      public abstract void load( Element contentNode );
          
	      public abstract void mergeTemplateData( SearchTemplateContent content );
	      
	      public abstract boolean supportsRanking();

          /**
           * Subclasses must override this to enable the content-summary decoration.
           */
          public boolean supportsContentSummary()
          {
            return false; // default is false
          }

          /**
           * Decorate the FROM clause of the query for the content search.
           * 
           * @param sb the StringBuffer object containing the statement
           *              to decorate.
           * @param bClassSpecified <code>true</code> if a clause is being
           *                          added to the statement; false, otherwise.
           */
	      public abstract void generateFromClassDecoration(
              StringBuffer sb, boolean bClassSpecified);
          
	      public abstract void generateWhereClause(StringBuffer whereClause);
          
	      public abstract String getContentClauseConnector();
}
