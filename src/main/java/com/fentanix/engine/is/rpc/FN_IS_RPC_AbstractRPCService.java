package com.fentanix.engine.is.rpc;

import com.fentanix.engine.is.fntypes.FN_IS_ErrorTuple;
import com.fentanix.engine.is.fntypes.FN_IS_LongCardinal;
import com.fentanix.engine.is.fntypes.FN_IS_SEC_SecurityInfo;
import com.fentanix.engine.is.fntypes.FN_IS_Stream;
import com.fentanix.engine.is.fntypes.FN_IS_String;
import com.fentanix.engine.is.fntypes.Log;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * This is the base rpc class that must be derived by all the IS rpc
 * clients.  It contains the functionality that is common any services.
 *
 * ********** DO NOT EXPOSE this class to Public! **********
 */
public class FN_IS_RPC_AbstractRPCService implements Serializable {
    /*********************  STATIC  ***********************/

    // Service Reject Errors
    public static final short NO_SUCH_PROGNUM = 8192;
    public static final short NO_SUCH_VERNUM  = 8193;
    public static final short NO_SUCH_PROCNUM = 8194;
    public static final short INVALID_ARG     = 8195;
    public static final short NO_RESOURCE     = 8196;
    public static final short NO_CUL_LICENSE  = 8197; // COR Upper Limited License
    public static final short EC_CLIENT       = 8198;
    public static final short UNSPEC_ERROR    = (short)10103;

    //  COR IDs
    protected static final short COR_MSG_CALL = 0;
    protected static final short COR_TRANS_ID = 0;
    protected static final int   COR_CALL_TID_LEN          = 4; //Len of Transaction ID & MSG Type
    protected static final int   COR_PRG_NUM_VERSION_LEN   = 6; //Len of Program Number & Prog Version
    protected static final short COR_VERSION_LO            = 3;//Lo Version = 3
    /**
     * The receive-side counterpart of COR_CALL_TID_LEN: the message type and transaction ID at the
     * start of a reply.
     */
    private   static final short MSG_TYPE_TID_LENGTH       = 4;
    protected static final short COR_VERSION_HI            = 3;//Hi Version = 3
    protected static final int   COR_VERSION_INFO_LEN      = 4;//Len of low/hi version(2 shorts)

    //  Message Stream Type
    protected static final byte SST_DATA       = 0;
    protected static final byte SST_BULK       = 1;
    /**
     * It has the same value as SST_BULK but is compared against the EOM byte, not the stream type
     * byte.
     */
    protected static final byte SST_EOM        = 1;

    //  RPC RESPONSE MESSAGE TYPES
    protected static final short MSG_RETURN = 2;
    protected static final short MSG_REJECT = 1;
    protected static final short MSG_ABORT  = 3;

    // Number of packets sent and received overall:
    private static int g_packet_count = 0;

    /********************* PROPERTIES ***********************/
    private boolean m_bSocketIsOpen = false;
    private boolean m_bSentVersionInfo = false;
    private boolean m_bReceivedVersionInfo = false;
    protected  String                 m_ServiceAddress=null;
    protected  int                    m_nServicePort=0;
    protected  FN_IS_String           m_ServiceName=null;
    protected  int                    m_nProgramNumber=0;
    protected  short                  m_nProgramVersion=0;
    protected  FN_IS_CorConnection    m_CorConnection=null;
    FN_IS_RPC_SEC_Service m_SECObject    = null;
    private boolean       m_bIsClosed    = false;
    private boolean       m_bIsOpened    = false;
    private boolean       m_IsNewRPC     = false;
    FN_IS_RPC_NCH_Service m_NCHObject = null;

    // The default designated character set to use for String data for this
    // session:
    String m_CharSetEncoding = null;

    // True if annotation data should be exported (cross version flag):
    boolean m_exportAnnotations = false;

    // Debugging/trace information for diagnosing errors:
    int dbg_messageCount      = -1;
    int dbg_messageStreamType = -1;
    int dbg_messageEOM        = -1;
    int dbg_corLowVer         = -1;
    int dbg_corHiVer          = -1;

    /*************************** METHOD ****************************/


    /**
     * This is the basic default constructor
     */
    public FN_IS_RPC_AbstractRPCService()
    {
    }

