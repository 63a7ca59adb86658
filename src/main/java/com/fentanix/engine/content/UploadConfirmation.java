package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Keeps a pool of connections to a confirmation server, one list per "host:port" key, and sends
 * one file confirmation request per call, reading back one reply. An instance holds per-call
 * failure state and no lock of its own, so only one caller should use it between getInstance and
 * release.
 */
public class UploadConfirmation
{
  private static final Logger logger = Logger.getLogger(UploadConfirmation.class,
                                                        SubSystem.ContentStorage);
  /**
   * Every read and write of cache and nextInstanceId happens inside a synchronized block on this
   * constant.
   */
  private static final String classLock = "$UploadConfirmation";
  private static long nextInstanceId = 1;
  /**
   * Maps "host:port" to a LinkedList of idle instances. A list is created on the first getInstance
   * for its key and is never removed.
   */
  private static HashMap cache = new HashMap();
  
  private String clsnm = null;
  private long instanceId = 0;
  private boolean connected = false;
  private String hostName = null;
  private int port = 0;
  private int retryCount = 0;
  private int retryDelayMs = 0;
  private int packetSize = 0;

  private String rsvpFailureText = "";
  private int rsvpFailureCode = 0;
  private long rsvpFileLength = 0;
  
  private UploadConfirmationIO uploadIO = null;
  
  private String pchName = "Content Confirmation";
  private String pchGroupName = "";
  private Event pchFailures = null;
  private Event pchExceptions = null;

  
  
  protected static boolean isEnabled(Id storageAreaId)
  {
    boolean log = logger.isDetailTraceEnabled();
    
    if (log)
    {
      logger.traceDetail("UploadConfirmation.isEnabled, area id=" + storageAreaId);
    }
    
    // There is one switch per storage area, e.g. "Content.ConfirmationEnabled.<area id>". If the
    // value is absent, confirmation is disabled.
    String key = "Content.ConfirmationEnabled." + storageAreaId.toString();
    if (ConfigValueLookup.getValueAsBoolean(key, false))
    {
      if (log)
      {
        logger.traceDetail("Content confirmation is enabled for area=" + storageAreaId);
      }
      return true;
    }
    
    return false;
  }
  
  
  protected static UploadConfirmation getInstance(Id storageAreaId)
  {
    boolean log = logger.isDetailTraceEnabled();
    
    if (log)
    {
      logger.traceDetail("UploadConfirmation.getInstance, area id=" + storageAreaId);
    }
    
    /*
    get the host and port from ConfigVal.  I return localhost if it's not configured so you 
    don't get an NPE if it's not configured.
    */
    String key = "Content.ConfirmationHost." + storageAreaId.toString();
    // An unset host and port fall back to localhost and 3724, so an area with confirmation enabled
    // but no endpoint still gets an instance.
    String hostName = ConfigValueLookup.getValue(key, "localhost");
    
    
    key = "Content.ConfirmationPort." + storageAreaId.toString();
    int port = ConfigValueLookup.getValueAsInt(key, 3724);
    
    // A bad endpoint is only traced here. The instance is still built, and the problem surfaces
    // when connect() opens the socket.
    if (hostName == null || hostName.length() <= 0 || port <= 0)
    {
    	
    	/*
    	in this case a failure to get a valid host+port isn't fatal.  I may want this event for a 
    	*level 5 trace* instead of just the detail trace.
    	*/
    	if (log)
    	{
    		logger.traceDetail("content confirmation host and port are not configured for this storage area " + storageAreaId + ", hostName=" + hostName + ", port=" + port);
    	}
    }
    
    // These three settings are global, not per storage area.
    int retryCount = ConfigValueLookup.getValueAsInt("Content.Confirmation.RetryCount", 5);
    int retryDelay = ConfigValueLookup.getValueAsInt("Content.Confirmation.RetryDelayMs", 100);
    int packetSize = ConfigValueLookup.getValueAsInt("Content.Confirmation.PacketSize", UploadConfirmationRequest.defaultPacketSize);
    
    return getInstance(storageAreaId, hostName, port, retryCount, retryDelay, packetSize);
  }
  
  
  
