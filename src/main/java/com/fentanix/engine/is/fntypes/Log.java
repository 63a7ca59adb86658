/*
 * Resolves message keys to text and attaches them to exceptions and log output. A static block
 * loads one resource bundle for the default locale. Each keyed method looks its key up there, or
 * uses a fallback sentence naming the key when loading failed, and the args overloads then fill
 * placeholders with MessageFormat. An FN_IS_RPCException or SSI_Exception gets the key as its
 * error code and the text as its message before being logged, while any other throwable is logged
 * with a "key: text" line. The error, warn and info methods do this at every trace setting; enter,
 * exit and debug act only when moderate tracing is on.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.util.Logger;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Holds only static members and a private constructor, so callers use it as Log.error(...),
 * Log.debug(...) and so on. The shared bundle, overwrite flag and logger are set once when the
 * class loads.
 */
public class Log
{
  public  static boolean d_enter   = true;
  public  static boolean d_packets = true;

  /**
   * Stays null when the static block below catches MissingResourceException. Each keyed method
   * tests for null and then substitutes a fixed sentence naming the key instead of looking it up.
   */
  private static ResourceBundle m_bundle = null;

  /**
   * Decides whether stamping replaces an exception's existing error code and message. As
   * initialised to true, any earlier code or text is overwritten by the latest key. If it were
   * false, only a null code or null message would be filled, so the first key applied to an
   * exception would win.
   */
  private static boolean m_overwrite = true;

  /**
   * Single logger behind every method. Its moderate-trace check gates enter, exit and all debug
   * variants, while error, warn and info call it unconditionally and leave level filtering to it.
   */
  private static final Logger logger = Logger.getLogger(Log.class,SubSystem.SSI);

  /**
   * Blocks instantiation, since all behaviour is static.
   */
  private Log(){}

  static
  {
    try
    {
      // Read once at class load. A later change to the default locale does not reload the bundle,
      // so messages stay in the language chosen when this class was first used.
      Locale currentLocale = Locale.getDefault();
      // ResourceBundle searches candidates from the specific locale down to the bare base name, so
      // a base bundle alone is enough. Only when no candidate exists does getBundle throw, which
      // leaves m_bundle null.
      m_bundle = ResourceBundle.getBundle("com.fentanix.engine.is.rpc.util.FN_IS_RPC_Messages", currentLocale);
    }
    catch(MissingResourceException mrex)
    {
      // The failure is only printed to standard error and not rethrown. The class therefore still
      // initialises, and later calls fall back to the fallback sentence instead of failing with an
      // initialisation error.
      mrex.printStackTrace();
    }
  }
  /**
   * Writes an entry trace only when moderate tracing is on, so the string concatenation costs
   * nothing otherwise. For clazz "Reader" and method "open" the text is "ENTERING Reader.open()
   * ..." followed by CR LF.
   */
  public static void enter(String clazz, String method)
  {
    if (logger.isModerateTraceEnabled())
    {
      logger.traceModerate("ENTERING " + clazz + "." + method + "() ...\r\n");
    }
  }

  /**
   * Counterpart of enter with the same guard. The same names produce "EXITING Reader.open()" and
   * CR LF, without the trailing dots.
   */
  public static void exit(String clazz, String method)
  {
    if (logger.isModerateTraceEnabled())
    {
      logger.traceModerate("EXITING " + clazz + "." + method + "()\r\n");
    }
  }

  /**
   * Resolves key to text and reports ex at error level. An FN_IS_RPCException or SSI_Exception
   * first receives the key as its error code and the text as its message, then goes to the logger
   * with an empty message so its own fields carry the detail. Any other throwable, or null, is
   * logged as "key: text" with ex attached. Stamping happens at every trace level.
   */
  public static void error(String key, Throwable ex)
  {
    String msg = null;
    // Fallback used when the bundle failed to load. The key still appears in it, so the log shows
    // which message was wanted.
    if (m_bundle == null)
    {
      msg = "Failed to retrieve message bundle to get message key " + key;
    }
    else
    {
      // Throws MissingResourceException for a key absent from the bundle, and NullPointerException
      // for a null key, before anything is logged or stamped. A new key constant therefore needs a
      // matching bundle entry. The text is used raw here, so {0}-style placeholders or doubled
      // quotes in it reach the log unformatted; use the overload taking args for patterns.
      msg = m_bundle.getString(key);
    }
    // FN_IS_RPCException is tested before SSI_Exception, so an object matching both checks takes
    // this first branch. Apart from the type, the two branches do the same work.
    if(ex instanceof FN_IS_RPCException)
    {
      FN_IS_RPCException e = (FN_IS_RPCException)ex;
      // With m_overwrite true the condition always holds and the key replaces any earlier code;
      // the null test only matters if the flag is false. The setters act on the caller's own
      // exception object, so the new values stay on it after this method returns.
      if(m_overwrite || e.getErrorCode() == null)
      {
        e.setErrorCode(key);
      }
      if(m_overwrite || e.getMessage() == null)
      {
        // The message is replaced with the resolved text, which is the fallback sentence when the
        // bundle is absent. In that case the exception ends up carrying that sentence as its
        // message.
        e.setMessage(msg);
      }
      // The empty string leaves the exception as the only carrier of code and text. How they
      // appear depends on how the logger renders the exception.
      logger.error("",e);
    }
    else if (ex instanceof SSI_Exception)
    {
      SSI_Exception e = (SSI_Exception)ex;
      if(m_overwrite || e.getErrorCode() == null)
      {
        e.setErrorCode(key);
      }
      if(m_overwrite || e.getMessage() == null)
      {
        e.setMessage(msg);
      }
      logger.error("",e);
    }
    else
    {
      // Throwables of other types are not modified. CR LF ends the text before whatever the logger
      // prints for ex, and a null ex is passed straight to the logger.
      logger.error(key + ": " + msg + "\r\n", ex);
    }
  }

