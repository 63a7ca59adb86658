package com.fentanix.engine.content.fcprovider.tsm;

import com.fentanix.api.util.Id;
import com.ibm.tsm.dsStruct64_t;
import com.ibm.tsm.dsmDate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Class to hold information about a stored FC Document.
 */
public class TsmDocument
{
    // This document Id.
    private Id docId = null;

    // Sequence number of the document.
    private int seqNum = 0;

    // Object name of this doc within TSM.
    private String tsmName = null;

    // TSM object id.
    private dsStruct64_t objId = null;

    // Date that the object was stored.
    private dsmDate insDate = null;

    // Held state of this TSM object; 1 is not held, 2 is held.
    private byte objHeld = 0;

    // Retention initiation state of this TSM object; 1 is started, 2 is pending.
    private byte retentionInitiated = 0;

    // Object size.
    private dsStruct64_t size = null;

    // Date that this object will expire.
    private dsmDate expDate = null;

    // Retention Period.
    private long retentionPeriod = 0l;

    // calculated fields
    private boolean beginGetDataCalled = false;
    private boolean getObjCalled = false;

    // Current read position in the object being read.
    private long currentPosition = 0l;

    // Indicates if this object has been on tape.
    private boolean isOnTape = false;

    private com.fentanix.engine.util.Logger logger = com.fentanix.engine.util.Logger.getLogger(TsmDocument.class, com.fentanix.apiimpl.util.SubSystem.FixedContentProvider);

    /**
     * SimpleDateFormat keeps mutable state, so each document gets its own formatter rather than
     * sharing a static one.
     */
    private DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS z");


    /**
     * Create TsmDocument using args and supplied dsStructs.
     *
     * @param docId
     *            DocumentId
     * @param seqNum
     *            sequence num
     * @param tsmName
     *            entity name in TSM
     * @param objId
     *            TSM object id
     * @param insDate
     *            date inserted
     * @param objHeld
     *            object held flag in TSM
     * @param retentionInitiated
     *            retention initiated flag in TSM
     * @param size
     *            object size
     * @param expDate
     *            expiration date
     * @param retentionPeriod
     *            retention time from Management Class
     */
    TsmDocument(Id docId, int seqNum, String tsmName, dsStruct64_t objId,
               dsmDate insDate, byte objHeld, byte retentionInitiated,
               dsStruct64_t size,
               dsmDate expDate, long retentionPeriod)
    {
        super();
        this.docId = docId;
        this.seqNum = seqNum;
        this.tsmName = tsmName;
        this.objId = objId;
        this.insDate = insDate;
        this.objHeld = objHeld;
        this.retentionInitiated = retentionInitiated;
        this.size = size;
        this.expDate = expDate;
        this.retentionPeriod = retentionPeriod;

    }

    public Id getDocId()
    {
        return this.docId;
    }

    public int getSeqNum()
    {
        return this.seqNum;
    }


    public String getTsmName()
    {
        return this.tsmName;
    }


    /**
     * Combines the high and low halves of the TSM size structure with dsStruct64ToLong.
     */
    public long getSize()
    {
        return dsStruct64ToLong(size);
    }

    public dsStruct64_t getObjId()
    {
        return objId;
    }

    public byte getObjHeld()
    {
        return objHeld;
    }

    public byte getRetentionInitiated()
    {
        return retentionInitiated;
    }

    public long getRetentionPeriod()
    {
        return this.retentionPeriod;
    }

    /**
     * Returns null when there is no expiration date or its year is negative. TSM months run from
     * 1, Calendar months from 0, hence month - 1; the default time zone is used.
     */
    public Date getExpirationDate()
    {
        if (this.expDate != null && this.expDate.year >= 0)
        {
            GregorianCalendar thisDate = new GregorianCalendar();
            thisDate.set(this.expDate.year, this.expDate.month - 1, this.expDate.day, this.expDate.hour, this.expDate.minute, this.expDate.second);
            thisDate.set(Calendar.MILLISECOND, 0);

            return thisDate.getTime();
        }
        else
        {
            return null;
        }

    }

    public boolean getBeginGetDataCalled()
    {
        return this.beginGetDataCalled;
    }


    public void setBeginGetDataCalled()
    {
        this.beginGetDataCalled = true;
    }

    /**
     * Lets a caller clear the flag again, as the get-object task does when it ends a get-data
     * session before retrying; the no-argument form can only set it.
     */
    public void setBeginGetDataCalled(boolean value)
    {
        this.beginGetDataCalled = value;
    }

    public boolean getGetObjCalled()
    {
        return this.getObjCalled;
    }

    /**
     * Nothing in this class clears this flag once it is set.
     */
    public void setGetObjCalled()
    {
        this.getObjCalled = true;
    }

    boolean isOnTape()
    {
        return this.isOnTape;
    }

    void setOnTape(boolean isOnTape)
    {
        this.isOnTape = isOnTape;
    }

    /**
     * Increment tracked read position pointer.
     *
     * @param bytesRead
     *            actual bytes read from TSM.
     *
     * @return new position.
     */
    public long incrReadPos(long bytesRead)
    {
        // The position is only accumulated here and is not checked against getSize().
        this.currentPosition = this.currentPosition + bytesRead;
        return this.currentPosition;
    }