    /**
    * The constructor looks up the address and port of the service for the
    * given program number from NCH and creates the FN_IS_CorConnection.
    *
    * @param prgNum - The program number
    * @param prgVersion - The program version
    * @param nchService - The NCH service handle
    */
    public FN_IS_RPC_AbstractRPCService(int prgNum, short prgVersion, FN_IS_RPC_NCH_Service nchService)
    {
        FN_IS_RPC_Logging.writeLog("IS_SSI_1001", null, "FN_IS_RPC_AbstractRPCService(prgNum, prgVer)");

        // nchService must not be null, because getLanguage is called on it at once. For a program
        // number not listed below, the connection is created with a null address and port 0.
        m_nProgramNumber = prgNum;
        m_nProgramVersion = prgVersion;
        m_NCHObject = nchService;
        m_CharSetEncoding = m_NCHObject.getLanguage();
        m_bSocketIsOpen = false;

        //get the appropriate service from NCH
        if (m_nProgramNumber == 134231042)
        {
            m_ServiceName = new FN_IS_String(m_NCHObject.getServiceName("INX"));
            m_ServiceAddress = m_NCHObject.getAddress(m_ServiceName.getString());
            m_nServicePort = m_NCHObject.getPort(m_ServiceName.getString());
        }
        else if(m_nProgramNumber == 134231060)
        {
            m_ServiceName = new FN_IS_String(m_NCHObject.getServiceName("SEC"));
            m_ServiceAddress = m_NCHObject.getAddress(m_ServiceName.getString());
            m_nServicePort = m_NCHObject.getPort(m_ServiceName.getString());
        }
        else if(m_nProgramNumber == 134231080)
        {
            // This program number resolves through the same "SEC" service name as the one above.
            m_ServiceName = new FN_IS_String(m_NCHObject.getServiceName("SEC"));
            m_ServiceAddress = m_NCHObject.getAddress(m_ServiceName.getString());
            m_nServicePort = m_NCHObject.getPort(m_ServiceName.getString());
        }
        else if (m_nProgramNumber == 134231041)
        {
            m_ServiceName = new FN_IS_String(m_NCHObject.getServiceName("DOC"));
            m_ServiceAddress = m_NCHObject.getAddress(m_ServiceName.getString());
            m_nServicePort = m_NCHObject.getPort(m_ServiceName.getString());
        }
        else if (m_nProgramNumber == 134231040)
        {
            // This program number is located through the default cache's three-part name and its
            // cache id, not through a service name.
            m_ServiceName = new FN_IS_String(m_NCHObject.getDefaultCacheName().getThreePartName());
            long cache_id = m_NCHObject.getCacheId(m_ServiceName.getString());
            m_ServiceAddress = m_NCHObject.getAddress(cache_id);
            m_nServicePort = m_NCHObject.getPort(cache_id);
        }
        else if (m_nProgramNumber == 134231066)
        {
            m_ServiceName = new FN_IS_String(m_NCHObject.getServiceName("WQS"));
            m_ServiceAddress = m_NCHObject.getAddress(m_ServiceName.getString());
            m_nServicePort = m_NCHObject.getPort(m_ServiceName.getString());
        }
        else if (m_nProgramNumber == 134231043)
        {
            m_ServiceName = new FN_IS_String(m_NCHObject.getServiceName("PRI"));
            m_ServiceAddress = m_NCHObject.getAddress(m_ServiceName.getString());
            m_nServicePort = m_NCHObject.getPort(m_ServiceName.getString());
        }

        //create Transport Object and try to initialize
        //
        m_CorConnection = new FN_IS_CorConnection(m_ServiceAddress, m_nServicePort);

        FN_IS_RPC_Logging.writeLog("IS_SSI_1002", null, "FN_IS_RPC_AbstractRPCService(prgNum, prgVer)");
    }

    /**
      * Send the RPC request to the server
      *
      * @param   outStream - The ByteArrayOutputStream containing the RPC request.
      * @throws  FN_IS_RPCException
      */
    public void sendRPC(ByteArrayOutputStream outStream)
        throws FN_IS_RPCException
    {
        FN_IS_RPC_Logging.writeLog("IS_SSI_1001", null, "sendRPC()");

        try
        {
            // Debugging: dump the contents of data sent across the socket layer:
            if (Log.d_packets)
                g_dbg_print_out_stream(outStream, 0);

            BufferedOutputStream bos = new BufferedOutputStream(m_CorConnection.getOutputStream());
            DataOutputStream dos     = new DataOutputStream(bos);

            //
            //if session mode has not been set, assume it to be MSG
            //
            if(m_CorConnection.getConnMode()==1)
            {
                //
                // Every packet must begin with a short indicating its length, followed
                // by the service request type (COR_MSG_CALL=0) and a transaction ID:
                //
                short totCount = (short)outStream.size();
                // The length field counts every byte after the 4-byte length/stream-type/EOM
                // header: call and transaction ID (4), program number and version (6), then the
                // payload. For example, a 100-byte payload gives 110, or 114 on the first packet,
                // which also carries the 4 bytes of version info.
                totCount += COR_CALL_TID_LEN + COR_PRG_NUM_VERSION_LEN;
                // on first call add length of version information:
                if (!m_bSentVersionInfo)
                    totCount += COR_VERSION_INFO_LEN;
                // The receiver reads this field as an unsigned short, so totals from 32768 to
                // 65535 still arrive intact even though they are negative as a Java short.
                dos.writeShort(totCount);

                //
                // write data stream type (0: data, 1:bulk)
                //
                dos.writeByte(SST_DATA);

                //
                //
                //write EOM (end of message flag)
                //
                dos.writeByte(SST_EOM);

                // Send low & hi version information only once per session:
                if (!m_bSentVersionInfo) {
                    // The flag is raised before the writes. After a failed write the connection is
                    // closed, and the next openConnection clears the flag again.
                    m_bSentVersionInfo = true;
                    dos.writeShort(COR_VERSION_LO);
                    dos.writeShort(COR_VERSION_HI);
                }

                //
                // Send call/transID, which are required in each and every packet
                //
                dos.writeShort(COR_MSG_CALL);  // Call message type
                dos.writeShort(COR_TRANS_ID);  // Transaction ID

                //
                //write program number and version
                //
                dos.writeInt(m_nProgramNumber);
                dos.writeShort(m_nProgramVersion);
            }

            // In modes other than 1 no header is written, and the stream is sent exactly as the
            // caller built it.
            outStream.writeTo(dos);

            dos.flush(); // Written only here, once per call
        }
        catch (IOException ioe)
        {
            FN_IS_RPCException rpcEx =
                    new FN_IS_RPCException(
                        FN_IS_RPC_LocaleException.findMessage("IS_SSI_5101", ioe));
            // Only a failed send marks the service as unavailable. Receive failures do not set
            // this flag.
            rpcEx.setImsUnavailable(true);

            FN_IS_RPC_Logging.writeLog("IS_SSI_5101", rpcEx, "sendRPC()");

            // Probe the input side. If even that fails, the socket is only flagged as closed.
            // Otherwise it is closed through closeConnection, which acts only on an opened
            // connection that has not been closed.
            boolean isErrorThrown = false;
            try
            {
                // if we are unable to write to m_CorConnection return value may be diff
                m_CorConnection.getInputStream();
            }catch(FN_IS_RPCException rpcExcep)
            {
                isErrorThrown = true;
                m_bSocketIsOpen = false;
            }
            if(isErrorThrown == false)
            {
                closeConnection(true);
            }

            throw rpcEx;
        }

        // Set only after a successful flush, so that the first data message of the reply is parsed
        // for its message type and transaction ID.
        m_IsNewRPC = true;
        FN_IS_RPC_Logging.writeLog("IS_SSI_1002", null, "sendRPC()");
    }

