package com.fentanix.engine.content.fcprovider.iice;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.content.fcprovider.SeekEnum;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;
import com.venetica.vbr.client.Content;
import com.venetica.vbr.client.ContentBase;
import com.venetica.vbr.client.ItemClass;
import com.venetica.vbr.client.ItemNotFoundException;
import com.venetica.vbr.client.ItemRetrievalOptions;
import com.venetica.vbr.client.RepoItem;
import com.venetica.vbr.client.RepoItemHandle;
import com.venetica.vbr.client.Repository;
import com.venetica.vbr.client.RepositoryProfile;
import com.venetica.vbr.client.UnsupportedActionException;
import com.venetica.vbr.client.User;
import com.venetica.vbr.client.VeniceBridgeException;
import com.venetica.vbr.client.VersionNotFoundException;
import com.venetica.vbr.client.session.SessionPool;
import com.venetica.vbr.ejb.util.CustomActionBean;
import com.venetica.vbr.sso.RepositoryLoginCredential;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

/**
*           IICEAdaptor.java
*
*      An adaptor to a single IICE repository, used internally by the
*      IICE Fixed Content Provider (FCP).
*
*      There is a one-to-one relationship between an IICEAdaptor and Repository.
*
*      The methods are not thread-safe; a typical sequence is logon, open,
*      read(1),seek,read(2),...,read(n),close.
*/
public class IICEAdaptor {

	/**
	 * This holds one SessionPool per "SessionPool-" + repository name, shared by all adaptors for
	 * that repository. HashMap is not synchronized, and every access in this class happens inside
	 * systemPropLock; keep it that way.
	 */
	protected static final HashMap sessionPoolMap = new HashMap();
	protected SessionPool sessionPool = null;
	protected String iiceURL = null;
	/**
	 * This is 300000 ms (5 minutes), passed as the last argument of every SessionPool constructor
	 * here.
	 */
	static final long POOL_CONFIG_POOL_MS = 300000;
	static final int MAX_RETRY_COUNT = 3;
	/**
	 * 1048576 bytes, passed as the chunk size when the content stream is opened.
	 */
	static final int CHUNK_SIZE = 1048576; // 1 mb
	/**
	 * These values are passed as the "broken" argument of releaseUser.
	 */
	static final boolean CONN_BROKEN = true;
	static final boolean CONN_NOT_BROKEN = false;
	/**
	 * Each _ method clears this flag at its start and sets it only when it catches a failure on a
	 * repository that does not report itself logged on. The public wrappers read it to decide
	 * whether to retry, so it is the only retry signal. It must be recomputed on every failure
	 * path, or a stale value from an earlier call will drive the loop.
	 */
	protected boolean invalidConnection = false;
	protected int maxDeleteRetry = -1;
	//The following variables are declared at class level so they can be shared
	//between methods without creating homongous method signatures, but
	//are intended exclusively for use within this class and NOT for use by
	//external callers
	//////////////////////////////////////////////////////////////////////////
	protected InputStream inputStream = null;
	protected boolean endOfStream = false;
	//////////////////////////////////////////////////////////////////////////
	protected RepositoryLoginCredential[] sessionPoolCredential = null;
	private static final Logger logger = Logger.getLogger(IICEAdaptor.class, SubSystem.FixedContentProvider);
	private static final String ADAPTOR_NAME = IICEAdaptor.class.getName();
	/**
	 * These settings are read once when the class is initialized and apply to every adaptor in the
	 * JVM.
	 */
	private static boolean useSessionPool = ConfigValueLookup.getValueAsBoolean("Content.IICESessionPoolEnabled", true);
	private static boolean useRemoteSessionPool = ConfigValueLookup.getValueAsBoolean("Content.IICERemoteSessionPoolEnabled", false);
	private String remoteSessionPoolUrl="";

	// This used to obtain and release the system property lock appropriately. This will be used in the getUser() and initializeSessionPool() methods.
	static Object systemPropLock = new Object();
	
	String repositoryName;
	String userName;
	String password;
	String namingFactory;
	String namingURL;
	private static int nextAdaptorId = 0;
	protected int adaptorId;

	// without session pooling:
	// 1) user and repo are set after the adaptor.logon
	// 2) used and reused between the adaptor.logon and adaptor.logoff
	User nonPoolUser = null;
	Repository nonPoolRepo = null;

	// with session pooling:
	// 1) user is borrowed in getUser() and returned in releaseUser()
	User poolUser = null;

	/**
	 * -1 means no document is open; open sets it to 0.
	 */
	private long readPosition = -1;
	private String currentRepoItemId;
	private Integer currentPageNum; // may be zero (main document)

	private boolean lockdownInTrans = true;

	// PCH metrics
	private Event logonEvent;
	private Event logonFailedEvent;
	private Event logoffEvent;
	private Event logoffFailedEvent;
	private Event federatedDocsDeletedEvent;
	private Event federatedDocDeletionFailedEvent;
	private Event pagesOpenedEvent;
	private Event pageOpenFailedEvent;
	private Event pagesClosedEvent;
	private Event sizeReadFromIICEEvent;
	private Event lockdownEvent;
	private Event lockdownFailures;
	private Event freezeEvent;
	private Event freezeFailures;
	private Event pagesSeekedEvent;

	// ///////////////////////////////////////////ctor ///////////////////////////////////////////
	/**
     * Set the fields from the parameters.
     *
     * @param repositoryname       String
     * @param username             String
     * @param password             String
     * @param iiceUrl              String
     * @param isConfigUrl          false if iiceUrl holds session pool urls
     * @param namingFactory        String
     * @param namingURL            String
     * @param maxDeleteRetry       int, -1 for no limit
     * 
     * @time O(1)
     */
	public IICEAdaptor(String repositoryname, String username, String password,
			String iiceUrl, boolean isConfigUrl, String namingFactory, 
			String namingURL, int maxDeleteRetry) {
		this.repositoryName = repositoryname;
		this.userName = username;
		this.password = password;
		// A null iiceUrl fails here with NullPointerException.
		this.iiceURL = iiceUrl.trim();
		this.namingFactory = namingFactory;
		this.namingURL = namingURL;
		
		this.adaptorId = getNextId();
		this.maxDeleteRetry = maxDeleteRetry;
		long capability = new IICEFCP().capability(FixedContentProvider.CAPABILITY_SUPPORTS_LOCK_DOWN_INTRANS);
		// lockdownInTrans is true only when the capability value is exactly 1. Any other value
		// turns on the per-item checks in lockdown and testOperationSuccess.
		lockdownInTrans = (capability == FixedContentProvider.CAPABILITY_SUPPORTED);
		
		sessionPoolCredential = new RepositoryLoginCredential[1];
		sessionPoolCredential[0] = new RepositoryLoginCredential(
				repositoryname, username, password);
		// When isConfigUrl is false, the original URLs are kept as the remote pool URL, and
		// iiceURL becomes the derived ConfigurationServer list. Otherwise remoteSessionPoolUrl
		// stays empty, so remote pooling is never used.
		if (!isConfigUrl) {
			remoteSessionPoolUrl = this.iiceURL;
			this.iiceURL = convertSessionPoolUrlsToConfigurationUrls(this.iiceURL);
		}
		if (logger.isSummaryTraceEnabled()) {
			if (useSessionPool) {
				if (useRemoteSessionPool)
					logger.traceSummary("IICE Remote Session Pooling enabled.");
				else
					logger.traceSummary("IICE Local Session Pooling enabled.");
			}
			else 
				logger.traceSummary("IICE Session Pooling disabled (default).  Using CE session pooling.");
		}
	}


	/**
	 * Converts a comma separated set of Session Pool urls to a set of
	 * Configuration Server urls, replacing everything after the last slash
	 * of each url with "ConfigurationServer".
	 * 
	 * @param iiceUrl
	 * @return the converted urls, comma separated
	 */
	protected String convertSessionPoolUrlsToConfigurationUrls(String iiceUrl) {
		StringBuffer configUrls = new StringBuffer();
		String [] iiceUrls = iiceUrl.split(",");
		for (int i = 0; i<iiceUrls.length; i++) {
			String url = iiceUrls[i].trim();
			// This keeps everything before the last slash and appends "/ConfigurationServer". For
			// example, "a/b/Pool, c/Pool2" becomes
			// "a/b/ConfigurationServer,c/ConfigurationServer". An entry without a slash makes
			// substring throw StringIndexOutOfBoundsException.
			String configUrl = url.substring(0, url.lastIndexOf("/")); // everything up to last slash
			if (i>0) configUrls.append(",");
			configUrls.append(configUrl + "/ConfigurationServer"); // append /ConfigurationServer
		}
		if (logger.isDetailTraceEnabled()) logger.traceDetail("convertSessionPoolUrlsToConfigurationUrls: Converted [" + iiceUrl + "] to [" + configUrls.toString());
		return configUrls.toString();
	}
	
