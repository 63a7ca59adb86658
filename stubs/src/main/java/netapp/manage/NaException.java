/*
 * Stand-in for the storage appliance management API's exception. Part of the small working
 * replacement in this package (see NaServer for the folder and its setting).
 */
package netapp.manage;

/**
 * A failed API call, with its error number: 13001 unknown API, 13002 missing or bad input,
 * 13003 no such file or directory, 13004 refused by the retention of the file, 13005 the folder
 * could not be read or written, 13006 unknown iterator tag, 13007 the connection is closed.
 */
public class NaException extends Exception {
    private static final long serialVersionUID = 1L;

    static final int UNKNOWN_API = 13001;
    static final int BAD_INPUT = 13002;
    static final int NOT_FOUND = 13003;
    static final int RETENTION = 13004;
    static final int IO_FAILED = 13005;
    static final int BAD_TAG = 13006;
    static final int CLOSED = 13007;

    NaException(String message, int errno) {
        super(message + " (errno " + errno + ")");
    }
}