    /**
      * Receive the RPC reply from the server
      *
      * @param   errorTuple - An IS error tuple
      * @return  The reply from the server in a ByteArrayInputStream
      * @throws  FN_IS_RPCException
      */
    public ByteArrayInputStream receiveRPC (FN_IS_ErrorTuple errorTuple)
        throws FN_IS_RPCException
    {
        FN_IS_RPC_Logging.writeLog("IS_SSI_1001", null, "receiveRPC()");

        int messageCount=0;
        byte messageStreamType=0;
        byte messageEOM=0;
        boolean received_bdt_data = false;    // Only used if the COR connection was in 'SESSION' mode:
        boolean received_nbdt_after_bdt = false;  // Only used if the COR connection was in 'SESSION' mode:
        int loopcount = 0;     // DEBUG

        ByteArrayOutputStream   baos   = new ByteArrayOutputStream();
        ByteArrayInputStream    bis    = null;

        // Never null here, so the null checks below always pass. It stays a success tuple unless
        // an abort message fills it in.
        FN_IS_ErrorTuple error = new FN_IS_ErrorTuple();

        try
        {
            BufferedInputStream bufferedInStream = new BufferedInputStream(m_CorConnection.getInputStream());
            DataInputStream dis = new DataInputStream(bufferedInStream);

            int dataAvailable=0;

            //
            //if session mode has not been set, assume it to be MSG
            //
            int MSG_LENGTH_STREAM_TYPE_EOM_LENGTH = 4;
            do
            {
                loopcount++;   // DEBUG
                // Reset to -1 at the start of each message so the failure trace shows which header
                // fields of the current message were actually read.
                dbg_messageCount      = -1;
                dbg_messageStreamType = -1;
                dbg_messageEOM        = -1;
                dbg_corLowVer         = -1;
                dbg_corHiVer          = -1;

                //
                //read the header
                //
                messageCount = dis.readUnsignedShort();
                dbg_messageCount = messageCount;    // DEBUG
                messageStreamType = dis.readByte();
                dbg_messageStreamType = messageStreamType;   // DEBUG
                messageEOM = dis.readByte();
                dbg_messageEOM = messageEOM;   // DEBUG
                // The flags are tracked only in mode 2, where they decide when the reply ends.
                if(m_CorConnection.getConnMode()==2)
                {
                    if(messageStreamType == SST_BULK)
                    {
                        received_bdt_data = true;
                    }

                    if(received_bdt_data && messageStreamType == SST_DATA)
                    {
                        received_nbdt_after_bdt = true;
                    }
                }

                //
                // Read COR_MSG_CALL, COR_TRANS_ID
                //
                if (messageStreamType == SST_DATA)
                {
                    int corVersionLen = 0;

                    //
                    // Read low and high version information only once per session:
                    //
                    if (!m_bReceivedVersionInfo && messageCount >= COR_VERSION_INFO_LEN)
                    {
                        // Version info is expected only in the first data message of a session
                        // that is long enough to hold it. It is consumed once and subtracted from
                        // the count. For example, a first reply with count 30 leaves 4 version
                        // bytes, 4 type/TID bytes and 22 payload bytes.
                        m_bReceivedVersionInfo = true;
                        short corLowVer = dis.readShort();
                        short corHiVer  = dis.readShort();
                        dbg_corLowVer = corLowVer;
                        dbg_corHiVer  = corHiVer;

                        // Sanity check that low and hi versions match supported.
                        if (corLowVer != COR_VERSION_LO || corHiVer != COR_VERSION_HI) {
                            throw new FN_IS_RPCException(
                                FN_IS_RPC_LocaleException.findMessage("IS_SSI_5119", null));
                        }
                        messageCount -= COR_VERSION_INFO_LEN;
                        corVersionLen =  COR_VERSION_INFO_LEN;
                    }

                    //
                    // Get non BDT data.
                    //
                    if(messageCount>0)
                    {
                        byte[] nonBdtData = getNonBDTData(dis, messageCount, error);
                        if (nonBdtData != null)
                        {
                            baos.write(nonBdtData);
                            baos.flush();
                        }
                    }
                }
                else if (messageStreamType == SST_BULK && messageCount > 0)
                {
                    // Get BDT data:
                    byte[] bdtData = getBDTData(dis, messageCount);
                    if (bdtData != null)
                    {
                        baos.write(bdtData);
                        baos.flush();
                    }
                }

            }
            // Keep reading messages while no error is reported and the mode's stop rule is not
            // met. In mode 1 the first message with the EOM flag ends the reply. In mode 2 the
            // reply ends only once bulk data has arrived, a data message has followed it, and the
            // current message carries EOM. In any other mode the loop ends only on an error or an
            // exception.
            while((error==null || error.isSuccess()) &&
                (m_CorConnection.getConnMode() != 2 ||
                !received_nbdt_after_bdt || !received_bdt_data || messageEOM != SST_EOM) &&
                (m_CorConnection.getConnMode() != 1
                || messageEOM != SST_EOM ));



            // Debugging: dump the contents of data received across the socket layer:
            if (Log.d_packets)
                g_dbg_print_out_stream(baos, 1);


            // All payload from data and bulk messages, in arrival order. Headers, version info and
            // message type/TID are never part of it.
            byte[] totalData = baos.toByteArray();
            bis = new ByteArrayInputStream(totalData);


            // The caller's tuple is overwritten only after a complete reply. On an exception it is
            // left untouched.
            if (errorTuple!=null && error != null)
            {
                errorTuple.reset(error);
            }
        }
        catch (IOException ioe)
        {
            FN_IS_RPCException rpcEx =
                    new FN_IS_RPCException(
                        FN_IS_RPC_LocaleException.findMessage("IS_SSI_5102", ioe));
            FN_IS_RPC_Logging.writeLog("IS_SSI_5102", rpcEx, "receiveRPC()");

            Object[] args = {"receiveRPC I/O exception: ERROR INFO:  loopcount = " + loopcount +
                             " messageCount = " + dbg_messageCount +
                             " messageStreamType = " + dbg_messageStreamType +
                             " messageEOM = " + dbg_messageEOM + " corLowVer = " +
                             dbg_corLowVer + " corHiVer = " + dbg_corHiVer};

            Log.error("IS_SSI_5125", rpcEx, args);
            Log.debug("IS_SSI_5125", rpcEx, args);

            boolean isErrorThrown = false;
            try
            {
                m_CorConnection.getInputStream();
            }catch(FN_IS_RPCException rpcExcep)
            {
                isErrorThrown = true;
                m_bSocketIsOpen = false;
            }
            if(isErrorThrown == false)
            {
                closeConnection(true);
            }

            throw rpcEx;
        }
        catch (FN_IS_RPCException rpcEx)
        {
            // Protocol errors such as a reject, an abort or a version mismatch are rethrown
            // without closing the connection. Only I/O failures close it.
            throw rpcEx;
        }

        FN_IS_RPC_Logging.writeLog("IS_SSI_1002", null, "receiveRPC()");

        return bis;
    }