	/**
     * @time O(1)
     */
	void logon() {
		boolean logonSuccess = false;
		try {
			if (useSessionPool) {
				if (sessionPool == null) {
					if (!initializeSessionPool()) {
						// This exception is caught by the Throwable handler below and wrapped
						// again with the same code, so callers see it as the cause.
						throw new EngineRuntimeException(
								ExceptionCode.CONTENT_FCP_CONNECTION_FAILED,
								null,
								ExceptionContext.CONTENT_FCP_IICE_ADAPTOR_CONTEXT,
								new Object[] { getAdaptorName(),
										repositoryName });
					}
				} else
					logger
							.info("IICEAdaptor.logon(): session pool has already been created");
			} else {
				// close the repository at the series of logon.logoff only for non-session pool case
				if (nonPoolUser != null && nonPoolUser.isInitialized()) { 
					// A user left from an earlier logon is freed before a new one is created, so a
					// second logon without logoff does not keep the old session.
					nonPoolUser.freeInstance();
					nonPoolUser = null;
					nonPoolRepo = null;
				}
				// Set System property on initialize and get repository objects
				nonPoolUser = new User();
				// vbr.as.direct.rmi.urls is a JVM-wide system property. Setting it, initializing,
				// and resetting it all happen under systemPropLock, so another adaptor cannot
				// replace the URLs between the set and initialize().
				synchronized(systemPropLock)
				{
					System.setProperty("vbr.as.direct.rmi.urls", iiceURL);
					nonPoolUser.initialize();
					System.setProperty("vbr.as.direct.rmi.urls", "");
				}
				nonPoolRepo = nonPoolUser.getRepositoryByID(repositoryName);
				nonPoolRepo.logon(userName, password, "");
			}
			// This flag is set only after every step above has completed, so the finally block
			// counts exactly one logon or logon failure per call.
			logonSuccess = true;
		} catch (Throwable e) {
			throw new EngineRuntimeException(e,
					ExceptionCode.CONTENT_FCP_CONNECTION_FAILED, null,
					ExceptionContext.CONTENT_FCP_IICE_ADAPTOR_CONTEXT,
					new Object[] { getAdaptorName(), repositoryName });
		} finally {
			if (logonSuccess) {
				updatePCHEventCounter(logonEvent, "Logon");
			} else {
				// A user whose initialize() succeeded but whose repository logon failed is freed
				// here, and the references are cleared so getRepository does not return a
				// half-logged-on repository.
				if (!useSessionPool && nonPoolUser != null
						&& nonPoolUser.isInitialized()) {
					try {
						nonPoolUser.freeInstance();
					} catch (Throwable t) {
						logger.error(getAdaptorName()
								+ " user.freeInstance() failed: "
								+ t.getLocalizedMessage());
					}

					nonPoolUser = null;
					nonPoolRepo = null;
				}

				updatePCHEventCounter(logonFailedEvent, "Logon Failures");
			}
		}
	}

	/**
     * Logoff from the repository and close any open content
     * @time O(1)
     */
	void logoff() {
		boolean logoffSuccess = false;
		try {
			if (useSessionPool) {
				if (poolUser != null)
					releaseUser(CONN_NOT_BROKEN);
			} else {
				if (nonPoolUser != null && nonPoolUser.isInitialized())
					nonPoolUser.freeInstance();
			}
			logoffSuccess = true;
		} catch (Exception e) {
			throw new EngineRuntimeException(e,
					ExceptionCode.CONTENT_FCP_LOGOFF_FAILED, null,
					ExceptionContext.CONTENT_FCP_IICE_ADAPTOR_CONTEXT,
					new Object[] { getAdaptorName(), repositoryName });
		} finally {
			// Non-pool references are cleared whatever happened above, so the next logon starts
			// from scratch.
			nonPoolRepo = null;
			nonPoolUser = null;
			if (logoffSuccess)
				updatePCHEventCounter(logoffEvent, "Logoff");
			else
				updatePCHEventCounter(logoffFailedEvent, "Logoff Failures");
			// close() runs in finally even when logoff failed. Any exception it throws replaces
			// the logoff exception.
			close();
		}
	}

	/**
     * Open the specified document
     *
     * @param  repoItemId     String, not null, no leading or trailing blanks
     * @param  pageNum        The 1 referenced page number if mulitPage,
     *                        0 to select the root document associated with repoItemId
     * @time O(1)
     * @return -2, the size is not known here
     */
	long open(String repoItemId, int pageNum) {
		int retryCount = 0;

		FCPUtil.validateParam(repoItemId, "repoItemId");

		// Only one document can be open per adaptor; close() must run before the next open.
		if (inputStream != null) {
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE, null,
					ExceptionContext.CONTENT_FCP_CONTENT_ELEMENT_ALREADY_OPEN,
					null);
		}

		long result = 0L;
		do {
			try {
				result = _open(repoItemId, pageNum);
			} catch (EngineRuntimeException e) {
				retryCount++;
				// This allows at most MAX_RETRY_COUNT attempts in total. With 3, the first and
				// second failures on a broken connection loop again and the third failure is
				// thrown. A failure on a working connection is thrown at once. Before each new
				// attempt, _open has already released the broken user, so the next attempt gets a
				// fresh session.
				if (!invalidConnection || retryCount >= MAX_RETRY_COUNT)
					throw e;
				//else it's a broken connection and retry count not exceeded
			}
		} while (invalidConnection);

