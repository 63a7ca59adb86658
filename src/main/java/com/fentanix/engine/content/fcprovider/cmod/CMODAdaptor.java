package com.fentanix.engine.content.fcprovider.cmod;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;
import com.ibm.edms.od.ODApplicationGroup;
import com.ibm.edms.od.ODApplicationGroupField;
import com.ibm.edms.od.ODConfig;
import com.ibm.edms.od.ODConstant;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODHit;
import com.ibm.edms.od.ODHitProperties;
import com.ibm.edms.od.ODServer;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * provide adaptor interface to CMOD
 */
public class CMODAdaptor
{
  private static final Logger logger = Logger.getLogger(CMODAdaptor.class,
      SubSystem.FixedContentProvider);

  // -- P8 application name used when registering with ODWEK
  private static final String APPLICATION_NAME = "P8-CEMP";

  // -- default CMOD constants passed to ODWEK unless overridden
  //    - AFP viewer argument (default is NATIVE)
  protected static final String CMOD_PARAMS_DEFAULT_AFPVIEWER = ODConstant.NATIVE;
  //    - LINE viewer argument (default is ASCII)
  protected static final String CMOD_PARAMS_DEFAULT_LINEVIEWER = ODConstant.ASCII;
  //    - METAVIEWER argument (default is NATIVE)
  protected static final String CMOD_PARAMS_DEFAULT_METAVIEWER = ODConstant.NATIVE;

  // -- FCD ownership of the FixedDevice associated with this class
  private Id fixedDeviceId = null;

  // -- configuration parameters used to connect to CMOD server
  private CMODParams cmodParams = null;

  // -- reconnectNeeded is set to true if connection was lost to CMOD server
  private boolean reconnectNeeded = false;

  // -- name used to identify the CMOD connection in PCH (i.e. servername:serverport)
  private String pchGroupName = "";

  // -- active connection to ODServer
  private ODServer odServer = null;

  // -- configuration properties used with ODServer
  private ODConfig odConfig = null;

  // -- cache of ODFolders used to recreate HITs, keyed by application group id
  private HashMap retrievalFolders = new HashMap();

  // -- descriptive info on the ODWEK ODServer connection
  private String serverInfo = "";

  /**
   * initialize a new CMOD adaptor to interact with a single CMOD server
   * @param fxId - the id of the fixed device served by this instance
   */
  public CMODAdaptor(Id fxId)
  {
    // No connection is made here. odServer stays null until connect.
    fixedDeviceId = fxId;
  }

  @Override
  public String toString()
  {
    // This appears in every exception's context arguments. serverInfo is empty before the first
    // logon and after a disconnect.
    return "CMODAdaptor: " + fixedDeviceId.toString() + " : " + serverInfo;
  }