    /**
      * Receive the RPC reply from the server which gets the bulk data directly to the FN_IS_Content subclasses
      *
      * @param   errorTuple - The error tuple to set with any errors in the reply.
      * @param   bdt_object - The object that is getting the BDT
      * @return  A ByteArrayInputStream containing the reply operation without the binary content
      * @throws  FN_IS_RPCException
      */
    public ByteArrayInputStream receiveBDTRPC (FN_IS_ErrorTuple errorTuple, FN_IS_Stream bdt_object)
        throws FN_IS_RPCException
    {
        FN_IS_RPC_Logging.writeLog("IS_SSI_1001", null, "receiveBDTRPC()");

        int messageCount=0;
        byte messageStreamType=0;
        byte messageEOM=0;
        boolean received_bdt_data = false;    // Only used if the COR connection was in 'SESSION' mode:
        boolean received_nbdt_after_bdt = false;  // Only used if the COR connection was in 'SESSION' mode:

        ByteArrayOutputStream   baos   = new ByteArrayOutputStream();
        ByteArrayInputStream    bis    = null;

        FN_IS_ErrorTuple error = new FN_IS_ErrorTuple();

        try
        {
            BufferedInputStream bufferedInStream = new BufferedInputStream(m_CorConnection.getInputStream());
            DataInputStream dis = new DataInputStream(bufferedInStream);

            //
            //if session mode has not been set, assume it to be MSG
            //
            int MSG_LENGTH_STREAM_TYPE_EOM_LENGTH = 4;
            do
            {
                //
                //read the header
                //
                messageCount = dis.readUnsignedShort();
                messageStreamType = dis.readByte();
                messageEOM = dis.readByte();
                if(m_CorConnection.getConnMode()==2)
                {
                    if(messageStreamType == SST_BULK)
                    {
                        received_bdt_data = true;
                    }
                    else if(messageStreamType == SST_DATA && received_bdt_data)
                    {
                        received_nbdt_after_bdt = true;
                    }

                }

                //
                // Read COR_MSG_CALL, COR_TRANS_ID
                //
                if (messageStreamType == SST_DATA)
                {
                    int corVersionLen = 0;

                    //
                    // Read low and high version information only once per session:
                    //
                    if (!m_bReceivedVersionInfo && messageCount >= COR_VERSION_INFO_LEN)
                    {
                        m_bReceivedVersionInfo = true;
                        short corLowVer = dis.readShort();
                        short corHiVer  = dis.readShort();

                        // Sanity check that low and hi versions match supported.
                        if (corLowVer != COR_VERSION_LO || corHiVer != COR_VERSION_HI) {
                            throw new FN_IS_RPCException(
                                FN_IS_RPC_LocaleException.findMessage("IS_SSI_5119", null));
                        }
                        messageCount -= COR_VERSION_INFO_LEN;
                        corVersionLen =  COR_VERSION_INFO_LEN;
                    }

                    //
                    // Once bulk data has been received, hand what was collected so far to the BDT object.
                    //
                    if(received_bdt_data)
                    {
                        // Every data message that arrives after bulk data hands everything
                        // collected so far to bdt_object and starts a fresh buffer. Any data bytes
                        // collected before the bulk data are passed along too. A later data
                        // message triggers another deSerialize call with whatever was gathered
                        // since the previous one. The returned stream therefore holds only what
                        // came after the last hand-off.
                        byte[] totalData = baos.toByteArray();
                        baos.close();
                        bis = new ByteArrayInputStream(totalData);
                        DataInputStream dis_bdt = new DataInputStream(bis);
                        bdt_object.deSerialize(dis_bdt, m_CharSetEncoding);
                        baos = new ByteArrayOutputStream();
                    }

                    if(messageCount>0)
                    {
                        byte[] nonBdtData = getNonBDTData(dis, messageCount, error);
                        // Stop reading at once on an abort. Everything collected so far is still
                        // returned, and the error is copied to the caller's tuple.
                        if(error.isSuccess()== false)
                        {
                            break;
                        }

                        if (nonBdtData != null)
                            baos.write(nonBdtData);
                    }
                }
                else if (messageStreamType == SST_BULK && messageCount > 0)
                {
                    // Get BDT data:
                    byte[] bdtData = getBDTData(dis, messageCount);
                    if (bdtData != null)
                    {
                        baos.write(bdtData);
                        baos.flush();
                    }
                }

            }
            // Same stop rule as receiveRPC, but the error tuple is not tested here. An error from
            // getNonBDTData leaves the loop through the break above instead.
            while( (m_CorConnection.getConnMode()!=2 || !received_nbdt_after_bdt || !received_bdt_data|| messageEOM != SST_EOM)
                && (m_CorConnection.getConnMode() != 1 || messageEOM != SST_EOM ));

            if (errorTuple!=null && error!=null)
            {
                errorTuple.reset(error);
            }

            byte[] totalData = baos.toByteArray();
            bis = new ByteArrayInputStream(totalData);
        }
        catch (IOException ioe)
        {
            FN_IS_RPCException rpcEx =
                    new FN_IS_RPCException(
                        FN_IS_RPC_LocaleException.findMessage("IS_SSI_5102", ioe));
            FN_IS_RPC_Logging.writeLog("IS_SSI_5102", rpcEx, "receiveBDTRPC()");

          boolean isErrorThrown = false;
            try
            {
                m_CorConnection.getInputStream();
            }catch(FN_IS_RPCException rpcExcep)
            {
                isErrorThrown = true;
                m_bSocketIsOpen = false;
            }
            if(isErrorThrown == false)
            {
                closeConnection(true);
            }

            throw rpcEx;
        }
        catch (FN_IS_RPCException rpcEx)
        {
            throw rpcEx;
        }

        FN_IS_RPC_Logging.writeLog("IS_SSI_1002", null, "receiveBDTRPC()");

        return bis;
    }

