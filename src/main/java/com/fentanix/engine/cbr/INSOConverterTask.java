/*
 * Runs one document conversion as a background task. Each execute checks that the exporter is
 * deployed and builds a fresh INSOConverter from the two shared static settings. It then runs the
 * conversion with this task's timeout and stores the resulting status code. It always marks the
 * task ended and wakes one thread waiting on lockWait, whether the conversion succeeded, failed or
 * threw.
 */
package com.fentanix.engine.cbr;

import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;

import java.util.Properties;

public class INSOConverterTask extends WorkerBackgroundTask {
	protected static final Logger logger = Logger.getLogger(INSOConverterTask.class, SubSystem.CBR);
	/**
	 * Shared by every task and read on each execute, so set both before tasks run;
	 * CBRPreFilterBinPath becomes the exporter's working directory and, without an exepath
	 * property, is joined to the exporter name with no separator added.
	 */
	public static Properties configProps = null;
	public static String CBRPreFilterBinPath = null;

	private String ifp = null;
	private String ofp = null;
	/**
	 * In milliseconds; zero or less waits without limit, while a positive value allows one
	 * restart, so a run can take about twice this.
	 */
	private long timeout = -1;
	private String oid;
	private ExportStatusCode statusCode = null;
	private int id = 0;
	private Object lockWait;

	public INSOConverterTask(String ifp, String ofp, long timeout, String oid,
			int id, Object lockWait) {
		this.ifp = ifp;
		this.ofp = ofp;
		this.timeout = timeout;
		this.oid = oid;
		this.id = id;
		this.lockWait = lockWait;

	}

	public int getId() {
		return this.id;
	}

	@Override
	protected void execute(Id id, String name) {
		try {

			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("Input Path: " + this.ifp
						+ "; " + " Output Path: " + this.ofp
						+ "; " + " timeout: " + this.timeout
						+ " ; " + "outputformat:" + this.oid);
			}

			// Returning here leaves statusCode null, yet the finally block still signals the
			// waiter.
			if (!INSODeployment.isDeployed()) {

				String msg = ExceptionCode.CBR_TS_INSO_FILTER_MISSING_FOR_INDEXING
						.toString(null);
				logger.warn(msg);

				return;

			}

			INSOConverter insoConverter = null;

			insoConverter = new INSOConverter(configProps, CBRPreFilterBinPath);

			// call convert
			this.statusCode = insoConverter.convert(this.ifp, this.ofp,
					this.oid, this.timeout);

			if (this.statusCode.getCode() == ExportStatusCode.SCCERR_OK) {
				// Successful
				if (logger.isDetailTraceEnabled())
					logger.traceDetail("Conversion Successful!");
			} else {
				if (logger.isDetailTraceEnabled())
					logger.traceDetail("Conversion Error ("
							+ this.statusCode.getCode() + "): " + this.statusCode);
			}
		}

		finally {

			// Set before notify so a thread woken on lockWait already sees the task as ended;
			// notify wakes only one waiter.
			this.hasEnded = true;

			if (this.lockWait != null) {
				synchronized (this.lockWait) {
					this.lockWait.notify();
				}
			}
		}
	}

	/**
	 * Null if the exporter was not deployed or execute has not yet finished.
	 */
	public ExportStatusCode getExportStatusCode() {
		return this.statusCode;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected String getName(Id id, String name) {
		return name;
	}
}