  /**
   * connect to the CMOD server automatically for a provided CMODParams
   * @param params - the configuration parameters defining the connection to CMOD
   */
  protected void connect(CMODParams params)
  {
    // connect builds the config, creates and initializes the server, optionally sets the port,
    // then logs on. Fields are assigned only after logon succeeds, so a failure leaves them as
    // they were.
    boolean islog = logger.isDetailTraceEnabled();
    if (islog)
      logger.traceDetail("connect: " + params.servername);

    // -- Check the ODWEK directories first and fall back to null if not found

    // -- ODWEK trace directory
    String traceDir = params.traceDir;
    // A missing directory is passed to ODConfig as null rather than failing the connect. Only
    // existence is checked.
    if (traceDir != null)
    {
      File f = new File(traceDir);
      if ( !f.exists())
      {
        traceDir = null;
        logger.traceDetail("ODWEK traceDir doesn't exist, setting to null: "
            + params.traceDir);
      }
    }

    // -- ODWEK temporary directory
    String tempDir = params.tempDir;
    if (tempDir != null)
    {
      File f = new File(tempDir);
      if ( !f.exists())
      {
        tempDir = null;
        logger.traceDetail("ODWEK tempDir doesn't exist, setting to null: "
            + params.tempDir);
      }
    }

    // -- ODWEK applet directory
    String appletDir = params.appletDir;
    if (appletDir != null)
    {
      File f = new File(appletDir);
      if ( !f.exists())
      {
        appletDir = null;
        logger.traceDetail("ODWEK appletDir doesn't exist, setting to null: "
            + params.appletDir);
      }
    }

    // -- temporary PCH name for exception handling
    String tmpPCHName = params.servername + ":" + params.serverport;

    // --  assemble the application defined ODConfig properties for P8
    Properties props = new Properties();
    // Later puts win, so a configured entry with the same key replaces this value.
    props.put(ODConfig.P8_APPLICATION, "1");
    // -- input properties atre in k,v comma delimited pair - parse and add
    //    optional ODConfig properties to the ODConfig
    for (int i = 0; i < params.odConfigProps.size(); i++)
    {
      // Each entry must be exactly "key,value". Entries such as "a,b,c" or "key" are skipped
      // without notice. So is "key,", because split drops the trailing empty string and leaves one
      // part.
      String[] pair = params.odConfigProps.get(i).split(",");
      if ((pair != null) && (pair.length == 2))
      {
        props.put(pair[0], pair[1]);
        if (islog)
          logger.traceDetail("added property to ODConfig: " + pair[0] + "=" + pair[1]);
      }
    }

    // -- mark progress in connection sequence to mitigate what failed
    String excpTxt = null;

    // -- server to terminate if the connect does not complete
    ODServer initSrvr = null;

    // -- finally, connect to the CMOD server
    try
    {
      // -- create the ODConfig
      excpTxt = "new ODConfig";
      // Each step sets excpTxt before it runs. The catch can then name the failed step in the
      // exception and in the PCH failure event, e.g. "ODWEK new ODConfig Failures".
      ODConfig cfg = new ODConfig(params.afpViewer, params.lineViewer, params.metaViewer,
          params.maxHits, appletDir, params.language, tempDir, traceDir,
          params.traceLevel, props);
      logger.traceDetail("created ODConfig class instance");

      // -- create an ODServer instance
      excpTxt = "new ODServer";
      ODServer srvr = new ODServer(cfg);
      if (islog)
        logger.traceDetail("created ODServer class instance");

      // -- initialize the ODServer
      excpTxt = "ODServer.initialize";
      srvr.initialize(APPLICATION_NAME);
      initSrvr = srvr;
      if (islog)
        logger.traceDetail("ODWEK ODServer.initialize");

      // -- set the server port
      if (params.serverport != 0)
      {
        // A port of 0 keeps the ODServer default port.
        excpTxt = "ODServer.setPort";
        srvr.setPort(params.serverport);
        if (islog)
          logger.traceDetail("ODWEK ODServer.setPort: " + params.serverport);
      }

      // -- logon to the server
      excpTxt = "ODServer.logon";
      Duration elp = null;

      // The logon timer is keyed by the configured servername:serverport because pchGroupName is
      // only built after logon. pchGroupName uses the name and port the server reports, which may
      // differ from the configured ones.
      if (PCH.isRunning)
      {
        elp = com.fentanix.apiimpl.smm.PCH.lookupDurationByServerCategory(
            "CMOD FCD",
            tmpPCHName,
            "ODWEK ODServer.logon Calls",
            "Duration");
        elp.start();
      }

      srvr.logon(params.servername, params.username, params.password);

      stopPCHDuration(elp);

      if (islog)
        logger.traceDetail("ODWEK ODServer.logon: " + srvr.getServerName() + " : "
            + srvr.toString());
      // -- keep a reference to the config
      this.odConfig = cfg;

      // -- keep a reference to the server
      this.odServer = srvr;

      // -- keep a reference to the params, retain existing entity
      if (this.cmodParams == null)
      {
        // The first params object given to connect is kept for the life of the adaptor. A
        // reconnect passes that same object back in, and a later connect with different params
        // does not replace it.
        this.cmodParams = params;
      }

      // -- the server session is viable
      this.reconnectNeeded = false;

      // -- update the server info for troubleshooting
      this.serverInfo = odServer.getServerName() + " : " + odServer.toString();

      // -- create the unique name for the logon group
      this.pchGroupName = odServer.getServerName() + ":" + odServer.getPort();

      // -- increment the logon count for this CMOD server
      if (PCH.isRunning)
      {
        // There is one increment per successful logon. Disconnect decrements the same
        // pchGroupName, so the meter tracks open sessions per server.
        Meter mtr = com.fentanix.apiimpl.smm.PCH.lookupMeterByServerCategory(
            "CMOD FCD",
            pchGroupName,
            "Active CMOD Logon Sessions");
        mtr.incrementValue();
      }
    }
    catch (ODException oe)
    {
      // Logon failures never set reconnectNeeded, and they are counted under the configured server
      // name and port.
      handleODException(oe, excpTxt, false, tmpPCHName);

      throw new EngineRuntimeException(oe,
          ExceptionCode.CONTENT_FCP_CONNECTION_FAILED,
          null,
          ExceptionContext.CONTENT_FCP_CMOD_LOGON_FAILED,
          new Object[] { params.servername, new Integer(params.serverport),
              params.username, toString(), excpTxt });
    }
    catch (Exception e)
    {
      handleODException(e, excpTxt, false, tmpPCHName);

      throw new EngineRuntimeException(e,
          ExceptionCode.CONTENT_FCP_CONNECTION_FAILED,
          null,
          ExceptionContext.CONTENT_FCP_CMOD_LOGON_FAILED,
          new Object[] { params.servername, new Integer(params.serverport),
              params.username, toString(), excpTxt });
    }
    finally
    {
      // -- release an initialized server that did not become the active connection
      if (initSrvr != null && initSrvr != this.odServer)
      {
        try
        {
          initSrvr.terminate();
        }
        catch (Exception te)
        {
          logger.traceDetail("failed calling ODServer.terminate - ignored");
        }
      }
    }

    if (islog)
      logger.traceDetail("made connection to CMOD server: " + this.serverInfo);
  }