  /**
   * Same flow as error(key, ex), except that the resolved text is treated as a MessageFormat
   * pattern and filled with args before stamping or logging.
   */
  public static void error(String key, Throwable ex, Object args[])
  {
    String msg;
    String mv;
    if (m_bundle == null)
    {
      mv = "Failed to retrieve message bundle to get message key " + key;
    }
    else
    {
      mv = m_bundle.getString(key);
    }
    // Placeholders {0}, {1} and so on take args in order: the pattern "Cannot open {0} on {1}"
    // with args {"a", 7} becomes "Cannot open a on 7". A placeholder without a matching element,
    // or a null args array, stays as a literal {n}. A single quote starts a quoted section, so
    // bundle text needs two quotes to print one. A malformed pattern throws
    // IllegalArgumentException.
    msg = java.text.MessageFormat.format(mv, args);
    if(ex instanceof FN_IS_RPCException)
    {
      FN_IS_RPCException e = (FN_IS_RPCException)ex;
      if(m_overwrite || e.getErrorCode() == null)
      {
        e.setErrorCode(key);
      }
      if(m_overwrite || e.getMessage() == null)
      {
        e.setMessage(msg);
      }
      // Logged at error level through the exception alone, as in the RPC branch.
      logger.error("",e);
    }
    else if (ex instanceof SSI_Exception)
    {
      SSI_Exception e = (SSI_Exception)ex;
      if(m_overwrite || e.getErrorCode() == null)
      {
        e.setErrorCode(key);
      }
      if(m_overwrite || e.getMessage() == null)
      {
        e.setMessage(msg);
      }
      logger.error("",e);
    }
    else
    {
      logger.error(key + ": " + msg + "\r\n", ex);
    }
  }

  /**
   * Mirror of error(key, ex) at warning level: the same lookup, the same stamping of
   * FN_IS_RPCException and SSI_Exception, and the same "key: text" line for other throwables, all
   * sent to logger.warn.
   */
  public static void warn(String key, Throwable ex)
  {
    String msg = null;
    if (m_bundle == null)
    {
      msg = "Failed to retrieve message bundle to get message key " + key;
    }
    else
    {
      msg = m_bundle.getString(key);
    }
    if(ex instanceof FN_IS_RPCException)
    {
      FN_IS_RPCException e = (FN_IS_RPCException)ex;
      if(m_overwrite || e.getErrorCode() == null)
      {
        e.setErrorCode(key);
      }
      if(m_overwrite || e.getMessage() == null)
      {
        e.setMessage(msg);
      }
      logger.warn("",e);
    }
    else if (ex instanceof SSI_Exception)
    {
      SSI_Exception e = (SSI_Exception)ex;
      if(m_overwrite || e.getErrorCode() == null)
      {
        e.setErrorCode(key);
      }
      if(m_overwrite || e.getMessage() == null)
      {
        e.setMessage(msg);
      }
      logger.warn("",e);
    }
    else
    {
      logger.warn(key + ": " + msg + "\r\n", ex);
    }
  }

  /**
   * Warning-level twin of error(key, ex, args). The args fill the pattern before the exception is
   * stamped, so its message carries the substituted text.
   */
  public static void warn(String key, Throwable ex, Object args[])
  {
    String msg;
    String mv;
    if (m_bundle == null)
    {
      mv = "Failed to retrieve message bundle to get message key " + key;
    }
    else
    {
      mv = m_bundle.getString(key);
    }
    // The fallback sentence is formatted too; it passes through unchanged as long as the key
    // contains no braces or single quotes.
    msg = java.text.MessageFormat.format(mv, args);
    if(ex instanceof FN_IS_RPCException)
    {
      FN_IS_RPCException e = (FN_IS_RPCException)ex;
      if(m_overwrite || e.getErrorCode() == null)
      {
        e.setErrorCode(key);
      }
      if(m_overwrite || e.getMessage() == null)
      {
        e.setMessage(msg);
      }
      logger.warn("",e);
    }
    else if (ex instanceof SSI_Exception)
    {
      SSI_Exception e = (SSI_Exception)ex;
      if(m_overwrite || e.getErrorCode() == null)
      {
        e.setErrorCode(key);
      }
      if(m_overwrite || e.getMessage() == null)
      {
        e.setMessage(msg);
      }
      logger.warn("",e);
    }
    else
    {
      logger.warn(key + ": " + msg + "\r\n", ex);
    }
  }

  /**
   * Informational variant. Even at info level, a passed FN_IS_RPCException or SSI_Exception has
   * its code and message replaced, just as with error.
   */
  public static void info(String key, Throwable ex)
  {
    String msg = null;
    if (m_bundle == null)
    {
      msg = "Failed to retrieve message bundle to get message key " + key;
    }
    else
    {
      msg = m_bundle.getString(key);
    }
    if(ex instanceof FN_IS_RPCException)
    {
      FN_IS_RPCException e = (FN_IS_RPCException)ex;
      if(m_overwrite || e.getErrorCode() == null)
      {
        e.setErrorCode(key);
      }
      if(m_overwrite || e.getMessage() == null)
      {
        e.setMessage(msg);
      }
      logger.info("",e);
    }
    else if (ex instanceof SSI_Exception)
    {
      SSI_Exception e = (SSI_Exception)ex;
      if(m_overwrite || e.getErrorCode() == null)
      {
        e.setErrorCode(key);
      }
      if(m_overwrite || e.getMessage() == null)
      {
        e.setMessage(msg);
      }
      logger.info("",e);
    }
    else
    {
      logger.info(key + ": " + msg + "\r\n", ex);
    }
  }

  /**
   * Info-level counterpart taking args. A null ex reaches logger.info unchanged, together with the
   * formatted line.
   */
  public static void info(String key, Throwable ex, Object args[])
  {
    String msg;
    String mv;
    if (m_bundle == null)
    {
      mv = "Failed to retrieve message bundle to get message key " + key;
    }
    else
    {
      mv = m_bundle.getString(key);
    }
    // As in the other args overloads, a bundle key whose text has no placeholders comes out of
    // this step identical to its pattern, apart from quote handling.
    msg = java.text.MessageFormat.format(mv, args);

    if(ex instanceof FN_IS_RPCException)
    {
      FN_IS_RPCException e = (FN_IS_RPCException)ex;
      if(m_overwrite || e.getErrorCode() == null)
      {
        e.setErrorCode(key);
      }
      if(m_overwrite || e.getMessage() == null)
      {
        e.setMessage(msg);
      }
      logger.info("",e);
    }
    else if (ex instanceof SSI_Exception)
    {
      SSI_Exception e = (SSI_Exception)ex;
      if(m_overwrite || e.getErrorCode() == null)
      {
        e.setErrorCode(key);
      }
      if(m_overwrite || e.getMessage() == null)
      {
        e.setMessage(msg);
      }
      logger.info("",e);
    }
    else
    {
      logger.info(key + ": " + msg + "\r\n", ex);
    }
  }

  /**
   * Logs caller-built text as is, with no bundle lookup or formatting. The argument expression is
   * evaluated before this guard runs, so an expensive string is still built when tracing is off
   * unless the caller checks the level first.
   */
  public static void debug(String msg)
  {
    if (logger.isModerateTraceEnabled())
    {
      logger.traceModerate(msg);
    }
  }

