package com.fentanix.engine.content.fcprovider.iice;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.content.fcprovider.ReferralData;
import com.fentanix.engine.util.LittleEndianUtil;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Referral blob for FileNetIICEStore files stored in CE. This object is
 * immutable.
 */
public class IICEReferral implements ReferralData
{
	private static final Logger logger = Logger.getLogger(IICEReferral.class, SubSystem.FixedContentProvider);

	// Base value of the referral blob versions.
	private static final int FN_FILENETIICE_REF_PROVIDER_ID = 0x00050000;// 327680

	// Supported versions of Referral blob.
	private static final int FN_FILENETIICE_REF_VERSION_1 = FN_FILENETIICE_REF_PROVIDER_ID + 1;// 327681 legacy version
	private static final int FN_FILENETIICE_REF_VERSION_2 = FN_FILENETIICE_REF_PROVIDER_ID + 2;// 327682

	private static final int FN_FILENETIICE_REF_MAX_ITEMS = 999999;

	// IICE Referral supported flags/modes
	private static final short FN_IICE_REF_TYPE_A = 1;// contiguous access
	private static final short FN_IICE_REF_TYPE_FEDERATED = 4096;

	// Referral header size in bytes, including the version as the first field.
	private static final int REF_HDR_NUM_BYTES = 44;

	// Referral element size in bytes, excluding the URN string.
	private static final int REF_ITM_NUM_BYTES = 8; // CE seq#s + IICE page numbers
	private static final int REF_ITM_NUM_BYTES_VESION_1 = 4; // single IICE page number

	// Referral URL parameters and values
	public static final String REF_URL_URN = "urn";
	public static final String REF_URL_PAGENUMBER = "pagenumber";

	public static final String VBR_PREFIX = "vbr:/";
	public static final String URN_SEPERATOR = "/";

	/*
      IICE Referral BLOB structure (little endian):

        int   version;      // referral blob version
        int   checksum;     // checksum (one's complement sum)
        short mode;         // mode (0:Block access, 1:Contiguous access)
        short flags;        // flags
        Id    contentID;    // content id (16B)
        int   refBlobSize;  // referral byte blob size
        long  updateSeqNo;
        int   ceCount;      // number of CE content pages

        version 1:
          int repNameLen;       // repositoryId string len
          int itemIdLen;        // content item id string len
          int versionIdLen;     // version id string len
          int pageNo;           // single IICE page number
          repositoryName, contentItemId, versionId, each followed by a NUL terminator
        version 2:
          int urnLen;           // FileNet Vbr FS Item URN string len
          ceCount x { int ceSeqNo; int iiceContentPageNo; }
          urn, followed by a NUL terminator
       */
	private int version = -1;
	private int checksum = 0;// checksum (one's complement sum) of all fields excluding checkum
	private short mode = -1;// Referral mode, Consts defined above
	private short flags = -1;// Referral type (filenet or federated IICE store)

	// mandatory field -----------------------------------------------------------------------------------------------
	private Id ceDocumentId = null; // CE document id (16B)

	// FileNet Vbr FS Item URN string
	private String iiceRepoItemId; // iice fcs URN to iice item content
	private byte[] referralBlob = null;// byte[] representation
	// IICE content pages in CE
	private LinkedHashMap contentElements = null;// maps CE seq# to IICE page#
	// addtional attributes:
	private Map additionalAttrs = null;

	private boolean isReferralFromUrls = false;