  protected static UploadConfirmation getInstance(
                                                  Id storageAreaId, 
                                                  String hostName, 
                                                  int port,
                                                  int retryCount,
                                                  int retryDelayMs,
                                                  int packetSize
                                                 )
  {
    boolean log = logger.isDetailTraceEnabled();
    
    // Pool key, e.g. "localhost:3724". Only host and port choose a pooled instance, so a cached
    // one keeps the storage area, retry and packet settings of the call that created it.
    String key = hostName + ":" + Integer.toString(port);
    
    if (log)
    {
      logger.traceDetail("UploadConfirmation.getInstance, key=" + key);
    }

    UploadConfirmation uc = null;
    long newInstanceId = 0;
    
    synchronized (classLock)
    {
      LinkedList iList = (LinkedList)cache.get(key);
      
      if (iList == null)
      {
        if (log)
        {
          logger.traceDetail("allocate a new instance list for this host+port:" + key);
        }
        
        iList = new LinkedList();
        cache.put(key, iList);
      }
      else
      {
        if (log)
        {
          logger.traceDetail("found the instance list for this host+port:" + key);
        }
      }
      
      
      /*
      try to get an object from the instance list.  if it's empty, we'll fall through and
      allocate a new instance.
      */
      if (iList.size() > 0)
      {
        // release adds to the head and this takes from the tail, so the instance idle longest is
        // reused first.
        uc = (UploadConfirmation)iList.removeLast();
      }
      else
      {
        // The id is taken under the lock so it is unique, while the object itself is built outside
        // the lock. A new instance enters the list only when release returns it.
        newInstanceId = nextInstanceId++;
      }
    }//synch
    
    /*
    if I reach this point, then if I got an object from the list, then uc is set.  if I
    got a null object, then it's up to me to allocate a new instance.
    */
    if (uc != null)
    {
      if (log)
      {
        logger.traceDetail("return cached instance to caller=" + uc.getInstanceId());
      }
      return uc;
    }
    

    /*
    instance list was empty so we get to allocate a new one.
    */
    uc = new UploadConfirmation(newInstanceId, 
                                storageAreaId,
                                hostName, 
                                port,
                                retryCount, 
                                retryDelayMs,
                                packetSize
                               );
    
    if (log)
    {
      logger.traceDetail("allocated a new instance=" + uc.getInstanceId());
    }
      
    return uc;
  }


  
  /*
  this version doesn't throw an exception so it can be called from a finally block.
  */
  protected static void releaseNoException(UploadConfirmation uc, boolean returnToCache)
  {
    try
    {
      release(uc, returnToCache);
    }
    catch (Throwable t)
    {
      // Any Throwable, including one from disconnect, is logged and dropped here.
      logger.traceDetail("UploadConfirmation.release threw exception: " + t.getLocalizedMessage());
    }
  }
  