  /**
   * Keyed trace output. Unlike error, warn and info, this returns before any lookup when moderate
   * tracing is off. The exception is then left unstamped and an unknown key raises no
   * MissingResourceException, so code that needs the stamped error code cannot rely on a debug
   * call to set it.
   */
  public static void debug(String key, Throwable ex)
  {
    if (!logger.isModerateTraceEnabled())
    {
      return;
    }
    String msg = null;
    if (m_bundle == null)
    {
      msg = "Failed to retrieve message bundle to get message key " + key;
    }
    else
    {
      msg = m_bundle.getString(key);
    }
    if(ex instanceof FN_IS_RPCException)
    {
      FN_IS_RPCException e = (FN_IS_RPCException)ex;
      if(m_overwrite || e.getErrorCode() == null)
      {
        e.setErrorCode(key);
      }
      if(m_overwrite || e.getMessage() == null)
      {
        e.setMessage(msg);
      }
      // The single-argument trace call receives the exception itself, after stamping, rather than
      // a formatted line.
      logger.traceModerate(e);
    }
    else if (ex instanceof SSI_Exception)
    {
      SSI_Exception e = (SSI_Exception)ex;
      if(m_overwrite || e.getErrorCode() == null)
      {
        e.setErrorCode(key);
      }
      if(m_overwrite || e.getMessage() == null)
      {
        e.setMessage(msg);
      }
      logger.traceModerate(e);
    }
    else if (ex != null)
    {
      // Other throwables add only toString(), which gives the class name followed by the localized
      // message if there is one. It is appended after CR LF, and no stack trace is passed.
      logger.traceModerate(key + ": " + msg + "\r\n" + ex.toString());
    }
    else
    {
      // A null ex yields only the key and text, so debug(key, null) traces a keyed message with no
      // exception attached.
      logger.traceModerate(key + ": " + msg + "\r\n");
    }
  }

  /**
   * Formatted form of debug(key, ex) with the same early return, so args are neither formatted nor
   * inspected when tracing is off.
   */
  public static void debug(String key, Throwable ex, Object[] args)
  {
    if (!logger.isModerateTraceEnabled())
    {
      return;
    }
    String msg, mv;
    if (m_bundle == null)
    {
      mv = "Failed to retrieve message bundle to get message key " + key;
    }
    else
    {
      mv = m_bundle.getString(key);
    }
    // Formatting runs only after the trace check, so a malformed pattern throws here only when
    // moderate tracing is on.
    msg = java.text.MessageFormat.format(mv, args);
    if(ex instanceof FN_IS_RPCException)
    {
      FN_IS_RPCException e = (FN_IS_RPCException)ex;
      if(m_overwrite || e.getErrorCode() == null)
      {
        e.setErrorCode(key);
      }
      if(m_overwrite || e.getMessage() == null)
      {
        e.setMessage(msg);
      }
      logger.traceModerate(e);
    }
    else if (ex instanceof SSI_Exception)
    {
      SSI_Exception e = (SSI_Exception)ex;
      if(m_overwrite || e.getErrorCode() == null)
      {
        e.setErrorCode(key);
      }
      if(m_overwrite || e.getMessage() == null)
      {
        e.setMessage(msg);
      }
      logger.traceModerate(e);
    }
    else if (ex != null)
    {
      logger.traceModerate(key + ": " + msg + "\r\n" + ex.toString());
    }
    else
    {
      logger.traceModerate(key + ": " + msg + "\r\n");
    }
  }

  /**
   * IS SSI Connection messages
   */
  public static final String CONNECTING_SOCKET_IP_PORT  = "IS_SSI_1101";
  /**
   * Each constant value is a key passed to the methods above. It selects the bundle entry and, for
   * FN_IS_RPCException or SSI_Exception, becomes the stamped error code; the Java name never
   * reaches the log. No two constants here share a value, so a logged code maps back to one name.
   */
  public static final String CONNECTED_SOCKET_IP_PORT   = "IS_SSI_1102";
  public static final String CLOSING_SOCKET_IP_PORT     = "IS_SSI_1103";
  public static final String IP_FROM_HOST_FILE          = "IS_SSI_1301";
  public static final String IP_FROM_BROADCAST          = "IS_SSI_1302";

  /**
   * IS SSI Exception messages
   */
  public static final String UNSUPPORTED_ENCODING             = "IS_SSI_5001";
  /**
   * String constants initialised from literals are compile-time constants, so other classes copy
   * the value into their own class files. After changing a value, recompile every caller as well
   * as updating the bundle entry.
   */
  public static final String IO_ERROR                         = "IS_SSI_5002";
  public static final String MISSING_RESOURCE_EXCEPTION       = "IS_SSI_5003";
  public static final String INVALID_VALUE_FOR_CARDINAL       = "IS_SSI_5004";
  public static final String INVALID_VALUE_FOR_LONGCARDINAL   = "IS_SSI_5005";
  public static final String ERROR_WRITING_TO_OUTPUT_STREAM   = "IS_SSI_5006";
  public static final String ERROR_READING_FROM_INPUT_STREAM  = "IS_SSI_5007";
  public static final String CANNOT_WRITE_NULL_STRING         = "IS_SSI_5008";
  public static final String ARRAY_INDEX_OUT_OF_BOUNDS        = "IS_SSI_5009";
  public static final String OBJECT_NOT_INITIALIZED           = "IS_SSI_5010";
  public static final String INVALID_OBJ_TYPE_IN_SEQUENCE     = "IS_SSI_5011";
  public static final String INVALID_CLASS_NAME_IN_SEQUENCE   = "IS_SSI_5012";
  public static final String INVALID_INDEX_IN_SEQUENCE        = "IS_SSI_5013";

  /**
   * Keys are matched against the bundle by exact string. A value edited here without the same edit
   * in the bundle makes getString throw whenever the bundle is loaded.
   */
  public static final String ERROR_IN_OPENING_SOCKET          = "IS_SSI_5051";
  public static final String ERROR_IN_CLOSING_SOCKET          = "IS_SSI_5052";
  public static final String ERROR_IN_CREATING_OP_STREAM      = "IS_SSI_5053";
  public static final String ERROR_IN_CREATING_IP_STREAM      = "IS_SSI_5054";

