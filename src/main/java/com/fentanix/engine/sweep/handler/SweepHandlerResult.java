/*
 * Records the outcome of sweep handler work on a target: a status code, an optional message and
 * creator, and for deferred results a delay in seconds plus opaque data. allocate builds arrays of
 * results preset to one status, set changes status, message and creator, and defer is the only way
 * to reach DEFERRED.
 */
package com.fentanix.engine.sweep.handler;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

/**
 *
 * SweepHandlerResult.java Holds result of sweep handler processing
 * 
 */
public class SweepHandlerResult
	{
	/**
	 * Status codes; set accepts only 0 through 5, so DEFERRED (6) comes only from defer.
	 */
	public static final int IGNORED = 0;
	public static final int PROCESSED = 1;
	public static final int FAILED = 2;
	public static final int FAILED_NO_RETRY = 3;
    public static final int SELECTED_IN_PREVIEW_COUNTERS_ONLY_MODE = 4;
    public static final int SELECTED_IN_PREVIEW_MODE = 5;
    public static final int DEFERRED = 6;
    
	private int status = IGNORED;
	private String message = null;
	private String creator = null;
	private int deferSeconds = 0;
	private byte[] deferralData = null;
		
	public static SweepHandlerResult[] allocate( int size )
		{ return allocate( size, IGNORED ); }

	public static SweepHandlerResult[] allocate( int size, int status )
		{
		SweepHandlerResult r[] = new SweepHandlerResult[size];
		for ( int i=0; i < size; i++ )
			{
			// Each slot gets its own object, so results can be updated one by one.
			r[i] = new SweepHandlerResult();
			r[i].status = status;
			}
		return r;
		}
    
    public void set( int status )
		{ set( status, null ); }
    
    public void set( int status, String message )
    	{ set( status, message, null ); }
    
	public void set( int status, String message, String creator )
		{
		// Any other value, DEFERRED included, throws E_UNEXPECTED before any field changes.
		if (  status != IGNORED 
			&&  status != PROCESSED 
			&&  status != FAILED 
			&&  status != FAILED_NO_RETRY 
			&&  status != SELECTED_IN_PREVIEW_COUNTERS_ONLY_MODE 
			&&  status != SELECTED_IN_PREVIEW_MODE )
			{
			throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED );
			}

		this.status = status;
		this.message = message;
		// Creators over 80 characters keep only the first 80; a 100-character name keeps indexes 0
		// to 79.
		if (creator != null && creator.length()>80) 
			 this.creator = creator.substring(0, 80);
		else	this.creator = creator;
		
		}

	/**
	 * Leaves message and creator as they were.
	 */
	public void defer( int deferralSeconds, byte[] deferralData )
		{
		this.status = DEFERRED;
		this.deferSeconds = deferralSeconds;
		this.deferralData = deferralData;
		}
	
	public int get()
		{ return status; }
	
	public String getMessage()
		{ return message; }

	public String getCreator()
		{ return creator; }
	
	public int getDeferralSeconds()
	    { return this.deferSeconds; }
	
	public byte[] getDeferralData()
	    { return this.deferralData; }
	
	public String toString()
		{
		return "SweepHandlerResult, status=" + status + ", message=" + message + ", creator=" + creator;
		}
	}

// end of file
