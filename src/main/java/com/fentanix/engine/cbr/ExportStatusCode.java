/*
 * Defines the numeric status codes that the export engine reports and turns any such code into
 * readable text. Each code is a public int constant, and the constants are grouped by area. A
 * static map, filled once when the class is initialized, pairs code values with messages. An
 * instance wraps one code; getCodeText looks that code up in the map and falls back to the decimal
 * number when no entry exists, and toString returns the same text. Several constants share a
 * value, and because the map is keyed by value, the last put for a shared value decides its text.
 */
package com.fentanix.engine.cbr;

import java.util.HashMap;

/**
 * Holds one status code and reads its text from the table shared by all instances. No method here
 * changes code after construction. The public constructor accepts any int, including values that
 * have no constant and no text, so callers can wrap whatever number the engine returned without
 * validating it first.
 */
public class ExportStatusCode {
	
	
	/**
	 * Zero is the only success value among the constants; getCodeText maps it to "no error". Every
	 * value from 0 through 51 is taken by exactly one constant, spread across the groups below. A
	 * new constant that reused one of them would become an alias and would overwrite that value's
	 * map text.
	 */
	public static final int SCCERR_OK                      = 0;
	
	/**
	 * General results. SCCERR_UNKNOWN (18) and the legacy SCCERR_LEG_UNKNOWNFAILURE (8) are
	 * distinct values but map to the same "unknown error" text. A caller that needs to tell them
	 * apart must compare getCode, not the text.
	 */
	public static final int SCCERR_UNKNOWN                 = 18;
	public static final int SCCERR_LEG_UNKNOWNFAILURE      = 8; /* Legacy name */
	public static final int SCCERR_BADPARAM                = 15;
	public static final int SCCERR_ABORT                   = 32;
	public static final int SCCERR_CANCEL                  = 20;
	public static final int SCCERR_NOINIT                  = 21;
	public static final int SCCERR_MACINITFAILED           = 28;
	public static final int SCCERR_MESSAGEHANDLED          = 24;
	public static final int SCCERR_NOITEM                  = 37;
	public static final int SCCERR_NONEFOUND               = 25;
	/**
	 * Unlike its neighbours, this code's map text is just the constant's own name, so getCodeText
	 * returns "SCCERR_MORE" rather than a sentence.
	 */
	public static final int SCCERR_MORE                    = 35;
	public static final int SCCERR_NOTHANDLED              = 50;
	
	
	/**
	 * System and process codes sit between 128 and 146 with gaps. Values 138 to 143 have no
	 * constant and no map entry, so new ExportStatusCode(140).getCodeText() falls through to the
	 * numeric fallback and returns "140".
	 */
	public static final int SCCERR_SYSTEM                  = 128;
	public static final int SCCERR_PROCCREATE              = 129;
	public static final int SCCERR_PROCDESTROY             = 130;
	public static final int SCCERR_PROCTIMEOUT             = 131;
	public static final int SCCERR_ASSERTIONFAILED         = 132;
	public static final int SCCERR_DEBUGERROR              = 133;
	public static final int SCCERR_NOCHANGE                = 134;
	public static final int SCCERR_DISPLAYOPENFAILED       = 135;
	/**
	 * Maps to the same "unknown error" text as 18 and 8, although it is a separate value in the
	 * system block.
	 */
	public static final int SCCERR_WRONGDATAFORMAT         = 136;
	public static final int SCCERR_INDEXOUTOFBOUNDS        = 137;
	public static final int SCCERR_PROCESSDESTROY          = 144;
	public static final int SCCERR_WOULDBLOCK              = 145;
	public static final int SCCERR_OUTPUT_SOL_MISSING      = 146;
	
	
	/**
	 * Memory failures do not form a block of their own. They use small values interleaved with
	 * other groups (13, 30, 46 and 48), so a range test cannot pick out memory errors.
	 */
	public static final int SCCERR_ALLOCFAILED             = 13;
	public static final int SCCERR_OUTOFMEMORY             = 30;
	public static final int SCCERR_INSUFFICIENTBUFFER      = 46;
	public static final int SCCERR_MEMORYLEAK              = 48;
	
	
	/**
	 * Handle errors form the contiguous block 256 to 261, one constant per value, each with its
	 * own text.
	 */
	public static final int SCCERR_MEMTABLEFULL            = 256;
	public static final int SCCERR_INVALIDHANDLE           = 257;
	public static final int SCCERR_NULLHANDLE              = 258;
	public static final int SCCERR_LOCKEDHANDLE            = 259;
	public static final int SCCERR_UNLOCKEDHANDLE          = 260;
	public static final int SCCERR_NULLPOINTER             = 261;
	
	/**
	 * File-level errors keep small values between 7 and 49, scattered among the other small codes.
	 * The I/O and archive group that follows starts at 320, so "file problem" cannot be detected
	 * by a single numeric range.
	 */
	public static final int SCCERR_FILEOPENFAILED          = 7;
	public static final int SCCERR_BADFILE                 = 9;
	public static final int SCCERR_EMPTYFILE               = 10;
	public static final int SCCERR_PROTECTEDFILE           = 11;
	public static final int SCCERR_SUPFILEOPENFAILED       = 12;
	public static final int SCCERR_NOFILE                  = 16; /* No file is currently open */
	public static final int SCCERR_EOF                     = 31;
	public static final int SCCERR_FILECREATE              = 34;
	public static final int SCCERR_FILECHANGED             = 38;
	public static final int SCCERR_FILEWRITEFAILED         = 47;
	public static final int SCCERR_DRMFILE                 = 49;    /* the file is protected by DRM tools */
	
	
	/**
	 * I/O and archive codes run from 320 to 344. Values 330 to 335 are unused, so the sequence
	 * jumps from SCCERR_BADFILENAME (329) straight to 336. Every constant in the group has its own
	 * map text.
	 */
	public static final int SCCERR_INVALIDFILEHANDLE       = 320;
	public static final int SCCERR_OPENINPUTFAILED         = 321;
	public static final int SCCERR_FILECOPYFAILED          = 322;
	public static final int SCCERR_FILENOTAVAILABLE        = 323;
	public static final int SCCERR_RECORDDELETED           = 324;
	public static final int SCCERR_INVALIDPATH             = 325;
	public static final int SCCERR_INVALIDSPEC             = 326;
	public static final int SCCERR_BADINFOID               = 327;
	public static final int SCCERR_SEEKOUTOFRANGE          = 328;
	public static final int SCCERR_BADFILENAME             = 329;  /* processing of archive file entry has resulted in a file */
	                                                               /* whose full name exceeds OS limits */
	public static final int SCCERR_EXTERNALURLREFERENCE    = 336;  /* the locator refers to an external URL that can not be accessed */
	public static final int SCCERR_FILESIZE                = 337;  /* file size exceeds the maximum file size */
	public static final int SCCERR_LINKTOFILE              = 338;  /* the object links to file and can not be extracted from the file */
	public static final int SCCERR_NOTARCHIVEFILE          = 339;   /* the file is not an archive file and can not be opened when the archive only mode is set */
	public static final int SCCERR_NOTSUPPORTEDARCHIVEFILE = 340;   /* the file is not supported archive file and can not be opened when the archive only mode is set */
	public static final int SCCERR_INVALIDHDOC             = 341;   /* An inactive archive hDoc has been used as an actual hDoc inside IO* functions */
	public static final int SCCERR_OBJECTISSECTION         = 342;   /* An object was accessed as a file but is only a section of a file and can't be saved by itself */
	public static final int SCCERR_FILENAMERESERVED        = 343;   /* The system has reserved this filename */
	public static final int SCCERR_LINKEDOBJECTOPEN        =  344;   /* linked objects are still open */