  /**
   * Text under any of these keys can be a pattern for the args overloads. Logging a pattern key
   * through an overload without args leaves its placeholders unfilled in the output.
   */
  public static final String ERROR_IN_SEND_RPC                = "IS_SSI_5101";
  public static final String ERROR_IN_RECEIVE_RPC             = "IS_SSI_5102";
  public static final String ERROR_IN_READING_NON_BDT_DATA    = "IS_SSI_5103";
  public static final String ERROR_IN_READING_BDT_DATA        = "IS_SSI_5104";
  public static final String UNKNOWN_COR_MESSAGE_TYPE         = "IS_SSI_5105";
  public static final String ERROR_IN_COR_ABORT_MSG           = "IS_SSI_5106";
  public static final String ERROR_IN_COR_REJECT_MSG          = "IS_SSI_5107";
  public static final String COR_CALL_MSG_ERROR               = "IS_SSI_5108";
  public static final String TRUNCATED_COR_MSG                = "IS_SSI_5109";
  public static final String NO_SUCH_PROGNUM                  = "IS_SSI_5110";
  public static final String NO_SUCH_VERNUM                   = "IS_SSI_5111";
  public static final String NO_SUCH_PROCNUM                  = "IS_SSI_5112";
  public static final String INVALID_ARG                      = "IS_SSI_5113";
  public static final String NO_RESOURCE                      = "IS_SSI_5114";
  public static final String UNSPEC_ERROR                     = "IS_SSI_5115";
  public static final String NO_CUL_LICENSE                   = "IS_SSI_5116";
  public static final String EC_CLIENT                        = "IS_SSI_5117";
  public static final String UNKNOWN_REJECT_MSG               = "IS_SSI_5118";
  public static final String COR_VERSION_MISMATCH             = "IS_SSI_5119";
  public static final String INVALID_SERVICE_OBJECT           = "IS_SSI_5120";
  public static final String INVALID_FNTYPE                   = "IS_SSI_5121";
  public static final String ABORT_REASON_LENGTH              = "IS_SSI_5122";
  public static final String ERROR_RELOGON                    = "IS_SSI_5123";
  public static final String ERROR_DESERIALIZING              = "IS_SSI_5124";
  public static final String DEBUGGING_INFO                   = "IS_SSI_5125";

  public static final String NCH_VERSION_MISMATCH             = "IS_SSI_5151";
  public static final String LOOKUP_RPC_REJECTED              = "IS_SSI_5152";
  public static final String LOOKUP_RPC_ABORTED               = "IS_SSI_5153";
  public static final String LOOKUP_SERVER_FAILED             = "IS_SSI_5154";
  public static final String NOT_SUPPORTED_IS_VERSION         = "IS_SSI_5155";
  public static final String INVALID_MENU_NAME                = "IS_SSI_5156";
  public static final String INVALID_DOC_CLASS_NAME           = "IS_SSI_5157";
  public static final String INVALID_DOCCLASS_ID              = "IS_SSI_5158";
  public static final String INVALID_INDEX_ID                 = "IS_SSI_5159";
  public static final String INVALID_INDEX_NAME               = "IS_SSI_5160";
  public static final String NCH_INITIALIZATION_FAILED        = "IS_SSI_5161";
  public static final String LIST_OBJECTS_FAILED              = "IS_SSI_5162";
  public static final String RETRIEVE_ITEM_FAILED             = "IS_SSI_5163";
  public static final String INVALID_NCH_ADDRESS_LIST         = "IS_SSI_5164";
  public static final String INVALID_COMBINED_3_PART_NAME     = "IS_SSI_5165";

  public static final String ILLEGAL_KEY_CONDITION            = "IS_SSI_5301";
  public static final String MISSING_CLOSING_QUOTE            = "IS_SSI_5302";
  public static final String PARSE_ERROR_AT                   = "IS_SSI_5303";
  public static final String PARSE_ERROR_OPERAND_EXPECTED     = "IS_SSI_5304";
  /**
   * The value sits on the following line but forms one declaration, identical in effect to the
   * single-line constants.
   */
  public static final String PARSE_ERROR_ILLEGAL_WHERE_CONDITION
                                                              = "IS_SSI_5305";

  public static final String INCOMPATIBLE_TYPE                = "IS_SSI_5306";
  public static final String FPNUMBER_OVERFLOW                = "IS_SSI_5307";
  public static final String INCOMPATIBLE_INDEX_TYPE          = "IS_SSI_5308";
  public static final String MENU_CHOICE_MISMATCH             = "IS_SSI_5309";
  public static final String OUT_OF_RANGE                     = "IS_SSI_5310";
  public static final String INVALID_DATE                     = "IS_SSI_5311";
  public static final String STRING_WITH_QUOTE                = "IS_SSI_5312";
  public static final String PARSE_ERROR_ARITHMATIC_OPERATORS = "IS_SSI_5313";
  public static final String INVALID_TIME                     = "IS_SSI_5314";

  public static final String MAX_INDICES_ERROR                = "IS_SSI_5315";
  public static final String INX_LOGON_ERROR                  = "IS_SSI_5316";
  public static final String INX_LOGOFF_ERROR                 = "IS_SSI_5317";
  public static final String INX_FIND_DIRS_ERROR              = "IS_SSI_5318";
  public static final String INX_TERMINATE_QUERY_ERROR        = "IS_SSI_5319";
  public static final String INX_INTERRUPT_QUERY_ERROR        = "IS_SSI_5320";
  public static final String INX_CREATE_DIR_ERROR             = "IS_SSI_5321";
  public static final String INX_DELETE_DIRS_ERROR            = "IS_SSI_5322";
  public static final String INX_CLOSE_DIR_ERROR              = "IS_SSI_5323";
  public static final String INX_FIND_FOLDERS_ERROR           = "IS_SSI_5324";
  public static final String INX_FILE_DOC_AFTER_ERROR         = "IS_SSI_5325";
  public static final String INX_GET_ALL_DCL_DESCS_ERROR      = "IS_SSI_5326";
  public static final String INX_GET_DCL_DESC_ERROR           = "IS_SSI_5327";
  public static final String INX_GET_FOLDER_ATTS_ERROR        = "IS_SSI_5328";
  public static final String INX_GET_ALL_INDEX_DESCS_ERROR    = "IS_SSI_5329";
  public static final String INX_GET_INDEX_DESC_ERROR         = "IS_SSI_5330";
  public static final String INX_GET_ALL_KEY_DESCS_ERROR      = "IS_SSI_5331";
  public static final String INX_GET_ALL_MENU_DESC_ERROR      = "IS_SSI_5332";
  public static final String INX_GET_MENU_DESC_ERROR          = "IS_SSI_5333";
  public static final String INX_GET_SINGLE_DIR_ERROR         = "IS_SSI_5334";
  public static final String INX_UPDATE_DIR_ERROR             = "IS_SSI_5335";
  public static final String INX_WHERE_FILED_ERROR            = "IS_SSI_5336";
  public static final String INX_GET_DICT_TS_ERROR            = "IS_SSI_5337";
  public static final String INX_UNFILE_DOCS_ERROR            = "IS_SSI_5338";

