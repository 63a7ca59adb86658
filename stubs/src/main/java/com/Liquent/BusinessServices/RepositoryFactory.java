/*
 * Stand-in for the rendition business services client's repository factory. Part of a plain stand-in that lets
 * the callers run (see RepositoryFactory): there is no rendition server, so every workflow job
 * ends failed and says why.
 */
package com.Liquent.BusinessServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes repositories for the driver and connection given to setConfigurationInfo. The stand-in
 * has no rendition server behind them: it offers the "workflow" service, whose jobs end failed at
 * once with a status description that says so, and no file transfer service (port 0). The jobs
 * of a repository are kept by its job manager.
 */
public class RepositoryFactory {
    private static String driver = null;
    private static String connection = null;
    private static int nextJob = 1;

    public static synchronized void setConfigurationInfo(String driverName, String connectionInfo) throws CBusinessServiceException {
        if (driverName == null || connectionInfo == null) {
            throw new CBusinessServiceException("driver or connection information missing");
        }
        driver = driverName;
        connection = connectionInfo;
    }

    public static synchronized IBusinessServiceRepository createRepository() throws CBusinessServiceException {
        if (driver == null) {
            throw new CBusinessServiceException("setConfigurationInfo was not called");
        }
        return new Repository(driver, connection);
    }

    private static synchronized String newJobId() {
        return "job-" + (nextJob++);
    }

    private static class Repository implements IBusinessServiceRepository {
        private final String driver;
        private final String connection;
        private final JobManager jobs = new JobManager();

        Repository(String driver, String connection) {
            this.driver = driver;
            this.connection = connection;
        }

        public int fileTransferPort() {
            return 0;
        }

        public IBusinessServiceJobManager getJobManager() {
            return jobs;
        }

        public IBusinessService getService(String name) throws CBusinessServiceException {
            if (!"workflow".equals(name)) {
                throw new CBusinessServiceException("no service named " + name);
            }
            return new Workflow(this);
        }

        public String toString() {
            return "business services stand-in (" + driver + ", " + connection + ")";
        }
    }

    private static class JobManager implements IBusinessServiceJobManager {
        final List<Job> jobs = new ArrayList<Job>();
    }

    private static class Workflow implements IBusinessService {
        private final Repository repository;

        Workflow(Repository repository) {
            this.repository = repository;
        }

        public IBusinessServiceJob execute(String request) throws CBusinessServiceException {
            if (request == null || request.length() == 0) {
                throw new CBusinessServiceException("empty request");
            }
            Job job = new Job(newJobId(), "no rendition server behind " + repository
                    + " could run the workflow request of " + request.length() + " characters");
            synchronized (repository.jobs) {
                repository.jobs.jobs.add(job);
            }
            return job;
        }
    }

    private static class Job implements IBusinessServiceJob {
        private final String id;
        private final String description;

        Job(String id, String description) {
            this.id = id;
            this.description = description;
        }

        public String id() {
            return id;
        }

        public void waitUntilDone(int millis) {
            // the job has already ended
        }

        public boolean isDone() {
            return true;
        }

        public boolean failed() {
            return true;
        }

        public String getStatus() {
            return "failed";
        }

        public String getStatusDescription() {
            return description;
        }

        public String getResults() throws CBusinessServiceException {
            throw new CBusinessServiceException("job " + id + " failed and has no results: " + description);
        }
    }
}