  private static void release(UploadConfirmation uc, boolean returnToCache)
  {
    boolean log = logger.isDetailTraceEnabled();
    
    // This must rebuild the same key getInstance used, from the instance's own host and port.
    String key = uc.getHostName() + ":" + Integer.toString(uc.getPort());
    
    if (log)
    {
      logger.traceDetail("UploadConfirmation.release, returnToCache=" + returnToCache + 
                            ", instanceId=" + uc.getInstanceId() + 
                            ", key=" + key
                        );
    }
    
    // A pooled instance is not disconnected, so its socket stays open for the next getInstance.
    if (returnToCache == true)
    {
      synchronized (classLock)
      {
        LinkedList iList = (LinkedList)cache.get(key);
        
        if (iList == null)
        {
          // A missing list means this key never went through getInstance. The instance then falls
          // through to disconnect.
          logger.warn("didn't find the UploadConfirmation list for this key:" + key);
        }
        else
        {
          /*
          I return the request to the cached instances by adding it back to the head
          of the list.  null out the object so I don't disconnect() anything.
          */
          iList.addFirst(uc);
          uc = null;
        }
      }    //synch
    }
    
    /*
    we fall here if returnToCache was false, or if an error occured.  if the 
    uc object is null, then nothing I have to do to disconnect().
    */
    if (uc != null)
    {
      if (log)
      {
        logger.traceDetail("disconnect, instanceId=" + uc.getInstanceId());
      }
      uc.disconnect();
    }
  }
  
  
  protected UploadConfirmation(long instanceId, 
                               Id storageAreaId,
                               String hostName, 
                               int port,
                               int retryCount, 
                               int retryDelayMs,
                               int packetSize
                              )
  {
      clsnm = "UploadConfirmation(" + instanceId + ").";
    this.instanceId = instanceId;
    this.hostName = hostName;
    this.port = port;
    this.retryCount = retryCount;
    this.retryDelayMs = retryDelayMs;
    this.packetSize = packetSize;
    
    if (logger.isDetailTraceEnabled())
    {
      logger.traceDetail(clsnm + "constructor, instanceId=" + instanceId);
    }
    
    /*
    pch identification info when running on a server
    */
    pchGroupName = storageAreaId.toString() + "-" + hostName + ":" + port;
    
    // Both counters are looked up once per instance under the group "<area id>-<host>:<port>",
    // e.g. "<id>-localhost:3724".
    pchFailures = PCH.lookupEventByServerCategory(pchName, pchGroupName, "Confirmation Failure Count");
    pchExceptions = PCH.lookupEventByServerCategory(pchName, pchGroupName, "Confirmation Exception Count");
  }
  
  
  protected long getInstanceId()
  {
    return instanceId;
  }

  protected String getHostName()
  {
    return hostName;
  }

  protected int getPort()
  {
    return port;
  }

  protected int getRetryCount()
  {
    return retryCount;
  }

  protected int getRetyDelayMs()
  {
    return retryDelayMs;
  }

  protected int getPacketSize()
  {
    return packetSize;
  }

  /*
  after calling sendFileConfirmation and getting a 'false' return value, use
  these getters to get information about the failure.
  */
  protected int getFailureCode()
  {
    return rsvpFailureCode;
  }
  
  protected String getFailureText()
  {
    return rsvpFailureText;
  }

  protected long getFailureFileLength()
  {
    return rsvpFileLength;
  }


  
  
  
  
  protected Duration getPchDuration()
  {
    /*
    if no pch processing, just return now.
    */
    if (PCH.isRunning == false)
    {
      return null;
    }
    
    // This is looked up on every call, unlike the two event counters, which are held from
    // construction.
    Duration pchConfirmation = PCH.lookupDurationByServerCategory(pchName, pchGroupName, 
                                                                 "Content Elements Confirmed", 
                                                                 "Duration");
    return pchConfirmation;
  }
  

  protected Event getPchFailures()
  {
    /*
    if no pch processing, just return now.
    */
    if (PCH.isRunning == false || pchFailures == null)
    {
      return null;
    }

    return pchFailures;
  }
  
  
  protected Event getPchExceptions()
  {
    /*
    if no pch processing, just return now.
    */
    if (PCH.isRunning == false || pchExceptions == null)
    {
      return null;
    }

    return pchExceptions;
  }
  
  



  
  
  
  protected void connect()
  {
    boolean log = logger.isDetailTraceEnabled();
    
    if (log)
    {
      logger.traceDetail(clsnm + "connect, " + 
                            "hostName=" + hostName + 
                            ", port=" + port + 
                            ", connected=" + connected);
    }
    
    // Calling connect on a connected instance does nothing, so each user of a pooled instance can
    // call it.
    if (connected)
    {
      return;
    }
    
    
    /*
    open the socket connection to the upload confirmator.  if that works, then set the
    connected flag.
    */
    try
    {
      Socket socket = new Socket(hostName, port);
      if (log)
      {
        logger.traceDetail(clsnm + "connect, success!");
      }

      // This is reached only after the socket opens. A failed open leaves connected false and is
      // rethrown as an EngineRuntimeException.
      uploadIO = new UploadConfirmationIO(socket, packetSize);
      connected = true;
    }
    catch (IOException e)
    {
      logger.error("Failed to connect to upload confirmation socket" + 
                   ", hostName=" + hostName +
                   ", port=" + port,
                   e
                  );
      throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR, e);
    }
    
        
    /*
    do a simple handshake.
    */
    UploadConfirmationRequest request = new UploadConfirmationRequest(0);
    // No reply is read for the handshake. The next read on this socket happens in
    // sendFileConfirmation.
    uploadIO.writeRequest(request);