  public static final String INX_KEY_CONDITION_EXPECTED         = "IS_SSI_5339";
  public static final String INX_KEY_CONDITION_SECOND_PART_ERROR= "IS_SSI_5340";
  public static final String INX_MENU_ITEM_VALUE_PARSE_ERROR    = "IS_SSI_5341";

  public static final String FPNUMBER_NUMBER_FORMAT_ERROR      = "IS_SSI_5342";
  public static final String DATE_PARSE_ERROR                  = "IS_SSI_5343";
  public static final String FOLDER_LEVELS_ERROR               = "IS_SSI_5344";
  public static final String FOLDER_COMP_NAME_ERROR            = "IS_SSI_5345";
  public static final String FOLDER_NAME_ERROR                 = "IS_SSI_5346";
  public static final String INVALID_FOLDER_ATTS               = "IS_SSI_5347";

  public static final String INX_CE_OBJECT_STORE_INDEX_NOT_FOUND
                                                         = "IS_SSI_5348";
  public static final String INX_CE_OBJECT_STORE_INDEX_EXCEP
                                                         = "IS_SSI_5349";
  public static final String INX_UPDATE_DIRS_ERROR       = "IS_SSI_5350";

  public static final String INX_UPDATE_DIRS_EXCEP = "IS_SSI_5351";
  public static final String INX_UPDATE_DIR_EXCEP  = "IS_SSI_5352";
  public static final String INX_GET_SINGLE_DIR_EXCEP  = "IS_SSI_5353";
  public static final String INX_REPLICATION_GROUP_ACTION_ERROR
                                                                 = "IS_SSI_5354";
  public static final String INX_REPLICATION_GROUP_ACTION_EXCEP
                                                                 = "IS_SSI_5355";
  public static final String INX_HAS_EXPORT_LOG_ERROR
                                                                 = "IS_SSI_5356";
  public static final String INX_DOC_IS_DELETE_ABLE_ERROR        = "IS_SSI_5357";
  public static final String INX_DOC_IS_DELETE_ABLE_EXCEP        = "IS_SSI_5358";
  public static final String INX_IMPORT_DIRS2_ERROR        = "IS_SSI_5359";
  public static final String INX_IMPORT_DIRS2_EXCEP        = "IS_SSI_5360";
  /**
   * ----- IS SSI_DOC messages------
   */
  public static final String DOC_MIGRATE_FROM_OPTICAL_DISK = "IS_SSI_5702";
  public static final String DOC_GETANNOTATION_ANNOTATIONLIST_NULL
                                                            = "IS_SSI_5703";
  /**
   * Keys in this block are used the same way as those above. Only the string value distinguishes
   * them; the grouping into blocks has no run-time effect.
   */
  public static final String DOC_LOGON_ERROR                = "IS_SSI_5704";
  public static final String DOC_LOGOFF_ERROR               = "IS_SSI_5705";
  public static final String DOC_AnnotationDesc_GUID_EXCEP  = "IS_SSI_5706";
  public static final String DOC_ALLOC_DOC_NUM_EXCEP        = "IS_SSI_5707";
  public static final String DOC_BATCH_CREATE_ERR           = "IS_SSI_5708";
  public static final String DOC_BATCH_CREATE_EXCEP         = "IS_SSI_5709";
  public static final String DOC_BATCH_WRITE_PAGE_ERR       = "IS_SSI_5710";
  public static final String DOC_BATCH_WRITE_PAGE_EXCEP     = "IS_SSI_5711";
  public static final String DOC_BATCH_WRITE_PAGE_HEADER_ERR
                                                            = "IS_SSI_5712";
  public static final String DOC_BATCH_WRITE_PAGE_HEADER_EXCEP
                                                            = "IS_SSI_5713";
  public static final String DOC_GET_DOC_HEADER_SIZE_EXCEP
                                                            = "IS_SSI_5714";
  public static final String DOC_BATCH_CLOSE_ERR            = "IS_SSI_5715";
  public static final String DOC_BATCH_CLOSE_EXCEP          = "IS_SSI_5716";
  public static final String DOC_BATCH_ABORT_ERR            = "IS_SSI_5717";
  public static final String DOC_BATCH_ABORT_EXCEP          = "IS_SSI_5718";
  public static final String DOC_CE_DELETE_DOCS_ERR         = "IS_SSI_5719";
  public static final String DOC_CE_DELETE_DOCS_EXCEP       = "IS_SSI_5720";
  public static final String DOC_DEREPLICATE_DOCS_ERR       = "IS_SSI_5721";
  public static final String DOC_DEREPLICATE_DOCS_EXCEP     = "IS_SSI_5722";
  public static final String DOC_GET_SERVER_INFO_ERR        = "IS_SSI_5723";
  public static final String DOC_CACHE_ID_ERR               = "IS_SSI_5724";
  public static final String DOC_CACHE_SERVER_ADDRESS_NULL_ERR
                                                            = "IS_SSI_5725";
  public static final String DOC_CREATE_CE_ANNOTATION_ERR    = "IS_SSI_5726";
  public static final String DOC_CREATE_CE_ANNOTATION_EXCEP  = "IS_SSI_5727";
  public static final String DOC_UPDATE_CE_ANNOTATION_ERR    = "IS_SSI_5728";
  public static final String DOC_UPDATE_CE_ANNOTATION_EXCEP  = "IS_SSI_5729";
  public static final String DOC_DELETE_CE_ANNOTATION_ERR    = "IS_SSI_5730";
  public static final String DOC_DELETE_CE_ANNOTATION_EXCEP  = "IS_SSI_5731";
  public static final String DOC_UPDATE_CE_ANNOTATION_SECURITY_ERR
                                                             ="IS_SSI_5732";
  public static final String DOC_UPDATE_CE_ANNOTATION_SECURITY_EXCEP
                                                             ="IS_SSI_5733";
  public static final String DOC_CE_SET_OS_ID_ERR           = "IS_SSI_5734";
  public static final String DOC_CE_SET_OS_ID_EXCEP         = "IS_SSI_5735";
  public static final String DOC_GET_TRIGGER_SETTING_ERR    = "IS_SSI_5736";
  public static final String DOC_GET_TRIGGER_SETTING_EXCEP  = "IS_SSI_5737";