	/**
	 * File identification results take the small values 1 and 14. SCCERR_INVALIDID is 1, the
	 * lowest nonzero code declared.
	 */
	public static final int SCCERR_INVALIDID               = 1;
	public static final int SCCERR_UNSUPPORTEDFORMAT       = 14;
	
	
	/**
	 * Filter codes mix small values (2 to 4, 27 and 39 to 43) with the pipeline block that starts
	 * at 448. A check for "any filter error" therefore needs both the scattered small values and
	 * the 448 to 463 range.
	 */
	public static final int SCCERR_NOFILTER                = 4;
	public static final int SCCERR_FILTERLOADFAILED        = 2;
	public static final int SCCERR_FILTERALLOCFAILED       = 3;
	/**
	 * Run-time filter failures use 27 and 39 to 43. Codes 39 to 41 split filter exceptions into
	 * access violation, divide by zero and any other kind, as their texts show. They are separate
	 * values from SCCERR_EXCEPT_ACCESS_VIOLATION (961) and SCCERR_EXCEPT_INT_DIVIDE_BY_ZERO (973)
	 * in the general exception block.
	 */
	public static final int SCCERR_FILTERTIMEOUT           = 27;
	public static final int SCCERR_FILTEREXCEPTACCESS      = 39;
	public static final int SCCERR_FILTEREXCEPTZERO        = 40;
	public static final int SCCERR_FILTEREXCEPTOTHER       = 41;
	public static final int SCCERR_FILTERSCRAMBLEERROR     = 42;
	public static final int SCCERR_FILTERTILEMAXEXCEEDED   = 43;
	/**
	 * Pipeline codes 448 to 463 are contiguous. The texts for 451, 452 and 460 describe
	 * end-of-section, end-of-document and end-of-tag positions rather than failures, so not every
	 * value in this block reads as an error.
	 */
	public static final int SCCERR_PROTOCOLMISMATCH        = 448;
	public static final int SCCERR_FORMATMISMATCH          = 449;
	public static final int SCCERR_ACTIVECOMPONENT         = 450; /* last component in pipeline is not active */
	public static final int SCCERR_ENDOFSECTION            = 451; /* returned by passive components at the end of a section */
	public static final int SCCERR_ENDOFDOCUMENT           = 452; /* returned by passive components at the end of the document */
	public static final int SCCERR_NOHTMLEXPORTFILTER      = 453; /* no export filters exist to translate to html */
	public static final int SCCERR_NOGRAPHICEXPORTFILTER   = 454; /* no export filters exist to translate to graphic */
	public static final int SCCERR_OCRMISSING              = 455; /* Either the OCR bridge module or the OCR engine is missing */
	/**
	 * This constant and the next three map to texts that are FAERR_ identifiers, not sentences.
	 * getCodeText returns those names verbatim.
	 */
	public static final int SCCERR_STREAMOPENFAILED        = 456; /* FAERR_STREAMOPENFAILED */
	public static final int SCCERR_FAINITFAILED            = 457; /* FAERR_FAINITFAILED */
	public static final int SCCERR_FANOMORE                = 458; /* FAERR_FANOMORE */
	public static final int SCCERR_FAREBUILD               = 459; /* FAERR_FAREBUILD */
	public static final int SCCERR_ENDOFTAG                = 460; /* returned by passive components at the end of a section tag */
	public static final int SCCERR_FILTERGENERAL           = 461; /* catchall filter error */
	public static final int SCCERR_FILEIDFAILED            = 462; /* file identification failed */
	public static final int SCCERR_EMPTYSECTION            = 463; /* The document section is empty. */
	
	
	/**
	 * Display engine codes use 19 and 5 here, plus 51 and 480 below. Like the other areas, they
	 * have no single contiguous range.
	 */
	public static final int SCCERR_NODISPLAYENGINE         = 19;
	public static final int SCCERR_DISPLAYINITFAILED       = 5;
	
	
	/**
	 * 51 is the highest of the small codes; the next declared value above it is 100, in the GP
	 * fault group.
	 */
	public static final int SCCERR_NODATATORENDER          = 51; /* rendering of this format is not supported */
	
	
	/**
	 * The only constant at 480. Its text is also used for SCCERR_CHUNKERFAILURE (577), so a
	 * message alone cannot tell these two codes apart.
	 */
	public static final int SCCERR_DISPLAYALLOCFAILED      = 480;
	
	
	/**
	 * Chunker codes use 6 and 45 in the small range and 576 to 577 further up.
	 */
	public static final int SCCERR_CHUNKERINITFAILED       = 6;
	public static final int SCCERR_DATANOTAVAILABLE        = 45;
	
	
	/**
	 * The 576 block holds two constants. 577 maps to the same text as 480, while 576 maps to "no
	 * data to render". Trace either code by its number, not by its message.
	 */
	public static final int SCCERR_XCHSEQUENTIALACCESSVIOLATION = 576;
	public static final int SCCERR_CHUNKERFAILURE           = 577;
	
	/**
	 * A lone small value, 36, with the text "viewer bailed out".
	 */
	public static final int SCCERR_VIEWERBAIL               = 36;
	
	
	/**
	 * The only constant at 640, with nothing else declared between 577 and 768.
	 */
	public static final int SCCERR_UNKNOWNNOTVIEWED        = 640; /* Unknown viewer error preventing file from being viewed */
	
	
	/**
	 * A lone small value, 33, for character mapping failures.
	 */
	public static final int SCCERR_CHARMAPFAILED            = 33;
	
	
	