  /**
   * disconnect the CMOD server connections
   */
  protected void disconnect()
  {
    boolean islog = logger.isDetailTraceEnabled();
    if (islog)
      logger.traceDetail("disconnect");

    // This is a no-op when never connected.
    if (odServer == null)
    {
      return;
    }

    // -- remove any cached ODFolder objects
    clearODFolderCache();

    // The folder cache was emptied above before logoff, so no folder from this session survives
    // into the next connect.
    String excpTxt = null;
    try
    {
      excpTxt = "ODServer.logoff";
      Duration elp = getPCHDuration("ODWEK ODServer.logoff Calls");

      odServer.logoff();

      stopPCHDuration(elp);

      if (islog)
        logger.traceDetail("ODWEK ODServer.logoff: " + this.serverInfo);

      excpTxt = "ODServer.terminate";
      elp = getPCHDuration("ODWEK ODServer.terminate Calls");

      odServer.terminate();

      stopPCHDuration(elp);

      if (islog)
        logger.traceDetail("ODWEK ODServer.terminate");

      // State is cleared only when both logoff and terminate succeed. If either throws, odServer
      // stays set and the session meter is not decremented.
      odServer = null;
      odConfig = null;
      serverInfo = "";

      if (PCH.isRunning)
      {
        Meter mtr = com.fentanix.apiimpl.smm.PCH.lookupMeterByServerCategory(
            "CMOD FCD",
            this.pchGroupName,
            "Active CMOD Logon Sessions");
        // This uses the group name from the last successful connect.
        mtr.incrementValue( -1l);
      }

    }
    catch (Exception e)
    {
      // Logoff failures are counted but never mark a reconnect as needed.
      handleODException(e, excpTxt, false, pchGroupName);
      throw new EngineRuntimeException(e,
          ExceptionCode.CONTENT_FCP_LOGOFF_FAILED,
          null,
          ExceptionContext.CONTENT_FCP_CMOD_LOGOFF_FAILED,
          new Object[] { cmodParams.servername, new Integer(cmodParams.serverport),
              cmodParams.username, toString(), excpTxt });
    }

  }

  /**
   * open an entry
   * @param referral the object initialized with the content object ID  consists of the object ID for the  retrieval
   * @param segment - Not used in CMOD
   * @return a newly open CMODDoc instance
   */
  protected CMODDoc open(CMODReferral referral, int segment)
  {
    // reconnect() runs first, and a fresh CMODDoc is built on every call. The segment argument is
    // not read.
    boolean islog = logger.isDetailTraceEnabled();

    if (islog)
      logger.traceDetail("open <referral> " + referral.toString());

    // -- ensure CMOD session is alive before trying to get an entry
    reconnect();

    String p8id = referral.getODDocId();
    int apGroupId = referral.getApGroupId();
    String viewer = referral.getViewer();

    if (islog)
    {
      logger.traceDetail("apGroupId [" + apGroupId + "] DOCID [" + p8id + "] Viewer [" +
          viewer + "]");
    }

    // -- recreate the server HIT for the first usage in the read stream
    CMODDoc doc = recreateServerHit(apGroupId, p8id, viewer);

    // -- set the content object id for persistence
    doc.setObjectId(referral.getContentId());

    if (islog)
    {
      traceODHit(doc.getHit());
    }

    return doc;
  }