  /**
   * ------ IS SSI_Sec messages ------
   */
  public static final String SEC_LOGON_ERROR              = "IS_SSI_5801";
  public static final String SEC_LOGOFF_ERROR             = "IS_SSI_5802";
  public static final String SEC_GET_MESSAGE_ERROR                =
                                                          "IS_SSI_5803";
  public static final String SEC_GET_MESSAGE_WITHOUT_LOGON_ERROR  =
                                                          "IS_SSI_5804";
  public static final String SEC_GET_SYSTEM_DEFAULTS_ERROR        =
                                                          "IS_SSI_5805";
  public static final String SEC_GET_SECURITY_INFO_ERROR          =
                                                          "IS_SSI_5806";
  public static final String SEC_FIND_END_POINT_ERROR             =
                                                          "IS_SSI_5807";
  public static final String SEC_FIND_OBJECT_ERROR                =
                                                          "IS_SSI_5808";
  public static final String SEC_CHANGE_PASSWORD_ERROR            =
                                                          "IS_SSI_5809";
  public static final String SEC_GET_PASSWORD_STATUS_ERROR        =
                                                          "IS_SSI_5810";
  public static final String SEC_NO_DN                            =
                                                          "IS_SSI_5811";
  public static final String SEC_GET_DN_BY_ID_ERROR               =
                                                          "IS_SSI_5812";

  public static final String SEC_GET_SEC_INFO_ERR  = "IS_SSI_5813";
  public static final String SEC_GET_SEC_INFO_EXCEP = "IS_SSI_5814";

  /**
   * ------ IS SSI_CSM Messages -------
   */
  public static final String INVALID_CACHE_NAME = "IS_SSI_5901";
  public static final String CSM_LOGON_ERROR    = "IS_SSI_5902";
  public static final String CSM_LOGOFF_ERROR   = "IS_SSI_5903";
  public static final String CANNOT_WRITE_NULL_BYTES = "IS_SSI_5904";


  /**
   * ---- IS NCH CHOOSE_OBJECT Messages ----
   */
  public static final String METHOD_NOT_SUPPORTED           = "IS_SSI_7001";
  public static final String INVALID_WORKSPACE_NAME         = "IS_SSI_7002";
  public static final String INVALID_SECURITY               = "IS_SSI_7003";
  public static final String INVALID_WORKSPACE_DESCRIPTION  = "IS_SSI_7004";

  /**
   * ------ IS NCH_SECURITY Messages ------
   */
  public static final String INVALID_SECURITY_HANDLE       = "IS_SSI_7101";

  /**
   * ---- SSI Messages
   */

  public static final String SSI_LOGON_ERROR               = "IS_SSI_8101";
  /**
   * Passing one of these keys to error with an SSI_Exception stamps the value as that exception's
   * code, replacing any code set by an earlier Log call, because m_overwrite is true.
   */
  public static final String INVALID_GUID_STRING           = "IS_SSI_8102";
  public static final String SSI_LOGOFF_ERROR              = "IS_SSI_8103";
  public static final String SAVE_NEW_DOCUMENT_ERROR       = "IS_SSI_8104";
  public static final String SSI_GET_ANNOTATIONS_ERROR     = "IS_SSI_8105";
  public static final String SSI_CREATE_ANNOTATION_ERROR   = "IS_SSI_8106";
  public static final String SSI_UPDATE_ANNOTATION_ERROR   = "IS_SSI_8107";
  public static final String SSI_DELETE_ANNOTATION_ERROR   = "IS_SSI_8108";
  public static final String SSI_GET_AND_LOCK_ANNOTATION_ERROR
                                                           = "IS_SSI_8109";
  public static final String PARAMETER_ERROR               = "IS_SSI_8110";
  public static final String INVALID_LOCAL_CACHE_NAME      = "IS_SSI_8111";
  public static final String CONTENT_ELT_LENGTH            = "IS_SSI_8112";
  public static final String CREATE_PAGE                   = "IS_SSI_8113";
  public static final String CLOSE_CSUM_OBJECT             = "IS_SSI_8114";
  public static final String SHORT_READ_CONTENT_ELT        = "IS_SSI_8115";
  public static final String CSM_CREATE_OBJECT             = "IS_SSI_8116";
  public static final String CSM_WRITE_OBJECT              = "IS_SSI_8117";
  public static final String ALLOCATE_IDS                  = "IS_SSI_8118";
  public static final String CSM_DELETE_OBJECT             = "IS_SSI_8119";
  public static final String DOC_COMMIT_DOCUMENT           = "IS_SSI_8120";
  public static final String CSM_UPDATE_DURATIONS          = "IS_SSI_8121";
  public static final String NO_DOCUMENTS_TO_DELETE        = "IS_SSI_8122";
  public static final String INX_GET_SINGLE_DIR            = "IS_SSI_8123";
  public static final String OS_ID_NULL                    = "IS_SSI_8124";
  public static final String INX_GET_OS_INX                = "IS_SSI_8125";
  public static final String INX_DEL_NO_EXPORT_LOG         = "IS_SSI_8126";
  public static final String DOC_DELETE                    = "IS_SSI_8127";
  public static final String DOC_DEL_EXCEPTION             = "IS_SSI_8128";
  public static final String NEW_SSI_CE_ERROR              = "IS_SSI_8129";
  public static final String DOC_FIND_DOCUMENTS            = "IS_SSI_8130";
  public static final String DOC_FIND_DOCS_EXCEP           = "IS_SSI_8131";
  public static final String DOC_CREATE_ANNO_EXCEP         = "IS_SSI_8132";
  public static final String GET_AND_LOCK_ANNO_EXCEP       = "IS_SSI_8133";
  public static final String UPDATE_ANNO_EXCEP             = "IS_SSI_8134";
  public static final String DOC_DEL_ANNO_EXCEP            = "IS_SSI_8135";
  public static final String SSI_LOCKDOWN                  = "IS_SSI_8136";
  public static final String DOC_LOCKDOWN                  = "IS_SSI_8137";
  public static final String DOC_LOCKDOWN_EXCEP            = "IS_SSI_8138";
  public static final String DOCID_ADD_EXCEP               = "IS_SSI_8139";
  public static final String INX_LOCKDOWN                  = "IS_SSI_8140";
  public static final String INX_LOCKDOWN_EXCEP            = "IS_SSI_8141";
  /**
   * Distinct from NO_DOCUMENTS_TO_DELETE despite the similar name. Callers get a different code
   * and message depending on which constant they pass.
   */
  public static final String NO_DOCS_TO_DELETE             = "IS_SSI_8142";
  /**
   * A separate key from PARAMETER_ERROR, with its own value and its own bundle entry; the similar
   * names do not link them.
   */
  public static final String PARAMETER_ERROR1              = "IS_SSI_8143";
  public static final String DOC_COMMIT_OPTION_DOCUMENT    = "IS_SSI_8144";

