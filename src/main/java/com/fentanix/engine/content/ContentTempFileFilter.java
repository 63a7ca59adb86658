/*
 * Base file filter carrying per-scan limits and counters, with the limit starting at the lister's
 * default of 10240 files. The lister reads the counts and moreToProcess after a scan.
 */
package com.fentanix.engine.content;

import java.io.FileFilter;

public abstract class ContentTempFileFilter implements FileFilter
{

        int maximumFiles = ContentTempFileLister.MAX_FILES_DEFAULT;
        int examinedFiles = 0;
        int acceptedFiles = 0;
        int totalFiles = 0;
        Long fileLifetime = null;
        protected boolean moreToProcess = false;

        public int getFilesExamined() {
            return examinedFiles;
        }

        public int getFilesAccepted() {
            return acceptedFiles;
        }

        public int getTotalFilesAccepted() {
            return totalFiles;
        }

        public boolean isMoreToProcess() {
            return moreToProcess;
        }
    }