  /**
   * read the open segment
   */
  public void readSegment(CMODDoc doc)
  {
    // Segment 0 retrieves the whole document and records the segment count; it does not advance
    // the segment. Any other segment is fetched alone and then advanced.
    boolean islog = logger.isDetailTraceEnabled();
    if (islog)
      logger.traceDetail("readSegment: " + doc.getCurrentSegment());

    int segment = doc.getCurrentSegment();

    ODHit h = (ODHit) doc.getHit();

    // -- the viewer passed to ODWEK is the one kept in the doc handle
    String viewer = doc.getViewer();
    if (islog)
    {
      if (viewer != null)
      {
        logger.traceDetail("note, the ODWEK viewer string is non null: " + viewer);
      }
    }

    // -- mitigate against case where content length is unknown to prevent OOME
    boolean writeToFile = false;

    // -- special case first segment uses retrieve to retrieve entire contents of HIT
    if (segment == 0)
    {
      // -- the first interaction here is always to retrieve the entire document. As a
      //    subsequent behaviour, the document will be in an open read state in the
      //    provider as this retrieved document is streamed back to the client.  In cases
      //    where you are reading subsequent segments, the document has already been
      //    retrieved, and advancing segments will provide the content stream for the segment.

      try
      {
        // -- retrieve it all
        ODHitProperties p = h.getProperties();

        if (islog)
          logger.traceDetail("ODWEK ODHitProperties.getLength: " + p.getLength());

        // Only non-large objects use the length checks, and only when writeSegmentsToFile is true.
        // A length of 0 (unknown) goes to file. So does any length above writeToFileLimit: with a
        // limit of 1048576, a length of 2000000 goes to file, while 1048576 itself stays in
        // memory. Large objects follow the flag alone. When the flag is false, content is always
        // held in memory.
        if ( !h.isLargeObject())
        {
          if (cmodParams.writeSegmentsToFile)
          {
            // -- consider when length is not explicitly known and cmodParams is set to true
            if (p.getLength() == 0)
            {
              writeToFile = true;

              if (islog)
                logger.traceDetail("the CMOD content length is unknown, will write content to file");
            }
            // -- check if length is known GT writeToFileLimit
            else if (p.getLength() > cmodParams.writeToFileLimit)
            {
              writeToFile = true;

              if (islog)
                logger.traceDetail("the CMOD content length [" + p.getLength() +
                    "] is GT the writeToFileLimit [" + cmodParams.writeToFileLimit +
                    "]  will write content to file");
            }
          }
        }
        else
        {
          // -- for large objects, always write them to file if the sys prop is true
          writeToFile = cmodParams.writeSegmentsToFile;
        }

        if (writeToFile)
        {
          // generate the filename to write content to
          String filename = doc.generateFilename(cmodParams.writeToFileDirectory, segment);

          if (islog)
            logger.traceDetail("retrieve segment " + segment + " to file: " + filename);

          Duration elp = getPCHDuration("ODWEK ODHit.retrieve/File Calls");
          // Content goes straight to the named file. setContentFile then ties that file to the
          // doc.
          h.retrieve(viewer, filename);
          stopPCHDuration(elp);

          if (islog)
            logger.traceDetail("ODWEK ODHit.retrieve[to file]");

          // -- associate the file to the CMODDoc
          doc.setContentFile();
        }
        else
        {
          if (islog)
            logger.traceDetail("retrieve segment " + segment);

          Duration elp = getPCHDuration("ODWEK ODHit.retrieve Calls");
          // The whole document is returned as one byte array and held in memory.
          byte[] content = h.retrieve(viewer);
          stopPCHDuration(elp);

          // -- associate the content to the CMODDoc
          doc.setContent(content);

          if (islog)
            logger.traceDetail("ODWEK ODHit.retrieve: " + content.length + " bytes");
        }

        // -- for documents, the number of segments in the document MUST be determined
        //    at this point - this is required to know when the DOC read stream is
        //    completed.  This is kept as an attribute on the CMODDoc
        int segmentCount = h.getNumSegments();
        // The segment count comes from the hit after the retrieve and is set only on the segment 0
        // path.
        doc.setSegmentCount(segmentCount);

        if (islog)
          logger.traceDetail("OD document contains " + segmentCount + " segments");
      }
      catch (ODException oe)
      {
        handleODException(oe, "ODHit.retrieve");

        throw new EngineRuntimeException(oe,
            ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED,
            null,
            ExceptionContext.CONTENT_FCP_CMOD_RETRIEVE_HIT,
            new Object[] { cmodParams.servername, toString(),
                new Integer(doc.getApGroupId()), doc.getDocid(), doc.getViewer(), });
      }
      catch (Exception e)
      {
        handleODException(e, "ODHit.retrieve");

        throw new EngineRuntimeException(e,
            ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED,
            null,
            ExceptionContext.CONTENT_FCP_CMOD_RETRIEVE_HIT,
            new Object[] { cmodParams.servername, toString(),
                new Integer(doc.getApGroupId()), doc.getDocid(), doc.getViewer(),
                new Integer(0) });
      }
    }
    // -- subsequent segments: read the next segment
    else
    {
      // Later segments ignore length and limit and follow the flag alone.
      try
      {
        // -- subsequent segments follow the writeSegmentsToFile setting
        writeToFile = cmodParams.writeSegmentsToFile;

        if (islog)
        {
          // -- log the length reported by the hit properties
          ODHitProperties p = h.getProperties();

          // This is the length reported for the whole hit, not for the segment being read.
          logger.traceDetail("ODWEK ODHitProperties.getLength [actual length not expected]: "
              + p.getLength());
        }

        if (writeToFile)
        {
          // generate the filename to write content to
          String filename = doc.generateFilename(cmodParams.writeToFileDirectory, segment);

          if (islog)
            logger.traceDetail("write segment " + segment + " to file: " + filename);

          Duration elp = getPCHDuration("ODWEK ODHit.retrieveSegment/File Calls");

          // The segment is advanced only after its content is attached. A failed retrieve leaves
          // the current segment unchanged.
          h.retrieveSegment(segment, filename);

          stopPCHDuration(elp);

          if (islog)
            logger.traceDetail("ODWEK ODHit.retrieveSegment [to file]");

          // -- associate the file to the CMODDoc
          doc.setContentFile();
        }
        else
        {
          Duration elp = getPCHDuration("ODWEK ODHit.retrieveSegment Calls");
          byte[] content = h.retrieveSegment(segment);
          stopPCHDuration(elp);

          // -- associate the content to the CMODDoc
          doc.setContent(content);

          if (islog)
            logger.traceDetail("ODWEK ODHit.retrieveSegment: " + content.length + " bytes");
        }

        // -- advance the segment
        doc.advanceSegment(false);

        if (islog)
          logger.traceDetail("advanced to the next segment, current = " + doc.getCurrentSegment());
      }
      catch (ODException oe)
      {
        handleODException(oe, "ODHit.retrieveSegment");

        throw new EngineRuntimeException(oe,
            ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED,
            null,
            ExceptionContext.CONTENT_FCP_CMOD_RETRIEVE_HIT,
            new Object[] { cmodParams.servername, toString(),
                new Integer(doc.getApGroupId()), doc.getDocid(), doc.getViewer(),
                new Integer(segment) });
      }
      catch (Exception e)
      {
        handleODException(e, "ODHit.retrieveSegment");

        throw new EngineRuntimeException(e,
            ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED,
            null,
            ExceptionContext.CONTENT_FCP_CMOD_RETRIEVE_HIT,
            new Object[] { cmodParams.servername, toString(),
                new Integer(doc.getApGroupId()), doc.getDocid(), doc.getViewer(),
                new Integer(segment) });
      }
    }
  }