  /**
   * ---- SSI Messages
   */
  public static final String SSI_CE_openCsumObject_ERR     = "IS_SSI_8201";
  public static final String SSI_CE_migrateFromOD_notfound_ERR 
                                                           = "IS_SSI_8202";
  public static final String SSI_CE_migrateFromOD_ERR      = "IS_SSI_8203";
  public static final String SSI_CE_OPER_INTERVEN          = "IS_SSI_8204";
  public static final String SSI_CE_NO_SURFACE             = "IS_SSI_8205";
  public static final String SSI_CE_NO_MULT_OSAR_CACHE     = "IS_SSI_8206";
  public static final String SSI_CE_LOGON_MULT_OSAR_CACHE  = "IS_SSI_8207";
  public static final String SSI_CE_POLL_CACHE_ERR         = "IS_SSI_8208";
  public static final String SSI_CE_POLL_TIMEOUT           = "IS_SSI_8209";
  public static final String SSI_CE_closeObject_ERR        = "IS_SSI_8210";
  public static final String SSI_CE_closeObject_EXCEP      = "IS_SSI_8211";
  public static final String SSI_CE_SEEK_AFTER_CLOSE       = "IS_SSI_8212";
  public static final String SSI_CE_read_buffer_EXCEP      = "IS_SSI_8213";
  public static final String SSI_CE_READ_AFTER_CLOSE       = "IS_SSI_8214";
  public static final String SSI_CE_SIZE_AFTER_CLOSE       = "IS_SSI_8215";
  public static final String SSI_CE_isCachedLocally_AFTER_CLOSE
                                                           = "IS_SSI_8216";
  public static final String SSI_CE_COLD_BUFF_SZ           = "IS_SSI_8217";
  public static final String SSI_CE_read_EXCEP             = "IS_SSI_8218";
  public static final String SSI_CE_CDCD_EXCEP             = "IS_SSI_8219";
  public static final String SSI_CE_ORG_DOCID_NOTFOUND     = "IS_SSI_8220";
/**
 * Indentation and declaration order carry no meaning here. Lookup and stamping use only the string
 * value.
 */
public static final String SSI_CE_ILLEGAL_PCODE            = "IS_SSI_8821";
public static final String SSI_CE_migrateWithSSN           = "IS_SSI_8822";
public static final String SSI_CE_readObject_ERR           = "IS_SSI_8823";
public static final String SSI_CE_NUM_BYTES_MISMATCH       = "IS_SSI_8824";
public static final String SSI_CE_CSUM_MISMATCH            = "IS_SSI_8825";


  /**
   * ---- SSI_PD Messages
   */
  public static final String SSI_PD_GET_LOG_ENTRIES_EXCEP  = "IS_SSI_8301";
  public static final String SSI_PD_g_logon_EXCEP          = "IS_SSI_8302";
  public static final String SSI_PD_GET_ANNOT_LOG_ENTRIES_EXCEP 
                                                           = "IS_SSI_8303";
  public static final String SSI_PD_getAllDclDescs_ERR     = "IS_SSI_8304";
  public static final String SSI_PD_getAllDclDescs_EXCEP   = "IS_SSI_8305";
  public static final String SSI_PD_getAllIndexDesc_ERR    = "IS_SSI_8306";
  public static final String SSI_PD_getAllIndexDesc_EXCEP  = "IS_SSI_8307";
  public static final String SSI_PD_getDnById_EXCEP        = "IS_SSI_8308";
  public static final String SSI_PD_getTimeZone_EXCEP      = "IS_SSI_8309";
  public static final String SSI_PD_getTimeZone_ERROR      = "IS_SSI_8310";
  public static final String SSI_PD_UNKNOWN_ANNOTATION_TYPE 
                                                           = "IS_SSI_8311";
  public static final String SSI_PD_getAllMenuDesc_ERR     = "IS_SSI_8312";
  public static final String SSI_PD_getAllMenuDesc_EXCEP   = "IS_SSI_8313";
  public static final String SSI_PD_hasExportLog_ERR       = "IS_SSI_8314";
  public static final String SSI_PD_hasExportLog_EXCEP     = "IS_SSI_8315";

  /**
   * ---- SSI_EM Messages
   */

  public static final String SSI_EM_getDclDesc_ERROR  = "IS_SSI_8401";
  public static final String SSI_EM_getIndexDesc_ERROR= "IS_SSI_8402";
  public static final String SSI_EM_getAllIndexDesc_ERROR
                                                      = "IS_SSI_8403";
  public static final String SSI_EM_getAllDCLDefaults_ERROR
                                                      = "IS_SSI_8404";
  public static final String SSI_EM_ceConfigOSDCLMap_ERROR
                                                      = "IS_SSI_8405";
  public static final String SSI_EM_getAllDclDescs_ERROR
                                                      = "IS_SSI_8406";
  public static final String SSI_EM_logon_EXCEP       = "IS_SSI_8407";
  public static final String SSI_EM_logon_required    = "IS_SSI_8408";
  public static final String SSI_EM_getAllDCLDefaults_EXCEP
                                                      = "IS_SSI_8409";
  public static final String SSI_EM_getAllIndexDesc_EXCEP
                                                      = "IS_SSI_8411";
  public static final String SSI_EM_getDclDesc_EXCEP  = "IS_SSI_8413";
  public static final String SSI_EM_elementAt_EXCEP   = "IS_SSI_8414";
  public static final String SSI_EM_getAllDclDescs_EXCEP
                                                      = "IS_SSI_8415";
  public static final String SSI_EM_ceConfigOSDCLMap_EXCEP
                                                      = "IS_SSI_8416";
  public static final String SSI_EM_DclNotFound       = "IS_SSI_8417";