	/**
	 * Printing codes use the small values 22, 23 and 29. Their texts cover reaching the last page,
	 * a missing page and a print process already in progress.
	 */
	public static final int SCCERR_LASTPAGE                 = 22;
	public static final int SCCERR_NOPAGE                   = 23;
	public static final int SCCERR_OTHERPRINTING            = 29;
	
	
	/**
	 * Printer setup and run failures form the contiguous block 768 to 774.
	 */
	public static final int SCCERR_NOPRINTER                = 768;  /* no printer has been selected */
	public static final int SCCERR_PRINTERINITFAILED        = 769; /* printer could not be initialized */ 
	public static final int SCCERR_PRINTINGFAILED           = 770; /* print process failed */
	public static final int SCCERR_BADPRINTERDC             = 771; /* cannot create a valid DC */
	public static final int SCCERR_NOPRINTDEVICE            = 772; /* printer device name not available */
	public static final int SCCERR_NOPRINTDIALOG            = 773; /* one of the dialogs could not be created or displayed */
	public static final int SCCERR_PRINTERSTARTDOCFAILED    = 774; /* the StartDoc call failed */ 
	
	
	/**
	 * Feature and format limits. SCCERR_UNSUPPORTEDCOMPRESSION is 270, which lies just past the
	 * handle block 256 to 261 even though it is declared in this group, so a handle-range check
	 * that went up to 270 would sweep it in.
	 */
	public static final int SCCERR_FEATURENOTAVAIL          = 17;
	public static final int SCCERR_RAWTEXTDISABLED          = 26;
	public static final int SCCERR_UNSUPPORTEDCOMPRESSION   = 270;
	
	
	/**
	 * Two constants at 832 and 833, each with its own text.
	 */
	public static final int SCCERR_OLESTORAGENOTSUPPORTED   = 832;
	public static final int SCCERR_UNSUPPORTEDCOLORSPACE    = 833;
	
	
	/**
	 * A lone small value, 44; its text reads "RFA remote data error".
	 */
	public static final int SCCERR_DATAREMOTEERROR          = 44;
	
	
	/**
	 * Exception codes fill 960 to 978 without gaps, one constant per value and each with a
	 * distinct text. SCCERR_EXCEPTION (960) is the generic entry, and SCCERR_EXCEPT_UNKNOWN (977)
	 * is separate from it.
	 */
	public static final int SCCERR_EXCEPTION                = 960;
	public static final int SCCERR_EXCEPT_ACCESS_VIOLATION  = 961;
	public static final int SCCERR_EXCEPT_BREAKPOINT        = 962;
	public static final int SCCERR_EXCEPT_DATATYPE_MISALIGNMENT = 963;
	public static final int SCCERR_EXCEPT_SINGLE_STEP       = 964;
	public static final int SCCERR_EXCEPT_ARRAY_BOUNDS_EXCEEDED = 965;
	public static final int SCCERR_EXCEPT_FLT_DENORMAL_OPERAND = 966;
	public static final int SCCERR_EXCEPT_FLT_DIVIDE_BY_ZERO    = 967;
	public static final int SCCERR_EXCEPT_FLT_INEXACT_RESULT    = 968;
	public static final int SCCERR_EXCEPT_FLT_INVALID_OPERATION = 969;
	public static final int SCCERR_EXCEPT_FLT_OVERFLOW      = 970;
	public static final int SCCERR_EXCEPT_FLT_STACK_CHECK   = 971;
	public static final int SCCERR_EXCEPT_FLT_UNDERFLOW     = 972;
	public static final int SCCERR_EXCEPT_INT_DIVIDE_BY_ZERO = 973;
	public static final int SCCERR_EXCEPT_INT_OVERFLOW      = 974;
	public static final int SCCERR_EXCEPT_PRIV_INSTRUCTION  = 975;
	public static final int SCCERR_EXCEPT_NONCONTINUABLE    = 976;
	public static final int SCCERR_EXCEPT_UNKNOWN           = 977;
	public static final int SCCERR_STACK_BUFFER_OVERRUN     = 978;
	
	
	/**
	 * A second, smaller exception group at 100 to 102, separate from the 960 block, with the texts
	 * "GP fault", "divide by zero" and "other exception".
	 */
	public static final int SCCERR_GPFAULT                  = 100;
	public static final int SCCERR_DIVIDEBYZERO             = 101;
	public static final int SCCERR_OTHEREXCEPTION           = 102;
	
	
	/**
	 * Test harness codes run from 1024 to 1042 without gaps, then resume at 1056 and 1057. Values
	 * 1043 to 1055 have no constant and no text, so they reach the numeric fallback.
	 */
	public static final int SCCERR_TESTNOTAVAILABLE         = 1024;
	public static final int SCCERR_TESTTIMEOUT              = 1025;
	public static final int SCCERR_CREATEBINFAILED          = 1026;
	public static final int SCCERR_OPENBINFAILED            = 1027;
	public static final int SCCERR_WRITEBINFAILED           = 1028;
	public static final int SCCERR_READBINFAILED            = 1029;
	public static final int SCCERR_OPENDUMPFAILED           = 1030;
	public static final int SCCERR_COMPAREFAILED            = 1031;
	public static final int SCCERR_CHUNKERRUNMISMATCH       = 1032;
	public static final int SCCERR_CHUNKERSIZEMISMATCH      = 1033;
	public static final int SCCERR_CHUNKERFAILED            = 1034;
	public static final int SCCERR_CHUNKEROVERRUN           = 1035;
	public static final int SCCERR_COMPRESSIONFAILED        = 1036;
	public static final int SCCERR_STREAMBAIL               = 1037;
	public static final int SCCERR_MISSINGELEMENT           = 1038;
	public static final int SCCERR_TESTCOMPLETE             = 1039;
	/**
	 * Its map text is just the constant's name, as with SCCERR_MORE.
	 */
	public static final int SCCERR_TESTMODESWITCH           = 1040;
	public static final int SCCERR_BASELINEFILENOTFOUND     = 1041;
	public static final int SCCERR_COMPAREFILENOTFOUND      = 1042;
	public static final int SCCERR_TECHNOTAVAILABLE         = 1056;
	public static final int SCCERR_TESTFILESEMPTY           = 1057;
	
	
	/**
	 * Communication codes form the contiguous block 1280 to 1288, covering timeouts, refusals,
	 * unreachable hosts and disconnections.
	 */
	public static final int SCCERR_INVALIDRESPONSE          = 1280;
	public static final int SCCERR_COMMTIMEOUT              = 1281;
	public static final int SCCERR_COMMUNKNOWN              = 1282;
	public static final int SCCERR_CONNECTIONREFUSED        = 1283;
	public static final int SCCERR_COMMFAULT                = 1284;
	public static final int SCCERR_CONNECTIONDOWN           = 1285; 
	public static final int SCCERR_CONNECTIONUNREACHABLE    = 1286;
	public static final int SCCERR_DISCONNECTED             = 1287;
	public static final int SCCERR_SYNCHRONIZE              = 1288;
	
	
	/**
	 * The BI block starts here. SCCERR_BI_FIRSTERROR (1536) and SCCERR_BI_LASTERROR (1621) mark
	 * its ends. A test such as FIRSTERROR <= code <= LASTERROR therefore covers every constant
	 * from here through SCCERR_SECTNODATA, including the names below that lack the BI_ prefix.
	 */
	public static final int SCCERR_BI_FIRSTERROR            = 1536;
	/**
	 * Same value as SCCERR_BI_FIRSTERROR, so both map puts write to one entry.
	 */
	public static final int SCCERR_BI_GENERAL               = 1536;
	public static final int SCCERR_BI_TREE                  = 1537;
	public static final int SCCERR_BI_INVALID_VAL           = 1538;
	/**
	 * Maps to "no error" even though it lies inside the BI error range. Success must still be
	 * tested against SCCERR_OK (0), not against the text.
	 */
	public static final int SCCERR_BI_NONE                  = 1539;
	public static final int SCCERR_BI_ENDMACRO              = 1540;
	/**
	 * Alias of SCCERR_BI_ENDMACRO at 1540; both names read back the same entry.
	 */
	public static final int SCCERR_BI_ENDBARNEY             = 1540; /* compatibility */
	/**
	 * 1541, 1542 and 1543 all map to " expected and not found", which begins with a space. These
	 * three codes therefore give identical text.
	 */
	public static final int SCCERR_BI_START                 = 1541;
	/**
	 * Alias of SCCERR_BI_START at 1541.
	 */
	public static final int SCCERR_BI_LT                    = 1541; /* compatibility*/
	public static final int SCCERR_BI_EQ                    = 1542;
	public static final int SCCERR_BI_END                   = 1543;
	/**
	 * Alias of SCCERR_BI_END at 1543.
	 */
	public static final int SCCERR_BI_GT                    = 1543; /* compatibility*/
	public static final int SCCERR_BI_ACTION                = 1544;
	public static final int SCCERR_BI_SECTION               = 1545;
	/**
	 * Alias of SCCERR_BI_SECTION at 1545; both map to "section not found".
	 */
	public static final int SCCERR_BI_BARNEY                = 1545; /* compatibility */
	
	
	/**
	 * The BI sequence continues without gaps from 1546. Each value up to 1565 has one constant and
	 * one text.
	 */
	public static final int SCCERR_BI_ELEMENT               = 1546;
	public static final int SCCERR_BI_LINK                  = 1547;
	
	
	public static final int SCCERR_BI_TAG                   = 1548;
	public static final int SCCERR_BI_TEMPLATE              = 1549;
	
	
	public static final int SCCERR_BI_TYPE                  = 1550;
	public static final int SCCERR_BI_TYPENAME              = 1551;
	public static final int SCCERR_BI_DEFINE                = 1552;
	public static final int SCCERR_BI_DOCUMENT              = 1553;
	public static final int SCCERR_BI_GENLINK               = 1554;
	public static final int SCCERR_BI_INSERT                = 1555;
	public static final int SCCERR_BI_REPEAT                = 1556;
	/**
	 * Maps to "unknown error", the same text as 18, 8, 136 and 1574.
	 */
	public static final int SCCERR_BI_CHKTRAN               = 1557;
	public static final int SCCERR_BI_ALLOC                 = 1558;
	public static final int SCCERR_BI_INVALIDCMD            = 1559;
	public static final int SCCERR_BI_INVALIDERRNUM         = 1560;
	public static final int SCCERR_BI_HANDLEELEM            = 1561;	
	public static final int SCCERR_BI_ASISOUTTEXT           = 1562;
	public static final int SCCERR_BI_OUTTEXT               = 1563;
	public static final int SCCERR_BI_NOTEMPLATE            = 1564;
	public static final int SCCERR_BI_OUTFILEFAIL           = 1565;
	
	
	/**
	 * Template syntax codes continue the BI block from 1566 without a gap. Their texts quote the
	 * {## ...} directive forms they report on.
	 */
	public static final int SCCERR_NOENDREPEAT              = 1566;
	public static final int SCCERR_NOENDIF                  = 1567;
	public static final int SCCERR_NOENDIGNORE              = 1568;
	public static final int SCCERR_NONREPEAT                = 1569;
	public static final int SCCERR_REPEATENDONINDEX         = 1570;
	public static final int SCCERR_IFENDONINDEX             = 1571;
	public static final int SCCERR_INSERTENDONINDEX         = 1572;
	public static final int SCCERR_NOELEMENT                = 1573;
	/**
	 * Also maps to "unknown error", making five codes with that text.
	 */
	public static final int SCCERR_INVALIDTAG               = 1574;
	public static final int SCCERR_NOSTARTTAG               = 1575;
	public static final int SCCERR_INVALIDTYPE              = 1576;
	public static final int SCCERR_NOVALUE                  = 1577;
	public static final int SCCERR_NOCONDITION              = 1578;
	public static final int SCCERR_INVALIDLINKPARAM         = 1579;
	public static final int SCCERR_NOLINKPARAM              = 1580;
	public static final int SCCERR_BADCOUNTORVALUE          = 1581;
	public static final int SCCERR_INVALIDELSE              = 1582;
	public static final int SCCERR_INVALIDCOND              = 1583;
	public static final int SCCERR_TEMPLATECREATE           = 1584;
	public static final int SCCERR_MAXELEMSPASSED           = 1585;
	public static final int SCCERR_NOTYPE                   = 1586;
	public static final int SCCERR_CUSTOMELEMENT            = 1587;
	public static final int SCCERR_INVALIDELSEIF            = 1588;
	public static final int SCCERR_BI_CSSPRAGMA             = 1589;   // pragma.cssfile required
	public static final int SCCERR_BI_ANCHOR                = 1590;
	public static final int SCCERR_BI_LABEL                 = 1591;
	public static final int SCCERR_BI_DECKSIZEEXCEEDED      = 1592;
	public static final int SCCERR_BI_UNSUPPORTEDMACRO      = 1593;  // Macro not supported in this output format
	public static final int SCCERR_INTERNALEXPORTFILTER     = 1594;
	public static final int SCCERR_TEMPLATEPARSE            = 1595;
	public static final int SCCERR_OUTPUTFILE               = 1596;
	public static final int SCCERR_INTERNALELEMENT          = 1597;  //Internal error generating an file type specific output element in the element tree
	public static final int SCCERR_INTERNALPREVIEW          = 1598;  //Internal error generating output for a preview
	public static final int SCCERR_INTERNALPROCESS          = 1599;  //Internal error generating output for a process
	/**
	 * One of two codes whose text starts with "non-fatal error:"; the other is
	 * SCCERR_GRIDCELLLIMITREACHED (1615).
	 */
	public static final int SCCERR_TRUNCATIONLIMITREACHED   = 1600; // non-fatal: insertion truncation limit reached
	public static final int SCCERR_NONBREAKINGREPEAT        = 1601;
	public static final int SCCERR_NONBREAKINGTEMPLATE      = 1602;
	public static final int SCCERR_INVALIDATTRIBUTE         = 1603;
	public static final int SCCERR_INVALIDATTRIBVALUE       = 1604;
	public static final int SCCERR_MALFORMEDUNIT            = 1605;  //Malformed unit - check for matching unit header and footer tags
	public static final int SCCERR_TEXTBUFFERTOOSMALL       = 1606;
	public static final int SCCERR_BUFFERTOOSMALLFORGRAPHICS = 1607;
	public static final int SCCERR_INTERNALEXMU             = 1608;  //Internal export memory utility error
	public static final int SCCERR_INTERNALEXLM             = 1609;  //Internal export list management error
	public static final int SCCERR_INTERNALPARA             = 1610;
	public static final int SCCERR_INTERNALSTYLE            = 1611;
	public static final int SCCERR_INTERNALTABLE            = 1612;
	public static final int SCCERR_INTERNALTAGS             = 1613;
	public static final int SCCERR_INTERNALGRAPHICS         = 1614;
	public static final int SCCERR_GRIDCELLLIMITREACHED     = 1615;
	public static final int SCCERR_INTERNALTAGID            = 1616; //Internal export tag id error
	public static final int SCCERR_INTERNALLOCATIONID       = 1617; //Internal export object locator Id error
	public static final int SCCERR_INTERNALSSCELL           = 1618;
	public static final int SCCERR_INTERNALEMPTYSHEET       = 1619;
	public static final int SCCERR_INTERNALDOCUMENT         = 1620; //Internal document tree error
	/**
	 * Holds the same value, 1621, as SCCERR_BI_LASTERROR on the next line. Its own map text is
	 * replaced when that constant's entry is put later.
	 */
	public static final int SCCERR_SECTNODATA               = 1621;  // section has no data
	/**
	 * Shares 1621 with SCCERR_SECTNODATA. Because its map put runs later, getCodeText for 1621
	 * returns "last HX error code" and never "section no data error".
	 */
	public static final int SCCERR_BI_LASTERROR             = 1621;
	
	
	
	
	/**
	 * Page range and watermark codes run 1792 to 1795. The two watermark codes have only their
	 * constant names as text.
	 */
	public static final int SCCERR_STARTPAGEERROR           = 1792;
	public static final int SCCERR_ENDPAGEERROR             = 1793;
	public static final int SCCERR_WATERMARKWILLNOTFITTARGET = 1794; /* Watermark would not fit on page */
	public static final int SCCERR_WATERMARKTYPENOTSUPPORTED = 1795; /* Watermark type not supported */
	
	
	/**
	 * Node-tree codes start at 2051, directly after the Java-side codes 2048 to 2050 declared
	 * further down. The two groups share no value, but there is no spare number between them.
	 */
	public static final int SCCERR_ALLCHILDRENATTACHED      = 2051; /* no more children may be attached to the node */
	public static final int SCCERR_NODEATTRIBUTESDONE       = 2052; /* attributes may not be changed */
	public static final int SCCERR_DUPLICATEID              = 2053; /* attempted to create a new ID with the same string value as an existing ID */
	public static final int SCCERR_IDASSIGNED               = 2054; /* attempted to change the ID string of a node */
	public static final int SCCERR_NODEATTRIBUTESNOTDONE    = 2055; /* attributes may not be accessed by the consumer */
	public static final int SCCERR_DIFFERENTTREE            = 2056; /* the node is from a different tree */
	
