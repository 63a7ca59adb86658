package com.fentanix.engine.content.fcprovider;

import com.fentanix.api.util.Id;

import java.util.Map;

/**
 * Exposes only getters for one referral: the blob, its content id, the element sequence numbers,
 * and a referral URL per sequence number. FixedContentProvider.getReferralData returns instances
 * of it.
 */
public interface ReferralData
{
    /**
     * @return The content Id of the referral
     */
    public Id getContentId();

    /**
     * Retrieves the set of sequence numbers represented by this referral data.
     *
     * @return Sequence numbers
     */
    public int[] getSeqNumbers();

    /**
     * Return the bytes of the referral
     *
     * @return the referral blob
     */
    public byte[] getReferralBlob();

    /**
     * Retrieves the referral URL of an element.
     *
     * @param seqNumber Sequence number of the element
     *
     * @return The referral URL
     */
    public String getReferralURL(int seqNumber);

    /**
     * @return True if the content is federated
     */
    public boolean isFederatedContent();

    /**
     * @return any extra attributes
     */
    public Map getAdditionalAttrs();
}