  /**
   * ---- SSI_Base
   */
  public static final String SSI_Base_NULL_TEMP_FILE_DIR  = "IS_SSI_8501";
  /**
   * Several names below differ only in an _ERR, _err or _EXCEP ending. Each is a separate key that
   * needs its own bundle entry, so pass the exact constant whose text fits the case being logged.
   */
  public static final String SSI_Base_g_logon_ERR         = "IS_SSI_8502";
  public static final String SSI_Base_g_logon_EXCEP       = "IS_SSI_8503";
  public static final String SSI_Base_CSM_logoff_EXCEP    = "IS_SSI_8504";
  public static final String SSI_Base_CSM_logoff_ERR      = "IS_SSI_8505";
  public static final String SSI_Base_DOC_logoff_EXCEP    = "IS_SSI_8506";
  public static final String SSI_Base_DOC_logoff_ERR      = "IS_SSI_8507";
  public static final String SSI_Base_SEC_logoff_EXCEP    = "IS_SSI_8508";
  public static final String SSI_Base_SEC_logoff_ERR      = "IS_SSI_8509";
  public static final String SSI_Base_INX_logoff_EXCEP    = "IS_SSI_8510";
  public static final String SSI_Base_INX_logoff_ERR      = "IS_SSI_8511";
  public static final String SSI_Base_NO_CSM_CACHES_EXCEP = "IS_SSI_8512";
  public static final String SSI_Base_NO_DEFAULT_CSM_CACHE_EXCEP
                                                          = "IS_SSI_8513";
  public static final String SSI_Base_CREATE_LOCK_FILE_EXCEP
                                                          = "IS_SSI_8514";
  public static final String SSI_Base_CREATE_LOCK_FILE_CONFLICT
                                                          = "IS_SSI_8515";
  public static final String SSI_Base_CREATE_LOCK_FILE_FAILED
                                                          = "IS_SSI_8516";
  public static final String SSI_Base_neg_jvmx_EXCEP      = "IS_SSI_8517";
  public static final String SSI_Base_docid_file_abnormal_EXCEP
                                                          = "IS_SSI_8518";
  public static final String SSI_Base_read_docid_file_EXCEP
                                                          = "IS_SSI_8519";
  public static final String SSI_Base_write_docid_file_EXCEP
                                                          = "IS_SSI_8520";
  public static final String SSI_Base_size_docid_file_EXCEP
                                                          = "IS_SSI_8521";
  public static final String SSI_Base_short_read_EXCEP    = "IS_SSI_8522";
  public static final String SSI_Base_read_err_EXCEP      = "IS_SSI_8523";
  public static final String SSI_Base_close_EXCEP         = "IS_SSI_8524";
  public static final String SSI_Base_create_docid_file_err = "IS_SSI_8525";
  public static final String SSI_Base_create_docid_file_EXCEP 
                                                            = "IS_SSI_8526";
  public static final String SSI_Base_not_found_EXCEP     = "IS_SSI_8527";
  public static final String SSI_Base_write_err           = "IS_SSI_8528";
  public static final String SSI_Base_close_err           = "IS_SSI_8529";
  public static final String SSI_Base_orphan_abnormal     = "IS_SSI_8530";
  public static final String SSI_Base_orphan_cannot_read  = "IS_SSI_8531";
  public static final String SSI_Base_orphan_cannot_write = "IS_SSI_8532";
  public static final String SSI_Base_orphan_size         = "IS_SSI_8533";
  public static final String SSI_Base_orphan_short_read   = "IS_SSI_8534";
  public static final String SSI_Base_orphan_read_err     = "IS_SSI_8535";
  public static final String SSI_Base_orphan_close        = "IS_SSI_8536";
  public static final String SSI_Base_orphan_create       = "IS_SSI_8537";
  public static final String SSI_Base_orphan_create_EXCEP = "IS_SSI_8538";
  public static final String SSI_Base_orphan_open         = "IS_SSI_8539";
  public static final String SSI_Base_orphan_write_EXCEP  = "IS_SSI_8540";
  public static final String SSI_Base_orphan_close_EXCEP  = "IS_SSI_8541";
  public static final String SSI_Base_CSM_LOGON_ERR       = "IS_SSI_8542";
  public static final String SSI_Base_JVMX_RANGE          = "IS_SSI_8543";
  public static final String SSI_Base_BadEncoding         = "IS_SSI_8544";
  public static final String SSI_Base_delete_EXCEP        = "IS_SSI_8545";

/* Encrypted Data Exception Messages */
  public static final String ED_JVM_ERROR                 = "IS_SSI_8601";
  /**
   * Adding a key means adding a constant whose value is not used elsewhere in this class, plus a
   * bundle entry under that value. Otherwise lookup throws as described for error.
   */
  public static final String ED_UNKNOWN_ENC_ALG_ERROR     = "IS_SSI_8602";
  public static final String ED_AES_NEW_ERROR             = "IS_SSI_8603";
  public static final String ED_ENCRYPT_LENGTH_ERROR      = "IS_SSI_8604";
  public static final String ED_DECRYPT_LENGTH_ERROR      = "IS_SSI_8605";
  public static final String ED_CSUM_ERROR                = "IS_SSI_8606";
  public static final String ED_INVARIANT_ERROR           = "IS_SSI_8607";
  public static final String ED_ENCRYPTION_KEY_ERROR      = "IS_SSI_8608";
  public static final String ED_ENCRYPTION_ERROR          = "IS_SSI_8609";
  public static final String ED_SYM_KEY_LENGTH_ERROR      = "IS_SSI_8610";
  public static final String ED_UNKNOWN_AKEY_ELT_ERROR    = "IS_SSI_8611";
  public static final String ED_INCOMPLETE_RSA_ELTS_ERROR = "IS_SSI_8612";
  public static final String ED_TOO_MANY_RSA_ELTS_ERROR   = "IS_SSI_8613";
  public static final String ED_ASYM_CLRTXST_SIZE_ERROR   = "IS_SSI_8614";
  public static final String ED_ASYM_NO_KEY_ERROR         = "IS_SSI_8615";

/* PathElimEncryption Exceptions Messages */
  public static final String PED_ENCRYPTION_CREATE_ERROR  = "IS_SSI_8701";
  /**
   * The final block follows the same rules: the value is both the lookup key and the stamped code,
   * and the name matters only at compile time.
   */
  public static final String PED_SERIALIZATION_ERROR      = "IS_SSI_8702";
  public static final String PED_PUBLIC_KEY_ERROR         = "IS_SSI_8703";
  public static final String PED_RPC1_ERROR               = "IS_SSI_8704";
  public static final String PED_GUID_ERROR               = "IS_SSI_8705";
  public static final String PED_INVALID_ALG_ERROR        = "IS_SSI_8706";
  public static final String PED_INVALID_ARG_ERROR        = "IS_SSI_8707";
  public static final String PED_TIME_EXPIRED_ERROR       = "IS_SSI_8708";
  public static final String PED_RPC2_ERROR               = "IS_SSI_8709";
  public static final String PED_RPC3_ERROR               = "IS_SSI_8710";
  public static final String PED_SVR_RESP_ERROR           = "IS_SSI_8711";
  public static final String PED_SVR_HASH_ERROR           = "IS_SSI_8712";
  public static final String PED_DESERIALIZATION_ERROR    = "IS_SSI_8713";
  public static final String PED_FILE_CREATE_ERROR        = "IS_SSI_8714";
  public static final String PED_FILE_NOT_FOUND_ERROR     = "IS_SSI_8715";
  public static final String PED_CLOSE_ERROR              = "IS_SSI_8716";
  public static final String PED_DELETE_ERROR             = "IS_SSI_8717";
  public static final String PED_FILE_ERROR               = "IS_SSI_8718";
  public static final String PED_READ_ERROR               = "IS_SSI_8719";

} // End public class Log