	/**
	 * The annotation codes 2560 and 2561 map to their own constant names as text.
	 */
	public static final int SCCERR_ANNOLOAD                 = 2560; /* annotation package could not be loaded */
	public static final int SCCERR_ANNOFUNCTION             = 2561; /* annotation package function error */
	
	
	/**
	 * The lone code 2304 also maps to its own name.
	 */
	public static final int SCCERR_NOCHARSETMAPBINFILE      = 2304; /* Missing charset.bin support file */
	
	/* Output Solution & ISysGD Errors */
	public static final int SCCERR_NOGDFONTS                = 2816; /* Listed font files missing */
	/**
	 * Codes 2816 to 2819 all use their constant names as map text, so getCodeText gives an
	 * identifier rather than a sentence.
	 */
	public static final int SCCERR_OUTPUTSOLUTIONLOADFAILED = 2817; /* Unable to load solution DLL */
	public static final int SCCERR_INVALIDFONTDIR           = 2818; /* A problem with font dir struct init */
	public static final int SCCERR_NOVALIDFONTS             = 2819; /* No valid fonts available */
	
	
	/* OCR errors */
	public static final int SCCERR_OCR_UNKNOWNERR		= 3072;		/* unknown failure */
	/**
	 * OCR codes run 3072 to 3078, and each maps to its constant name as text.
	 */
	public static final int SCCERR_OCR_LICENCEFAIL		= 3073;		/* licensing */
	public static final int SCCERR_OCR_INVALIDTECH		= 3074;		/* Invalid technology */
	public static final int SCCERR_OCR_INVALIDQUAL		= 3075;		/* Invalid quality */
	public static final int SCCERR_OCR_LOADFAILED		= 3076;		/* Couldn't load OCR engine */
	public static final int SCCERR_OCR_INPUTFAILURE		= 3077;		/* Couldn't load image */
	public static final int SCCERR_OCR_FILETOOBIG		= 3078;		/* File too big for OCR */

	/* errors releated to retrieving credentials from clients */
	public static final int SCCERR_BADCREDENTIALS           = 3328; /* bad credentials supplied for access to file contents */

	/* errors releated to IDN punycode */
	public static final int SCCERR_STRINGPREP_BIDI          = 3344; /* failure due to bi-direction check */
	/**
	 * The two string preparation codes, 3344 and 3345, map to their own names.
	 */
	public static final int SCCERR_STRINGPREP_PROHIBIT      = 3345; /* failure due to prohibited characters */
	
	/* errors releated to printing */
	public static final int SCCERR_INSUFFICIENTPRINTABLEPAGEHEIGHT  = 3584; /* insufficient printable page height */
	/**
	 * Printable area codes 3584 and 3585 map to their own names.
	 */
	public static final int SCCERR_INSUFFICIENTPRINTABLEPAGEWIDTH   = 3585; /* insufficient printable page width */
	
	/*error codes related to Linked Objects */
	public static final int SCCERR_LOBADID			  = 3840; /* Bad object ID */
	/**
	 * Linked object codes run 3840 to 3848 without gaps, and all use their constant names as text.
	 */
	public static final int SCCERR_LONOSTRING		  = 3841; /* No string given */
	public static final int SCCERR_LOLIBLINKFAIL		  = 3842; /* LibLink Failed */
	public static final int SCCERR_LOINITLINKFAIL		  = 3843; /* Init Failed */
	public static final int SCCERR_LOGETSTRINGLINKFAIL	  = 3844; /* Get String Failed */
	public static final int SCCERR_LODEINITLINKFAIL		  = 3845; /* Deinit Failed */
	public static final int SCCERR_LONOCREATE		  = 3846; /* Dialog Creation Failed */
	public static final int SCCERR_LODODIALOG		  = 3847; /* do_dialog Failed */
	public static final int SCCERR_LODOACTION		  = 3848; /* do_action Failed */
	
	/**
	 * The largest values declared, 40961 to 40963. They also map to their names, so they read as
	 * identifiers in messages.
	 */
	public static final int SCCERR_THREAD_INIT_FAILED			= 40961;
	public static final int SCCERR_THREAD_INIT_ALREADY_CALLED	= 40962;
	public static final int SCCERR_THREAD_INIT_NOT_SUPPORTED		= 40963;
	
	/**
	 * The texts for 2048 to 2050 describe an interruption from the Java side, an I/O failure while
	 * talking to a native process, and an export timeout. Value 2051 is already
	 * SCCERR_ALLCHILDRENATTACHED, so a further Java code placed next in sequence would collide
	 * with it.
	 */
	public static final int SCCERR_JAVA_INTERRUPTED				= 2048;
	public static final int SCCERR_JAVA_IO_ERROR				= 2049;
	public static final int SCCERR_JAVA_TIMEDOUT				= 2050;
	
	/**
	 * A lone value, 193, between the system block and 255. Its text is "segmentation violation.".
	 */
	public static final int SCCERR_JAVA_SEGVIOLATION = 193; 
	/**
	 * No map entry is put for this constant, so new
	 * ExportStatusCode(SCCERR_UNKNOWNERRORCODE).getCodeText() reaches the fallback and returns
	 * "255".
	 */
	public static final int SCCERR_UNKNOWNERRORCODE          = 255;
	