    /**
     * Reads the next message as a non-bulk data message.
     *
     * @return the data read, or null if there was none or an error was returned
     */
    private byte[] getNonBDTData(
        DataInputStream dis, int count, FN_IS_ErrorTuple errorTuple)
        throws FN_IS_RPCException
    {
        FN_IS_RPC_Logging.writeLog("IS_SSI_1001", null, "getNonBDTData()");

        byte[] result = null;
        int msgTypeAndTidLen = 0;
        FN_IS_ErrorTuple error=null;

        try
        {
            //read message- but only from new message headers
            if (m_IsNewRPC)
            {
                // The message type and transaction ID are read only from the first data message
                // after a send. Any further data messages in the same reply are treated as pure
                // payload.
                short messageType = -1;
                short TransID = -1;
                if (count >= MSG_TYPE_TID_LENGTH)
                {
                    messageType = dis.readShort(); //do not increment count is flush remaining
                        //and current bytes because it currently points to data
                    TransID = dis.readShort(); //do not increment count
                    msgTypeAndTidLen = MSG_TYPE_TID_LENGTH;
                }

                switch (messageType)
                {
                    case MSG_RETURN:
                        //basic return, will handle data after exitting this switch statement
                        break;
                    case MSG_REJECT:
                        error = handleRejectMessage(dis);
                        break;
                    case MSG_ABORT:
                        error = handleAbortMessage(dis);
                        break;
                    case COR_MSG_CALL:
                        error = handleCallMessage(dis);
                        break;

                    default:
                        // An unknown message type is only logged. The error stays null, so the
                        // data that follows is still returned as payload. A message shorter than 4
                        // bytes also lands here, because its type stays -1.
                        FN_IS_RPCException ex = new FN_IS_RPCException();
                        Object[] args = {" dbg_messageCount = " + dbg_messageCount +
                                         " dbg_messageStreamType = " + dbg_messageStreamType +
                                         " dbg_messageEOM = " + dbg_messageEOM +
                                         " dbg_corLowVer = " + dbg_corLowVer +
                                         " dbg_cor_HiVer = " + dbg_corHiVer +
                                         " messageType = " + messageType +
                                         " TransID = " + TransID};
                        Log.error("IS_SSI_5105", ex, args);

                }//end of switch block
            }
            m_IsNewRPC = false;
            // An abort returns null and does not read the message payload. The error reaches the
            // caller only through errorTuple.
            if (error != null)
            {
                errorTuple.reset(error);
            }
            else if ( dis.available() > 0 )  //should be same as count, but verify
            {
                // Subtract the 4 header bytes only when they were consumed above. For example, a
                // first message with count 20 yields 16 payload bytes, while a continuation
                // message with count 20 yields all 20.
                result = new byte[count - msgTypeAndTidLen];
                dis.readFully(result, 0, result.length);

                FN_IS_RPC_Logging.writeLog("IS_SSI_1002", null, "getNonBDTData()");

                return result;
            }
            else if ( count > msgTypeAndTidLen )  // reading failed
            {
                // Wait briefly for the data to arrive
                long wait = 10;
                try
                {
                    // The sleeps grow 10, 20, 30, 40 ms, so at most 100 ms is spent and wait ends
                    // at 50. The payload is then read, blocking until it arrives.
                    while (dis.available() == 0 && wait < 50)
                    {
                        Thread.sleep(wait);
                        wait += 10;
                    }
                }
                catch (Exception e)
                {
                }

                // If we waited for the data, at least trace that we did that:
                if (wait > 10) {
                    FN_IS_RPCException waitEx = new FN_IS_RPCException();
                    Object[] arg = {"getNonBDTData: Waited for data. wait = " + wait};
                    Log.error("IS_SSI_5125", waitEx, arg);
                    Log.debug("IS_SSI_5125", waitEx, arg);
                }

                if ( count > msgTypeAndTidLen )  //Read the payload, blocking until it arrives
                {
                    result = new byte[count - msgTypeAndTidLen];
                    dis.readFully(result, 0, result.length);

                    FN_IS_RPC_Logging.writeLog("IS_SSI_1002", null, "getNonBDTData()");

                    return result;
                }


            }
        }
        catch (IOException ioe)
        {
            FN_IS_RPCException rpcEx =
                    new FN_IS_RPCException(
                        FN_IS_RPC_LocaleException.findMessage("IS_SSI_5103", ioe));
            FN_IS_RPC_Logging.writeLog("IS_SSI_5103", rpcEx, "getNonBDTData()");

            throw rpcEx;
        }
        catch (FN_IS_RPCException rpcEx)
        {
            throw rpcEx;
        }

        FN_IS_RPC_Logging.writeLog("IS_SSI_1002", null, "getNonBDTData()");

        return result;
    }