    if (log)
    {
      logger.traceDetail(clsnm + "connect, sent handshake");
    }
    
    return;
  }
  
  
  
  protected void disconnect()
  {
    boolean log = logger.isDetailTraceEnabled();
    
    if (log)
    {
      logger.traceDetail(clsnm + "disconnect, connected=" + connected);
    }
    
    if (connected == false)
    {
      return;
    }
    
    // Cleared before any write, so if the termination write or the close throws, a later
    // disconnect returns at once instead of repeating it.
    connected = false;
    
    
    /*
    do a simple termination, so the other process knows we're going down and isn't likely
    to get a EOF exception.
    */
    try
    {
      UploadConfirmationRequest request = new UploadConfirmationRequest();
      request.terminateRequest();
      uploadIO.writeRequest(request);

      if (log)
      {
        logger.traceDetail(clsnm + "connect, sent termination");
      }
    }
    finally
    {
      uploadIO.disconnect();
      uploadIO = null;
    }
    
    return;
  }
  
  

  
  /*
  send the filename to the socket and wait for the response.  returns true if the file
  was confirmed, otherwise false.
  
  if this function returns false, then the following getters can be called to report
  the error:
    getFailureCode()
    getFailureText()
    getFailureFileLength()
  */
  protected boolean sendFileConfirmation(Id storageAreaId, String filename, long fileLength)
  {
    boolean log = logger.isDetailTraceEnabled();
    
    if (log)
    {
      logger.traceDetail(clsnm + "sendFileConfirmation, filename=" + filename +
                                   ", fileLength=" + fileLength
                        );
    }
    
    
    /*
    initialize the error information returned from the confirmator.  this information
    can be queried after we return to report bad news to the caller.
    */
    this.rsvpFailureCode = 0;
    this.rsvpFailureText = "";
    this.rsvpFileLength = 0;

    
    /*
    send the request to the confirmator, wait for the response (a RSVP), and return a
    boolean to the caller.
    */
    UploadConfirmationRequest uc = new UploadConfirmationRequest(storageAreaId, 
                                                                 filename, 
                                                                 fileLength, 
                                                                 null
                                                                 );
    // connect() must have been called first, since uploadIO is null before it and after
    // disconnect. Proof bytes are always sent as null here.
    uploadIO.writeRequest(uc);
  

    if (log)
    {
      logger.traceDetail(clsnm + "sendFileConfirmation, sent request");
    }
    
    
    // Blocks until a full packet arrives. EOF or an unreadable packet becomes an
    // EngineRuntimeException, not a false return.
    UploadConfirmationRequest rsvp = uploadIO.readRequest();
   
    
    if (log)
    {
      logger.traceDetail(clsnm + "sendFileConfirmation, rsvp=" + rsvp.toString());
    }
    
    if (rsvp.getSuccess() == true)
    {
      return true;
    }
    
    /*
    the confirmator had an error of some kind.  slam the error information into local 
    members that can be queried.
    */
    rsvpFailureCode = rsvp.getFailureCode();
    rsvpFailureText = rsvp.getFailureText();
    // On failure this is the file length reported in the reply, not the fileLength passed in.
    rsvpFileLength = rsvp.getFileLength();    //success = false
    
    return false;
  }
}