  /**
   * place HOLD on an open entry
   * @param referral
   */
  protected void placeHold(CMODReferral referral)
  {
    boolean islog = logger.isDetailTraceEnabled();

    if (islog)
      logger.traceDetail("placeHold <referral> " + referral.toString());

    // -- ensure CMOD session is alive before trying to get an entry
    reconnect();

    String p8id = referral.getODDocId();
    int apGroupId = referral.getApGroupId();
    String viewer = referral.getViewer();

    if (islog)
    {
      logger.traceDetail("apGroupId [" + apGroupId + "] DOCID [" + p8id + "] Viewer [" +
          viewer + "]");
    }

    // -- recreate the server HIT for the hold
    CMODDoc doc = recreateServerHit(apGroupId, p8id, viewer);

    if (islog)
    {
      traceODHit(doc.getHit());
    }

    // -- note, the folder is always kept and the hit is built for the folder
    Integer apgrp = new Integer(apGroupId);
    // When recreateServerHit returns, it always leaves this group's folder in the cache. This
    // holds even with enableODFolderCache off, because the cache is cleared before the put.
    ODFolder folder = (ODFolder) retrievalFolders.get(apgrp);
    Vector v = new Vector();
    v.add(doc.getHit());

    try
    {
      Duration elp = getPCHDuration("ODWEK ODFolder.CFSODAddHits Calls");
      // The add and release calls take a Vector, here holding just this one hit.
      folder.CFSODAddHits(v);
      stopPCHDuration(elp);

      if (islog)
        logger.traceDetail("placed hold on OD document: " + doc.getApGroupId() + " : "
            + doc.getDocid());
    }
    catch (ODException oe)
    {
      handleODException(oe, "ODFolder.CFSODAddHits");
      throw new EngineRuntimeException(oe,
          ExceptionCode.CONTENT_FCP_DOC_LOCKDOWN_FAILED,
          null,
          ExceptionContext.CONTENT_FCP_CMOD_HOLD_DOC,
          new Object[] { cmodParams.servername, toString(),
              new Integer(doc.getApGroupId()), doc.getDocid() });
    }
    catch (Exception e)
    {
      handleODException(e, "ODFolder.CFSODAddHits");
      throw new EngineRuntimeException(e,
          ExceptionCode.CONTENT_FCP_DOC_LOCKDOWN_FAILED,
          null,
          ExceptionContext.CONTENT_FCP_CMOD_HOLD_DOC,
          new Object[] { cmodParams.servername, toString(),
              new Integer(doc.getApGroupId()), doc.getDocid() });
    }
  }

  /**
   * release HOLD on an open entry
   * @param referral
   */
  protected void releaseHold(CMODReferral referral)
  {
    boolean islog = logger.isDetailTraceEnabled();

    if (islog)
      logger.traceDetail("releaseHold <referral> " + referral.toString());

    // -- ensure CMOD session is alive before trying to release an entry
    reconnect();

    String p8id = referral.getODDocId();
    int apGroupId = referral.getApGroupId();
    String viewer = referral.getViewer();

    if (islog)
    {
      logger.traceDetail("apGroupId [" + apGroupId + "] DOCID [" + p8id + "] Viewer [" +
          viewer + "]");
    }

    // -- recreate the server HIT for the hold
    CMODDoc doc = recreateServerHit(apGroupId, p8id, viewer);

    if (islog)
    {
      traceODHit(doc.getHit());
    }

    // -- keep the cached folder, build the relase vector of one entry
    Integer apgrp = new Integer(apGroupId);
    ODFolder folder = (ODFolder) retrievalFolders.get(apgrp);
    Vector v = new Vector();
    v.add(doc.getHit());

    try
    {
      Duration elp = getPCHDuration("ODWEK ODFolder.CFSODReleaseHits Calls");
      folder.CFSODReleaseHits(v);
      stopPCHDuration(elp);

      if (islog)
        logger.traceDetail("released OD document: " + doc.getApGroupId() + " : "
            + doc.getDocid());
    }
    catch (ODException oe)
    {
      handleODException(oe, "ODFolder.CFSODReleaseHits");
      // Release failures are reported with the delete-failed code.
      throw new EngineRuntimeException(oe,
          ExceptionCode.CONTENT_FCP_DOC_DELETE_FAILED,
          null,
          ExceptionContext.CONTENT_FCP_CMOD_RELEASE_DOC,
          new Object[] { cmodParams.servername, toString(),
              new Integer(doc.getApGroupId()), doc.getDocid() });
    }
    catch (Exception e)
    {
      handleODException(e, "ODFolder.CFSODReleaseHits");
      throw new EngineRuntimeException(e,
          ExceptionCode.CONTENT_FCP_DOC_DELETE_FAILED,
          null,
          ExceptionContext.CONTENT_FCP_CMOD_RELEASE_DOC,
          new Object[] { cmodParams.servername, toString(),
              new Integer(doc.getApGroupId()), doc.getDocid() });
    }
  }

  /**
   * entry point to return the list of application groups
   * @return the application groups, or null if none were found
   */
  protected GCDObject getApplicationGroups()
  {
    // Every call closes all cached folders, so the next open rebuilds its folder. When no group is
    // returned, the result is null, not an empty object.
    logger.traceDetail("getApplicationGroups");

    reconnect();

    clearODFolderCache();

    GCDObject obj = new GCDObject();
    GCDAttribute grpName = obj.addAttribute(GCDAttributeId.PROV_CMOD_APPGRP_NAME);
    GCDAttribute grpId = obj.addAttribute(GCDAttributeId.PROV_CMOD_APPGRP_ID);
    GCDAttribute grpDescr = obj
        .addAttribute(GCDAttributeId.PROV_CMOD_APPGRP_DESCRIPTION);

    int objCount = 0;
    String excpTxt = null;
    try
    {
      excpTxt = "ODServer.getApplicationGroupNames";
      Duration elp = getPCHDuration("ODWEK ODServer.getApplicationGroupNamesCalls");
      String[] groupNames = odServer.getApplicationGroupNames();
      stopPCHDuration(elp);

      if (groupNames != null)
      {
        for (int i = 0; i < groupNames.length; i++)
        {
          if (logger.isDetailTraceEnabled())
            logger.traceDetail("groupNames[" + i + "]: " + groupNames[i]);

          excpTxt = "odServer.getApplicationGroup";
          elp = getPCHDuration("ODWEK ODServer.getApplicationGroupCalls");
          ODApplicationGroup appGrp = odServer.getApplicationGroup(groupNames[i]);
          stopPCHDuration(elp);

          grpName.addValue(appGrp.getName());
          grpId.addValue(appGrp.getId());
          grpDescr.addValue(appGrp.getDescription());

          objCount++;

          if (logger.isDetailTraceEnabled())
            logger.traceDetail("Id: " + appGrp.getId() + ", Name: " + appGrp.getName() +
                ", Descr: " + appGrp.getDescription());
        }
      }
      else
      {
        logger.traceDetail("ODServer.getApplicationGroupNames return null set of names");
      }
    }
    catch (ODException oe)
    {
      // A failure on any one group aborts the whole listing.
      handleODException(oe, excpTxt);
      throw new EngineRuntimeException(oe, ExceptionCode.CONTENT_FCP_DEVICE_QUERY_FAILED,
          null, ExceptionContext.CONTENT_FCP_CMOD_GET_APPLICATION_GROUPS, new Object[] {
              cmodParams.servername, toString() });
    }
    catch (Exception e)
    {
      handleODException(e, excpTxt);
      throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_DEVICE_QUERY_FAILED,
          null, ExceptionContext.CONTENT_FCP_CMOD_GET_APPLICATION_GROUPS, new Object[] {
              cmodParams.servername, toString() });
    }