    /**
     * Reads the next message as a bulk data message and returns its data.
     */
    private byte[] getBDTData(
        DataInputStream dis, int count)
        throws FN_IS_RPCException
    {
        byte[] data = new byte[count];
        try
        {
            // Wait briefly for the data to arrive
            long wait = 10;
            try
            {
                // Same bounded wait as getNonBDTData: at most 100 ms over four sleeps. The array
                // is then filled by a blocking read.
                while (dis.available() == 0 && wait < 50)
                {
                    Thread.sleep(wait);
                    wait += 10;
                }
            }
            catch (Exception e)
            {
            }
            // If we waited for the data, at least trace that we did that:
            if (wait > 10) {
                FN_IS_RPCException waitEx = new FN_IS_RPCException();
                Object[] arg = {"getBDTData: Waited for data. wait = " + wait};
                Log.error("IS_SSI_5125", waitEx, arg);
                Log.debug("IS_SSI_5125", waitEx, arg);
            }

            if ( count > 0 )  //Read the payload, blocking until it arrives
            {
                dis.readFully(data, 0, count);
            }
        }
        catch (IOException ioe)
        {
            FN_IS_RPCException rpcEx =
                    new FN_IS_RPCException(
                        FN_IS_RPC_LocaleException.findMessage("IS_SSI_5104", ioe));
            FN_IS_RPC_Logging.writeLog("IS_SSI_5104", rpcEx, "getBDTData()");

            throw rpcEx;
        }

        return data;
    }

    /**
     * Handles a message of type MSG_ABORT returned from a service call.
     * Reads either a two byte abort reason or an error tuple and returns
     * it as an error tuple.
     */
    private FN_IS_ErrorTuple handleAbortMessage(DataInputStream dis)
        throws FN_IS_RPCException
    {
        FN_IS_RPC_Logging.writeLog("IS_SSI_1001", null, "handleAbortMessage()");

        FN_IS_ErrorTuple errorTuple = null;

        // An abort carries either a 2-byte reason alone or a reason followed by a 4-byte error
        // tuple. Fewer than 2 available bytes is treated as a closed connection.
        short abortReasonLen = 2;
        short errTupleLen    = 4;
        try
        {
            //if there is no data in the pipe then we also assume that the connection is closed and
            //rethrow and exception
            if(dis==null || (dis.available() < abortReasonLen))
            {
                FN_IS_RPCException rpcEx =
                            new FN_IS_RPCException(
                                FN_IS_RPC_LocaleException.findMessage("IS_SSI_5122", null));
                FN_IS_RPC_Logging.writeLog("IS_SSI_5122", rpcEx, "handleAbortMessage()");

                throw rpcEx;
            }

            // Handle abortReason, reported as an IS error tuple
            if (dis.available() >= (errTupleLen + abortReasonLen))
            {
                // first part of error tuple:
                int errorValue = FN_IS_RPC_Util.readCardinal(dis);
                // A first value below 1 leaves the tuple null, and the abort is then reported as
                // no error.
                if( errorValue  >= 1 )
                {
                    // Second part of error tuple, 2 if GetDoc;  4 if else:
                    if( m_nProgramNumber == 2 )
                    {
                        int errNum = FN_IS_RPC_Util.readCardinal(dis);
                        errorTuple = new FN_IS_ErrorTuple((short)156,
                             (short)errorValue, errNum, 0);
                    }
                    else
                    {
                        long    error = FN_IS_RPC_Util.readLongCardinal(dis);
                        errorTuple = new FN_IS_ErrorTuple (error, errorValue);
                    }
                }
            } else if (dis.available() == abortReasonLen) {
            // Only the abort reason was sent; report it as the error tuple:
                short errorValue = dis.readShort();
                // The first tuple field depends on the program number, and the reason fills both
                // of the last two fields. With an unlisted program number, or with 3 to 5 bytes
                // available, null is returned.
                if( m_nProgramNumber == 134231042 )
                {
                    errorTuple = new FN_IS_ErrorTuple ((short)90,(short)0, errorValue, errorValue);
                }
                else if( m_nProgramNumber == 134231041 )
                {
                    errorTuple = new FN_IS_ErrorTuple ((short)80,(short)0, errorValue, errorValue);
                }
                else if( m_nProgramNumber == 134231060 )
                {
                    errorTuple = new FN_IS_ErrorTuple ((short)92,(short)0, errorValue, errorValue);
                }
                else if( m_nProgramNumber == 134231040 )
                {
                    errorTuple = new FN_IS_ErrorTuple ((short)77,(short)0, errorValue, errorValue);
                }
                //For WQS program
                else if( m_nProgramNumber == 134231066 )
                {
                    errorTuple = new FN_IS_ErrorTuple ((short)151,(short)0, errorValue, errorValue);
                }
                //For PRI program
                else if( m_nProgramNumber == 134231043 )
                {
                    errorTuple = new FN_IS_ErrorTuple ((short)87,(short)0, errorValue, errorValue);
                }
            }

        }//end try block
        catch (IOException ioe)
        {
            FN_IS_RPCException rpcEx =
                    new FN_IS_RPCException(
                        FN_IS_RPC_LocaleException.findMessage("IS_SSI_5106", ioe));
            FN_IS_RPC_Logging.writeLog("IS_SSI_5106", rpcEx, "handleAbortMessage()");

            throw rpcEx;
        }

        FN_IS_RPC_Logging.writeLog("IS_SSI_1002", null, "handleAbortMessage()");

        // Reached only when the abort was read without an exception. It puts the connection back
        // into mode 1, so the next sendRPC writes the full COR header again.
        m_CorConnection.setConnMode(1);

        return errorTuple;
    }

