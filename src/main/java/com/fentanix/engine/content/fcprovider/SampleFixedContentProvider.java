/*
 * Stores fixed content as plain files under a root directory read from the device properties, one
 * file per content element. createMultipart copies each source file into the directory under a
 * name built from a new document id, the content id and the sequence number, then returns a
 * checksummed little-endian referral blob (ReferralStruct). open, size and delete decode that blob
 * to find the files again. One input stream is kept per instance: open sets it, read uses it and
 * close releases it, so calls must follow that order. Retention, seek and referral-data operations
 * are stubs that return null, false or throw.
 */
package com.fentanix.engine.content.fcprovider;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.LittleEndianUtil;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class SampleFixedContentProvider extends BaseFixedContentProvider {	
	private final static Logger logger = Logger.getLogger(SampleFixedContentProvider.class,SubSystem.ContentStorage);

	/** Path to top level of storage area. */
	private String storagePath;
	/**
	 * The single element stream for this instance: non-null from a successful open until close
	 * succeeds; open refuses to run while it is set and read refuses to run while it is null.
	 */
	private InputStream openedElement;

	/**
	 * Reports every capability ID as unsupported, whatever the argument.
	 */
	@Override
	public long capability(final int capabiltyID) {
		return CAPABILITY_NOT_SUPPORTED;
	}

	@Override
	public long supportsNewContent() {
		return CAPABILITY_NOT_SUPPORTED;
	}
		
	@Override
	public long supportsRetention() {
		return CAPABILITY_NOT_SUPPORTED;
	}
	
	@Override
	public long supportsComputeRetentionWithoutConnection() {
		return CAPABILITY_NOT_SUPPORTED;
	}

	@Override
	public void initialize(final FixedContentDevice device, final Id siteId) 
	{
		// If the property is absent, storagePath keeps its previous value, which is null on a
		// freshly built instance.
		if (device.getProperties().isPropertyPresent("RootDirectoryPath")) {
			storagePath = device.getProperties().getStringValue("RootDirectoryPath");
		}
		super.setInitialized(device, siteId);	
	}

	@Override
	public void connect() {
		super.setConnected();
	}

	@Override
	public FixedContentProvider cloneProvider() {
		// The clone takes its storage path from the same device's properties in initialize, not
		// from this instance's field, and is connected before it is returned.
		checkConnected();
		SampleFixedContentProvider fcp = new SampleFixedContentProvider();		
		GCDObject gcdObj = new GCDObject();
		gcdObj.putStringValue(GCDAttributeId.ROOT_DIRECTORY_PATH, storagePath);
		fcp.initialize(getFixedContentDevice(),  getSiteId());
		fcp.connect();
		return fcp;
	}

	@Override
	public Date computeRetentionDate(long retentionPeriod) {
		checkConnected();
		// Only the not-allowed marker is changed, to zero; any other period goes to the
		// calculation unchanged.
		if (RETENTION_PERIOD_NOT_ALLOWED == retentionPeriod) {
			retentionPeriod = RETENTION_PERIOD_ZERO;
		}
		return calculateRetentionDate(retentionPeriod);
	}

	@Override
	public byte[] createMultipart(File[] sources, String name, Id contentId, int[] seqNumbers, long retentionPeriod, Id migrationId, String resourceString) 
	{
		FCPUtil.validateParam(sources, "source", 1, -1);
		FCPUtil.validateParam(name, "name", 1);
		FCPUtil.validateParam(contentId, "contentId");
		FCPUtil.validateParam(seqNumbers, "seqNumbers", 1, -1);

		// Sources and sequence numbers pair up by index, so the counts must match; for 3 sources
		// and 2 numbers the error reports "3/2".
		if (sources.length != seqNumbers.length) {
			String lengths = sources.length + "/" + seqNumbers.length;
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
					new Object[] { "source/seqNumbers", lengths });
		}

		checkConnected();

		// A new document id for each call keeps files from separate calls apart even when they
		// share a content id.
		Id docId = Id.createId();
		for (int idx = 0; idx < sources.length; idx++) {
			createContentElement(sources[idx], docId, contentId, seqNumbers[idx]);
		}

		// Version, type and flags are all zero; the retention period is only carried in the blob,
		// and the constructor fills in the checksum.
		ReferralStruct refStruct = new ReferralStruct(0, (short)0, (short)0, contentId, docId, retentionPeriod, seqNumbers);

		return refStruct.getBytes();
	}

	@Override
	public void delete(final int secureDelete, final Id objectStoreId, final byte[] referralBlob, final int processAttempts) 
	{
		FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
		checkConnected();

		// Decoding checks the checksum and throws on a mismatch before any file is touched.
		ReferralStruct refStruct = new ReferralStruct(referralBlob);
		for (int idx = 0; idx < refStruct.seqNumbers.length; idx++) {
			String name = getFilename(refStruct.docId, refStruct.contentId, refStruct.seqNumbers[idx]);
			File f = new File(name);
			// The first file that cannot be deleted stops the loop, so the files for later
			// sequence numbers are not attempted.
			if (false == f.delete()) {
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CE_DELETE_FAILED, name);
			}
		}
	}

	@Override
	public long open(byte[] referralBlob, int seqNumberValue,
			String[] providerContentName) {
		FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
		checkConnected();
		if (null != openedElement) {
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null, ExceptionContext.CONTENT_FCP_CONTENT_ELEMENT_ALREADY_OPEN, null);
		}

		ReferralStruct refStruct = new ReferralStruct(referralBlob);
		// A negative sequence number selects the first one listed in the blob; with {5, 7} and -1,
		// element 5 is opened.
		if (0 > seqNumberValue) {
			if (0 < refStruct.seqNumbers.length) {
				seqNumberValue = refStruct.seqNumbers[0];
			}
			else {
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_NO_CONTENT_ELEMENTS_EXIST, Integer.valueOf(seqNumberValue));
			}
		}
		String filename = getFilename(refStruct.docId, refStruct.contentId, seqNumberValue);
		try {
			File file = new File(filename);
			openedElement = new FileInputStream(file);
			// The stream stays in openedElement for later read calls; the file length is returned
			// as the element size.
			return file.length();
		}
		catch (FileNotFoundException fnfe) {
			throw new EngineRuntimeException(fnfe, ExceptionCode.CONTENT_FCP_CE_DOES_NOT_EXIST,
					new Object[] { filename });
		}
	}

	@Override
	public long size(byte[] referralBlob, int seqNumberValue) {
		FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
		checkConnected();

		ReferralStruct refStruct = new ReferralStruct(referralBlob);
		if (0 > seqNumberValue) {
			if (0 < refStruct.seqNumbers.length) {
				seqNumberValue = refStruct.seqNumbers[0];
			}
			else {
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_NO_CONTENT_ELEMENTS_EXIST, Integer.valueOf(seqNumberValue));
			}
		}
		String filename = getFilename(refStruct.docId, refStruct.contentId, seqNumberValue);
		File file = new File(filename);
		// Nothing is opened here; File.length returns 0 for a file that does not exist.
		return file.length();
	}

	@Override
	public void close() {
		checkConnected();
		// Closing with nothing open does nothing; a failed close is logged and not rethrown.
		if (null != openedElement) {
			try {
				openedElement.close();
				openedElement = null;
			}
			catch (IOException ioe) {
				logger.warn("close failed: " + ioe);
			}
		}
	}

	@Override
	public int read(byte[] destination) {	
		FCPUtil.validateParam(destination, "buffer", 1, -1);
		checkConnected();
		if (null == openedElement) {
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null, ExceptionContext.CONTENT_FCP_NO_OPEN_CONTENT_ELEMENT, null); 
		}
		try {
			// Returns InputStream.read's count, which can be less than the buffer length and is -1
			// at end of stream.
			return openedElement.read(destination);
		}
		catch (IOException ioe) {
			throw new EngineRuntimeException(ioe, ExceptionCode.CONTENT_FCP_CE_READ_FAILED, null); 
		}
	}

	/**
	 * Seeking is not available; every call throws.
	 */
	@Override
	public long seek(long position, SeekEnum seekPosition) {
		// This method is not supported for this sample content provider.
		throw new RuntimeException("Seek not supported...");
	}

	/** This method is a noop in this sample content provider.
	 * 
	 * @return null since this is a noop
	 */
	@Override
	public RetentionPeriodData getRetentionPeriod() {
		return null;
	}
	
	/** This method is a noop in this sample content provider.
	 * 
	 * @return null since this is a noop
	 */
	@Override
	public byte[] setRetentionPeriod(long retentionPeriod, byte[] referralBlob) {
		return null;
	}
	
	/** This method is a noop in this sample content provider.
	 * 
	 * @return null since this is a noop
	 */
	@Override
	public ReferralData getReferralData(final byte[] referralBlob) {
		// The parameter and connection checks still run even though no data is returned.
		FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
		checkConnected();
		return null;
	}

	@Override
	public ReferralData getReferralData(final Id contentId, final int[] seqNumbers, final String[] referralUrls) {
		// This overload always throws, naming this provider and the operation.
		throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_OPERATION_NOT_SUPPORTED, 
				new Object[] { getProviderName(), "getReferralData"});
	}

	@Override
	public boolean exists(byte[] referralBlob) {
		FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
		checkConnected();
		// Always reports false once the checks pass.
		return false;
	}

	/** This method is a noop in this sample content provider.
	 * 
	 * @return null since this is a noop
	 */
	public String computeReferralURL(byte[] referralBlob, int seqNumber)
	{
		FCPUtil.validateParam(referralBlob, "referralBlob", 1, -1);
		checkConnected();
		return null;
	}

	@Override
	public boolean isContentCached() {
		return false;
	}

	@Override
	public String toString() {
		return getClass().getName() + " " + hashCode();
	}

	@Override
	protected String getProviderName() 
	{
		return this.getClass().getName();
	}

	@Override
	public void processShutdown(int flags) {
	}

	/**
	 * The parts are joined with no separator between them, using each Id's string form; sequence
	 * number 3 ends the name in "3".
	 */
	private String getFilename(Id docId, Id contentId, long seqNumber) {
		return storagePath + File.separator + docId + contentId + seqNumber;
	}

	private void createContentElement(File source, Id docId, Id contentId, long seqNumber) {

		// Sample use of java file I/O
		Throwable throwableCaught = null;
		InputStream input = null;
		OutputStream output = null;
		File outputFile = new File(getFilename(docId, contentId, seqNumber));
		boolean createFailed = true;
		// An element file is never overwritten; a name collision fails before any stream is
		// opened.
		if (outputFile.exists()) {
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CE_ALREADY_EXISTS,outputFile);
		}
		try {
			input = new FileInputStream(source);
			output = new FileOutputStream(outputFile);

			// Copies in 32 KB chunks until read returns -1.
			byte[] buffer = new byte[32*1024];
			for (int len = input.read(buffer); -1 != len; len = input.read(buffer)) {
				output.write(buffer, 0, len);
			}
			// Cleared only after the whole copy, so the finally block deletes a partial output
			// file after any failure.
			createFailed = false;
		}
		catch (IOException ioe) {
			// The finally block still runs before this exception leaves, and because
			// throwableCaught is now set, close errors there are only logged.
			throwableCaught = ioe;
			throw new EngineRuntimeException(throwableCaught, ExceptionCode.CONTENT_FCP_CREATE_CE_FAILED, new Object[] { outputFile });
		}
		finally  {
			if (null != input) {
				try {
					input.close();
				}
				catch (IOException ioe) {
					// With no earlier error, a close failure is kept and thrown after the finally
					// block.
					if (null == throwableCaught) {
						throwableCaught = ioe;
					}
					else {
						logger.warn("Failed closing input stream", ioe);
					}
				}
			}
			if (null != output) {
				try {
					output.close();
					// The file is deleted only after its stream has been closed.
					if (true == createFailed) {
						// Cleanup output file on failure
						if (false == outputFile.delete()) {
							logger.warn("Unable to delete output file on failure: " + outputFile);
						}
					}
				}
				catch (IOException ioe) {
					if (null == throwableCaught) {
						throwableCaught = ioe;
					}
					else {
						logger.warn("Failed closing output stream", ioe);
					}
				}
			}
		}
		// Reached only when the copy itself succeeded but closing a stream failed.
		if (null != throwableCaught) {
			throw new EngineRuntimeException(throwableCaught, ExceptionCode.CONTENT_FCP_CREATE_CE_FAILED, new Object[] { outputFile });
		}
	}

	/**
	 * Referral structure for this content provider.  It is used to relate the
	 * document and content element(s) for a given ContentReference.
	 */
	private static class ReferralStruct {
		private int version;
		/**
		 * Zero while the constructor computes it over getBytes, which matches the zeroed bytes the
		 * decoding constructor checks against.
		 */
		private int checksum;
		private short type;		// local, remote, reserved...
		private short flags;
		private Id contentId;
		private Id docId;
		private long retentionPeriod;
		private int[] seqNumbers;

		/**
		 * A simple constructor for the structure.
		 * @param version describes version of data blob
		 * @param type ReferralStruct.
		 * @param flags Available for content provider use
		 * @param contentId identifies elements belonging to a single document.
		 * @param docId an ID in its own right.
		 * @param retentionPeriod the retention period that is stored within the referral
		 * @param seqNumbers list of Content Element Sequence Numbers
		 */
		protected ReferralStruct(int version, short type, short flags, Id contentId, Id docId, long retentionPeriod, int[] seqNumbers) {
			this.version = version;
			this.type = type;
			this.flags = flags;
			this.contentId = contentId;
			this.docId = docId;
			this.retentionPeriod = retentionPeriod;
			this.seqNumbers = seqNumbers;
			// getBytes runs while checksum still has its default of 0, so the stored value covers
			// the blob with a zeroed checksum field.
			checksum = FCPUtil.computeChecksum(getBytes());
		}

		/**
		 * Unpacks a data blob into its component fields of this structure.
		 * @param data contains byte array to unpack.
		 */
		protected ReferralStruct(final byte[] data) {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);

			// Fields must be read in exactly the order getBytes writes them.
			version = LittleEndianUtil.readInt(bais);
			checksum = LittleEndianUtil.readInt(bais);
			type = LittleEndianUtil.readShort(bais);
			flags = LittleEndianUtil.readShort(bais);
			contentId = LittleEndianUtil.readId(bais);
			docId = LittleEndianUtil.readId(bais);
			retentionPeriod = LittleEndianUtil.readLong(bais);
			// The element count is stored as a short ahead of the sequence numbers so the reader
			// knows how many ints follow.
			short count = LittleEndianUtil.readShort(bais);
			seqNumbers = new int[count];
			for (int idx = 0; idx < count; idx++) {
				seqNumbers[idx] = LittleEndianUtil.readInt(bais);
			}

			// Zero out the checksum field prior to computation
			final byte[] zeroed = data.clone();
			zeroed[4] = zeroed[5] = zeroed[6] = zeroed[7] = 0;
			int actualChecksum = FCPUtil.computeChecksum(zeroed);
			if (actualChecksum != checksum) {
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_CHECKSUM,
						new Object[] { checksum, actualChecksum });
			}
		}

		/**
		 * This returns the fields of this structure as a byte array.
		 * @return each field of the structure in little-endian format.
		 */
		protected byte[] getBytes() {

			// Only an initial capacity; the stream grows as needed.
			int expectedSize = 208 * seqNumbers.length;
			ByteArrayOutputStream baos = new ByteArrayOutputStream(expectedSize);

			LittleEndianUtil.writeInt(baos, version);
			LittleEndianUtil.writeInt(baos, checksum);
			LittleEndianUtil.writeShort(baos, type);
			LittleEndianUtil.writeShort(baos, flags);
			LittleEndianUtil.writeId(baos, contentId);
			LittleEndianUtil.writeId(baos, docId);
			LittleEndianUtil.writeLong(baos, retentionPeriod);
			LittleEndianUtil.writeShort(baos, (short) seqNumbers.length);
			for (int idx = 0; idx < seqNumbers.length; idx++) {
				LittleEndianUtil.writeInt(baos, seqNumbers[idx]);
			}

			return baos.toByteArray();
		}	
	}
}