	/**
	 * Static and shared by every instance, and filled once by the initializer below when the class
	 * is initialized. Keys are boxed code values, so two constants with equal values share one
	 * entry, and the later put replaces the earlier text. Nothing else in the class writes to the
	 * map.
	 */
	private static HashMap<Integer,String> statusCodeText = new HashMap<Integer,String>();
	static {
    	// Entries are put group by group in declaration order. Order matters only where values
    	// repeat: for 1536, 1540, 1541, 1543 and 1545 both puts carry the same text, but for 1621
    	// the second text wins.
    	statusCodeText.put(Integer.valueOf(SCCERR_OK), "no error");
    	
    	// Five codes map to "unknown error": 18, 8, 136, 1557 and 1574. Use getCode to tell them
    	// apart.
    	statusCodeText.put(Integer.valueOf(SCCERR_UNKNOWN), "unknown error");
    	statusCodeText.put(Integer.valueOf(SCCERR_LEG_UNKNOWNFAILURE), "unknown error");
    	statusCodeText.put(Integer.valueOf(SCCERR_BADPARAM), "invalid parameter");
    	statusCodeText.put(Integer.valueOf(SCCERR_ABORT), "operation aborted");
    	statusCodeText.put(Integer.valueOf(SCCERR_CANCEL), "operation cancelled");
    	statusCodeText.put(Integer.valueOf(SCCERR_NOINIT), "module not initialized yet");
    	statusCodeText.put(Integer.valueOf(SCCERR_MACINITFAILED), "SCCVW_MACINIT failed");
    	statusCodeText.put(Integer.valueOf(SCCERR_MESSAGEHANDLED), "message handled");
    	statusCodeText.put(Integer.valueOf(SCCERR_NOITEM), "item does not exist");
    	statusCodeText.put(Integer.valueOf(SCCERR_NONEFOUND), "requested item not found");
    	statusCodeText.put(Integer.valueOf(SCCERR_MORE), "SCCERR_MORE");
    	statusCodeText.put(Integer.valueOf(SCCERR_NOTHANDLED), "callback function not handled or doesn't exist");
    	
    	statusCodeText.put(Integer.valueOf(SCCERR_SYSTEM), "operating system-generated error");
    	statusCodeText.put(Integer.valueOf(SCCERR_PROCCREATE), "process creation error");
    	statusCodeText.put(Integer.valueOf(SCCERR_PROCDESTROY), "process destruction error");
    	statusCodeText.put(Integer.valueOf(SCCERR_PROCTIMEOUT), "process run-time allotment exceeded");
    	statusCodeText.put(Integer.valueOf(SCCERR_ASSERTIONFAILED), "assertion failure");
    	statusCodeText.put(Integer.valueOf(SCCERR_DEBUGERROR), "debug error");
    	statusCodeText.put(Integer.valueOf(SCCERR_NOCHANGE), "no changes were made");
    	statusCodeText.put(Integer.valueOf(SCCERR_DISPLAYOPENFAILED), "XOpenDisplay failed");
    	// 136 joins 18 and 8 under the "unknown error" text.
    	statusCodeText.put(Integer.valueOf(SCCERR_WRONGDATAFORMAT), "unknown error");
    	statusCodeText.put(Integer.valueOf(SCCERR_INDEXOUTOFBOUNDS), "Specified index is outside the legal range");
    	statusCodeText.put(Integer.valueOf(SCCERR_PROCESSDESTROY), "Error destroying a process");
    	statusCodeText.put(Integer.valueOf(SCCERR_WOULDBLOCK), "Satisfying the call would require blocking the thread");
    	statusCodeText.put(Integer.valueOf(SCCERR_OUTPUT_SOL_MISSING), "There are no valid output solution modules available to OIT");
    	
    	statusCodeText.put(Integer.valueOf(SCCERR_ALLOCFAILED), "not enough memory for allocation");
    	statusCodeText.put(Integer.valueOf(SCCERR_OUTOFMEMORY), "out of memory");
    	statusCodeText.put(Integer.valueOf(SCCERR_INSUFFICIENTBUFFER), "buffer size too small");
    	statusCodeText.put(Integer.valueOf(SCCERR_MEMORYLEAK), "memory leak detected");
    	
    	statusCodeText.put(Integer.valueOf(SCCERR_MEMTABLEFULL), "memory table full");
    	statusCodeText.put(Integer.valueOf(SCCERR_INVALIDHANDLE), "handle is invalid");
    	statusCodeText.put(Integer.valueOf(SCCERR_NULLHANDLE), "handle is NULL");
    	statusCodeText.put(Integer.valueOf(SCCERR_LOCKEDHANDLE), "handle is locked");
    	statusCodeText.put(Integer.valueOf(SCCERR_UNLOCKEDHANDLE), "handle is unlocked");
    	statusCodeText.put(Integer.valueOf(SCCERR_NULLPOINTER), "null pointer");
    	
    	statusCodeText.put(Integer.valueOf(SCCERR_FILEOPENFAILED), "file could not be opened");
    	statusCodeText.put(Integer.valueOf(SCCERR_BADFILE), "file is corrupt");
    	statusCodeText.put(Integer.valueOf(SCCERR_EMPTYFILE), "file is empty");
    	statusCodeText.put(Integer.valueOf(SCCERR_PROTECTEDFILE), "file is password protected or encrypted");
    	statusCodeText.put(Integer.valueOf(SCCERR_SUPFILEOPENFAILED), "supplemental files could not be opened");
    	statusCodeText.put(Integer.valueOf(SCCERR_NOFILE), "no file is currently open");
    	statusCodeText.put(Integer.valueOf(SCCERR_EOF), "unexpected EOF in file");
    	statusCodeText.put(Integer.valueOf(SCCERR_FILECREATE), "file creation error");
    	statusCodeText.put(Integer.valueOf(SCCERR_FILECHANGED), "file has changed unexpectedly");
    	statusCodeText.put(Integer.valueOf(SCCERR_FILEWRITEFAILED), "file write error");
    	statusCodeText.put(Integer.valueOf(SCCERR_DRMFILE), "the file is protected by DRM tools");
    	
    	statusCodeText.put(Integer.valueOf(SCCERR_INVALIDFILEHANDLE), "file handle is invalid");
    	statusCodeText.put(Integer.valueOf(SCCERR_OPENINPUTFAILED), "open input failed");
    	statusCodeText.put(Integer.valueOf(SCCERR_FILECOPYFAILED), "file copy failed");
    	statusCodeText.put(Integer.valueOf(SCCERR_FILENOTAVAILABLE), "file not available");
    	statusCodeText.put(Integer.valueOf(SCCERR_RECORDDELETED), "requested record has been deleted");
    	statusCodeText.put(Integer.valueOf(SCCERR_INVALIDPATH), "invalid path");
    	statusCodeText.put(Integer.valueOf(SCCERR_INVALIDSPEC), "invalid spec");
    	statusCodeText.put(Integer.valueOf(SCCERR_BADINFOID), "dwInfoID parameter to IOGetInfo() was invalid");
    	statusCodeText.put(Integer.valueOf(SCCERR_SEEKOUTOFRANGE), "seek out of range");
    	statusCodeText.put(Integer.valueOf(SCCERR_BADFILENAME), "processing of archive file entry has resulted in a file whose full name exceeds OS limits");
    	// The texts from here through SCCERR_INVALIDHDOC end with a space. This matters only to
    	// code that compares messages as exact strings.
    	statusCodeText.put(Integer.valueOf(SCCERR_EXTERNALURLREFERENCE), "the locator refers to an external URL that can not be accessed ");
    	statusCodeText.put(Integer.valueOf(SCCERR_FILESIZE), "file size exceeds the maximum size that can be processed ");
    	statusCodeText.put(Integer.valueOf(SCCERR_LINKTOFILE), "the object links to file and can not be extract from the file ");
    	statusCodeText.put(Integer.valueOf(SCCERR_NOTARCHIVEFILE), "the file is not archive file and can not be opened when the archive only mode is set ");
    	statusCodeText.put(Integer.valueOf(SCCERR_NOTSUPPORTEDARCHIVEFILE), "the file is not supported archive file and can not be opened when the archive only mode is set ");
    	statusCodeText.put(Integer.valueOf(SCCERR_INVALIDHDOC), "the hDoc created as the archive only mode and can not be used in the function ");
    	statusCodeText.put(Integer.valueOf(SCCERR_OBJECTISSECTION), "the requested object can't be saved because it is a section of a file, not a complete file");
    	statusCodeText.put(Integer.valueOf(SCCERR_FILENAMERESERVED), "the filename is reserved by the OS");
    	statusCodeText.put(Integer.valueOf(SCCERR_LINKEDOBJECTOPEN), "the hDoc still has linked objects open which should be closed first");

    	statusCodeText.put(Integer.valueOf(SCCERR_INVALIDID), "invalid file ID");
    	statusCodeText.put(Integer.valueOf(SCCERR_UNSUPPORTEDFORMAT), "unsupported format");
    	
    	// The filter texts for 2 and 3 mention a DLL by wording alone; lookup does not depend on
    	// it.
    	statusCodeText.put(Integer.valueOf(SCCERR_NOFILTER), "no filter available for this file type");
    	statusCodeText.put(Integer.valueOf(SCCERR_FILTERLOADFAILED), "filter DLL for this file type could not be loaded");
    	statusCodeText.put(Integer.valueOf(SCCERR_FILTERALLOCFAILED), "filter DLL couldn't allocate enough memory");
    	statusCodeText.put(Integer.valueOf(SCCERR_FILTERTIMEOUT), "filter timed out");
    	statusCodeText.put(Integer.valueOf(SCCERR_FILTEREXCEPTACCESS), "exception in filter: access violation");
    	statusCodeText.put(Integer.valueOf(SCCERR_FILTEREXCEPTZERO), "exception in filter: divide by zero");
    	statusCodeText.put(Integer.valueOf(SCCERR_FILTEREXCEPTOTHER), "exception in filter");
    	statusCodeText.put(Integer.valueOf(SCCERR_FILTERSCRAMBLEERROR), "filter failed scramble test");
    	statusCodeText.put(Integer.valueOf(SCCERR_FILTERTILEMAXEXCEEDED), "bitmap tile size exceeded maximum");
    	statusCodeText.put(Integer.valueOf(SCCERR_PROTOCOLMISMATCH), "protocol mismatch between adjacent pipeline components");
    	statusCodeText.put(Integer.valueOf(SCCERR_FORMATMISMATCH), "format mismatch between adjacent pipeline components");
    	statusCodeText.put(Integer.valueOf(SCCERR_ACTIVECOMPONENT), "last component in pipeline is not active");
    	statusCodeText.put(Integer.valueOf(SCCERR_ENDOFSECTION), "returned by passive components at the end of a section");
    	statusCodeText.put(Integer.valueOf(SCCERR_ENDOFDOCUMENT), "returned by passive components at the end of the document");
    	statusCodeText.put(Integer.valueOf(SCCERR_NOHTMLEXPORTFILTER), "no export filter available to translate to html");
    	statusCodeText.put(Integer.valueOf(SCCERR_NOGRAPHICEXPORTFILTER), "no export filter available to translate to selected graphic type");
    	statusCodeText.put(Integer.valueOf(SCCERR_OCRMISSING), "either the OCR bridge module or the OCR engine is missing");
    	// These four entries store FAERR_ identifiers as text, so getCodeText returns those names
    	// for 456 to 459.
    	statusCodeText.put(Integer.valueOf(SCCERR_STREAMOPENFAILED), "FAERR_STREAMOPENFAILED");
    	statusCodeText.put(Integer.valueOf(SCCERR_FAINITFAILED), "FAERR_FAINITFAILED");
    	statusCodeText.put(Integer.valueOf(SCCERR_FANOMORE), "FAERR_FANOMORE");
    	statusCodeText.put(Integer.valueOf(SCCERR_FAREBUILD), "FAERR_FAREBUILD");
    	statusCodeText.put(Integer.valueOf(SCCERR_ENDOFTAG), "returned by passive components at the end of a section tag");
    	statusCodeText.put(Integer.valueOf(SCCERR_FILTERGENERAL), "general filter error");
    	statusCodeText.put(Integer.valueOf(SCCERR_FILEIDFAILED), "file identification failed");
    	statusCodeText.put(Integer.valueOf(SCCERR_EMPTYSECTION), "the document section is empty");

    	statusCodeText.put(Integer.valueOf(SCCERR_NODISPLAYENGINE), "display engine not available for this file type");
    	statusCodeText.put(Integer.valueOf(SCCERR_DISPLAYINITFAILED), "display window initialization failed");
    	statusCodeText.put(Integer.valueOf(SCCERR_NODATATORENDER), "rendering of this format is not supported");
    	statusCodeText.put(Integer.valueOf(SCCERR_DISPLAYALLOCFAILED), "the Display engine could not allocate enough memory");
    	
    	statusCodeText.put(Integer.valueOf(SCCERR_CHUNKERINITFAILED), "chunker (SCCCH.DLL) could not be initialized");
    	statusCodeText.put(Integer.valueOf(SCCERR_DATANOTAVAILABLE), "requested data not available");
    	
    	
    	// The text for 576 is "no data to render", which differs from the wording of its constant
    	// name.
    	statusCodeText.put(Integer.valueOf(SCCERR_XCHSEQUENTIALACCESSVIOLATION), "no data to render");
    	// Same text as SCCERR_DISPLAYALLOCFAILED (480), so logs show one message for two codes.
    	statusCodeText.put(Integer.valueOf(SCCERR_CHUNKERFAILURE), "the Display engine could not allocate enough memory");
    	statusCodeText.put(Integer.valueOf(SCCERR_VIEWERBAIL), "viewer bailed out");
    	statusCodeText.put(Integer.valueOf(SCCERR_UNKNOWNNOTVIEWED), "unknown viewer error preventing the file from being viewed");
    	statusCodeText.put(Integer.valueOf(SCCERR_CHARMAPFAILED), "character mapping routines failed");
    	statusCodeText.put(Integer.valueOf(SCCERR_LASTPAGE), "reached last page in the file");
    	statusCodeText.put(Integer.valueOf(SCCERR_NOPAGE), "requested page not available");
    	
    	statusCodeText.put(Integer.valueOf(SCCERR_OTHERPRINTING), "another print process is already in progress");
    	
    	// Every printer text from 768 to 774 except the one for 769 ends with a space.
    	statusCodeText.put(Integer.valueOf(SCCERR_NOPRINTER), "no printer has been selected ");
    	statusCodeText.put(Integer.valueOf(SCCERR_PRINTERINITFAILED), "printer could not be initialized");
    	statusCodeText.put(Integer.valueOf(SCCERR_PRINTINGFAILED), "the print process failed ");
    	statusCodeText.put(Integer.valueOf(SCCERR_BADPRINTERDC), "cannot create a valid DC ");
    	statusCodeText.put(Integer.valueOf(SCCERR_NOPRINTDEVICE), "printer device name not available ");
    	statusCodeText.put(Integer.valueOf(SCCERR_NOPRINTDIALOG), "one of the dialogs could not be created or displayed ");
    	statusCodeText.put(Integer.valueOf(SCCERR_PRINTERSTARTDOCFAILED), "the StartDoc call failed ");
    	statusCodeText.put(Integer.valueOf(SCCERR_FEATURENOTAVAIL), "feature not supported");
    	statusCodeText.put(Integer.valueOf(SCCERR_RAWTEXTDISABLED), "raw text disabled");
    	statusCodeText.put(Integer.valueOf(SCCERR_UNSUPPORTEDCOMPRESSION), "encountered unlicensed LZW or JPG compression");
    	
    	// This text also ends with a space.
    	statusCodeText.put(Integer.valueOf(SCCERR_OLESTORAGENOTSUPPORTED), "saving of OLE2 Storage records is not supported on non-windows platforms ");
    	statusCodeText.put(Integer.valueOf(SCCERR_UNSUPPORTEDCOLORSPACE), "encountered an unsupported colorspace");
    	statusCodeText.put(Integer.valueOf(SCCERR_DATAREMOTEERROR), "RFA remote data error");
    	
    	// The exception texts cover the whole 960 to 978 block, with one distinct message per
    	// value.
    	statusCodeText.put(Integer.valueOf(SCCERR_EXCEPTION), "exception occurred");
    	statusCodeText.put(Integer.valueOf(SCCERR_EXCEPT_ACCESS_VIOLATION), "access violation");
    	statusCodeText.put(Integer.valueOf(SCCERR_EXCEPT_BREAKPOINT), "breakpoint encountered");
    	statusCodeText.put(Integer.valueOf(SCCERR_EXCEPT_DATATYPE_MISALIGNMENT), "data misalignment");
    	statusCodeText.put(Integer.valueOf(SCCERR_EXCEPT_SINGLE_STEP), "trace trap single step indicated");
    	statusCodeText.put(Integer.valueOf(SCCERR_EXCEPT_ARRAY_BOUNDS_EXCEEDED), "out of bounds array element referenced");
    	statusCodeText.put(Integer.valueOf(SCCERR_EXCEPT_FLT_DENORMAL_OPERAND), "floating point value is denormal");
    	statusCodeText.put(Integer.valueOf(SCCERR_EXCEPT_FLT_DIVIDE_BY_ZERO), "floating point divide by zero");
    	statusCodeText.put(Integer.valueOf(SCCERR_EXCEPT_FLT_INEXACT_RESULT), "result cannot be represented as a decimal fraction");
    	statusCodeText.put(Integer.valueOf(SCCERR_EXCEPT_FLT_INVALID_OPERATION), "general floating point exception");
    	statusCodeText.put(Integer.valueOf(SCCERR_EXCEPT_FLT_OVERFLOW), "floating point exponent overflow");
    	statusCodeText.put(Integer.valueOf(SCCERR_EXCEPT_FLT_STACK_CHECK), "floating point stack underflow or overflow");
    	statusCodeText.put(Integer.valueOf(SCCERR_EXCEPT_FLT_UNDERFLOW), "floating point exponent underflow");
    	statusCodeText.put(Integer.valueOf(SCCERR_EXCEPT_INT_DIVIDE_BY_ZERO), "integer divide by zero");
    	statusCodeText.put(Integer.valueOf(SCCERR_EXCEPT_INT_OVERFLOW), "integer overflow");
    	statusCodeText.put(Integer.valueOf(SCCERR_EXCEPT_PRIV_INSTRUCTION), "privileged instruction");
    	statusCodeText.put(Integer.valueOf(SCCERR_EXCEPT_NONCONTINUABLE), "noncontinuable exception occurred");
    	statusCodeText.put(Integer.valueOf(SCCERR_EXCEPT_UNKNOWN), "unknown exception occurred");
    	statusCodeText.put(Integer.valueOf(SCCERR_STACK_BUFFER_OVERRUN), "stack buffer overrun detected");
    	
    	statusCodeText.put(Integer.valueOf(SCCERR_GPFAULT), "GP fault");
    	statusCodeText.put(Integer.valueOf(SCCERR_DIVIDEBYZERO), "divide by zero");
    	statusCodeText.put(Integer.valueOf(SCCERR_OTHEREXCEPTION), "other exception");
    	
    	// The test harness texts cover every constant from 1024 to 1042 and both 1056 and 1057.
    	// Nothing is put for the unused values in between.
    	statusCodeText.put(Integer.valueOf(SCCERR_TESTNOTAVAILABLE), "the requested test is not available");
    	statusCodeText.put(Integer.valueOf(SCCERR_TESTTIMEOUT), "the test timed out");
    	statusCodeText.put(Integer.valueOf(SCCERR_CREATEBINFAILED), "unable to create binary file");
    	statusCodeText.put(Integer.valueOf(SCCERR_OPENBINFAILED), "unable to open binary file");
    	statusCodeText.put(Integer.valueOf(SCCERR_WRITEBINFAILED), "unable to write to binary file");
    	statusCodeText.put(Integer.valueOf(SCCERR_READBINFAILED), "unable to read from binary file");
    	statusCodeText.put(Integer.valueOf(SCCERR_OPENDUMPFAILED), "unable to open dump file");
    	statusCodeText.put(Integer.valueOf(SCCERR_COMPAREFAILED), "chunker compare failed");
    	statusCodeText.put(Integer.valueOf(SCCERR_CHUNKERRUNMISMATCH), "chunkers had different run counts");
    	statusCodeText.put(Integer.valueOf(SCCERR_CHUNKERSIZEMISMATCH), "chunkers had different run sizes");
    	statusCodeText.put(Integer.valueOf(SCCERR_CHUNKERFAILED), "chunker failure");
    	statusCodeText.put(Integer.valueOf(SCCERR_CHUNKEROVERRUN), "chunker run count overflow");
    	statusCodeText.put(Integer.valueOf(SCCERR_COMPRESSIONFAILED), "general compression failure");
    	statusCodeText.put(Integer.valueOf(SCCERR_STREAMBAIL), "general stream bailout");
    	statusCodeText.put(Integer.valueOf(SCCERR_MISSINGELEMENT), "missing element");
    	statusCodeText.put(Integer.valueOf(SCCERR_TESTCOMPLETE), "test is complete");
    	// The text is the constant's name, matching the pattern used for SCCERR_MORE.
    	statusCodeText.put(Integer.valueOf(SCCERR_TESTMODESWITCH), "SCCERR_TESTMODESWITCH");
    	statusCodeText.put(Integer.valueOf(SCCERR_BASELINEFILENOTFOUND), "a baseline file was not found for a compare file");
    	statusCodeText.put(Integer.valueOf(SCCERR_COMPAREFILENOTFOUND), "a compare file was not found for a baseline file");
    	statusCodeText.put(Integer.valueOf(SCCERR_TECHNOTAVAILABLE), "technology is not available");
    	statusCodeText.put(Integer.valueOf(SCCERR_TESTFILESEMPTY), "both the baseline and compare files are empty");

    	statusCodeText.put(Integer.valueOf(SCCERR_INVALIDRESPONSE), "received an unexpected response");
    	statusCodeText.put(Integer.valueOf(SCCERR_COMMTIMEOUT), "communications timeout");
    	statusCodeText.put(Integer.valueOf(SCCERR_COMMUNKNOWN), "general communications error");
    	statusCodeText.put(Integer.valueOf(SCCERR_CONNECTIONREFUSED), "connection refused");
    	statusCodeText.put(Integer.valueOf(SCCERR_COMMFAULT), "communications fault");
    	statusCodeText.put(Integer.valueOf(SCCERR_CONNECTIONDOWN), "host or network is down");
    	statusCodeText.put(Integer.valueOf(SCCERR_CONNECTIONUNREACHABLE), "host or network is unreachable");
    	statusCodeText.put(Integer.valueOf(SCCERR_DISCONNECTED), "unexpected disconnection");
    	statusCodeText.put(Integer.valueOf(SCCERR_SYNCHRONIZE), "synchronization error");
    	
    	// Both puts hit key 1536 with the same text, so the entry ends as "general error" either
    	// way.
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_FIRSTERROR), "general error");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_GENERAL), "general error");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_TREE), "template element tree error");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_INVALID_VAL), "invalid value");
    	// Key 1539 gets "no error" here, the same text as key 0.
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_NONE), "no error");
    	// Key 1540 is written twice with "end macro tag not found"; the second put leaves it
    	// unchanged.
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_ENDMACRO), "end macro tag not found");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_ENDBARNEY), "end macro tag not found");
    	// These five puts touch only three keys (1541, 1542 and 1543). Each stores the same text
    	// beginning with a space.
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_START), " expected and not found");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_LT), " expected and not found");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_EQ), " expected and not found");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_END), " expected and not found");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_GT), " expected and not found");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_ACTION), "error parsing 'action =' statement");
    	// Key 1545 is written twice with "section not found".
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_SECTION), "section not found");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_BARNEY), "section not found");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_ELEMENT), "error parsing 'element =' statement");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_LINK), "error parsing 'link =' statement");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_TAG), "error parsing 'tag =' statement");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_TEMPLATE), "error parsing 'template =' statement");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_TYPE), "error parsing 'type =' statement");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_TYPENAME), "error parsing 'name =' statement");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_DEFINE), "error parsing 'action = define' statement");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_DOCUMENT), "error parsing document");
    	// This text begins with a space, as do the texts for 1582 and 1588 further down.
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_GENLINK), " link} statement");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_INSERT), "error parsing {## insert} statement");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_REPEAT), "error parsing {## repeat} statement");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_CHKTRAN), "unknown error");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_ALLOC), "error in allocating memory in MiscBuffer");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_INVALIDCMD), "invalid command");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_INVALIDERRNUM), "invalid error number");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_HANDLEELEM), "error in converting document element");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_ASISOUTTEXT), "error writing template text to output file");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_OUTTEXT), "error writing parser-created text to output file");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_NOTEMPLATE), "error opening template file");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_OUTFILEFAIL), "error opening output file");
    	// The texts from here onward quote closing and opening directive tags, such as {##
    	// /repeat}, in the form the template parser expects.
    	statusCodeText.put(Integer.valueOf(SCCERR_NOENDREPEAT), "no {## /repeat} tag found");
    	statusCodeText.put(Integer.valueOf(SCCERR_NOENDIF), "no {## /if} tag found");
    	statusCodeText.put(Integer.valueOf(SCCERR_NOENDIGNORE), "no {## /ignore} tag found");
    	statusCodeText.put(Integer.valueOf(SCCERR_NONREPEAT), "non-repeatable element specified in {## repeat} statement");
    	statusCodeText.put(Integer.valueOf(SCCERR_REPEATENDONINDEX), "element specified in {## repeat} statement ended on the index");
    	statusCodeText.put(Integer.valueOf(SCCERR_IFENDONINDEX), "element specified in {## if} statement ended on the index");
    	statusCodeText.put(Integer.valueOf(SCCERR_INSERTENDONINDEX), "element specified in {## insert} statement ended on the index");
    	statusCodeText.put(Integer.valueOf(SCCERR_NOELEMENT), "no element was given");
    	statusCodeText.put(Integer.valueOf(SCCERR_INVALIDTAG), "unknown error");
    	statusCodeText.put(Integer.valueOf(SCCERR_NOSTARTTAG), "end macro tag with no corresponding start macro tag");
    	statusCodeText.put(Integer.valueOf(SCCERR_INVALIDTYPE), "type given not a valid document type");
    	statusCodeText.put(Integer.valueOf(SCCERR_NOVALUE), "no value given for sections.x.type");
    	statusCodeText.put(Integer.valueOf(SCCERR_NOCONDITION), "no condition given or missing '}'");
    	statusCodeText.put(Integer.valueOf(SCCERR_INVALIDLINKPARAM), "invalid parameter in {## link} statement");
    	statusCodeText.put(Integer.valueOf(SCCERR_NOLINKPARAM), "missing parameters in {## link} statement");
    	statusCodeText.put(Integer.valueOf(SCCERR_BADCOUNTORVALUE), "count or value element can only be followed by '}'");
    	statusCodeText.put(Integer.valueOf(SCCERR_INVALIDELSE), " else} not preceded by {## if}");
    	statusCodeText.put(Integer.valueOf(SCCERR_INVALIDCOND), "invalid condition in {## if} statement");
    	statusCodeText.put(Integer.valueOf(SCCERR_TEMPLATECREATE), "creation of the default template failed");
    	statusCodeText.put(Integer.valueOf(SCCERR_MAXELEMSPASSED), "maximum allowable number of elements exceeded");
    	statusCodeText.put(Integer.valueOf(SCCERR_NOTYPE), "no type was given for sections.x.type");
    	statusCodeText.put(Integer.valueOf(SCCERR_CUSTOMELEMENT), "the element is a custom element");
    	statusCodeText.put(Integer.valueOf(SCCERR_INVALIDELSEIF), " elseif} not preceded by {## if}");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_CSSPRAGMA), "pragma.cssfile required");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_ANCHOR), "invalid anchor value");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_LABEL), "label expected and not found");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_DECKSIZEEXCEEDED), "template-generated text exceeds the deck size");
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_UNSUPPORTEDMACRO), "macro not supported in this output format");
    	statusCodeText.put(Integer.valueOf(SCCERR_INTERNALEXPORTFILTER), "internal export filter error");
    	statusCodeText.put(Integer.valueOf(SCCERR_TEMPLATEPARSE), "error parsing the template");
    	statusCodeText.put(Integer.valueOf(SCCERR_OUTPUTFILE), "error generating the output file");
    	statusCodeText.put(Integer.valueOf(SCCERR_INTERNALELEMENT), "internal element tree error");
    	statusCodeText.put(Integer.valueOf(SCCERR_INTERNALPREVIEW), "internal preview document error");
    	statusCodeText.put(Integer.valueOf(SCCERR_INTERNALPROCESS), "internal process document error");
    	// 1600 and 1615 are the only texts here that start with "non-fatal error:". All other
    	// codes carry no such marker in their text.
    	statusCodeText.put(Integer.valueOf(SCCERR_TRUNCATIONLIMITREACHED), "non-fatal error:  we've reached the insertion truncation limit");
    	statusCodeText.put(Integer.valueOf(SCCERR_NONBREAKINGREPEAT), "{## repeat} statement found in unit header or footer");
    	statusCodeText.put(Integer.valueOf(SCCERR_NONBREAKINGTEMPLATE), "this template cannot be used with a nonzero deck size");
    	statusCodeText.put(Integer.valueOf(SCCERR_INVALIDATTRIBUTE), "invalid attribute");
    	statusCodeText.put(Integer.valueOf(SCCERR_INVALIDATTRIBVALUE), "invalid or missing attribute value");
    	statusCodeText.put(Integer.valueOf(SCCERR_MALFORMEDUNIT), "malformed unit - check for matching header and footer tags");
    	statusCodeText.put(Integer.valueOf(SCCERR_TEXTBUFFERTOOSMALL), "text buffer size is too small");
    	statusCodeText.put(Integer.valueOf(SCCERR_BUFFERTOOSMALLFORGRAPHICS), "buffer size is too small to export graphics");
    	statusCodeText.put(Integer.valueOf(SCCERR_INTERNALEXMU), "internal export memory utility error");
    	statusCodeText.put(Integer.valueOf(SCCERR_INTERNALEXLM), "internal export list management error");
    	statusCodeText.put(Integer.valueOf(SCCERR_INTERNALPARA), "internal export para error");
    	statusCodeText.put(Integer.valueOf(SCCERR_INTERNALSTYLE), "internal export style error");
    	statusCodeText.put(Integer.valueOf(SCCERR_INTERNALTABLE), "internal export table error");
    	statusCodeText.put(Integer.valueOf(SCCERR_INTERNALTAGS), "internal export tags error");
    	statusCodeText.put(Integer.valueOf(SCCERR_INTERNALGRAPHICS), "internal export graphics error");
    	statusCodeText.put(Integer.valueOf(SCCERR_GRIDCELLLIMITREACHED), "non-fatal error:  we've reached the grid cell truncation limit");
    	statusCodeText.put(Integer.valueOf(SCCERR_INTERNALTAGID), "internal export tag id error");
    	statusCodeText.put(Integer.valueOf(SCCERR_INTERNALLOCATIONID), "internal export object locator Id error");
    	statusCodeText.put(Integer.valueOf(SCCERR_INTERNALSSCELL), "internal export spreadsheet cell error");
    	statusCodeText.put(Integer.valueOf(SCCERR_INTERNALEMPTYSHEET), "internal export spreadsheet error");
    	statusCodeText.put(Integer.valueOf(SCCERR_INTERNALDOCUMENT), "internal document tree error");
    	// Writes "section no data error" under key 1621, but the next put overwrites it.
    	statusCodeText.put(Integer.valueOf(SCCERR_SECTNODATA), "section no data error");
    	// Runs after the SCCERR_SECTNODATA put on the same key, so "last HX error code" is the
    	// final text for 1621.
    	statusCodeText.put(Integer.valueOf(SCCERR_BI_LASTERROR), "last HX error code");

    	// The texts for 1792 and 1793 describe start page checks against the page count and
    	// against the end page.
    	statusCodeText.put(Integer.valueOf(SCCERR_STARTPAGEERROR), "the start page value is larger than the number of pages in the document");
    	statusCodeText.put(Integer.valueOf(SCCERR_ENDPAGEERROR), "the start page value is larger than the end page value");
    	// Both watermark codes store their constant names as text.
    	statusCodeText.put(Integer.valueOf(SCCERR_WATERMARKWILLNOTFITTARGET), "SCCERR_WATERMARKWILLNOTFITTARGET");
    	statusCodeText.put(Integer.valueOf(SCCERR_WATERMARKTYPENOTSUPPORTED), "SCCERR_WATERMARKTYPENOTSUPPORTED");

    	statusCodeText.put(Integer.valueOf(SCCERR_ALLCHILDRENATTACHED), "no more children may be attached to the node");
    	statusCodeText.put(Integer.valueOf(SCCERR_NODEATTRIBUTESDONE), "attributes may not be changed");
    	statusCodeText.put(Integer.valueOf(SCCERR_DUPLICATEID), "attempted to create a new ID with the same string value as an existing ID");
    	statusCodeText.put(Integer.valueOf(SCCERR_IDASSIGNED), "attempted to change the ID string of a node");
    	statusCodeText.put(Integer.valueOf(SCCERR_NODEATTRIBUTESNOTDONE), "attributes may not be accessed by the consumer");
    	statusCodeText.put(Integer.valueOf(SCCERR_DIFFERENTTREE), "the node is from a different tree");


    	// From here to the thread codes, most entries store the constant's own name as text.
    	// SCCERR_BADCREDENTIALS is the exception, with a sentence.
    	statusCodeText.put(Integer.valueOf(SCCERR_ANNOLOAD), "SCCERR_ANNOLOAD");
    	statusCodeText.put(Integer.valueOf(SCCERR_ANNOFUNCTION), "SCCERR_ANNOFUNCTION");

    	statusCodeText.put(Integer.valueOf(SCCERR_NOCHARSETMAPBINFILE), "SCCERR_NOCHARSETMAPBINFILE");

    	statusCodeText.put(Integer.valueOf(SCCERR_NOGDFONTS), "SCCERR_NOGDFONTS");
    	statusCodeText.put(Integer.valueOf(SCCERR_OUTPUTSOLUTIONLOADFAILED), "SCCERR_OUTPUTSOLUTIONLOADFAILED");
    	statusCodeText.put(Integer.valueOf(SCCERR_INVALIDFONTDIR), "SCCERR_INVALIDFONTDIR");
    	statusCodeText.put(Integer.valueOf(SCCERR_NOVALIDFONTS), "SCCERR_NOVALIDFONTS");

    	// The seven OCR entries, 3072 to 3078, all store names.
    	statusCodeText.put(Integer.valueOf(SCCERR_OCR_UNKNOWNERR), "SCCERR_OCR_UNKNOWNERR");
    	statusCodeText.put(Integer.valueOf(SCCERR_OCR_LICENCEFAIL), "SCCERR_OCR_LICENCEFAIL");
    	statusCodeText.put(Integer.valueOf(SCCERR_OCR_INVALIDTECH), "SCCERR_OCR_INVALIDTECH");
    	statusCodeText.put(Integer.valueOf(SCCERR_OCR_INVALIDQUAL), "SCCERR_OCR_INVALIDQUAL");
    	statusCodeText.put(Integer.valueOf(SCCERR_OCR_LOADFAILED), "SCCERR_OCR_LOADFAILED");
    	statusCodeText.put(Integer.valueOf(SCCERR_OCR_INPUTFAILURE), "SCCERR_OCR_INPUTFAILURE");
    	statusCodeText.put(Integer.valueOf(SCCERR_OCR_FILETOOBIG), "SCCERR_OCR_FILETOOBIG");

    	statusCodeText.put(Integer.valueOf(SCCERR_BADCREDENTIALS), "bad credentials supplied for access to file contents");

    	statusCodeText.put(Integer.valueOf(SCCERR_STRINGPREP_BIDI), "SCCERR_STRINGPREP_BIDI");
    	statusCodeText.put(Integer.valueOf(SCCERR_STRINGPREP_PROHIBIT), "SCCERR_STRINGPREP_PROHIBIT");
    	
    	statusCodeText.put(Integer.valueOf(SCCERR_INSUFFICIENTPRINTABLEPAGEHEIGHT), "SCCERR_INSUFFICIENTPRINTABLEPAGEHEIGHT");
    	statusCodeText.put(Integer.valueOf(SCCERR_INSUFFICIENTPRINTABLEPAGEWIDTH), "SCCERR_INSUFFICIENTPRINTABLEPAGEWIDTH");

    	// The nine linked-object entries, 3840 to 3848, all store names.
    	statusCodeText.put(Integer.valueOf(SCCERR_LOBADID), "SCCERR_LOBADID");
    	statusCodeText.put(Integer.valueOf(SCCERR_LONOSTRING), "SCCERR_LONOSTRING");
    	statusCodeText.put(Integer.valueOf(SCCERR_LOLIBLINKFAIL), "SCCERR_LOLIBLINKFAIL");
    	statusCodeText.put(Integer.valueOf(SCCERR_LOINITLINKFAIL), "SCCERR_LOINITLINKFAIL");
    	statusCodeText.put(Integer.valueOf(SCCERR_LOGETSTRINGLINKFAIL), "SCCERR_LOGETSTRINGLINKFAIL");
    	statusCodeText.put(Integer.valueOf(SCCERR_LODEINITLINKFAIL), "SCCERR_LODEINITLINKFAIL");
    	statusCodeText.put(Integer.valueOf(SCCERR_LONOCREATE), "SCCERR_LONOCREATE");
    	statusCodeText.put(Integer.valueOf(SCCERR_LODODIALOG), "SCCERR_LODODIALOG");
    	statusCodeText.put(Integer.valueOf(SCCERR_LODOACTION), "SCCERR_LODOACTION");

    	// The thread entries at 40961 to 40963 store names as well.
    	statusCodeText.put(Integer.valueOf(SCCERR_THREAD_INIT_FAILED), "SCCERR_THREAD_INIT_FAILED");
    	statusCodeText.put(Integer.valueOf(SCCERR_THREAD_INIT_ALREADY_CALLED), "SCCERR_THREAD_INIT_ALREADY_CALLED");
    	statusCodeText.put(Integer.valueOf(SCCERR_THREAD_INIT_NOT_SUPPORTED), "SCCERR_THREAD_INIT_NOT_SUPPORTED");

    	// The Java-side entries get full sentences, unlike the name-only entries just above.
    	statusCodeText.put(Integer.valueOf(SCCERR_JAVA_INTERRUPTED), "The process was interrupted from the Java side");
    	statusCodeText.put(Integer.valueOf(SCCERR_JAVA_IO_ERROR), "I/O error while communicating with native process");
    	statusCodeText.put(Integer.valueOf(SCCERR_JAVA_TIMEDOUT), "The export process timed out.");

    	statusCodeText.put(Integer.valueOf(SCCERR_JAVA_SEGVIOLATION), "segmentation violation.");
    	
    	// -1 has a text but no named constant, and it is the only negative key. So new
    	// ExportStatusCode(-1).getCodeText() returns the configuration error message, while any
    	// other negative value falls back to its number.
    	statusCodeText.put(Integer.valueOf(-1), "Unexpected configuration error occurred - text extraction cannot proceed.");

    	

    };
	
	
	
	
	/**
	 * The wrapped value. Any int is accepted, and a value with no map entry still gets a text
	 * through the fallback in getCodeText.
	 */
	private  int  code;
	
	/**
	 * Callable only inside this class. An instance made through it would hold the default 0, which
	 * reads as SCCERR_OK.
	 */
	private ExportStatusCode(){}
	
	/**
	 * Stores the value as given, without checking it against the declared constants.
	 */
	public ExportStatusCode( int code ){
		this.code =code;
	}
	
	/**
	 * Returns the raw value. Compare it with the SCCERR_ constants rather than comparing texts,
	 * since several codes share one text and 1621 has two names.
	 */
	public int getCode(){
		return code;
	}
	
	/**
	 * Boxes code to an Integer key and reads statusCodeText. For example, 15 gives "invalid
	 * parameter", 9 gives "file is corrupt", and 1621 gives "last HX error code". 99 has no entry,
	 * so get returns null and the null check below turns it into "99".
	 */
	public String getCodeText(){
		 String codeText = "";
		 try {
		    codeText = statusCodeText.get(code);
		 } catch (Exception e){
			 // If the lookup throws, the decimal form of the code is returned instead of the
			 // exception propagating.
			 codeText = Integer.toString(code);
		 }
		 // codes without a registered text fall back to the numeric value
		 if (codeText == null) {
			 codeText = Integer.toString(code);
		 }
		 // Never null: the result is either a map text or the code in decimal, for example "-5"
		 // for -5 or "255" for SCCERR_UNKNOWNERRORCODE.
		 return codeText;
	}
	
	/**
	 * Lets an instance be logged or concatenated directly. The result is the message, not the
	 * number, so "status: " + new ExportStatusCode(9) yields "status: file is corrupt". Call
	 * getCode when the number itself is needed.
	 */
	public String toString(){
		return getCodeText();
	}
	
		

}