    /**
     * Handles a message of type MSG_REJECT returned from a service call.
     * Reads the reject reason and always throws an FN_IS_RPCException for it.
     */
    private FN_IS_ErrorTuple handleRejectMessage(DataInputStream dis)
        throws FN_IS_RPCException
    {
        FN_IS_RPC_Logging.writeLog("IS_SSI_1001", null, "handleRejectMessage()");

        //read the rest
        try
        {
            if(dis!=null && (dis.available() >= 2))//one short
            {
                short rejectReason = dis.readShort();
                // Each known reject reason maps to its own message, and unknown reasons fall to
                // the default. Only NO_SUCH_PROCNUM passes the reason code on with the exception.
                switch(rejectReason)
                {
                    case NO_SUCH_PROGNUM:
                        throw new FN_IS_RPCException(
                                        FN_IS_RPC_LocaleException.findMessage("IS_SSI_5110", null));
                    case NO_SUCH_VERNUM:
                        throw new FN_IS_RPCException(
                                        FN_IS_RPC_LocaleException.findMessage("IS_SSI_5111", null));
                    case NO_SUCH_PROCNUM:
                        throw new FN_IS_RPCException(
                                        FN_IS_RPC_LocaleException.findMessage("IS_SSI_5112", null), rejectReason);
                    case INVALID_ARG:
                        throw new FN_IS_RPCException(
                                        FN_IS_RPC_LocaleException.findMessage("IS_SSI_5113", null));
                    case NO_RESOURCE:
                        throw new FN_IS_RPCException(
                                        FN_IS_RPC_LocaleException.findMessage("IS_SSI_5114", null));
                    case UNSPEC_ERROR:
                        throw new FN_IS_RPCException(
                                        FN_IS_RPC_LocaleException.findMessage("IS_SSI_5115", null));
                    case NO_CUL_LICENSE:
                        throw new FN_IS_RPCException(
                                        FN_IS_RPC_LocaleException.findMessage("IS_SSI_5116", null));
                    case EC_CLIENT:
                        throw new FN_IS_RPCException(
                                        FN_IS_RPC_LocaleException.findMessage("IS_SSI_5117", null));
                    default:
                        throw new FN_IS_RPCException(
                                        FN_IS_RPC_LocaleException.findMessage("IS_SSI_5118", null));
                }

            }
            else //safer to assume connection closed, so rethrow and exception.
            {
                throw new FN_IS_RPCException(
                                    FN_IS_RPC_LocaleException.findMessage("IS_SSI_5109", null));
            }
        }
        catch (IOException ioe)
        {
            FN_IS_RPCException rpcEx =
                    new FN_IS_RPCException(
                        FN_IS_RPC_LocaleException.findMessage("IS_SSI_5107", ioe));
            FN_IS_RPC_Logging.writeLog("IS_SSI_5107", rpcEx, "handleRejectMessage()");

            throw rpcEx;
        }
        catch (FN_IS_RPCException rpcEx)
        {
            // Every reject ends here, because all of its branches throw. The mode goes back to 1
            // before the exception leaves. I/O failures take the other catch and leave the mode
            // unchanged.
            m_CorConnection.setConnMode(1);
            throw rpcEx;
        }
    }


    /**
     * Unexpected Method called/invoked by client
     */
    private FN_IS_ErrorTuple handleCallMessage(DataInputStream dis)
        throws FN_IS_RPCException
    {
        FN_IS_RPC_Logging.writeLog("IS_SSI_1001", null, "handleCallMessage()");

        FN_IS_RPCException rpcEx =
                new FN_IS_RPCException(
                    FN_IS_RPC_LocaleException.findMessage("IS_SSI_5108", null));

        FN_IS_RPC_Logging.writeLog("IS_SSI_5108", rpcEx, "handleCallMessage()");

        throw rpcEx;
    }