    /**
     * Compare insertion date of this object vs. another.<br>
     *
     *
     * @param doc
     *            DOcument
     *
     * @return diff in milliseconds
     */
    public long compareInsDate(TsmDocument doc)
    {
        // Positive when this document was inserted later than doc, negative when earlier. Example:
        // 10:00:05 against 10:00:02 gives 3000. Both insert dates must be non-null.
        long val = 0l;

        GregorianCalendar thisDate = new GregorianCalendar();
        thisDate.set(this.insDate.year, this.insDate.month - 1, this.insDate.day, this.insDate.hour, this.insDate.minute, this.insDate.second);
        thisDate.set(Calendar.MILLISECOND, 0);

        GregorianCalendar thatDate = new GregorianCalendar();
        thatDate.set(doc.insDate.year, doc.insDate.month - 1, doc.insDate.day, doc.insDate.hour, doc.insDate.minute, doc.insDate.second);
        thatDate.set(Calendar.MILLISECOND, 0);

        val = thisDate.getTimeInMillis() - thatDate.getTimeInMillis();

        return val;
    }

    /**
     * Seconds from now until baseDate, or until the expiration date when baseDate is null, minus
     * the grace period, never below 0. Example: a target 120 s ahead with a grace of 30 gives 90;
     * a target 20 s ahead gives 0.
     */
    public long getDeletePendingSeconds(GregorianCalendar baseDate,
                                        int deleteTimeSkewGracePeriod)
    {
        long val = 0l;
        // The caller's calendar is used directly and is not modified here.
        GregorianCalendar thisDate = baseDate;

        if (null == thisDate)
        {
            // fall back to the expiration date
            thisDate = new GregorianCalendar();
            thisDate.set(this.expDate.year, this.expDate.month - 1, this.expDate.day, this.expDate.hour, this.expDate.minute, this.expDate.second);
        }

        GregorianCalendar thatDate = new GregorianCalendar();
        thatDate.setTime(new Date());

        // difference...
        val = thisDate.getTimeInMillis() - thatDate.getTimeInMillis();
        // A target at or before now counts as 0 seconds, so subtracting the grace period then also
        // ends at 0.
        if (val <= 0L)
        {
            // time has expired...
            val = 0l;
        }
        else
        {
            // returns seconds...
            val = val / 1000l;
        }

        // subtract the grace period...
        val = val - deleteTimeSkewGracePeriod;
        if (val <= 0L)
        {
            val = 0l;
        }

        if (logger.isDetailTraceEnabled())
        {
            // This is the target date, which is baseDate when one was given.
            traceDate("getDeletePendingSeconds - expDate", thisDate);
            traceDate("getDeletePendingSeconds - currentTime", thatDate);
            logger.traceDetail("pending seconds: " + val + " (deleteTimeSkewGracePeriod " + deleteTimeSkewGracePeriod + ")");
        }

        return val;
    }


    /**
     * Calculate the expiration date of an object as its insert date plus
     * the given retention period in seconds.
     */
    public GregorianCalendar computeExpirationDate(long retentionPeriod)
    {
        // The insert date plus retentionPeriod seconds, in the default time zone. The period is
        // added as an int, so it must fit in an int. Example: 86400 moves the insert time one day
        // ahead.
        GregorianCalendar dt = new GregorianCalendar();
        dt.set(this.insDate.year, this.insDate.month - 1, this.insDate.day, this.insDate.hour, this.insDate.minute, this.insDate.second);
        dt.set(Calendar.MILLISECOND, 0);
        dt.add(Calendar.SECOND, (int) retentionPeriod);
        return dt;
    }


    @Override
    public String toString()
    {
        // 1 prints FALSE and 2 prints TRUE; any other value prints "?". The same scheme applies to
        // retentionInitiated below. objId, size, insDate and expDate must all be non-null here.
        String held = " ?";
        if (this.objHeld == 1)
            held = " FALSE";
        else
            if (this.objHeld == 2)
                held = " TRUE";

        String retint = " ?";
        if (this.retentionInitiated == 1)
            retint = " STARTED";
        else
            if (this.retentionInitiated == 2)
                retint = " PENDING";

        String desc = "TSM-Object, objId: " + this.objId.toString() + ", size: " + this.size.toString()+ ", objHeld: " + this.objHeld + held
                                            + ", retentionInitiated: " + this.retentionInitiated + retint
                                            + ", insertDate: " + this.insDate.toString()
                                            + ", expireDate: " + this.expDate.toString()
                                            + ", retentionPeriod: " + this.retentionPeriod
                                            + ", beginGetDataCalled: " + beginGetDataCalled
                                            + ", getObjCalled: " + getObjCalled
                                            + ", currentPosition: " + this.currentPosition;

        return desc;
    }

    /**
     * Convenience method.
     */
    private void traceDate(String title,
                           Calendar calendar)
    {
        logger.traceDetail(title + ": " + this.dateFormatter.format(calendar.getTime()));
    }



    // helpers --
    public static long dsStruct64ToLong(dsStruct64_t val)
    {
        // Combine the high and low halves into one value.
        return val.lo + (val.hi << 32);
    }

}