    if (objCount == 0)
      return null;

    return obj;
  }

  /**
   * get an application group based on the appGroupId
   * @param appGroupId
   * @return the application group, or null on failure
   */
  protected GCDObject getApplicationGroup(long appGroupId)
  {
    // Lookup failures return null here instead of throwing. A failed reconnect still throws.
    logger.traceDetail("getApplicationGroup: " + appGroupId);

    reconnect();

    GCDObject obj = new GCDObject();

    GCDAttribute grpName = obj.addAttribute(GCDAttributeId.PROV_CMOD_APPGRP_NAME);
    GCDAttribute grpId = obj.addAttribute(GCDAttributeId.PROV_CMOD_APPGRP_ID);
    GCDAttribute grpDescr = obj
        .addAttribute(GCDAttributeId.PROV_CMOD_APPGRP_DESCRIPTION);

    try
    {
      Duration elp = getPCHDuration("ODWEK ODServer.getApplicationGroupCalls");
      ODApplicationGroup appGrp = odServer.getApplicationGroup(appGroupId);
      stopPCHDuration(elp);

      if (logger.isDetailTraceEnabled())
        logger.traceDetail("getApplicationGroup returned group: " + appGrp.getName());

      grpName.addValue(appGrp.getName());
      grpId.addValue(appGrp.getId());
      grpDescr.addValue(appGrp.getDescription());

      if (logger.isDetailTraceEnabled())
        logger.traceDetail("Id: " + appGrp.getId() + ", Name: " + appGrp.getName() +
            ", Descr: " + appGrp.getDescription());
    }
    catch (ODException oe)
    {
      handleODException(oe, "ODServer.getApplicationGroup");
      return null;
    }
    catch (Exception e)
    {
      handleODException(e, "ODServer.getApplicationGroup");
      return null;
    }

    return obj;
  }

  /**
   * get the fields of an application group based on the groupId
   * @param groupId
   * @return the field names, types and mappable flags of the group
   */
  protected GCDObject getApplicationGroupFields(long groupId)
  {
    // Names, types and mappable flags each get one value per field, in the same order. The group
    // id is added even when the group has no fields.
    logger.traceDetail("getApplicationGroupFields: " + groupId);

    reconnect();

    GCDObject obj = new GCDObject();

    GCDAttribute grpId = obj.addAttribute(GCDAttributeId.PROV_CMOD_APPGRP_ID);
    grpId.addValue(groupId);

    GCDAttribute fieldNames = obj.addAttribute(GCDAttributeId.PROV_CMOD_FIELD_NAME);
    GCDAttribute fieldTypes = obj.addAttribute(GCDAttributeId.PROV_CMOD_FIELD_TYPE);
    GCDAttribute mappableField = obj
        .addAttribute(GCDAttributeId.PROV_CMOD_MAPPABLE_FIELD);

    try
    {
      Duration elp = getPCHDuration("ODWEK ODServer.getApplicationGroupCalls");
      ODApplicationGroup appGrp = odServer.getApplicationGroup(groupId);
      stopPCHDuration(elp);

      logger.traceDetail("ODWEK ODServer.getApplicationGroup: " + groupId);

      Enumeration fields = appGrp.getFields();
      if (fields != null)
      {

        while (fields.hasMoreElements())
        {
          ODApplicationGroupField field = (ODApplicationGroupField) fields.nextElement();
          String name = field.getName();
          fieldNames.addValue(name);

          int fieldType = typeIdFromField(field);
          fieldTypes.addValue(fieldType);

          // Type id 7 is the fallback from typeIdFromField, and only those fields are reported as
          // not mappable.
          if (fieldType == 7)
            mappableField.addValue(Boolean.FALSE);
          else
            mappableField.addValue(Boolean.TRUE);

          if (logger.isDetailTraceEnabled())
            logger.traceDetail("field name: " + name + ", type: " + fieldType);
        }
      }
    }
    catch (ODException oe)
    {
      handleODException(oe, "ODServer.getApplicationGroup");
      throw new EngineRuntimeException(oe, ExceptionCode.CONTENT_FCP_DEVICE_QUERY_FAILED,
          null, ExceptionContext.CONTENT_FCP_CMOD_GET_APPLICATION_GROUP, new Object[] {
              cmodParams.servername, toString(), new Long(groupId) });
    }
    catch (Exception e)
    {
      handleODException(e, "ODServer.getApplicationGroup");
      throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_DEVICE_QUERY_FAILED,
          null, ExceptionContext.CONTENT_FCP_CMOD_GET_APPLICATION_GROUP, new Object[] {
              cmodParams.servername, toString(), new Long(groupId) });
    }

    return obj;
  }

  /**
   * convert a sequence number from the BES to the current segment to read in the CMODDoc
   * @param seqNumber
   * @return the segment, never negative
   */
  protected int seqNumberToSegment(int seqNumber)
  {
    // Negative sequence numbers map to segment 0, e.g. -1 gives 0 and 3 gives 3.
    int seg = (seqNumber < 0) ? 0 : seqNumber;

    return seg;
  }

  /*
   * @return the GCD type ID of the field based on its qualifier and type codes
   */
  private int typeIdFromField(ODApplicationGroupField field)
  {
    // Qualifier 66 selects root types, which map to 4, 6 or 8. Other qualifiers map the listed
    // codes to 3. Anything unmatched keeps 7.
    int typeid = 7; // default type, not mappable

    byte qual = field.getQual();
    byte type = field.getType();

    // -- root types
    if (qual == 66) // char to distinguish extension from root types
    {
      switch (type)
      {
        case 66:
        case 68:

          typeid = 4;
          break;

        case 73:
        case 78:

          typeid = 6;
          break;

        case 83:
          typeid = 8;
          break;

        default:
          break;
      }
    }
    else
    {
      // -- extension types
      switch (qual)
      {
        case 67:
        case 68:
        case 84:
        case 90:

          typeid = 3;
          break;
        default:
          break;
      }
    }
    return typeid;
  }

  /*
   * recreate a server HIT in the specified folder based on the open APGRP, DOCID and VIEWER combo
   */
  private CMODDoc recreateServerHit(int apGroupId, String docid, String viewer)
  {
    boolean islog = logger.isDetailTraceEnabled();

    if (islog)
    {
      logger.traceDetail("recreateServerHit, ApGroupId: " + apGroupId + ", DocId: "
          + docid + ", viewer: " + viewer);
    }

    CMODDoc doc = null;

    Integer apgrp = new Integer(apGroupId);
    String excpTxt = null;
    try
    {
      ODFolder folder = (ODFolder) retrievalFolders.get(apgrp);
      if (folder == null)
      {
        // -- build the folder for this application group and cache it
        excpTxt = "ODServer.buildFolder";
        Duration elp = getPCHDuration("ODWEK ODServer.buildFolder Calls");
        folder = odServer.buildFolder(apGroupId);
        stopPCHDuration(elp);

        if (folder != null)
        {
          // With caching off, the cache holds at most one folder, the one for the group most
          // recently built.
          if ( !cmodParams.enableODFolderCache)
          {
            // -- clear the cache of any existing objects
            clearODFolderCache();

            if (islog)
              logger.traceDetail("enableODFolderCache is false, cleared cache");
          }

          retrievalFolders.put(apgrp, folder);

          if (islog)
            logger.traceDetail("ODWEK odServer.buildFolder, cache folder for group "
                + apGroupId);
        }
        else
        {
          // A null folder is logged and not cached. The recreateHit below still runs, and its
          // failure is reported with excpTxt set to "ODFolder.recreateHit".
          logger.error("ODServer.buildFolder(" + apgrp
              + ") returned a null folder object");
        }
      }
      else
      {
        if (islog)
          logger.traceDetail("pulled ODFolder from cache for apGroupId: " + apgrp);
      }

      // -- recreate the hit
      excpTxt = "ODFolder.recreateHit";
      Duration elp = getPCHDuration("ODWEK ODFolder.recreateHit Calls");
      ODHit hit = folder.recreateHit(docid);
      stopPCHDuration(elp);

      // -- build newly created CMODDoc
      doc = new CMODDoc(apGroupId, docid, viewer, cmodParams.segmentFileRetryAttempts,
          cmodParams.segmentFileSleepDuration);

      if (islog)
        logger.traceDetail("ODWEK ODFolder.recreateHit");

      // Doc type 'N' passes false as the second setHit flag, and every other type passes true. The
      // third flag carries the large-object state.
      if (hit.getDocType() == 'N')
        doc.setHit(hit, false, hit.isLargeObject());
      else
        doc.setHit(hit, true, hit.isLargeObject());

      return doc;
    }
    catch (ODException oe)
    {
      // ODExceptions here go through the reconnect check, so error 2088 makes the next reconnect()
      // log on again.
      handleODException(oe, excpTxt);
      throw new EngineRuntimeException(oe,
          ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED,
          null,
          ExceptionContext.CONTENT_FCP_CMOD_RECREATE_HIT,
          new Object[] { cmodParams.servername, toString(), excpTxt, apgrp, docid });
    }
    catch (Exception e)
    {
      handleODException(e, excpTxt);
      throw new EngineRuntimeException(e,
          ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED,
          null,
          ExceptionContext.CONTENT_FCP_CMOD_RECREATE_HIT,
          new Object[] { cmodParams.servername, toString(), excpTxt, apgrp, docid });
    }
  }

  /*
   * reset/clear the cache of any open ODFolder objects for retrieval HITs
   */
  private void clearODFolderCache()
  {
    // A close is attempted on every cached folder, and one failing close does not stop the loop.
    // The map is replaced afterward whatever the outcome.
    boolean islog = logger.isDetailTraceEnabled();
    if (islog)
      logger.traceDetail("close/clear " + retrievalFolders.size()
          + " ODFolders from the cache");

    // -- cleanup and close all cached ODFolders
    Iterator it = retrievalFolders.keySet().iterator();

    while (it.hasNext())
    {
      try
      {
        Integer apGroupId = (Integer) it.next();

        ODFolder folder = (ODFolder) retrievalFolders.get(apGroupId);

        Duration elp = getPCHDuration("ODWEK ODFolder.close Calls");
        folder.close();
        stopPCHDuration(elp);

        if (islog)
          logger.traceDetail("ODWEK ODFolder.close: " + apGroupId);
      }
      catch (Exception e)
      {
        // -- Ignore exceptions on close operation
        handleODException(e, "ODFolder.close", false, pchGroupName);
        logger.traceDetail("failed calling ODFolder.close - ignored");
      }
    }
    // -- free all memory for the ODFolders
    retrievalFolders = new HashMap();
  }

  /*
   * verify a ODServer connection exists and if it has logged off and is needed,
   * automatically reconnect to the CMOD server using the cmodParams
   */
  private void reconnect()
  {
    // This runs at the start of every server operation. A reconnect happens when the flag is set
    // or ODWEK reports a timeout.
    boolean islog = logger.isDetailTraceEnabled();
    if (islog)
      logger.traceDetail("reconnect");

    // -- ODServer is not connected and no reconnect is pending, or CMODParams not provided
    if ((odServer == null && !reconnectNeeded) || cmodParams == null)
    {
      logger.warn("reconnect to CMOD server not possible, not currently connected");
      throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null,
          ExceptionContext.CONTENT_FCP_CONNECT_NOT_CALLED, null);
    }

    // -- if need to reconnect or ODServer says True to timeout, go ahead and reconnect
    if (reconnectNeeded || odServer.isServerTimedOut())
    {
      // Disconnect runs before connect, and connect reuses the same cmodParams. If logoff or
      // terminate throws, connect is never reached and reconnectNeeded stays true, so the next
      // operation tries the whole cycle again.
      if (islog)
        logger.traceDetail("reconnect to CMOD server: " + this.serverInfo);

      disconnect();
      connect(cmodParams);
    }
  }

  /**
   * This form checks for the reconnect error and counts the failure under the current
   * pchGroupName.
   */
  private void handleODException(Object exception, String msgtxt)
  {
    handleODException(exception, msgtxt, true, pchGroupName);
  }

  /**
   * This logs the failure, optionally flags a reconnect, and records one PCH event named "ODWEK "
   * + msgtxt + " Failures", e.g. "ODWEK ODHit.retrieve Failures".
   */
  private void handleODException(Object exception, String msgtxt,
      boolean reconnectCheck,
      String groupName)
  {
    if (exception instanceof ODException)
    {
      ODException e = (ODException) exception;
      logger.error("ODWEK API Failure " + msgtxt + " : " + e.getErrorId() + " : " +
          e.getLocalizedMessage());

      // -- if the ODException indicates logout/logon is needed, set reconnectNeeded to true
      if (reconnectCheck && (e.getErrorId() == 2088))
      {
        logger.traceDetail("ODWEK error indicates logout/logon needed, setting reconnectNeeded to true");

        // This flag is set only by ODException error 2088 when reconnectCheck is true. Only a
        // successful connect clears it. Until then, every call to reconnect() does a full
        // disconnect and logon.
        reconnectNeeded = true;
      }
    }
    else if (exception instanceof Exception)
    {
      Exception e = (Exception) exception;
      logger.error("ODWEK API Failure " + msgtxt + " : " + e.getLocalizedMessage());
    }

    // -- Increment Failure Counter 'Failure Count' if PCH is running
    if (PCH.isRunning)
    {
      String eventName = "ODWEK " + msgtxt + " Failures";
      Event evt = com.fentanix.apiimpl.smm.PCH.lookupEventByServerCategory(
          "CMOD FCD", groupName, eventName);
      evt.recordEvent(1);
    }
  }

  /*
   * return a Duration timer, automatically started
   */
  private Duration getPCHDuration(String eventName)
  {
    // This returns null when PCH is not running, and stopPCHDuration accepts null.
    if (PCH.isRunning)
    {
      Duration elp = com.fentanix.apiimpl.smm.PCH.lookupDurationByServerCategory(
          "CMOD FCD",
          pchGroupName,
          eventName,
          "Duration");
      // -- start the timer
      elp.start();

      return elp;
    }

    return null;
  }

  /*
   * stop/close a PCH timer if not NULL
   */
  private void stopPCHDuration(Duration elp)
  {
    if (elp != null)
    {
      elp.stop(true);
    }
  }

  /*
   * dump the contents of the ODHit to the trace log in one routine for developers
   */
  private void traceODHit(Object hitObj)
  {
    // This is called only with detail trace enabled, and the argument must be an ODHit.
    ODHit h = (ODHit) hitObj;
    logger.traceDetail("obtained ODHit: " + h.getDocId());

    logger.traceDetail("ApplGrpName: " + h.getApplGrpName());
    logger.traceDetail("ApplName: " + h.getApplName());
    logger.traceDetail("DocLocation: " + h.getDocLocation());
    logger.traceDetail("DocumentName: " + h.getDocumentName());
    logger.traceDetail("DocType: " + h.getDocType());
    logger.traceDetail("MimeType: " + h.getMimeType());
    logger.traceDetail("isLargeObject: " + h.isLargeObject());
  }
}