    /**
     * this is a method that opens a connection to a service identified by address and port
     */
    public void openConnection(boolean openSocket) throws FN_IS_RPCException
    {
        // Opening with true always opens and marks the socket open. Opening with false opens only
        // when no socket is marked open, and leaves that mark unchanged. Once the service is
        // opened, both forms do nothing until it is closed.
        FN_IS_RPC_Logging.writeLog("IS_SSI_1001", null, "openConnection()");

        try
        {
            if (!m_bIsOpened)
            {
                if(openSocket)
                {
                    m_CorConnection.open();
                    m_bSocketIsOpen = true;
                    m_bIsOpened = true;
                    m_bIsClosed = false;
                }
                else if (!(openSocket) && !m_bSocketIsOpen)
                {
                    m_CorConnection.open();
                    m_bIsOpened = true;
                    m_bIsClosed = false;
                }

                // A fresh connection must receive the version info again with its first packet.
                m_bSentVersionInfo = false;
            }

        }
        catch (FN_IS_RPCException rpcEx)
        {
            throw rpcEx;
        }

        FN_IS_RPC_Logging.writeLog("IS_SSI_1002", null, "openConnection()");
    }

    /**
      * this method closes a connection already esatblished with a COR service
      *
      */
    public void closeConnection(boolean closeSocket) throws FN_IS_RPCException
    {
        FN_IS_RPC_Logging.writeLog("IS_SSI_1001", null, "closeConnection()");

        try
        {
            // This mirrors openConnection. A socket opened with true survives
            // closeConnection(false) and is closed only by closeConnection(true).
            if (m_bIsOpened && !m_bIsClosed)
            {
            if (closeSocket)
            {
               m_CorConnection.close();
               m_bSocketIsOpen = false;
               m_bIsClosed = true;
               m_bIsOpened = false;
               // The next reply on a reopened connection is expected to start with version info
               // again.
               m_bReceivedVersionInfo = false;
            }
            else if ( !(closeSocket) && !m_bSocketIsOpen)
            {
                m_CorConnection.close();
                m_bIsClosed = true;
                m_bIsOpened = false;
                m_bReceivedVersionInfo = false;
            }
            }
            }
            catch (FN_IS_RPCException rpcEx)
            {
                throw rpcEx;
            }

            FN_IS_RPC_Logging.writeLog("IS_SSI_1002", null, "closeConnection()");
    }

    /**
    * Tests the received security handle by doing a GetSecurityInfo call
    * with it.
    */

    public FN_IS_ErrorTuple testSecHandle()
        throws FN_IS_RPCException
    {
        FN_IS_SEC_SecurityInfo securityInfo = new FN_IS_SEC_SecurityInfo();
        FN_IS_ErrorTuple err        = new FN_IS_ErrorTuple();
        // m_SECObject must be set before this call. Otherwise the call below throws a
        // NullPointerException.
        FN_IS_LongCardinal id = new FN_IS_LongCardinal(2L);
        err = m_SECObject.getSecurityInfo(null, id,
        securityInfo);
        return err;
    }

    /**
     * This method will dump the incoming or out going byte stream to the
     * trace port.
     *
     * @param baos  The ByteArrayOutputStream to dump, either incoming
     *              or outgoing.
     * @param dir   0 - outgoing; 1 - incoming.
     */
    public void g_dbg_print_out_stream(ByteArrayOutputStream baos, int dir)
    {
        if (!Log.d_packets)
            return;

        StringBuffer  sb = new StringBuffer();

        try
        {
            if (dir == 0) {
                // Only outgoing dumps advance the shared counter. An incoming dump carries the
                // number of the last outgoing packet, which pairs each reply with its request.
                g_packet_count++;
                sb.append(">>> OUTGOING PACKET " + g_packet_count + " :\r\n");
            } else if (dir == 1) {
                sb.append("<<< Incoming Packet " + g_packet_count + " :\r\n");
            } else {
                sb.append("NON-PACKET: ByteArrayOutputStream:");
            }

            int i=0;
            byte[] b = baos.toByteArray();
            int n = b.length;
            if (n == 0) {
                sb.append("    PACKET IS ZERO LENGTH.");
            } else {
                while(i < n) {
                    // Only printable ASCII from 0x20 to 0x7E is shown as itself, and every other
                    // byte prints as '?'. The last column is the signed decimal value, for example
                    // -1 for 0xFF.
                    String message =  "    " + i + ":  " + "0x" + g_hexByte(b[i]) + "  '" +
                        ((b[i] >= 0x20 && b[i] < 0x7f) ? (char)b[i] : '?') + "'  " + b[i] + "\r\n";
                    sb.append(message);
                    i += 1;
                }
            }

            Log.debug(new String(sb));

        } catch (Exception ex) {
            System.err.println("FN_IS_RPC_AbstractRPCService.g_dbg_print_out_stream: Exception on trace log");
        }
    }


    /**
     * Converts a byte value into a hexidecimal string.
     *
     * @param b         The value to convert
     * @return          The equivalent hex string
     */
    public String g_hexByte(byte b)
    {
        char s[] = new char[2];

        // The sign extension from the shift is masked off, so negative bytes still give two
        // digits. For example, -1 gives "FF" and 0x3A gives "3A".
        int tmp = (b >> 4) & 0x0f;
        if (tmp < 10) {
            s[0] = (char)('0' + tmp);
        } else {
            s[0] = (char)('A' + tmp - 10);
        }

        tmp = b & 0x0f;
        if (tmp < 10) {
            s[1] = (char)('0' + tmp);
        } else {
            s[1] = (char)('A' + tmp - 10);
        }

        return new String(s);
    }
}
