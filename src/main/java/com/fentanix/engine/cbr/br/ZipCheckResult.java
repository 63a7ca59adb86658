package com.fentanix.engine.cbr.br;

/**
 * Result of finding out if we can extract files from a Zip file
 * for text extraction.
 *
 */
public enum ZipCheckResult {
	/**
	 * ZipCheck.canExtractFromZip never returns this value.
	 */
	NOT_A_ZIP,
	/**
	 * The zip contained no files
	 */
	EMPTY_ZIP,
	/**
	 * All files found are password protected
	 */
	ALL_FILES_PASSWORD_PROTECTED,
	/**
	 * Some files are password protected and some are not
	 */
	SOME_FILES_PASSWORD_PROTECTED,
	/**
	 * No password protected files were found
	 */
	CAN_EXTRACT_ALL
}
