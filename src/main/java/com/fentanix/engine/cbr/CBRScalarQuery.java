package com.fentanix.engine.cbr;

import com.fentanix.engine.metadatacache.ObjectStoreCache;

import java.util.ArrayList;

/**
 * Abstract class that encapsulats a scalar query given a werity query
 * The class is responsible for executing a query of type search score and return the result to a list
 * The class must implement 2 execute methods to either execute 1 item in the list or all values
 */
public abstract class CBRScalarQuery 
{

    /**
     * This class holds no state. Anything prepareSearch receives must be kept by the subclass for
     * the executeScalar calls that follow.
     */
    public CBRScalarQuery() 
	{
	}

    /** Prepare the scalar score query statement  */
    public abstract void prepareSearch(ObjectStoreCache osCache, String searchString, 
			String searchDialect, boolean isFreeText, boolean getSummary, boolean getScore, 
			boolean orderByScore, long timeRemaining) ;


    /** Execute all the scalars */
    public abstract  ArrayList<CBRScalarQueryResult> executeScalar(ArrayList<CBRScalarQueryItem> items);

    
    /** 
     *  Execute one item of scalars
     */
    public abstract  boolean executeScalar(CBRScalarQueryItem item);
    
    
}
