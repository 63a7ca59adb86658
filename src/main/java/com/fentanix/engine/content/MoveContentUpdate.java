/*
 * Gathers the column changes that a content move makes and writes them into an update-or-insert
 * statement. Setters record the values; retention date and referral blob each have a flag, so
 * setting either to null still writes a null. The storage area is written only when it is
 * non-null. applyUpdates adds only the recorded columns, so call it after the setters.
 */
package com.fentanix.engine.content;

import com.fentanix.api.util.Id;
import com.fentanix.engine.dbpersist.DBStatementUpdateOrInsert;

import java.util.Date;

public class MoveContentUpdate
{
    private ContentInfoUpdate contentInfoUpdate = null;
    private byte[] referralBlob = null;
    /**
     * The flag, not the blob, decides whether the column is written, so setReferralBlob(null)
     * still clears the stored value.
     */
    private boolean updateReferralBlob = false;
    private Date retentionDate = null;
    private boolean updateRetentionDate = false;
    private Id targetStorageAreaId = null;

    public MoveContentUpdate(ContentInfoUpdate contentInfoUpdate)
    {
        this.contentInfoUpdate = contentInfoUpdate;
    }

    public void applyUpdates(DBStatementUpdateOrInsert sql)
    {
        if (this.updateRetentionDate)
            sql.addInsertOrUpdateValue("content_retention_date", this.retentionDate);
        if (this.updateReferralBlob)
            sql.addInsertOrUpdateValue("content_referral_blob", this.referralBlob);
        if (this.targetStorageAreaId != null)
        {
            sql.addInsertOrUpdateValue("storage_area_id", this.targetStorageAreaId);
            // A new storage area also sets storage_location to a null expression, so the row keeps
            // no location from the old area.
            sql.addInsertOrUpdateExpr("storage_location", "null");
        }
    }

    public void setContentInfoUpdate(ContentInfoUpdate contentInfoUpdate)
    {
        this.contentInfoUpdate = contentInfoUpdate;
    }

    public void setContentRetentionDate(Date retentionDate)
    {
        this.retentionDate = retentionDate;
        this.updateRetentionDate = true;
    }

    public void setReferralBlob(byte[] referralBlob)
    {
        this.referralBlob = referralBlob;
        this.updateReferralBlob = true;
    }

    public void setTargetStorageAreaId(Id storageAreaId)
    {
        // Passing null here cancels a pending area change, because applyUpdates tests only for
        // non-null.
        this.targetStorageAreaId = storageAreaId;
    }

    public ContentInfoUpdate getContentInfoUpdate()
    {
        return this.contentInfoUpdate;
    }

    public boolean retentionDateUpdateNeeded()
    {
        return this.updateRetentionDate;
    }

    public Date getContentRetentionDate()
    {
        return this.retentionDate;
    }

    public boolean referralBlobUpdateNeeded()
    {
        return this.updateReferralBlob;
    }

    public byte[] getReferralBlob()
    {
        return this.referralBlob;
    }

    public Id getTargetStorageAreaId()
    {
        return this.targetStorageAreaId;
    }
}