		return result;
	}

	/**
	 * _open() Open the specified document
	 * 
	 * @time O(1)
	 * @return -2, the size is not known here
	 */
	protected long _open(String repoItemId, int pageNum) {

		boolean openSuccess = false;
		Repository repository = null;
		invalidConnection = false;

		// The size is never known at open time; -2 is returned on every successful open.
		long ceSize = -2;
		Duration dur = null;
		try {
			dur = getPCHDurationMeter("Pages Opened", "Page Open Duration");
			if (dur != null) {
				dur.start();
			}

			repository = getRepository();
			RepoItemHandle rih = new RepoItemHandle(repoItemId);
			String itemId = rih.getItemID();
			String versionId = rih.getVersionID();
			logger.traceDetail(getAdaptorName() + " opening contentId: ["
					+ repoItemId + "]  pageNum: [" + pageNum + "] itemId=["
					+ itemId + "] versionId=[" + versionId + "]");
			// pageNum 0 selects the item's native content; any other value is passed on as a page
			// number.
			if (pageNum == 0) {
				inputStream = repository.getNativeContentAsStream(itemId,
						versionId, CHUNK_SIZE);
			} else {
				inputStream = repository.getNativeContentOfPageAsStream(itemId,
						versionId, pageNum, CHUNK_SIZE);
			}

			currentRepoItemId = repoItemId;
			currentPageNum = pageNum;
			readPosition = 0;
			endOfStream = false;
			logger.traceDetail(getAdaptorName() + " opened contentId: ["
					+ currentRepoItemId + "]  pageNum: [" + currentPageNum
					+ "] versionId=[" + versionId + "]");
			// On success the borrowed user is deliberately not released, because the stream is
			// read through that session. It stays held until close() releases it.
			openSuccess = true;
			return ceSize;
		} catch (Exception e) {
			invalidConnection = isConnectionInvalid(repository);
			releaseUser(invalidConnection); // release user back into the pool

			// item or version not found gets an object-not-found cause,
			// all exceptions are wrapped as open failures
			if (e instanceof ItemNotFoundException
					|| e instanceof VersionNotFoundException) {
				EngineRuntimeException ert = new EngineRuntimeException(e,
						ExceptionCode.E_OBJECT_NOT_FOUND,
						new Object[] { "lockdown" },
						ExceptionContext.CONTENT_FCP_IICE_ITEM_NOT_FOUND,
						new Object[] { repositoryName, repoItemId });
				throw new EngineRuntimeException(
						ert,
						ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED,
						null,
						ExceptionContext.CONTENT_FCP_IICE_DOCPAGE_CONTEXT,
						new Object[] { getAdaptorName(), repositoryName,
								repoItemId, pageNum });
			} else
				throw new EngineRuntimeException(e,
						ExceptionCode.CONTENT_FCP_CE_OPEN_FAILED, null,
						ExceptionContext.CONTENT_FCP_IICE_DOCPAGE_CONTEXT,
						new Object[] { getAdaptorName(), repositoryName,
								repoItemId, pageNum });
		} finally {
			if (openSuccess)
				updatePCHEventCounter(pagesOpenedEvent, "Pages Opened");
			else
				updatePCHEventCounter(pageOpenFailedEvent, "Pages Open Failures");

			if (dur != null)
				dur.stop();
		}
	}

	/**
     * Close the currently opened document
     * @time O(1)
     */
	void close() {
		try {
			if (inputStream != null) {
				logger.traceDetail(getAdaptorName() + " closing contentId: ["
						+ currentRepoItemId + "]  pageNum: [" + currentPageNum
						+ "]");
				updatePCHEventCounter(pagesClosedEvent, "Pages Closed");
				inputStream.close();
			}
			// The user is released as not broken even when no stream was open, so close() also
			// ends sessions borrowed by other calls.
			releaseUser(CONN_NOT_BROKEN);
		} catch (Throwable t) {
			// release user back into the pool eventually regardless of any exceptions thrown
			try {
				// On failure the user is still returned, marked broken, so the pool does not keep
				// a session in an unknown state.
				releaseUser(CONN_BROKEN);
			} catch (Throwable t2) {
				logger.error("Error releasing user during close after receiving exception: "
						+ t, t2);
			}

			throw new EngineRuntimeException(t,
					ExceptionCode.CONTENT_FCP_CLOSE_FAILED, null,
					ExceptionContext.CONTENT_FCP_IICE_ADAPTOR_CONTEXT,
					new Object[] { getAdaptorName(), repositoryName });
		} finally {
			// State is reset even when close fails: readPosition -1 and inputStream null mark
			// "nothing open" for read and open. poolUser is dropped whether or not the release
			// worked.
			inputStream = null;
			readPosition = -1;
			currentRepoItemId = null;
			currentPageNum = -1;
			poolUser = null;
		}
	}

	/**
     * Read from the current openned document, starting from
     * the current read position
     *
     * @param  buffer     bytes, not null or of length zero
     * @throws            EngineRuntimeException
     * @time O(1)
     * @return  number of bytes stored in the buffer object.
     *          A zero may be valid with a non-zero length buffer.
     *          A return of -1 indicates EOF.
	 *    
     */
	int read(byte[] buffer) {
		int numBytesRead = 0;

		FCPUtil.validateParam(buffer, "buffer", 1, -1);
		if (inputStream == null || readPosition == -1) {
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE,
					null,
					ExceptionContext.CONTENT_FCP_NO_OPEN_CONTENT_ELEMENT,
					null);
		}

		// Once the end has been seen, the stream is not read again; every later read returns -1
		// until close() or a new open().
		if (endOfStream) {
			return -1;
		}

		Duration dur = null;
		try {
			dur = getPCHDurationMeter("Total Bytes Read From IICE",
					"Page Read Duration");
			if (dur != null) {
				dur.start();
			}

			numBytesRead = inputStream.read(buffer);
			// The stream's -1 is turned into a 0 byte count so readPosition and the counter are
			// not reduced. The -1 is returned to the caller only after the counter update below.
			if (numBytesRead < 0) {
				numBytesRead = 0;
				endOfStream = true;
			}
			readPosition += numBytesRead;

		} catch (Exception e) {
			throw new EngineRuntimeException(e,
					ExceptionCode.CONTENT_FCP_CE_READ_FAILED, null);
		} finally {
			if (dur != null) 
				dur.stop();

		}

		updatePCHEventCounter(sizeReadFromIICEEvent,
				"Total Bytes Read From IICE", numBytesRead);
		if (endOfStream) {
			return -1;
		}

		return numBytesRead;
	}

	/**
	 * Seek forward in the open document. Seeking stops early at the end of
	 * the stream.
	 * 
	 * @param distance
	 *            The distance to seek from the current position, must not be
	 *            negative
	 * @param origin
	 *            Currently must be SeekEnum.CURRENT, otherwise BAD_PARAMETER
	 *            Exception is thrown
	 * @time O(1)
	 * @return The current read position in the document after the seek, where
	 *         zero indicates the origin of the document
	 */
	long seek(long distance, SeekEnum origin) {
		if (inputStream == null) {
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE,
					null,
					ExceptionContext.CONTENT_FCP_NO_OPEN_CONTENT_ELEMENT,
					null);
		}
		if (!SeekEnum.CURRENT.equals(origin)) {
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
					new Object[] { "origin", origin });
		}
		if (distance < 0) {
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
					new Object[] { "distance", Long.valueOf(distance) });
		}

		Duration seekDur = null;
		try {
			seekDur = getPCHDurationMeter("Pages Seeked", "Page Seek Duration");
			if (seekDur != null) {
				seekDur.start();
			}

			long skipped = 0;

			// skip forward until distance bytes are consumed
			while (distance > 0) {
				long val = inputStream.skip(distance);
				if (val < 0) {
					throw new EngineRuntimeException(
							ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE,
							null,
							ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE,
							new Object[] { "negative seek result" });
				}
				skipped += val;
				// A zero skip is taken as end of stream, so seeking past the end stops there. For
				// example, at position 100 with 20 bytes left, seek(50) gets 20 and then 0 from
				// skip and returns 120.
				if (val == 0) {
					distance = 0; // zero result means EOS
				} else {
					distance -= val;
				}
			}
			// readPosition advances by the bytes actually skipped, not by the requested distance.
			// When skip returns 30 and then 20 for a distance of 50, the position moves from 100
			// to 150.
			readPosition += skipped;
			updatePCHEventCounter(pagesSeekedEvent, "Pages Seeked");
		} catch (EngineRuntimeException ere) {
			throw ere;
		} catch (Exception e) {
			throw new EngineRuntimeException(e,
					ExceptionCode.CONTENT_FCP_CE_SEEK_FAILED, null,
					ExceptionContext.CONTENT_FCP_IICE_DOCPAGE_CONTEXT,
					new Object[] { getAdaptorName(), repositoryName,
							currentRepoItemId, currentPageNum });
		} finally {
			if (PCH.isRunning && seekDur != null) {
				seekDur.stop();
				seekDur = null;
			}
		}

		return readPosition;
	}

	/**
	 * Check whether the given repoItemId exists in the repository.
	 *
	 * @param repoItemId
	 *            The content id to check
	 * @return True if the given content id exists in the repository,
	 *         otherwise an exception is thrown
	 * @time O(1)
	 */
	boolean exists(String repoItemId) {
		int retryCount = 0;

		boolean result = false;

		FCPUtil.validateParam(repoItemId, "repoItemId");

		do {
			try {
				result = _exists(repoItemId);
			} catch (EngineRuntimeException ere) {
				retryCount++;
				if (!invalidConnection || retryCount >= MAX_RETRY_COUNT) throw ere;
			}
		} while (invalidConnection);

		return result;
	}

	/**
	 * _exists() Check whether the given repoItemId exists in the repository
	 * 
	 * @param repoItemId
	 *            The content id to check
	 * @return True if the given content id exists in the repository,
	 *         otherwise an exception is thrown
	 * @time O(1)
	 */
	protected boolean _exists(String repoItemId) {
		Repository repository = null;
		invalidConnection = false;
		try {
			logger.traceDetail(getAdaptorName() + " check exists contentId: ["
					+ repoItemId + "]");
			repository = getRepository();
			RepoItemHandle rih = new RepoItemHandle(repoItemId);

			// the retrieved item is not used, the lookup only tests existence
			@SuppressWarnings("unused")
			RepoItem repoItem = repository.getRepoItem(rih,
					getRetetrievalOptionNoProps());
		} catch (Exception e) {
			invalidConnection = isConnectionInvalid(repository);
			throw new EngineRuntimeException(e,
					ExceptionCode.CONTENT_FCP_CE_EXISTS_FAILED, null);
		} finally {
			releaseUser(invalidConnection);
		}
		// This never returns false; a missing item surfaces as an EXISTS_FAILED exception instead.
		return true;
	}

	/**
	 * Check if the repository has Versions
	 * 
	 * @return true if repository has Versions, false otherwise
	 * @time O(1)
	 */
	boolean usesVersions() {
		int retryCount = 0;

		boolean result = false;
		do {
			try {
				result = _usesVersions();
			} catch (EngineRuntimeException ere) {
				retryCount++;
				if (!invalidConnection || retryCount >= MAX_RETRY_COUNT) throw ere;
			}
		} while (invalidConnection);

		return result;
	}

	/**
	 * _usesVersions() Check if the repository has Versions
	 * 
	 * @time O(1)
	 * @return true if repository has Versions, false otherwise
	 */
	protected boolean _usesVersions() {
		boolean result = false;

		Repository repository = null;
		invalidConnection = false;

		try {
			logger.traceDetail(getAdaptorName() + " check if usesVersions: "
					+ Boolean.toString(result));

			repository = getRepository();
			result = repository.getRepositoryProfile().getUsesVersions();
		} catch (Throwable t) {
			invalidConnection = isConnectionInvalid(repository);
			throw new EngineRuntimeException(t,
					ExceptionCode.CONTENT_FCP_CE_USESVERSIONS_FAILED, null);
		} finally {
			releaseUser(invalidConnection);
		}
		return result;
	}

	/**
     * Lockdown the specified document. Returns any object.
     *
     * @param  repoItemId String
     * @throws            EngineRuntimeException
     * @time O(1)
     * @return  Object
     */
	Object contentLockdown(String repoItemId) {
		int retryCount = 0;

		FCPUtil.validateParam(repoItemId, "repoItemId");


		Object lockdownState = null;

		do {
			try {
				lockdownState = _contentLockdown(repoItemId);
			} catch (EngineRuntimeException ere) {
				retryCount++;
				// A non-retriable code is thrown even when the connection is broken. Because the
				// outer catch in _contentLockdown recomputes invalidConnection, this code check is
				// what stops a retry for a missing item or an item that cannot be locked down.
				if (!invalidConnection
						|| ere.getExceptionCode().equals(
								ExceptionCode.CONTENT_OPERATION_NON_RETRIABLE_FAILURE)
						|| retryCount >= MAX_RETRY_COUNT) {
					throw ere;
				}
			}
		} while (invalidConnection);

		return lockdownState;
	}

	/**
     * _contentLockdown method to support Lockdown. Lockdown a document.
     *
     * @param  repoItemId  String
     * @throws             EngineRuntimeException
     * @time O(1)
     * @return  Object
     */
	protected Object _contentLockdown(String repoItemId) {
		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("Lockdown Content for: " + repoItemId);
		}

		Repository repository = null;
		invalidConnection = false;
		boolean lockdownSuccess = false;
		Duration dur = null;

		try {
			// get the repo and repo item
			repository = getRepository();

			RepositoryProfile profile = repository.getRepositoryProfile();

			// first make sure we can do this operation on the repository
			if (!profile.getCanLockDownRecords()) {
				throw new EngineRuntimeException(
						ExceptionCode.CONTENT_OPERATION_NON_RETRIABLE_FAILURE,
						new Object[] { "lockdown" },
						ExceptionContext.CONTENT_FCP_IICE_OPERATION_NOT_AVAILABLE_ON_REPOSITORY,
						new Object[] { getAdaptorName(), repositoryName,
								"lockdown" });
			}

			// second see if we can lockdown the item
			RepoItemHandle rih = new RepoItemHandle(repoItemId);
			boolean canLockdown = false;
			// lockdownInTrans is true only when the capability lookup in the constructor returned
			// 1. In that case the item lookup and getCanLockDown checks are skipped, and
			// lockDownRecord is called directly.
			if (!lockdownInTrans) {
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("Not using IICE lockdown in transcation, doing getCanLockDown() in lockdown ");
				}
				RepoItem tempItem = null;
				try {
					tempItem = repository.getRepoItem(rih,
							getRetetrievalOptionNoProps());
				} catch (VeniceBridgeException e) {
					// map item or version not found to a non-retriable
					// failure, otherwise pass them on unchanged
					if (e instanceof ItemNotFoundException
							|| e instanceof VersionNotFoundException) {
						throw new EngineRuntimeException(
								e,
								ExceptionCode.CONTENT_OPERATION_NON_RETRIABLE_FAILURE,
								new Object[] { "lockdown" },
								ExceptionContext.CONTENT_FCP_IICE_ITEM_NOT_FOUND,
								new Object[] { repositoryName, repoItemId });
					} else
						throw e;
				}

				Content contentItem = null;
				try {
					contentItem = validateContentClassForLockdown(tempItem);
				} catch (EngineRuntimeException e) {
					throw new EngineRuntimeException(
							e,
							ExceptionCode.CONTENT_OPERATION_NON_RETRIABLE_FAILURE,
							new Object[] { "lockdown" },
							ExceptionContext.CONTENT_FCP_IICE_OPERATION_NOT_AVAILABLE_ON_ITEM,
							new Object[] { repositoryName, repoItemId,
									"lockdown" });
				}

				try {
					canLockdown = contentItem.getCanLockDown();
				} catch (Exception e) {
					// When getCanLockDown fails on a working connection, the item itself is the
					// problem, so the failure is non-retriable. On a broken connection the raw
					// exception reaches the outer Throwable catch, which wraps it as a lockdown
					// failure that delete-style retry logic will repeat.
					if (!isConnectionInvalid(repository)) {
						// working connection but exception raised during
						// getCanLockDown
						logger
								.warn(
										"IICE getCanLockDown method throws exception for repositpry: "
												+ repositoryName + ", repoItem: "
												+ repoItemId, e);
						throw new EngineRuntimeException(
								e,
								ExceptionCode.CONTENT_OPERATION_NON_RETRIABLE_FAILURE,
								new Object[] { "lockdown" },
								ExceptionContext.CONTENT_FCP_IICE_OPERATION_NOT_AVAILABLE_ON_ITEM,
								new Object[] { repositoryName, repoItemId,
										"lockdown" });
					} else {
						// non-working connection, proceed to catch and rethrow
						throw e;
					}
				}

				if (!canLockdown) {
					throw new EngineRuntimeException(
							ExceptionCode.CONTENT_OPERATION_NON_RETRIABLE_FAILURE,
							new Object[] { "lockdown" },
							ExceptionContext.CONTENT_FCP_IICE_OPERATION_NOT_AVAILABLE_ON_ITEM,
							new Object[] { repositoryName, repoItemId,
									"lockdown" });
				}
			} // if (!lockdownInTrans)

			// finally lockdown the item
			try {
				dur = getPCHDurationMeter("Federated Documents Locked Down",
						"Federated Document Lockdown Duration");
				if (dur != null) {
					dur.start();
				}

				Object lockDownStatus = repository.lockDownRecord(rih);
				lockdownSuccess = true;
				return lockDownStatus;

			} catch (VeniceBridgeException e) {
				// map item or version not found and unsupported action to
				// non-retriable failures, otherwise pass them on unchanged
				if (e instanceof ItemNotFoundException
						|| e instanceof VersionNotFoundException) {
					throw new EngineRuntimeException(
							e,
							ExceptionCode.CONTENT_OPERATION_NON_RETRIABLE_FAILURE,
							new Object[] { "lockdown" },
							ExceptionContext.CONTENT_FCP_IICE_ITEM_NOT_FOUND,
							new Object[] { repositoryName, repoItemId });
				} else if (e instanceof UnsupportedActionException) {
					throw new EngineRuntimeException(
							e,
							ExceptionCode.CONTENT_OPERATION_NON_RETRIABLE_FAILURE,
							new Object[] { "lockdown" },
							ExceptionContext.CONTENT_FCP_IICE_OPERATION_NOT_AVAILABLE_ON_ITEM,
							new Object[] { repositoryName, repoItemId,
									"lockdown" });
				} else
					throw e;
			} finally {
				if (PCH.isRunning && dur != null) {
					dur.stop();
				}
			}

		} catch (EngineRuntimeException ere) {
			invalidConnection = isConnectionInvalid(repository);
			throw ere;
		} catch (Throwable e) {
			invalidConnection = isConnectionInvalid(repository);
			throw new EngineRuntimeException(
					e,
					ExceptionCode.CONTENT_FCP_DOC_LOCKDOWN_FAILED,
					null,
					ExceptionContext.CONTENT_FCP_IICE_DOCITEM_CONTEXT,
					new Object[] { getAdaptorName(), repositoryName,
							repoItemId });
		} finally {
			if (lockdownSuccess)
				updatePCHEventCounter(lockdownEvent,
						"Federated Documents Locked Down");
			else
				updatePCHEventCounter(lockdownFailures,
						"Federated Document Lockdown Failures");

			// The user is released on every path, as broken when the failure left the repository
			// logged off, so the pool can discard that session.
			releaseUser(invalidConnection);
		}
	}

	/**
     * Unlock a document.
     *
     * @param  repoItemId    String
     * @param  lockdownState Object
     * @throws               EngineRuntimeException
     * @time O(1)
     */
	void contentUnlock(String repoItemId, Object lockdownState) {
		int retryCount = 0;

		FCPUtil.validateParam(repoItemId, "repoItemId");

		do {
			try {
				_contentUnlock(repoItemId, lockdownState);
			} catch (EngineRuntimeException ere) {
				retryCount++;
				if (!invalidConnection
						|| ere.getExceptionCode().equals(
								ExceptionCode.CONTENT_OPERATION_NON_RETRIABLE_FAILURE)
						|| retryCount >= MAX_RETRY_COUNT) {
					throw ere;
				}
			}
		} while (invalidConnection);
	}

	/**
     * _contentUnLock method to support Lockdown. Unlock a document.
     *
     * @param  repoItemId    String, not null, no leading or trailing blanks
     * @param  lockdownState Object
     * @throws               EngineRuntimeException
     * @time O(1)
     */
	protected void _contentUnlock(String repoItemId, Object lockdownState) {
		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("Unlock Content for: " + repoItemId);
		}
		Repository repository = null;
		invalidConnection = false;

		try {
			// get the repo and repo item
			repository = getRepository();

			RepositoryProfile profile = repository.getRepositoryProfile();

			// first make sure we can do this operation on the repository
			if (!profile.getCanLockDownRecords()) {
				throw new EngineRuntimeException(
						ExceptionCode.CONTENT_OPERATION_NON_RETRIABLE_FAILURE,
						new Object[] { "unlock" },
						ExceptionContext.CONTENT_FCP_IICE_OPERATION_NOT_AVAILABLE_ON_REPOSITORY,
						new Object[] { getAdaptorName(), repositoryName,
								"unlockdown" });
			}

			// second see if we can unlock the item
			RepoItemHandle rih = new RepoItemHandle(repoItemId);

			RepoItem tempItem = null;
			try {
				tempItem = repository.getRepoItem(rih,
						getRetetrievalOptionNoProps());
			} catch (VeniceBridgeException e) {
				// map item or version not found to a non-retriable
				// failure, otherwise pass them on unchanged
				if (e instanceof ItemNotFoundException
						|| e instanceof VersionNotFoundException) {
					throw new EngineRuntimeException(
							e,
							ExceptionCode.CONTENT_OPERATION_NON_RETRIABLE_FAILURE,
							new Object[] { "lockdown" },
							ExceptionContext.CONTENT_FCP_IICE_ITEM_NOT_FOUND,
							new Object[] { repositoryName, repoItemId });
				} else
					throw e;
			}

			Content contentItem = null;
			try {
				contentItem = validateContentClassForLockdown(tempItem);
			} catch (EngineRuntimeException e) {
				throw new EngineRuntimeException(
						e,
						ExceptionCode.CONTENT_OPERATION_NON_RETRIABLE_FAILURE,
						new Object[] { "unlock" },
						ExceptionContext.CONTENT_FCP_IICE_OPERATION_NOT_AVAILABLE_ON_ITEM,
						new Object[] { repositoryName, repoItemId, "unlock" });
			}

			// finally unlock the item
			contentItem.unLockRecord(lockdownState);

		} catch (EngineRuntimeException ere) {
			invalidConnection = isConnectionInvalid(repository);
			throw ere;
		} catch (Throwable e) {
			invalidConnection = isConnectionInvalid(repository);
			throw new EngineRuntimeException(
					e,
					ExceptionCode.CONTENT_FCP_DOC_UNLOCK_FAILED,
					null,
					ExceptionContext.CONTENT_FCP_IICE_DOCITEM_CONTEXT,
					new Object[] { getAdaptorName(), repositoryName,
							repoItemId });
		} finally {
			releaseUser(invalidConnection);
		}
	}

	/**
     * Freeze specified document content to CFS.
     *
     * @param  repoItemId  String
     * @throws             EngineRuntimeException
     * @time O(1)
     */
	void contentFreeze(String repoItemId) {
		int retryCount = 0;
		FCPUtil.validateParam(repoItemId, "repoItemId");

		do {
			try {
				_contentFreeze(repoItemId);
			} catch (EngineRuntimeException ere) {
				retryCount++;
				if (!invalidConnection
						|| ere.getExceptionCode()
								.equals(
										ExceptionCode.CONTENT_FCP_DOC_FREEZE_NOT_SUPPORTED)
						|| retryCount >= MAX_RETRY_COUNT) {
					throw ere;
				}
			}
		} while (invalidConnection);
	}

	/**
     * _contentFreeze method to support Lockdown. Freeze specified document
     * content to CFS
     *
     * @param  repoItemId  String
     * @throws             EngineRuntimeException
     * @time O(1)
     */
	protected void _contentFreeze(String repoItemId) {
		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("Freeze Content for: " + repoItemId);
		}

		Repository repository = null;
		invalidConnection = false;
		boolean freezeSuccess = false;
		Duration dur = null;
		try {
			// get the repo and repo item
			repository = getRepository();
			RepoItemHandle rih = new RepoItemHandle(repoItemId);
			CustomActionBean customActionBean = new CustomActionBean();
			customActionBean
					.setActionType(CustomActionBean.ActionTypes.ACTION_FREEZE_CONTENT);
			customActionBean.setRepoItemHandle(rih);

			dur = getPCHDurationMeter("CFS Freeze Content",
					"CFS Freeze Content Duration");
			if (dur != null) {
				dur.start();
			}

			repository.customAction(customActionBean);
			freezeSuccess = true;

		} catch (UnsupportedActionException e) {
			invalidConnection = isConnectionInvalid(repository);
			throw new EngineRuntimeException(
					e,
					ExceptionCode.CONTENT_FCP_DOC_FREEZE_NOT_SUPPORTED,
					null,
					ExceptionContext.CONTENT_FCP_IICE_DOCITEM_CONTEXT,
					new Object[] { getAdaptorName(), repositoryName,
							repoItemId });
		} catch (Throwable e) {
			invalidConnection = isConnectionInvalid(repository);
			throw new EngineRuntimeException(
					e,
					ExceptionCode.CONTENT_FCP_DOC_FREEZE_FAILED,
					null,
					ExceptionContext.CONTENT_FCP_IICE_DOCITEM_CONTEXT,
					new Object[] { getAdaptorName(), repositoryName,
							repoItemId });
		} finally {
			if (PCH.isRunning && dur != null) {
				dur.stop();
			}
			if (freezeSuccess)
				updatePCHEventCounter(freezeEvent, "CFS Freeze Content");
			else
				updatePCHEventCounter(freezeFailures,
						"CFS Freeze Content Failures");

			releaseUser(invalidConnection);
		}
	}

	/**
	 * Delete the specified document. If the repository can delete content
	 * versions, the version is deleted, otherwise the item itself.
	 * 
	 * @param repoItemId
	 *            String, not null, no leading or trailing blanks
	 * @param processAttempts
	 *            int, indicates the number of times a delete has been attempted
	 *            previously.
	 * @throws EngineRuntimeException
	 * @time O(1)
	 */
	void delete(String repoItemId, int processAttempts) {
		int retryCount = 0;
		FCPUtil.validateParam(repoItemId, "repoItemId");

		do {
			try {
				_delete(repoItemId, processAttempts);
			} catch (EngineRuntimeException ere) {
				retryCount++;
				if (!invalidConnection
						|| ere.getExceptionCode().equals(
								ExceptionCode.CONTENT_OPERATION_NON_RETRIABLE_FAILURE)
						|| retryCount >= MAX_RETRY_COUNT)
					throw ere;
			}
		} while (invalidConnection);
	}

	/**
	 * Delete the specified document. If the repository can delete content
	 * versions, the version is deleted, otherwise the item itself.
	 * 
	 * @param repoItemId
	 *            String, not null, no leading or trailing blanks
	 * @param processAttempts
	 *            int, indicates the number of times a delete has been attempted
	 *            previously.
	 * @throws EngineRuntimeException
	 * @time O(1)
	 */
	protected void _delete(String repoItemId, int processAttempts) {
		boolean deleteSuccess = false;
		Repository repository = null;
		invalidConnection = false;

		try {
			// get the repo and repo item
			repository = getRepository();
			RepoItemHandle rih = new RepoItemHandle(repoItemId);

			RepoItem item = repository.getRepoItem(rih,
					getRetetrievalOptionNoProps());

			ContentBase contentItem = validateContentClass(item);

			// Repositories that can delete content versions lose only the version named by the
			// handle; otherwise the whole item is deleted.
			if (repository.getRepositoryProfile().getCanDeleteContentVersion()) {
				repository.deleteVersion(rih);
			} else {
				contentItem.delete();
			}
			deleteSuccess = true;

		} catch (ItemNotFoundException infe) {
			// This catch must stay ahead of the generic Exception catch. Otherwise a missing item
			// would be wrapped as a plain delete failure and the maxDeleteRetry rule would never
			// apply.
			invalidConnection = isConnectionInvalid(repository);
			// The item may have been removed by other means. Until
			// maxDeleteRetry attempts have been made the delete fails;
			// after that the failure is only logged.
			if (maxDeleteRetry == -1 || processAttempts < maxDeleteRetry) {
				logger
						.error(getAdaptorName()
								+ " delete() : The attempt to delete "
								+ repoItemId
								+ " resulted in an ItemNotFoundException. "
								+ "If this error continues to occur for the same "
								+ "document it may mean the source document doesn't "
								+ "exist or it may mean that it is an undeletable "
								+ "state and should be investigated", infe);
				throw new EngineRuntimeException(
						infe,
						ExceptionCode.CONTENT_FCP_DOC_DELETE_FAILED,
						null,
						ExceptionContext.CONTENT_FCP_IICE_DOCITEM_CONTEXT,
						new Object[] { getAdaptorName(), repositoryName,
								repoItemId });
			} else {
				// This branch returns normally, so the caller sees the delete as finished.
				// deleteSuccess stays false, however, so the deletion-failure counter is recorded.
				logger
						.error(
								getAdaptorName()
								+ " delete() : The attempt to delete "
								+ repoItemId
								+ " resulted in an ItemNotFoundException, but the maxium number of retry"
								+ " attempts has been exceeded and no further attempts will be made."
								+ " This means that the source item MAY STILL EXIST and is in an"
								+ " undeletable state and should be investigated.",
								infe);
			}
		} catch (EngineRuntimeException ere) {
			invalidConnection = isConnectionInvalid(repository);
			// UNEXPECTED_STATE comes from validateContentClass, when the item is not a
			// ContentBase. Retrying cannot change that, so it is rethrown with the non-retriable
			// code, which delete() never retries.
			if (ere.getExceptionCode() == ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE) {
				logger.error(getAdaptorName() + " delete() : Attempt to delete "
						+ repoItemId + "resulted in an unretriable exception",
						ere);
				throw new EngineRuntimeException(
						ere,
						ExceptionCode.CONTENT_OPERATION_NON_RETRIABLE_FAILURE,
						new Object[] { "delete" },
						ExceptionContext.CONTENT_FCP_IICE_OPERATION_NOT_AVAILABLE_ON_ITEM,
						new Object[] { repositoryName, repoItemId });

			} else
				throw ere;
		} catch (Exception e) {
			invalidConnection = isConnectionInvalid(repository);
			throw new EngineRuntimeException(
					e,
					ExceptionCode.CONTENT_FCP_DOC_DELETE_FAILED,
					null,
					ExceptionContext.CONTENT_FCP_IICE_DOCITEM_CONTEXT,
					new Object[] { getAdaptorName(), repositoryName,
							repoItemId });
		} finally {
			// The release happens before the counters are updated, on success and failure alike.
			releaseUser(invalidConnection);

			if (deleteSuccess)
				updatePCHEventCounter(federatedDocsDeletedEvent,
						"Federated Documents Deleted");
			else
				updatePCHEventCounter(federatedDocDeletionFailedEvent,
						"Federated Document Deletion Failures");
		}
	}

	/**
     * testOperationSuccess test the success or failure of an operation and
     * returns true on success and false on failure of the operation
     *
     * @param operationType  int, 0 for delete, 1 for lockdown
     * @param repoItemId     String, not null, no leading or trailing blanks
     * @throws               EngineRuntimeException
     * @time O(1)
     */
	boolean testOperationSuccess(int operationType, String repoItemId) {
		int retryCount = 0;
		if (operationType != BaseContentArea.DELETE_OPERATION && operationType != BaseContentArea.LOCKDOWN_OPERATION)
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
					new Object[] { "operationType", operationType });

		boolean result = false;
		do {
			try {
				result = _testOperationSuccess(operationType, repoItemId);
			} catch (EngineRuntimeException ere) {
				retryCount++;
				if (!invalidConnection || retryCount >= MAX_RETRY_COUNT) throw ere;
			}
		} while (invalidConnection);

		return result;
	}

	/**
     * _testOperationSuccess method to support lockdown. Check the status of an operation
     *
     * @param operationType  int, 0 for delete, 1 for lockdown
     * @param repoItemId     String, not null, no leading or trailing blanks
     * @throws               EngineRuntimeException
     * @time O(1)
     */
	protected boolean _testOperationSuccess(int operationType, String repoItemId) {
		boolean result = false;
		Repository repository = null;
		invalidConnection = false;

		String operationStr = null;

		try {
			repository = getRepository();
			if (operationType == BaseContentArea.DELETE_OPERATION) {
				RepoItemHandle rih = new RepoItemHandle(repoItemId);
				// get the repo and repo item

				RepoItem item = repository.getRepoItem(rih,
						getRetetrievalOptionNoProps());

				operationStr = "DELETE";
				ContentBase contentItem = validateContentClass(item);
				result = verifyDeleteAllowed(repository, contentItem);

				if (!result && logger.isDetailTraceEnabled())
					logger
							.warn("Verify DeleteAllowed returns FALSE for content with URN: "
									+ repoItemId);

				return result;
			} else if (operationType == BaseContentArea.LOCKDOWN_OPERATION) {
				operationStr = "LOCKDOWN";
				// With lockdownInTrans set, lockdown success is reported as true without looking
				// at the item. The repository is still fetched, so a broken connection is still
				// detected.
				if (!lockdownInTrans) {
					if (logger.isDetailTraceEnabled()) {
						logger
								.traceDetail("Not using IICE lockdown in transcation, verifying getCanLockDown() in testOperationSuccess");
					}

					RepoItemHandle rih = new RepoItemHandle(repoItemId);
					RepoItem item = repository.getRepoItem(rih,
							getRetetrievalOptionNoProps());

					Content contentItem = validateContentClassForLockdown(item);
					result = verifyLockdownAllowed(repository, contentItem);

					if (!result && logger.isDetailTraceEnabled())
						logger
								.warn("Verify LockDownAllowed returns FALSE for content with URN: "
										+ repoItemId);

					return result;
				} else
					return true;
			}
			return result;
		} catch (EngineRuntimeException ere) {
			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("TestOperationSuccess for operation "
						+ operationStr
						+ " throws exception for conten with URN: " + repoItemId
						+ ". Exception: " + ere.getMessage());
			}
			invalidConnection = isConnectionInvalid(repository);
			throw ere;
		} catch (Exception e) {
			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("TestOperationSuccess for operation "
						+ operationStr
						+ " throws exception for conten with URN: " + repoItemId
						+ ". Exception: " + e.getMessage());
			}

			invalidConnection = isConnectionInvalid(repository);

			// map item or version not found to object-not-found, wrap
			// everything else as a test operation failure
			if (e instanceof ItemNotFoundException
					|| e instanceof VersionNotFoundException) {
				// Unlike _open, the not-found case is thrown directly as E_OBJECT_NOT_FOUND,
				// without an outer wrapper.
				EngineRuntimeException ert = new EngineRuntimeException(e,
						ExceptionCode.E_OBJECT_NOT_FOUND,
						new Object[] { operationStr },
						ExceptionContext.CONTENT_FCP_IICE_ITEM_NOT_FOUND,
						new Object[] { repositoryName, repoItemId });
				throw ert;
			} else
				throw new EngineRuntimeException(e,
						ExceptionCode.CONTENT_FCP_CE_TESTOPERATIONSUCCESS_FAILED,
						null);
		} finally {
			releaseUser(invalidConnection);
		}
	}

	/**
     * Verify that the item can be deleted
     *
     * @param repository     Repository
     * @param content        ContentBase
     * @throws               RuntimeException
     * @time O(1)
     */
	protected boolean verifyDeleteAllowed(Repository repository,
			ContentBase content) {
		boolean result = false;
		try {
			RepositoryProfile profile = repository.getRepositoryProfile();
			// Versioned repositories need the version-delete capability and unversioned ones need
			// the content-delete capability. Without the capability, the item's own getCanDelete
			// is never asked and the result is false.
			if (profile.getUsesVersions()) {
				if (profile.getCanDeleteContentVersion()) {
					result = content.getCanDelete();
				}
			} else {
				if (profile.getCanDeleteContent()) {
					result = content.getCanDelete();
				}
			}
			return result;
		} catch (Exception e) {
			// A failure here becomes a plain RuntimeException, which _testOperationSuccess wraps
			// as TESTOPERATIONSUCCESS_FAILED.
			throw new RuntimeException(e);
		}
	}
	
	/**
     * Verify that the item content class
     *
     * @param item     RepoItem
     * @throws               EngineRuntimeException
     * @time O(1)
     */
	protected ContentBase validateContentClass(RepoItem item) {
		// A null item fails this instanceof test and gets the same unexpected-state error.
		if (!(item instanceof ContentBase)) {
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE,
					null,
					ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE,
					new Object[] { "content item unexpected class" });
		}
		return (ContentBase) item;
	}

	/**
     * Verify that the item content class
     *
     * @param item     RepoItem
     * @throws               EngineRuntimeException
     * @time O(1)
     */
	protected Content validateContentClassForLockdown(RepoItem item) {
		if (!(item instanceof Content)) {
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_FCP_UNEXPECTED_STATE,
					null,
					ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE,
					new Object[] { "content item unexpected class" });
		}
		return (Content) item;
	}

	/**
     * Verify that lockdown is allowed on the item
     *
     * @param repo           Repository
     * @param content        Content

     * @time O(1)
     */
	protected boolean verifyLockdownAllowed(Repository repo, Content content) {
		boolean result = false;
		try {
			RepositoryProfile profile = repo.getRepositoryProfile();
			if (profile.getCanLockDownRecords()) {
				// The item flag is consulted only when the repository can lock down records at
				// all.
				result = content.getCanLockDown();
			}
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	
	/////////////////////////////////////////// session pooling support
	/////////////////////////////////////////// ///////////////////////////////////////////

	/**
	 * get a user either from the user session pool or the logon process
	 * (depending on configuration settings)
	 * 
	 * @return user
	 */
	protected User getUser() {
		// The pooled branch runs entirely under systemPropLock, because it sets the JVM-wide URL
		// property and may touch the shared pool map.
		if (useSessionPool) {
			synchronized (systemPropLock) {
				try {
					if (poolUser == null) {
						try {
							System.setProperty("vbr.as.direct.rmi.urls",
									iiceURL);
							// A user is borrowed only when none is held, so consecutive
							// getRepository calls within one operation reuse the same session.
							poolUser = sessionPool
									.obtainUser(sessionPoolCredential);
						} catch (Exception e) {
							// log the cause and re-establish the session pool
							logger
									.warn(
											"Re-establishing IICE session pool ...",
											e);
							// When borrowing fails, the pool is closed, unmapped and rebuilt once.
							// Adaptors that already hold the old pool object keep their reference;
							// only later map lookups see the new pool.
							try {
								sessionPool.close();
							} catch (Throwable t) {
								logger
										.warn(
												"Problem closing IICE session pool, prior to re-establishing it",
												t);
							}
							String poolName = "SessionPool-" + repositoryName;
							sessionPoolMap.remove(poolName);
							if (useRemoteSessionPool
									&& remoteSessionPoolUrl != null
									&& remoteSessionPoolUrl.trim().length() > 0) {
								logger
										.traceDetail("Using remoteSessionPoolUrl: "
												+ remoteSessionPoolUrl);
								sessionPool = new SessionPool(
										remoteSessionPoolUrl,
										POOL_CONFIG_POOL_MS);
							} else
								sessionPool = new SessionPool(iiceURL,
										poolName, POOL_CONFIG_POOL_MS);
							// A second failure after the rebuild is not retried here. It leaves
							// poolUser null and reaches the caller as a RuntimeException. The map
							// is updated only after this succeeds.
							poolUser = sessionPool
									.obtainUser(sessionPoolCredential);
							sessionPoolMap.put(poolName, sessionPool);
						} finally {
							// The property is reset on every path, including failure, so the URLs
							// never outlive the lock.
							System.setProperty("vbr.as.direct.rmi.urls", "");
						}
					}
					return poolUser;
				} catch (Throwable t) {
					throw new RuntimeException(t);
				}
			}
		} else {
			// This is just the Non pooled case
			return nonPoolUser;
		}
	}

	/**
	 * release the current user session back to the session pool
	 */
	protected void releaseUser(boolean broken) {
		if (broken) {
			logger.traceSummary(getAdaptorName()
					+ " releasing IICE user with broken connection");
		}
		// A user is released at most once: poolUser is null afterwards, so repeated releaseUser
		// calls from finally blocks and close() do nothing in pool mode.
		if (useSessionPool && poolUser != null) {
			try {
				sessionPool.releaseUser(poolUser, broken);
				// poolUser is cleared only after a successful release or one of the listed
				// exceptions. For any other throwable it stays set while the RuntimeException
				// propagates.
				poolUser = null;
			} catch (Throwable t) {
				// these exceptions likely mean a broken connection: drop
				// the user and carry on, anything else is rethrown
				if (t instanceof IllegalStateException
						|| t instanceof IllegalArgumentException
						|| t instanceof VeniceBridgeException) {
					poolUser = null;
					logger
							.warn(
									"An unexpected exception was raised while attempting to release an ICI user session back to the session pool",
									t);
				} else
					throw new RuntimeException(t);
			}
		} else if (broken) {
			// Without a pooled user, a broken release reconnects by calling logon() again. In
			// non-pool mode this is how the retry loops get a working nonPoolRepo. In pool mode
			// with no user held, logon() only creates the pool if it is missing.
			try {
				logon();
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}
	}

	protected Repository getRepository() {
		if (useSessionPool) {
			try {
				return getUser().getRepositoryByID(repositoryName);
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		} else {
			// This is null before logon and after logoff; non-pool callers must log on first.
			return nonPoolRepo;
		}
	}

	/**
	 * A null repository counts as invalid, and so does any exception from getIsLoggedOn. A failure
	 * raised before getRepository returned, including one from getRepository itself, is therefore
	 * always treated as a broken connection and retried.
	 */
	protected boolean isConnectionInvalid(Repository repository) {
		boolean invalid = true;
		try {
			if (repository != null) {
				if (repository.getIsLoggedOn())
					invalid = false;
			}

		} catch (Throwable t) {
			// suppress
		}
		return invalid;
	}

	protected boolean initializeSessionPool() {
		if (useSessionPool && sessionPool == null) {
			synchronized (systemPropLock) {
				String poolName = "SessionPool-" + repositoryName;
				boolean newPool = false;
				try {
					// session pools are shared per repository name
					sessionPool = (SessionPool) sessionPoolMap.get(poolName);
					if (sessionPool == null) {
						newPool = true;
						if (useRemoteSessionPool && remoteSessionPoolUrl != null
								&& remoteSessionPoolUrl.trim().length() > 0) {
							logger
									.traceDetail("Using remoteSessionPoolUrl: "
											+ remoteSessionPoolUrl);
							sessionPool = new SessionPool(remoteSessionPoolUrl,
									POOL_CONFIG_POOL_MS);
						} else {
							// Set System property on initialize and get
							// repository objects
							System.setProperty("vbr.as.direct.rmi.urls",
									iiceURL);
							try {
								sessionPool = new SessionPool(iiceURL,
										poolName, POOL_CONFIG_POOL_MS);
							} finally {
								System.setProperty("vbr.as.direct.rmi.urls",
										"");
							}
						}
					}

					// attempt to obtain a user from the pool. this may cause a
					// logon to occur
					Repository repository = getRepository();
					// A user is borrowed only to prove that the pool can log on, and is released
					// right away. A connection that is not logged on makes logon fail with
					// CONNECTION_FAILED.
					boolean broken = isConnectionInvalid(repository);
					releaseUser(broken);
					// Only a newly built pool that passed the test is published in the map. A
					// broken new pool is not mapped, so the next logon builds another one.
					if (newPool && !broken)
						// if broken, this pool will be recreated, do not map
						sessionPoolMap.put(poolName, sessionPool);

					if (broken)
						return false;
					else
						return true;
				} catch (Throwable t) {
					// poolUser is set only if getRepository borrowed a user before the failure.
					if (poolUser != null) {
						try {
							releaseUser(CONN_BROKEN);
						} catch (Throwable t2) {
							logger
									.error(
											"initializeSessionPool: Error releasing user after failed to create session pool due to: "
													+ t, t2);
						}
					}

					// Only a pool created by this call is closed; a pool taken from the map is
					// left open for the adaptors sharing it.
					if (sessionPool != null && newPool) {
						try {
							sessionPool.close();
						} catch (Throwable t2) {
							logger
									.error(
											"initializeSessionPool: Error closing session pool after failing to create new session pool due to: "
													+ t, t2);
						}
					}

					sessionPool = null;
					// The map entry is removed whether or not this call created the pool, so the
					// next initialization for this repository builds a fresh one.
					if (sessionPoolMap.containsKey(poolName)) {
						sessionPoolMap.remove(poolName);
					}

					logger.error(getAdaptorName()
							+ " initializeSessionPool() failure: "
							+ t.getLocalizedMessage());
					throw new RuntimeException(t);
				}
			}
		}
		// This is reached when pooling is disabled or a pool is already assigned.
		return false;
	}

	/**
	 * Test helper: creates a document from the given files (or an empty
	 * document if none are given) and returns its URN.
	 */
	String _test_saveDocument(File[] source, String itemClassName,
			String contentName, String folderID) {

		Repository repository = null;
		try {
			repository = getRepository();
			RepositoryProfile profile = repository.getRepositoryProfile();

			// first make sure we can do this operation on the repository
			if (!profile.getCanCreateContent()) {
				throw new EngineRuntimeException(
						ExceptionCode.CONTENT_FCP_DOC_CREATE_FAILED,
						null,
						ExceptionContext.CONTENT_FCP_IICE_OPERATION_NOT_AVAILABLE_ON_REPOSITORY,
						new Object[] { getAdaptorName(), repositoryName,
								"create" });
			}
            
			// if the caller has supplied more than one doc part, check
			if (source.length > 1 && !profile.getCanCreateMultiFileContent()) {
				throw new EngineRuntimeException(
						ExceptionCode.CONTENT_FCP_DOC_CREATE_FAILED,
						null,
						ExceptionContext.CONTENT_FCP_IICE_OPERATION_NOT_AVAILABLE_ON_REPOSITORY,
						new Object[] { getAdaptorName(), repositoryName,
								"create Multi part" });
			}

			// check if we can list all the available content classes
			ItemClass itemClass = null;
			// When the repository cannot list content classes, itemClass stays null and
			// createContent receives null.
			if (profile.getCanListContentClasses()) {
				itemClass = repository.getItemClassByName(itemClassName);
			} else {
				logger.warn(getAdaptorName()
						+ " (info) Repository doesn't support query content class by name");
			}
			
			Content content = repository.createContent(itemClass);

			if (contentName == null) {
				contentName = "My new content";
			}
			content.setName(contentName);

			// if no source was provided (ie, a zero doc part document, we
			// create one
			if (source.length == 0) {
				// A document with no files is saved as a single empty byte array named "newItem".
				byte[] emptyByteArr = {};
				content.saveNewFromByteArray("newItem", emptyByteArr, folderID);
			} else if (source.length > 0) { // one or more parts

				String[] cfiles = new String[source.length];
				for (int i = 0; i < source.length; i++) {
					cfiles[i] = source[i].getAbsolutePath();
				}
				content.saveNewFromFiles(cfiles, folderID);
			}
			String contentID = content.getContentID();
			// The content is read back by its ID to obtain a handle, and that handle's URN is
			// returned.
			Content contentItem = repository.getContent(contentID, "");
			RepoItemHandle rih = contentItem.getHandle();
			
			return rih.getURN();
		} catch (Exception e) {
			throw new EngineRuntimeException(e,
					ExceptionCode.CONTENT_FCP_DOC_CREATE_FAILED, null,
					ExceptionContext.CONTENT_FCP_IICE_ADAPTOR_CONTEXT,
					new Object[] { getAdaptorName() });
		} finally {
			// The user is released as not broken even when creation failed.
			releaseUser(CONN_NOT_BROKEN); 
		}
	}
	
	
	/////////////////////////////////////////// UTILITY
	/////////////////////////////////////////// ///////////////////////////////////////////
	
    protected String getAdaptorName() {
    	
    	// For example, adaptor id 3 gives
    	// "com.fentanix.engine.content.fcprovider.iice.IICEAdaptor(3)".
    	return ADAPTOR_NAME + "(" + adaptorId + ")";
    	
    }
 
    private static synchronized int getNextId() {
    	
    	// The method is static synchronized so that adaptors built on different threads never
    	// share an id; the first id is 0.
    	return nextAdaptorId++;
    	
    }

    public String toString() {
    	
    	return getAdaptorName() + ": repository [" + repositoryName + "]";
    	
    }

    private void updatePCHEventCounter(Event event, String counter) {
    	
    	updatePCHEventCounter(event, counter, 1);
    	
    }
  
    /**
      Records value on the PCH event for the counter, looking the event up
      and caching it on first use.
      @param event PCH Event
      @param counter PCH Event counter
      @param value amount to record
     */
    private void updatePCHEventCounter(Event event, String counter, int value) {
    	
        if (PCH.isRunning) {
        	
            // Zero counts are never recorded, so a read that hits the end adds nothing to "Total
            // Bytes Read From IICE".
            if (value > 0) {
                // The event parameter is a local copy, so caching works only through the name
                // chain below. A counter name that differs from these literals is looked up again
                // on every call.
                if (event == null) {
                	
                	event = PCH.lookupEventByServerCategory("IICE FCD", repositoryName, counter);

            		if("Logon".equals(counter))
                    	logonEvent = event;
            		else if("Logon Failures".equals(counter))
                    	logonFailedEvent = event;
                    else if("Logoff".equals(counter))
                    	logoffEvent = event;
            		else if("Logoff Failures".equals(counter))
                    	logoffFailedEvent = event;
            		else if("Federated Documents Deleted".equals(counter))
                    	federatedDocsDeletedEvent = event;
            		else if("Federated Document Deletion Failures".equals(counter))
                    	federatedDocDeletionFailedEvent = event;
                    else if("Pages Opened".equals(counter))
                    	pagesOpenedEvent = event;
            		else if("Pages Open Failures".equals(counter))
                    	pageOpenFailedEvent = event;
                    else if("Pages Closed".equals(counter))
                    	pagesClosedEvent = event;
            		else if("Total Bytes Read From IICE".equals(counter))
                    	sizeReadFromIICEEvent = event;
            		else if("Pages Seeked".equals(counter))
                    	pagesSeekedEvent = event;
            		else if("Federated Documents Locked Down".equals(counter))
                    	lockdownEvent = event;
            		else if("Federated Document Lockdown Failures".equals(counter))
                    	lockdownFailures = event;
            		else if("CFS Freeze Content".equals(counter))
                    	freezeEvent = event;
            		else if("CFS Freeze Content Failures".equals(counter))
                    	freezeFailures = event;

                }
            	
            	event.recordEvent(value);
            }
            
        }
        
    }

    /**
     * This method is used to return the PCH Duration data
     * @param eventCounter pch Event Counter
     * @param durCounter pch Duration Counter
     * @return the duration meter, or null if PCH is not running
     */
    private Duration getPCHDurationMeter(String eventCounter, String durCounter) {
        
        Duration dur = null;
        
        if (PCH.isRunning) {
        	
        	// When PCH is not running this returns null, and every caller checks for null before
        	// start and stop.
        	dur = PCH.lookupDurationByServerCategory("IICE FCD", repositoryName, eventCounter, durCounter);
        	
        }
            
        return dur;
        
    }

	private ItemRetrievalOptions getRetetrievalOptionNoProps() {
		ItemRetrievalOptions ro = new ItemRetrievalOptions();
		ro.setPropertyOption(ItemRetrievalOptions.OptionType.NONE);
		// No properties are fetched and all security information is requested, keeping lookups
		// that only need the item handle light.
		ro.setSecurityOption(ItemRetrievalOptions.OptionType.ALL);

		return ro;
	}

	private String getUserNameFromLoginName(Repository repo) throws Exception {
		return (String) repo.customAction(null);
	}
}