	/**
	 * Constructs referral object from byte[].
	 * 
	 * @param referralBlob
	 *            referral byte[].
	 * @throws EngineRuntimeException
	 *             for any processing errors.
	 */
	public IICEReferral(final byte[] referralBlob)
	{
		byte[] data = new byte[referralBlob.length];

		// copy referralBlob to avoid modifying it in the caller
		System.arraycopy(referralBlob, 0, data, 0, referralBlob.length);
		ByteArrayInputStream in = new ByteArrayInputStream(data);

		// Header data
		int numContentElements;
		int repositoryIdLen = 0;
		int iiceContentItemIdLen = 0;
		int iiceVersionIdLen = 0;
		int iiceFcsUrnLen = 0;

		// Get header info
		version = LittleEndianUtil.readInt(in); // Referral blob version
		checksum = LittleEndianUtil.readInt(in);// checksum (one's complement sum)
		mode = LittleEndianUtil.readShort(in);// mode (0:Block access, 1:Contiguous access)
		flags = LittleEndianUtil.readShort(in);// flags (access type)
		ceDocumentId = LittleEndianUtil.readId(in);// content id (16B)
		LittleEndianUtil.readInt(in);// referral blob size
		LittleEndianUtil.readLong(in);// update sequence number
		// The fields read up to here total 4+4+2+2+16+4+8+4 = 44 bytes, which is
		// REF_HDR_NUM_BYTES. The blob size and update sequence number are read only to advance the
		// stream.
		numContentElements = LittleEndianUtil.readInt(in);// number of CE content pages

		// If checksum doesn't match, complain.
		data[7] = 0; /* zero the checksum field before recomputing it */
		data[6] = 0;
		data[5] = 0;
		data[4] = 0;

		// The checksum is compared against this value with bytes 4 to 7 (the checksum field, right
		// after the 4-byte version) zeroed above, because createReferral computes it while that
		// field holds 0. Without the zeroing, every valid blob would fail the comparison.
		int actual = FCPUtil.computeChecksum(data);

		if (actual != checksum)
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_CHECKSUM, new Object[] {
					new Integer(checksum), new Integer(actual) });
		}

		if (version == FN_FILENETIICE_REF_VERSION_1)
		{
			repositoryIdLen = LittleEndianUtil.readInt(in);// repository string length
			iiceContentItemIdLen = LittleEndianUtil.readInt(in);// iice content item id
			iiceVersionIdLen = LittleEndianUtil.readInt(in);// iice version id
		}
		else if (version == FN_FILENETIICE_REF_VERSION_2)
		{
			iiceFcsUrnLen = LittleEndianUtil.readInt(in);// FileNet Vbr FS Item URN
		}
		else
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_VERSION, new Object[] { new Integer(
					version) });
		}

		// Content page listing
		contentElements = new LinkedHashMap();
		if (version == FN_FILENETIICE_REF_VERSION_1)
		{
			int iicePageNum = LittleEndianUtil.readInt(in);
			// Version 1 carries a single page number and does not use ceCount, so the map always
			// gets exactly one entry.
			contentElements.put(new Integer(iicePageNum), new Integer(1));
		}
		else if (version == FN_FILENETIICE_REF_VERSION_2)
		{
			for (int idx = 0; idx < numContentElements; idx++)
			{
				Integer ceSeqNum = new Integer(LittleEndianUtil.readInt(in));
				Integer iicePageNum = new Integer(LittleEndianUtil.readInt(in));

				// A repeated CE sequence number is rejected rather than silently overwriting the
				// earlier entry.
				if (contentElements.containsKey(ceSeqNum))
				{
					throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CE_DUPLICATE_SEQ_NUM,
							new Object[] { ceSeqNum });
				}
				contentElements.put(ceSeqNum, iicePageNum);
			}
		}
		else
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_VERSION, new Object[] { new Integer(
					version) });
		}

		// IICE Repo Item ID/URN
		if (version == FN_FILENETIICE_REF_VERSION_1)
		{
			String iiceRepositoryId = LittleEndianUtil.readFixedString(in, repositoryIdLen);
			// Each NUL terminator is read as a 2-byte short, matching the short that getBytes
			// writes after the URN.
			short nullTerm = LittleEndianUtil.readShort(in);

			String iiceContentItemId = LittleEndianUtil.readFixedString(in, iiceContentItemIdLen);
			nullTerm = LittleEndianUtil.readShort(in);

			String versionId = LittleEndianUtil.readFixedString(in, iiceVersionIdLen);
			nullTerm = LittleEndianUtil.readShort(in);

			// Combine the parts into an iice-fs-urn
			iiceRepoItemId = makeRepoItemId(iiceRepositoryId, iiceContentItemId, versionId);

			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("Constructing referral from 3.5.x blob. URN: " + iiceRepoItemId + "\n");
			}
		}
		else if (version == FN_FILENETIICE_REF_VERSION_2)
		{
			iiceRepoItemId = LittleEndianUtil.readFixedString(in, iiceFcsUrnLen);// FileNet Vbr FS Item URN
			LittleEndianUtil.readShort(in);// null termination
		}

		// Sanity Checking
		if (version == FN_FILENETIICE_REF_VERSION_1 || version == FN_FILENETIICE_REF_VERSION_2)
		{
			// Keeps the caller's array, not the working copy, because the copy has its checksum
			// bytes zeroed. getReferralBlob then returns the blob exactly as it was received.
			this.referralBlob = referralBlob;

			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("Referral: \n" + toString());
			}
		}
		else
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_REF_VERSION, new Object[] {
					Integer.toString(FN_FILENETIICE_REF_VERSION_1, 16), Integer.toString(actual, 16) });
		}
	}

	/**
	 * Constructs referral object from URLs.
	 * 
	 * @param ceDocId
	 *            CE doc Id
	 * @param ceSeqNumbers
	 *            Sequence number of CE pages
	 * @param referralUrls
	 *            the referral return from the IICE API.
	 */
	public IICEReferral(final Id ceDocId, final int[] ceSeqNumbers, final String[] referralUrls)
	{
		// Set first so that getBytes, called from createReferral, skips its sequential page-number
		// check. Page numbers taken from URLs are kept exactly as given.
		isReferralFromUrls = true;
		// Sequence numbers and URLs pair up by index, so their counts must match. With no sequence
		// numbers this check is skipped, and the URN is taken from a single URL below.
		if (ceSeqNumbers.length > 0 && ceSeqNumbers.length != referralUrls.length)
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_REFERRALURL_LENGTH, new Object[] {
					new Integer(referralUrls.length), new Integer(ceSeqNumbers.length) });
		}

		LinkedHashMap ceMap = new LinkedHashMap(ceSeqNumbers.length);
		String iiceRepoItemId = null;

		// Build content pages/ref list
		// no sequence numbers given, take the urn from the single URL
		if (ceSeqNumbers.length == 0 && referralUrls.length == 1)
		{
			Map map = FCPUtil.getReferralURLParams(referralUrls[0]);

			iiceRepoItemId = (String) map.get(REF_URL_URN);
			if (iiceRepoItemId == null)
			{
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL, new Object[] { referralUrls[0] }, ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[] { REF_URL_URN });
			}
		}

		for (int i = 0; i < ceSeqNumbers.length; i++)
		{
			Map map = FCPUtil.getReferralURLParams(referralUrls[i]);

			String iiceURN = (String) map.get(REF_URL_URN);
			if (iiceURN == null)
			{
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL,
						new Object[] { referralUrls[i] }, ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[] { REF_URL_URN });
			}

			if (i == 0)
			{
				iiceRepoItemId = iiceURN;
			}
			else
			{
				// Every URL must carry the same URN as the first one, because the referral holds
				// only one URN.
				if (!iiceURN.equals(iiceRepoItemId))
				{
					throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_REFERRALURL_PARAM,
							new Object[] { REF_URL_URN });
				}
			}

			Integer ceSeqNum = new Integer(ceSeqNumbers[i]);

			Integer pageNum = null;
			String pageNumStr = (String) map.get(REF_URL_PAGENUMBER);
			if (pageNumStr == null)
			{
				// A missing page number becomes 0, which getBytes treats as a non-IICE content
				// element.
				pageNum = new Integer(0);
			}
			else
			{
				try
				{
					pageNum = Integer.valueOf(pageNumStr);
				}
				catch (NumberFormatException e)
				{
					throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL,
							new Object[] { referralUrls[i] }, ExceptionContext.CONTENT_FCP_INVALID_PARAMETER_VALUE,
							new Object[] { REF_URL_PAGENUMBER, pageNumStr });
				}
			}

			if (ceMap.containsKey(ceSeqNum))
			{
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CE_DUPLICATE_SEQ_NUM, new Object[] { ceSeqNum });
			}
			ceMap.put(ceSeqNum, pageNum);
		}

		createReferral(FN_FILENETIICE_REF_VERSION_2, FN_IICE_REF_TYPE_A, FN_IICE_REF_TYPE_FEDERATED, ceDocId,
				iiceRepoItemId, ceSeqNumbers, null, ceMap);
	}

	/**
	 * Constructs referral object from IICE return types.
	 * 
	 * @param ceDocId
	 *            CE doc Id
	 * @param iiceURN
	 *            IICE's Item URN
	 * @param ceSeqNumbers
	 *            Sequence number of CE pages
	 */
	IICEReferral(final Id ceDocId, final String iiceURN, final int[] ceSeqNumbers)
	{
		// RepoItemId
		String iiceRepoItemId = iiceURN;

		// Create the referral data
		createReferral(FN_FILENETIICE_REF_VERSION_2, FN_IICE_REF_TYPE_A, FN_IICE_REF_TYPE_FEDERATED, ceDocId,
				iiceRepoItemId, ceSeqNumbers, null, null);
	}

	private String makeRepoItemId(final String iiceRepoId, final String iiceContentItemId, final String versionId)
	{
		// Build vbr:/<repository>/<item id>/<version id>/CONTENT
		String urn = VBR_PREFIX + iiceRepoId + URN_SEPERATOR + iiceContentItemId + URN_SEPERATOR
				+ (versionId == null ? "" : versionId) + URN_SEPERATOR + "CONTENT";
		return urn;
	}

	private void createReferral(final int version, final short mode, final short flags, final Id ceDocId,
			String repoItemId, final int[] ceSeqNumbers, List emptySeqNumbers, LinkedHashMap ceMap)
	{
		// Referral field validation
		FCPUtil.validateParam(ceDocId, "ceDocId");
		// The allowed range is FN_IICE_REF_TYPE_A to itself, so mode must be exactly 1.
		FCPUtil.validateParamInt(mode, "mode", FN_IICE_REF_TYPE_A, FN_IICE_REF_TYPE_A);// this version only supports MODE
                                                                                        // 1
		FCPUtil.validateParam(repoItemId, "repoItemId");
		FCPUtil.validateParam(ceSeqNumbers, "ceSeqNumbers", 0, FN_FILENETIICE_REF_MAX_ITEMS);

		this.version = version;
		this.mode = mode;
		this.flags = flags;
		this.ceDocumentId = ceDocId;
		this.iiceRepoItemId = repoItemId;

		if (ceMap != null)
		{
			this.contentElements = ceMap;
		}
		else
		{
			// Build content pages list
			contentElements = new LinkedHashMap(ceSeqNumbers.length);
			// Without a map, pages are numbered from 1 in array order. Sequence numbers listed in
			// emptySeqNumbers get page 0 and do not consume a number, so seqs 5,7,9 with 7 empty
			// give pages 1,0,2.
			int curPage = 1;
			for (int i = 0; i < ceSeqNumbers.length; i++)
			{
				Integer ceSeqNum = new Integer(ceSeqNumbers[i]);

				Integer pageNum = null;
				if (emptySeqNumbers != null && true == emptySeqNumbers.contains(ceSeqNum))// 0 indicates it's empty
				{
					pageNum = new Integer(0);
				}
				else
				{
					pageNum = new Integer(curPage++);
				}

				if (contentElements.containsKey(ceSeqNum))
				{
					throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CE_DUPLICATE_SEQ_NUM, new Object[] { ceSeqNum });
				}
				contentElements.put(ceSeqNum, pageNum);
			}
		}

		// Compute the checksum
		checksum = 0;
		// The checksum is reset to 0 first because getBytes writes the current checksum into bytes
		// 4 to 7. The blob constructor recomputes the same sum after zeroing those bytes. All
		// other fields must already be set, since they are part of the sum.
		checksum = FCPUtil.computeChecksum(getBytes());

		if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail("Referral: \n" + toString());
		}
	}

	/**
	 * Get the iice page number for a given CE sequence number.
	 * 
	 * @param seqNum
	 *            CE sequence number to be mapped to IICE page number.
	 * @return IICE page number that maps to seqNum, if seqNum is positive.
	 * @return IICE page number of first page, if seqNum is negative.
	 * @throws EngineRuntimeException
	 *             if seqNum couldn't be found in the cached referral data.
	 */
	public int getPageNum(final int seqNum)
	{
		FCPUtil.validateParam(contentElements, "contentElements");

		int pnum = -1;
		// Only version 1 maps sequence number 0 to page 0. For version 2, 0 is looked up like any
		// other key.
		if (seqNum == 0 && this.version == IICEReferral.FN_FILENETIICE_REF_VERSION_1)
		{
			pnum = 0; // Returning content info, return 0-based page#
		}
		else if (seqNum < 0)
		{// Getting first page
			// A negative seqNum returns the page of the first entry in insertion order, which
			// LinkedHashMap preserves.
			Iterator iter = contentElements.entrySet().iterator();
			if (iter.hasNext() == true)
			{
				Map.Entry entry = (Map.Entry) iter.next();
				Integer pageNum = (Integer) entry.getValue();
				pnum = pageNum.intValue();
			}
			else
			{
				logger.warn("No IICE content elements in current referral: " + toString());
			}
		}
		else
		{
			Integer pageNum = (Integer) contentElements.get(new Integer(seqNum));
			if (pageNum != null)
			{
				pnum = pageNum.intValue();
			}
		}
		// -1 means no page was found. An empty map for a negative seqNum, an absent key, or a
		// stored page of -1 all end in this exception.
		if (pnum == -1)// if -1, referral doesn't have the page info
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CE_DOES_NOT_EXIST, new Object[] { new Integer(seqNum) });
		}

		return pnum;
	}

	/**
	 * Get the byte array for this object.
	 * 
	 * @return byte array for this object
	 * @throws EngineRuntimeException
	 *             for any processing errors.
	 */
	byte[] getBytes()
	{
		FCPUtil.validateParam(ceDocumentId, "ceDocumentId");
		FCPUtil.validateParam(contentElements, "contentElements");
		FCPUtil.validateParamInt(version, "version", FN_FILENETIICE_REF_VERSION_1, FN_FILENETIICE_REF_VERSION_2);

		int seqNumberSize = (version == FN_FILENETIICE_REF_VERSION_1) ? REF_ITM_NUM_BYTES_VESION_1 : REF_ITM_NUM_BYTES
				* contentElements.size();

		// Size of referral header structures
		int outBufferSize = REF_HDR_NUM_BYTES + seqNumberSize + 2 * (iiceRepoItemId.length() + 1);// +1 for null term

		ByteArrayOutputStream out = new ByteArrayOutputStream(outBufferSize);

		// Header content, always written in the version 2 layout
		LittleEndianUtil.writeInt(out, FN_FILENETIICE_REF_VERSION_2);
		LittleEndianUtil.writeInt(out, checksum);
		LittleEndianUtil.writeShort(out, mode);
		LittleEndianUtil.writeShort(out, flags);
		LittleEndianUtil.writeId(out, ceDocumentId);// mandatory
		// Records the computed outBufferSize, not the length of the array finally returned.
		LittleEndianUtil.writeUnsignedInt(out, outBufferSize);   // referral blob size
		// Always written as 0; the blob constructor reads and discards this field.
		LittleEndianUtil.writeLong(out, 0);// update sequence number
		LittleEndianUtil.writeInt(out, contentElements.size());
		LittleEndianUtil.writeInt(out, iiceRepoItemId.length());// urn length without the NUL terminator

		// Seq Nums and Page Nums, etc.
		int pnum = 1;
		Iterator iter = contentElements.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry) iter.next();
			Integer ceSeqNum = (Integer) entry.getKey();
			Integer pageNum = (Integer) entry.getValue();

			// page# should follow sequential order (1 based).
			// page# of 0 indicates its a non-IICE content element
			if (isReferralFromUrls == false)// not from Urls, need further validation
			{
				// Unless the referral was built from URLs, nonzero page numbers must run 1, 2,
				// 3... in map order, while 0 entries may appear anywhere and do not advance the
				// count. Pages 1,0,2 pass; pages 1,3 fail with expected page 2.
				if (pageNum.intValue() != pnum && pageNum.intValue() != 0)
				{
					throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_IS_MISMATCHED_PAGE_NUM, new Object[] {
							new Integer(pnum), pageNum, ceSeqNum });
				}
				pnum = (pageNum.intValue() == 0) ? pnum : pnum + 1;// only increment if not 0
			}
			LittleEndianUtil.writeInt(out, ceSeqNum);
			LittleEndianUtil.writeInt(out, pageNum);
		}

		// URN followed by NUL termination
		short nullTerm = 0;
		LittleEndianUtil.writeFixedString(out, iiceRepoItemId, iiceRepoItemId.length());
		LittleEndianUtil.writeShort(out, nullTerm);

		// Return blob
		return out.toByteArray();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map getAdditionalAttrs()
	{
		return additionalAttrs;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Id getContentId()
	{
		FCPUtil.validateParam(ceDocumentId, "contentId");
		return ceDocumentId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getReferralBlob()
	{
		// The blob is built lazily on first call and cached. A referral parsed from a blob returns
		// that original blob unchanged.
		if (referralBlob == null)
		{
			referralBlob = getBytes();
		}

		return referralBlob;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getReferralURL(final int seqNum)
	{
		// Construct the Referral URL
		StringBuffer referralUrl = new StringBuffer();
		referralUrl.append("x-FileNetFCS:");
		referralUrl.append("?");
		referralUrl.append(REF_URL_URN);
		referralUrl.append("=");
		referralUrl.append(iiceRepoItemId);
		referralUrl.append("&");
		referralUrl.append(REF_URL_PAGENUMBER);
		referralUrl.append("=");
		// getPageNum throws when seqNum has no page, so no URL is built for it. The URN is
		// appended as stored, without encoding, giving for example
		// x-FileNetFCS:?urn=<urn>&pagenumber=2.
		referralUrl.append(getPageNum(seqNum));

		logger.traceDetail("referralUrl: " + referralUrl);
		return referralUrl.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int[] getSeqNumbers()
	{
		FCPUtil.validateParam(contentElements, "contentElements");
		int[] seqNums = new int[contentElements.size()];
		Iterator iter = contentElements.entrySet().iterator();
		int i = 0;
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry) iter.next();
			Integer ceSeqNum = (Integer) entry.getKey();
			Integer pageNum = (Integer) entry.getValue();

			// verify page# here should follow sequential order (1 based).
			if (pageNum.intValue() != (i + 1))
			{
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_IS_MISMATCHED_PAGE_NUM, new Object[] {
						new Integer(i + 1), pageNum, ceSeqNum });
			}

			seqNums[i++] = ceSeqNum.intValue();
		}
		return seqNums;
	}

	/**
	 * Indicates whether this referral is to a federated IICE content source. {@inheritDoc}
	 */
	@Override
	public boolean isFederatedContent()
	{
		// IICE referrals are only for Fed IICE content sources
		return true;
	}

	/**
	 * Returns the IICE repository item URN.
	 */
	public String getIICERepoItemId()
	{
		FCPUtil.validateParam(this.iiceRepoItemId, "iiceRepoItemId");
		return iiceRepoItemId;
	}

	int getChecksum()
	{
		return checksum;
	}

	short getFlags()
	{
		return flags;
	}

	short getMode()
	{
		return mode;
	}

	int getVersion()
	{
		return version;
	}

	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append("version(hex)=" + Integer.toHexString(version) + "; ");
		str.append("checksum(hex)=" + Integer.toHexString(checksum) + "; ");
		str.append("mode=" + Short.toString(mode) + "; ");
		str.append("flags=" + Short.toString(flags) + "; ");
		str.append("documentId=" + ceDocumentId + "; ");
		str.append("urn=" + iiceRepoItemId + "; ");

		if (contentElements != null)
		{
			str.append("numContentElements=" + contentElements.size() + "; ");
			Iterator iter = contentElements.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry) iter.next();
				Integer ceSeqNum = (Integer) entry.getKey();
				Integer pageNum = (Integer) entry.getValue();
				str.append("seqNum[" + ceSeqNum + "]=page[" + pageNum + "]; ");
			}
		}
		else
		{
			str.append("contentElements=null");
		}

		return str.toString();
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}

		if (!(o instanceof IICEReferral))
			return false;

		IICEReferral ref = (IICEReferral) o;

		boolean isEqual = true;
		isEqual = getContentId().equals(ref.getContentId());
		if (!isEqual)
			return false;

		isEqual = getIICERepoItemId().equals(ref.getIICERepoItemId());
		if (!isEqual)
			return false;

		isEqual = getChecksum() == ref.getChecksum();
		if (!isEqual)
			return false;

		isEqual = getFlags() == ref.getFlags();
		if (!isEqual)
			return false;

		isEqual = getMode() == ref.getMode();
		if (!isEqual)
			return false;

		isEqual = getVersion() == ref.getVersion();
		if (!isEqual)
			return false;

		// Goes through getSeqNumbers, so its page-order rule also applies when two referrals are
		// compared.
		isEqual = Arrays.equals(getSeqNumbers(), ref.getSeqNumbers());
		if (!isEqual)
			return false;

		isEqual = FCPUtil.objectsEqual(getAdditionalAttrs(), ref.getAdditionalAttrs());
		if (!isEqual)
			return false;

		return isEqual;
	}

	@Override
	public int hashCode()
	{
		int hash = (ceDocumentId == null) ? 0 : ceDocumentId.hashCode();
		hash = 31 * hash + ((iiceRepoItemId == null) ? 0 : iiceRepoItemId.hashCode());
		return 31 * hash + checksum;
	}

	/**
	 * Constructs an empty referral object for tests.
	 */
	private IICEReferral()
	{
	}

	/**
	 * Returns a new instance whose fields keep their defaults: version -1, mode and flags -1, and
	 * no content elements.
	 */
	IICEReferral createTestReferral()
	{
		return new IICEReferral();
	}

}
