/*
 * Provides message text for the runtime and its command-line tools. It holds a large set of string
 * keys whose values equal their own names, and a resource bundle loaded once when the class
 * initializes. getText looks a key up in that bundle and fills its placeholders through
 * MessageFormat, falling back to the key itself when the bundle has no such entry. getMultiLine
 * wraps a finished message into lines of a bounded width, each starting with a caller-supplied
 * prefix, and uses trimLeft so a wrapped line never starts with a blank. The methods keep no state
 * between calls; the bundle is the only shared data and is read-only after loading.
 */
package com.ibm.pdq.runtime.internal.resources;

import com.ibm.pdq.runtime.internal.xml.XmlTags;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Only static members are used; no instance state exists, so an instance would carry nothing.
 */
public class Messages {

	/**
	 * Base name handed to ResourceBundle.getBundle, which searches the class path for a class or a
	 * .properties file of that name, trying locale-suffixed variants such as messages_fr before
	 * the plain one.
	 */
	private static final String BUNDLE_NAME = "com.ibm.pdq.runtime.internal.resources.messages"; //$NON-NLS-1$

	/**
	 * Loaded once during class initialization with the default locale in effect at that moment, so
	 * a later Locale.setDefault does not change the text returned. If no bundle of this name is
	 * found, getBundle throws MissingResourceException here, class initialization fails, and every
	 * later use of Messages fails too. The field is package-private, so other classes in this
	 * package can read the bundle directly without going through getText.
	 */
	static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

    // Runtime messages are prefixed with ERR_ and MSG_
    
    // Resultset messages
	public static final String ERR_METHOD_NOT_SUP = "ERR_METHOD_NOT_SUP";
	/**
	 * Each key constant holds a string identical to its own name, so passing the constant to
	 * getText looks up the bundle entry with that exact name; renaming a constant's value without
	 * renaming the bundle entry makes getText return the raw key instead of text.
	 */
	public static final String ERR_UNABLE_CALL_NXT = "ERR_UNABLE_CALL_NXT";
	public static final String ERR_UNABLE_FETCH = "ERR_UNABLE_FETCH";
	public static final String ERR_NO_NXT_EL = "ERR_NO_NXT_EL";
	
	// Output messages
	public static final String ERR_SP_FAILED_OUTP = "ERR_SP_FAILED_OUTP";
	public static final String ERR_SP_OUTP = "ERR_SP_OUTP";
	
	// Statement messages
	public static final String ERR_STMT_CLOSE = "ERR_STMT_CLOSE";
	
	// Projection messages
	public static final String ERR_FIELD_NOT_FND = "ERR_FIELD_NOT_FND";
	public static final String ERR_GET_VAL = "ERR_GET_VAL";
	public static final String ERR_NO_RS = "ERR_NO_RS";
	
	// Multiple results messages
	public static final String ERR_SP_CLOSED = "ERR_SP_CLOSED";
	public static final String ERR_GET_RS = "ERR_GET_RS";
	public static final String ERR_MORE_RES = "ERR_MORE_RES";
	
	// Beanjection messages
	public static final String ERR_BEANRH_INST = "ERR_BEANRH_INST";
	public static final String ERR_UPD_BEAN_FIELD = "ERR_UPD_BEAN_FIELD";

	// Exception messages
    public static final String ERR_ACC_DEFCONST = "ERR_ACC_DEFCONST";
    public static final String ERR_DEFCONST_MISS = "ERR_DEFCONST_MISS";
    public static final String ERR_CLASS_NOT_FND = "ERR_CLASS_NOT_FND";
    public static final String ERR_UNREC_TYPE = "ERR_UNREC_TYPE";
	public static final String ERR_BEAN_INFO_NOT_FND = "ERR_BEAN_INFO_NOT_FND";
	
	// PureQuery messages
    public static final String ERR_JSON_STR = "ERR_JSON_STR";
	public static final String ERR_HAND_ROW = "ERR_HAND_ROW";
	public static final String ERR_RS_TYPE = "ERR_RS_TYPE";
	public static final String ERR_SET_ROW = "ERR_SET_ROW";
	public static final String ERR_WRONG_CALL = "ERR_WRONG_CALL";
	public static final String ERR_UPDHAND_UPSERT = "ERR_UPDHAND_UPSERT";
	public static final String ERR_UPDHAND_EXEC = "ERR_UPDHAND_EXEC";
	public static final String ERR_UPDHAND_EXEC2 = "ERR_UPDHAND_EXEC2";
	public static final String ERR_INV_OBJ_INST = "ERR_INV_OBJ_INST";
	public static final String ERR_SQL_NULL = "ERR_SQL_NULL";
	
	// Data access messages
	public static final String ERR_SQL_INAVALD_PARAMETERS = "ERR_SQL_INAVALD_PARAMETERS";
	
	// XML messages
	public static final String ERR_XML_RS = "ERR_XML_RS";
	
	// BeanInfoProvider messages
	public static final String ERR_INV_EXEC_MODE = "ERR_INV_EXEC_MODE";
	
	// JDBC connection errors
	public static final String ERR_CONN = "ERR_CONN";

	// QueryCall messages
	public static final String ERR_INSTANTIATE = "ERR_INSTANTIATE";
	/**
	 * ERR_CLASS_NOT_FND2 is a key of its own, distinct from ERR_CLASS_NOT_FND, and needs its own
	 * entry in the bundle.
	 */
	public static final String ERR_CLASS_NOT_FND2 = "ERR_CLASS_NOT_FND2";
	
	// Generated code version check
    public static final String ERR_UNABLE_GEN_VCHECK = "ERR_UNABLE_GEN_VCHECK";
    public static final String ERR_GEN_INCOMPAT_RUNTIME = "ERR_GEN_INCOMPAT_RUNTIME";
    
    // Returning map or list subclass instances is not supported

    public static final String ERR_MAP_SUBCLASS_NOT_SUPPORTED_ON_RETURN = "ERR_MAP_SUBCLASS_NOT_SUPPORTED_ON_RETURN";
    public static final String ERR_LIST_SUBCLASS_NOT_SUPPORTED_ON_RETURN = "ERR_LIST_SUBCLASS_NOT_SUPPORTED_ON_RETURN";

	// Compiler common messages
	
    public static final String ERR_STMT_DESC = "ERR_STMT_DESC";
    public static final String ERR_DB2_PDQ_CONN = "ERR_DB2_PDQ_CONN";

	// TypeResolution messages

	public static final String ERR_UPD = "ERR_UPD";
	public static final String ERR_QUERY = "ERR_QUERY";
	public static final String ERR_SP_CALL = "ERR_SP_CALL";

	// SPTypeResolution and QueryTypeResolution messages
	
	public static final String ERR_SQL_PARAM = "ERR_SQL_PARAM";
	public static final String ERR_NO_SQL = "ERR_NO_SQL";	
	
	// Bean mapping messages
	
	public static final String ERR_DECLARED_PARAM = "ERR_DECLARED_PARAM";

	// ResultTypeAnnotation messages, ResultTypeResolution errors
	
	public static final String ERR_QOC_COLL_TYPE = "ERR_QOC_COLL_TYPE";

	// ResultTypeResolution errors
	
	public static final String ERR_PARSE_SQL = "ERR_PARSE_SQL";
	public static final String ERR_QOC_NOT_SUP = "ERR_QOC_NOT_SUP";

	// BeanIntrospector and BeanIntrospectorValidator errors
	
	public static final String ERR_BEAN_INTRO = "ERR_BEAN_INTRO";
	public static final String ERR_BEAN_FIELD = "ERR_BEAN_FIELD";
	public static final String ERR_BEAN_ACC = "ERR_BEAN_ACC";
	public static final String ERR_PROP_CONF = "ERR_PROP_CONF";
	public static final String ERR_BEAN_ISGET = "ERR_BEAN_ISGET";
	public static final String ERR_BEAN_MULT_ACCES = "ERR_BEAN_MULT_ACCES";
	public static final String ERR_BEAN_GETSET = "ERR_BEAN_GETSET";
	
	// JDBCClient errors and messages
	
	public static final String ERR_COLOVER = "ERR_COLOVER";
	public static final String ERR_COLOVER2 = "ERR_COLOVER2";
	
	// QueryLexer errors and messages
	
	public static final String ERR_NO_NEXT_STR = "ERR_NO_NEXT_STR";
	public static final String ERR_LEX_TOKEN = "ERR_LEX_TOKEN";
	public static final String ERR_LEX_PARM_MIXED = "ERR_LEX_PARM_MIXED";
	public static final String ERR_LEX_INV_PARM = "ERR_LEX_INV_PARM";
	public static final String ERR_LEX_QMARK = "ERR_LEX_QMARK";
	
	// DB2Binder messages and errors
	
	public static final String ERR_UNSUP_COLL = "ERR_UNSUP_COLL";
	public static final String ERR_INIT_LOG = "ERR_INIT_LOG";
	public static final String ERR_INV_NUM = "ERR_INV_NUM";
	public static final String ERR_INV_SQL_TYPE = "ERR_INV_SQL_TYPE";
	public static final String ERR_OPT_ISO = "ERR_OPT_ISO";
	public static final String  ERR_BIND_NOCONN =  "ERR_BIND_NOCONN"; 
	// QualifiedDB2JDBCDBRMBinder messages and errors
	
	public static final String MSG_DBRM_START = "MSG_DBRM_START";
	public static final String MSG_DBRM_END = "MSG_DBRM_END";
	/**
	 * ERR_ and MSG_ keys are mixed in this group; the prefix only names the key, and getText
	 * treats both kinds the same way.
	 */
	public static final String ERR_DBRM_FAIL = "ERR_DBRM_FAIL";	
	public static final String ERR_DBRM_BINDOPT = "ERR_DBRM_BINDOPT";
	public static final String ERR_DBRM_PCKNAME_LEN = "ERR_DBRM_PCKNAME_LEN";
	public static final String ERR_DBRM_PCKNAME = "ERR_DBRM_PCKNAME";
	public static final String MSG_DBRM_GEN = "MSG_DBRM_GEN";
	
	// QualifiedDB2BindJDBCClient messages and errors
	
	public static final String ERR_BIND_FAIL = "ERR_BIND_FAIL";
	public static final String ERR_BIND_FAIL2 = "ERR_BIND_FAIL2";
	public static final String MSG_BIND_COMPX = "MSG_BIND_COMPX";
	public static final String ERR_BIND_FAILX = "ERR_BIND_FAILX";
	public static final String ERR_BIND_ISO = "ERR_BIND_ISO";
	public static final String MSG_BIND_PCK = "MSG_BIND_PCK";
	
	// Binder messages
	
	public static final String ERR_UNSUP_OPT_BIND = "ERR_UNSUP_OPT_BIND";
	public static final String ERR_UNREC_OPTVAL = "ERR_UNREC_OPTVAL";
	public static final String ERR_UNREC_OPTSTR = "ERR_UNREC_OPTSTR";
	public static final String ERR_TYPE_NOTSUP = "ERR_TYPE_NOTSUP";
	public static final String ERR_PROB_BEAN_CHECK = "ERR_PROB_BEAN_CHECK";
	public static final String ERR_BATCH_UPDGEN_PARAM = "ERR_BATCH_UPDGEN_PARAM";
	
	// QueryTypeBinder messages
	
	public static final String ERR_INV_HOSTVAR = "ERR_INV_HOSTVAR";
	
	//SourceFileEncoder messages
	
	public static final String ERR_INV_PROP = "ERR_INV_PROP";
	
	// OutputAnnotation messages
	public static final String ERR_QOC_MULTBEAN  =  "ERR_QOC_MULTBEAN"; 

	// AnnotationValidator and MappingValidator messages
	
	public static final String ERR_RET_TYPE = "ERR_RET_TYPE";
	public static final String ERR_TABLE_MAP = "ERR_TABLE_MAP";
	public static final String ERR_METH_COLNAME = "ERR_METH_COLNAME";
	public static final String ERR_MAP_RS = "ERR_MAP_RS";
	public static final String ERR_SET_FIELD = "ERR_SET_FIELD";
	
	// SQLJCustomization messages
	
	public static final String ERR_LD_PRJ = "ERR_LD_PRJ";
	public static final String ERR_CRT_PRJ = "ERR_CRT_PRJ";
	public static final String ERR_PRJ_SETDESC = "ERR_PRJ_SETDESC";
	public static final String ERR_BUILDPATH = "ERR_BUILDPATH";
	public static final String ERR_PRJ_CLEANUP = "ERR_PRJ_CLEANUP";
	public static final String ERR_LD_INTERFACE = "ERR_LD_INTERFACE";
	public static final String ERR_LD_IMPL = "ERR_LD_IMPL";
	public static final String ERR_RESOLVE = "ERR_RESOLVE";
	public static final String ERR_PROCESS_CL = "ERR_PROCESS_CL";
	public static final String ERR_NOT_INTERFACE  = "ERR_NOT_INTERFACE"; 
	public static final String ERR_RESOLVE_NODE  = "ERR_RESOLVE_NODE"; 
	public static final String ERR_MIX_QOC  = "ERR_MIX_QOC"; 

	// BeansParameterBinder errors
	public static final String ERR_BEAN_GETSET_GEN1 = "ERR_BEAN_GETSET_GEN1";
	public static final String ERR_INV_PUBFIELD = "ERR_INV_PUBFIELD";
	
	// Annotation errors
	public static final String ERR_ANNOT_DIFF = "ERR_ANNOT_DIFF";
	
	// Misc other errors
	public static final String ERR_SETPTYPE = "ERR_SETPTYPE";
	
	// Database connection errors
	public static final String ERR_GET_COLMETA = "ERR_GET_COLMETA";
	public static final String ERR_JDBC_PROP = "ERR_JDBC_PROP";
	public static final String ERR_DATABASE_CONNECTION_PROP = "ERR_DATABASE_CONNECTION_PROP";
	public static final String ERR_LD_JDBC_CL = "ERR_LD_JDBC_CL";
	public static final String ERR_INST_JDBC = "ERR_INST_JDBC";
	public static final String ERR_CONST_JDBC = "ERR_CONST_JDBC";
	public static final String ERR_JDBC_CONN = "ERR_JDBC_CONN";
	public static final String  ERR_URL_FAILS_FOR_DRIVER= "ERR_URL_FAILS_FOR_DRIVER";
	
	// other errors
	public static final String ERR_PSTMT = "ERR_PSTMT";
	public static final String ERR_INV_CLPATH = "ERR_INV_CLPATH";
	public static final String ERR_CLASSPATH = "ERR_CLASSPATH";
	public static final String ERR_XML_FILE  = "ERR_XML_FILE"; 
	public static final String ERR_INVALID_ISBINDABLE = "ERR_INVALID_ISBINDABLE";
	
	
	public static final String ERR_NO_STMT_DESC_BECAUSE_PKG_NULL = "ERR_NO_STMT_DESC_BECAUSE_PKG_NULL";
	public static final String ERR_CANNOT_CREATE_STMT_DESC = "ERR_CANNOT_CREATE_STMT_DESC";
	public static final String ERR_INV_RSMD = "ERR_INV_RSMD";
	public static final String ERR_INV_PMD = "ERR_INV_PMD";
	public static final String ERR_PATTERN = "ERR_PATTERN";
	public static final String ERR_RSM_PATTERN = "ERR_RSM_PATTERN";
	public static final String ERR_NOMETH = "ERR_NOMETH";
	public static final String ERR_NOANNOT = "ERR_NOANNOT";
	public static final String ERR_TKN_NXT = "ERR_TKN_NXT";
	public static final String ERR_UNSUP_QOC_TYPE = "ERR_UNSUP_QOC_TYPE";
	public static final String ERR_UNSUP_QOC_ARR_TYPE = "ERR_UNSUP_QOC_ARR_TYPE";
	public static final String ERR_NOENT = "ERR_NOENT";

	// XML validator errors
	public static final String ERR_XML_METSIGN = "ERR_XML_METSIGN";
	public static final String ERR_XML_METSIGN2 = "ERR_XML_METSIGN2";
	public static final String ERR_XML_POUND = "ERR_XML_POUND";
	public static final String ERR_XML_INV_CL = "ERR_XML_INV_CL";
	public static final String ERR_OVERRIDE = "ERR_OVERRIDE";
	
	// Product name, version and build
    public static final String MSG_PRODUCTNAME_PRODUCTVERSION_BUILD  = "MSG_PRODUCTNAME_PRODUCTVERSION_BUILD";
    
    // Option descriptions used in error messages
    public static final String MSG_BASEDATAOVERRIDE_ERROR_MESSAGE = "MSG_BASEDATAOVERRIDE_ERROR_MESSAGE";
    /**
     * Keys in this group and the next are looked up like all the others; one missing from the
     * bundle gives its own name back from getText rather than an exception, so a gap in the bundle
     * shows up as a key name in the output.
     */
    public static final String MSG_BINDOPT_ERROR_MESSAGE = "MSG_BINDOPT_ERROR_MESSAGE";
    public static final String MSG_COLLECTION_ERROR_MESSAGE = "MSG_COLLECTION_ERROR_MESSAGE";
    public static final String MSG_DATA_ERROR_MESSAGE = "MSG_DATA_ERROR_MESSAGE";
    public static final String MSG_DBRMPATH_ERROR_MESSAGE = "MSG_DBRMPATH_ERROR_MESSAGE";
    public static final String MSG_DEPRECATED_INTERFACEIMPL_ERROR_MESSAGE = "MSG_DEPRECATED_INTERFACEIMPL_ERROR_MESSAGE";
    public static final String MSG_DEPRECATED_PASSWORD_ERROR_MESSAGE = "MSG_DEPRECATED_PASSWORD_ERROR_MESSAGE";
    public static final String MSG_DEPRECATED_USERNAME_ERROR_MESSAGE = "MSG_DEPRECATED_USERNAME_ERROR_MESSAGE";
    public static final String MSG_DRIVERNAME_ERROR_MESSAGE = "MSG_DRIVERNAME_ERROR_MESSAGE";
    public static final String MSG_GENERATEDBRM_ERROR_MESSAGE = "MSG_GENERATEDBRM_ERROR_MESSAGE";
    public static final String MSG_INTERFACE_BINDER_ERROR_MESSAGE = "MSG_INTERFACE_BINDER_ERROR_MESSAGE";
    public static final String MSG_INTERFACE_GEN_ERROR_MESSAGE = "MSG_INTERFACE_GEN_ERROR_MESSAGE";
    public static final String MSG_INTERFACEIMPL_ERROR_MESSAGE = "MSG_INTERFACEIMPL_ERROR_MESSAGE";
    public static final String MSG_ISOLATIONLEVEL_ERROR_MESSAGE = "MSG_ISOLATIONLEVEL_ERROR_MESSAGE";
    public static final String MSG_NOCLEANUP_ERROR_MESSAGE = "MSG_NOCLEANUP_ERROR_MESSAGE";
    public static final String MSG_OFFLINE_ERROR_MESSAGE = "MSG_OFFLINE_ERROR_MESSAGE";
    public static final String MSG_OPTIONS_FILE_ERROR_MESSAGE = "MSG_OPTIONS_FILE_ERROR_MESSAGE";
    public static final String MSG_PACKAGEVERSION_ERROR_MESSAGE = "MSG_PACKAGEVERSION_ERROR_MESSAGE";
    public static final String MSG_PASSWORD_ERROR_MESSAGE = "MSG_PASSWORD_ERROR_MESSAGE";
    public static final String MSG_PUREQUERYXML_BINDER_ERROR_MESSAGE = "MSG_PUREQUERYXML_BINDER_ERROR_MESSAGE";
    public static final String MSG_PUREQUERYXML_GEN_ERROR_MESSAGE = "MSG_PUREQUERYXML_GEN_ERROR_MESSAGE";
    public static final String MSG_PUREQUERYXML_CONFIGURE_ERROR_MESSAGE = "MSG_PUREQUERYXML_CONFIGURE_ERROR_MESSAGE";
    public static final String MSG_ROOTPATH_ERROR_MESSAGE = "MSG_ROOTPATH_ERROR_MESSAGE";
    public static final String MSG_ROOTPKGNAME_ERROR_MESSAGE = "MSG_ROOTPKGNAME_ERROR_MESSAGE";
    public static final String MSG_SQLLIMIT_ERROR_MESSAGE = "MSG_SQLLIMIT_ERROR_MESSAGE";
    public static final String MSG_TRACEFILE_ERROR_MESSAGE = "MSG_TRACEFILE_ERROR_MESSAGE";
    public static final String MSG_TRACELEVEL_ERROR_MESSAGE = "MSG_TRACELEVEL_ERROR_MESSAGE";
    public static final String MSG_TRUEFALSE = "MSG_TRUEFALSE";
    public static final String MSG_URL_BINDER_ERROR_MESSAGE = "MSG_URL_BINDER_ERROR_MESSAGE";
    public static final String MSG_URL_GEN_ERROR_MESSAGE = "MSG_URL_GEN_ERROR_MESSAGE";
    public static final String MSG_USERNAME_ERROR_MESSAGE = "MSG_USERNAME_ERROR_MESSAGE";
    public static final String MSG_USERCP_ERROR_MESSAGE = "MSG_USERCP_ERROR_MESSAGE";
    public static final String MSG_XMLFILE_GEN_ERROR_MESSAGE = "MSG_XMLFILE_GEN_ERROR_MESSAGE";

    // Option descriptions for usage message
    public static final String MSG_BASEDATAOVERRIDE_HELP = "MSG_BASEDATAOVERRIDE_HELP";
    public static final String MSG_BINDOPT_HELP = "MSG_BINDOPT_HELP";
    public static final String MSG_COLLECTION_HELP = "MSG_COLLECTION_HELP";
    public static final String MSG_DATA_HELP = "MSG_DATA_HELP";
    public static final String MSG_DATAVERSION_CONFIGURATION = "MSG_DATAVERSION_CONFIGURATION";
    public static final String MSG_DATAVERSION_VERSION = "MSG_DATAVERSION_VERSION";
    public static final String MSG_DBRMPATH_HELP = "MSG_DBRMPATH_HELP";
    public static final String MSG_DEPRECATED_PASSWORD_HELP = "MSG_DEPRECATED_PASSWORD_HELP";
    public static final String MSG_DEPRECATED_USERNAME_HELP = "MSG_DEPRECATED_USERNAME_HELP";
    public static final String MSG_DRIVERNAME_HELP = "MSG_DRIVERNAME_HELP";
    public static final String MSG_GENERATEDBRM_HELP = "MSG_GENERATEDBRM_HELP";
    public static final String MSG_INTERFACE_BINDER_HELP = "MSG_INTERFACE_BINDER_HELP";
    public static final String MSG_INTERFACE_GEN_HELP = "MSG_INTERFACE_GEN_HELP";
    public static final String MSG_INTERFACEIMPL_HELP = "MSG_INTERFACEIMPL_HELP";
    public static final String MSG_ISOLATIONLEVEL_HELP = "MSG_ISOLATIONLEVEL_HELP";
    public static final String MSG_NOCLEANUP_HELP = "MSG_NOCLEANUP_HELP";
    public static final String MSG_OFFLINE_GEN_HELP = "MSG_OFFLINE_GEN_HELP";
    public static final String MSG_OPTIONS_FILE_BINDER_HELP = "MSG_OPTIONS_FILE_BINDER_HELP";
    public static final String MSG_OPTIONS_FILE_CONFIGURE_HELP = "MSG_OPTIONS_FILE_CONFIGURE_HELP";
    public static final String MSG_OPTIONS_FILE_GEN_HELP = "MSG_OPTIONS_FILE_GEN_HELP";
    public static final String MSG_PACKAGEVERSION_HELP = "MSG_PACKAGEVERSION_HELP";
    public static final String MSG_PASSWORD_HELP = "MSG_PASSWORD_HELP";
    public static final String MSG_PUREQUERYXML_BINDER_HELP = "MSG_PUREQUERYXML_BINDER_HELP";
    public static final String MSG_PUREQUERYXML_GEN_HELP = "MSG_PUREQUERYXML_GEN_HELP";
    public static final String MSG_PUREQUERYXML_CONFIGURE_HELP = "MSG_PUREQUERYXML_CONFIGURE_HELP";
    public static final String MSG_ROOTPATH_HELP = "MSG_ROOTPATH_HELP";
    public static final String MSG_ROOTPKGNAME_CONFIGURE_HELP = "MSG_ROOTPKGNAME_CONFIGURE_HELP";
    public static final String MSG_ROOTPKGNAME_GEN_HELP = "MSG_ROOTPKGNAME_GEN_HELP";
    public static final String MSG_SQLLIMIT_HELP = "MSG_SQLLIMIT_HELP";
    public static final String MSG_TRACEFILE_HELP = "MSG_TRACEFILE_HELP";
    public static final String MSG_TRACELEVEL_HELP = "MSG_TRACELEVEL_HELP";
    public static final String MSG_URL_BINDER_HELP = "MSG_URL_BINDER_HELP";
    public static final String MSG_URL_GEN_HELP = "MSG_URL_GEN_HELP";
    public static final String MSG_USERNAME_HELP = "MSG_USERNAME_HELP";
    public static final String MSG_USERCP_HELP = "MSG_USERCP_HELP";
    public static final String MSG_XMLFILE_GEN_HELP = "MSG_XMLFILE_GEN_HELP";

    // Errors
    public static final String MSG_ERR_GENERIC_INTERFACE     = "MSG_ERR_GENERIC_INTERFACE";
    /**
     * The padding before the equals signs in this block is layout only; each value still equals
     * its constant's name.
     */
    public static final String MSG_DISP_USAGE                = "MSG_DISP_USAGE";
    public static final String ERR_OPTION_NOT_RECOGNIZED     = "ERR_OPTION_NOT_RECOGNIZED";
    public static final String ERR_UNABLE_GEN_TOOLS_VCHECK   = "ERR_UNABLE_GEN_TOOLS_VCHECK";
    public static final String ERR_GEN_INCOMPAT_TOOLS        = "ERR_GEN_INCOMPAT_TOOLS";
    public static final String ERR_BINDER_INTERFACE_OR_IMPL_OR_XMLFILE_REQ = "ERR_BINDER_INTERFACE_OR_IMPL_OR_XMLFILE_REQ";
    public static final String ERR_CONFIGURE_XMLFILE_REQ     = "ERR_CONFIGURE_XMLFILE_REQ";
    public static final String ERR_GEN_INTERFACE_REQ         = "ERR_GEN_INTERFACE_REQ";
    public static final String ERR_MULT_INTERFACES_WITH_ROOTPKG = "ERR_MULT_INTERFACES_WITH_ROOTPKG";
    public static final String ERR_MULT_PUREQUERYXML_WITH_ROOTPKG = "ERR_MULT_PUREQUERYXML_WITH_ROOTPKG";
    public static final String ERR_MULT_INTERFACES_WITH_PUREQUERYXML = "ERR_MULT_INTERFACES_WITH_PUREQUERYXML";
    public static final String ERR_FAIL_TO_PROCESS_ARTIFACT_OPTIONS_FILE = "ERR_FAIL_TO_PROCESS_ARTIFACT_OPTIONS_FILE";
    public static final String ERR_INTERFACES_WITH_ARTIFACT_OPTIONS_FILE = "ERR_INTERFACES_WITH_ARTIFACT_OPTIONS_FILE";
    public static final String ERR_INTERFACES_IMPLS_PUREQUERYXML_WITH_ARTIFACT_OPTIONS_FILE = "ERR_INTERFACES_IMPLS_PUREQUERYXML_WITH_ARTIFACT_OPTIONS_FILE";
    public static final String ERR_PUREQUERYXML_WITH_ARTIFACT_OPTIONS_FILE = "ERR_PUREQUERYXML_WITH_ARTIFACT_OPTIONS_FILE";
    public static final String ERR_OPTION_NOT_ALLOWED_ON_CMDLINE_WITH_ARTIFACT_OPTIONS_FILE = "ERR_OPTION_NOT_ALLOWED_ON_CMDLINE_WITH_ARTIFACT_OPTIONS_FILE";
    public static final String ERR_ARTIFACTS_AS_OPTIONS_IN_ARTIFACT_OPTIONS_FILE = "ERR_ARTIFACTS_AS_OPTIONS_IN_ARTIFACT_OPTIONS_FILE";
    public static final String ERR_TRUEFALSE_OPTION          = "ERR_TRUEFALSE_OPTION";
    public static final String ERR_OPTION_NOT_ALLOWED_AS_DEFAULT = "ERR_OPTION_NOT_ALLOWED_AS_DEFAULT";
    public static final String ERR_OPTION_NOT_ALLOWED_FOR_ARTIFACT = "ERR_OPTION_NOT_ALLOWED_FOR_ARTIFACT";
    public static final String ERR_ARTIFACT_ILLEGAL_TYPE = "ERR_ARTIFACT_ILLEGAL_TYPE";
    public static final String ERR_INCORRECT_NUMBER_OF_ARTIFACT_OPTIONS_SETS = "ERR_INCORRECT_NUMBER_OF_ARTIFACT_OPTIONS_SETS";
    public static final String ERR_DUPLICATE_KEYS_IN_ARTIFACT_OPTIONS_FILE= "ERR_DUPLICATE_KEYS_IN_ARTIFACT_OPTIONS_FILE";
    public static final String ERR_ARTIFACT_TRACKED_WRONG    = "ERR_ARTIFACT_TRACKED_WRONG";
    public static final String ERR_ARTIFACT_OPTIONS_FILE_LINE_STARTS_WITH_DELIMITER = "ERR_ARTIFACT_OPTIONS_FILE_LINE_STARTS_WITH_DELIMITER";
    public static final String ERR_ARTIFACT_ADDED_AS_OPTION  = "ERR_ARTIFACT_ADDED_AS_OPTION";
    public static final String ERR_OPTION_DEPRECATED_AND_NOTDEPRECATED_USED = "ERR_OPTION_DEPRECATED_AND_NOTDEPRECATED_USED";
    public static final String ERR_INVALID_SWITCH_CASE       = "ERR_INVALID_SWITCH_CASE";
    public static final String ERR_UNRECOGNIZED_SWITCH_CASE  = "ERR_UNRECOGNIZED_SWITCH_CASE";
    public static final String ERR_ROOTPKGNAME_REQUIRED      = "ERR_ROOTPKGNAME_REQUIRED";
    public static final String ERR_ARG_ONCE                  = "ERR_ARG_ONCE";
    public static final String ERR_FILE_NOTFND               = "ERR_FILE_NOTFND";
    public static final String ERR_ROOTPATH                  = "ERR_ROOTPATH";
    public static final String ERR_METHOD_NULL_ARG           = "ERR_METHOD_NULL_ARG";
    public static final String ERR_METHOD_INVALID_PARAMTER   = "ERR_METHOD_INVALID_PARAMTER";
    public static final String ERR_TRACE_LEVEL               = "ERR_TRACE_LEVEL";
    public static final String MSG_WARN                      = "MSG_WARN";
    public static final String MSG_OPTIONS_FILE_CONFIGURE_IGNORING_INTERFACE = "MSG_OPTIONS_FILE_CONFIGURE_IGNORING_INTERFACE";
    public static final String MSG_OPTIONS_FILE_GENERATOR_IGNORING_PUREQUERYXML = "MSG_OPTIONS_FILE_GENERATOR_IGNORING_PUREQUERYXML";
    public static final String MSG_OPTIONS_FILE_HOW_ARTIFACT_TYPE_DETERMINED = "MSG_OPTIONS_FILE_HOW_ARTIFACT_TYPE_DETERMINED";
    public static final String MSG_OPTIONS_ERR     = "MSG_OPTIONS_ERR";
    public static final String MSG_OPTIONS_ERR_CMDLINE = "MSG_OPTIONS_ERR_CMDLINE";
    public static final String MSG_OPTIONS_ERR_CMDLINE_AND_DEFAULTOPTIONS = "MSG_OPTIONS_ERR_CMDLINE_AND_DEFAULTOPTIONS";
    public static final String MSG_OPTIONS_ERR_DEFAULTOPTIONS = "MSG_OPTIONS_ERR_DEFAULTOPTIONS";
    public static final String MSG_OPTIONS_ERR_ARTIFACT     = "MSG_OPTIONS_ERR_ARTIFACT";
    public static final String MSG_GEN_SUCC     = "MSG_GEN_SUCC";
    public static final String MSG_GEN_FAIL     = "MSG_GEN_FAIL";
    public static final String MSG_GEN_FAIL2    = "MSG_GEN_FAIL2";
    public static final String MSG_GEN_RESULTS  = "MSG_GEN_RESULTS" ;
    public static final String MSG_GEN_SUCC_COUNT = "MSG_GEN_SUCC_COUNT" ;
    public static final String MSG_GEN_FAIL_COUNT = "MSG_GEN_FAIL_COUNT" ;
    public static final String MSG_GEN_ERR      = "MSG_GEN_ERR" ;
    public static final String MSG_USAGE        = "MSG_USAGE";
    public static final String MSG_USAGE2       = "MSG_USAGE2";
    public static final String MSG_OR           = "MSG_OR";
    public static final String MSG_OPT_ARE      = "MSG_OPT_ARE";
    public static final String ERR_ARTIFACT_OPTIONS_WITH_GENERATOR_OR_CONFIGURE = "ERR_ARTIFACT_OPTIONS_WITH_GENERATOR_OR_CONFIGURE";
    public static final String ERR_BIND_BAD_IMPL_NAME           = "ERR_BIND_BAD_IMPL_NAME" ;
    public static final String MSG_BIND_ERR                     = "MSG_BIND_ERR";
    public static final String MSG_BIND_FAIL                    = "MSG_BIND_FAIL";
    public static final String MSG_BIND_FAIL2                   = "MSG_BIND_FAIL2";
    public static final String MSG_BIND_FAIL_COUNT              = "MSG_BIND_FAIL_COUNT";
    public static final String ERR_BIND_PACKAGENAME             = "ERR_BIND_PACKAGENAME";
    public static final String MSG_BIND_RESULTS                 = "MSG_BIND_RESULTS";
    public static final String MSG_BIND_SEMICOLON               = "MSG_BIND_SEMICOLON";
    public static final String MSG_BIND_SUCC                    = "MSG_BIND_SUCC";
    public static final String MSG_BIND_SUCC_COUNT              = "MSG_BIND_SUCC_COUNT";
    public static final String ERR_BIND_URL                     = "ERR_BIND_URL";
    public static final String MSG_CONFIGURE_ERR                = "MSG_CONFIGURE_ERR";
    public static final String MSG_CONFIGURE_FAIL               = "MSG_CONFIGURE_FAIL";
    public static final String MSG_CONFIGURE_FAIL2              = "MSG_CONFIGURE_FAIL2";
    public static final String MSG_CONFIGURE_FAIL_COUNT         = "MSG_CONFIGURE_FAIL_COUNT";
    public static final String MSG_CONFIGURE_RESULTS            = "MSG_CONFIGURE_RESULTS";
    public static final String MSG_CONFIGURE_SUCC_COUNT         = "MSG_CONFIGURE_SUCC_COUNT";
    public static final String MSG_CONFIGURE_SUCC               = "MSG_CONFIGURE_SUCC";
    
    /**
     * Standalone key, looked up like every other constant here.
     */
    public static final String ERR_BIND_FAIL_FIELD_NOT_FOUND    = "ERR_BIND_FAIL_FIELD_NOT_FOUND";

    // Internal errors and exceptions
    public static final String ERR_PARSE_XML = "ERR_PARSE_XML";
    public static final String ERR_INV_XML = "ERR_INV_XML";
    public static final String ERR_RESOLVE_MET = "ERR_RESOLVE_MET";
    public static final String ERR_UNSUPP_FUNC = "ERR_UNSUPP_FUNC";
    public static final String ERR_UNWRAP = "ERR_UNWRAP";
    
    
    // Bind continuation messages
    public static final String ERR_PERF_BIND = "ERR_PERF_BIND";
    public static final String ERR_PERF_GEN = "ERR_PERF_GEN";
    public static final String ERR_PERF_CONFIGURE = "ERR_PERF_CONFIGURE";
    public static final String ERR_IO_XML = "ERR_IO_XML";
    public static final String ERR_PROP_RQD = "ERR_PROP_RQD";
    
    // License messages    
    public static final String  ERR_BINDER_LICENSE = "ERR_BINDER_LICENSE";
    public static final String  ERR_STATIC_LICENSE = "ERR_STATIC_LICENSE";
    public static final String  ERR_BATCH_LICENSE = "ERR_BATCH_LICENSE";
	
    // runtime messages
    public static final String WARN_BEAN_UPD = "WARN_BEAN_UPD";
    public static final String WARN_BEAN_UPD_GEN = "WARN_BEAN_UPD_GEN";
    
    // errors from deprecated runtime
	public static final String ERR_FILE_NOTFND2 = "ERR_FILE_NOTFND2";
    /**
     * WARN_ keys, like ERR_ and MSG_ keys, are plain bundle keys; getText applies no special
     * handling based on the prefix.
     */
    public static final String WARN_RSMD = "WARN_RSMD";
    public static final String ERR_PREBIND = "ERR_PREBIND";
    public static final String MSG_BIND_XML_BEGIN = "MSG_BIND_XML_BEGIN";
    
    // Profiler and continuation messages
    public static final String	MSG_PROFILER_JCC_CAPTUREMODE = "MSG_PROFILER_JCC_CAPTUREMODE";
    public static final String	MSG_PROFILER_JCC_EXECMODE = "MSG_PROFILER_JCC_EXECMODE";
    public static final String	MSG_PROFILER_JCC_ALLOWDYNSQL = "MSG_PROFILER_JCC_ALLOWDYNSQL";
    public static final String	MSG_PROFILER_JCC_FILENAME = "MSG_PROFILER_JCC_FILENAME";
    public static final String	MSG_PROFILER_JCC_TRACEDEPTH = "MSG_PROFILER_JCC_TRACEDEPTH";
    public static final String	MSG_PROFILER_JCC_MAXNONPARMSQL = "MSG_PROFILER_JCC_MAXNONPARMSQL";
    public static final String	MSG_PROFILER_JCC_CAPTURESTMTBATCH = "MSG_PROFILER_JCC_CAPTURESTMTBATCH";
    public static final String	ERR_STMT_DESC_TAG = "ERR_STMT_DESC_TAG";
    public static final String  ERR_NOT_DURING_BATCH  = "ERR_NOT_DURING_BATCH" ;
    public static final String  ERR_NOT_DURING_BATCH2  = "ERR_NOT_DURING_BATCH2" ;
    public static final String  ERR_UNWRAP_CONN   = "ERR_UNWRAP_CONN" ;
    public static final String  ERR_CONN_CLOSED   = "ERR_CONN_CLOSED" ;
    public static final String  ERR_DURING_CONN_CLOSE  = "ERR_DURING_CONN_CLOSE" ;
    public static final String  ERR_BATCH_NO_STARTBATCH  = "ERR_BATCH_NO_STARTBATCH" ;
    public static final String  ERR_BATCH_INVALID_STMTS  = "ERR_BATCH_INVALID_STMTS" ;
    public static final String  ERR_BATCH_ERROR_EXECUTING  = "ERR_BATCH_ERROR_EXECUTING" ;
    public static final String  ERR_BATCH_ALREADY_IN_BATCH  = "ERR_BATCH_ALREADY_IN_BATCH" ;
    public static final String  ERR_BATCH_UNSUPPORTED_MODE   = "ERR_BATCH_UNSUPPORTED_MODE" ;
    public static final String  ERR_BATCH_NO_STMT   = "ERR_BATCH_NO_STMT" ;
    public static final String  ERR_BATCH_ONLY_DB2    = "ERR_BATCH_ONLY_DB2" ;
    public static final String	MSG_PROFILER_JCC_WARN_SET_STATEMENT = "MSG_PROFILER_JCC_WARN_SET_STATEMENT";
    public static final String	MSG_PROFILER_JCC_WARN_WCO_STATEMENT = "MSG_PROFILER_JCC_WARN_WCO_STATEMENT";
    public static final String	MSG_PROFILER_JCC_WARN_CURSOR_USAGE = "MSG_PROFILER_JCC_WARN_CURSOR_USAGE";
    public static final String	ERR_VAL_ID_MISMATCH = "ERR_VAL_ID_MISMATCH";
    public static final String	ERR_PARM_TYPE_NOT_ONE = "ERR_PARM_TYPE_NOT_ONE";
    public static final String	MSG_PROFILER_JCC_WARN_SQL_LIMIT = "MSG_PROFILER_JCC_WARN_SQL_LIMIT";
    public static final String	MSG_PROFILER_JCC_WARN_DDL_STATEMENT = "MSG_PROFILER_JCC_WARN_DDL_STATEMENT";
    public static final String  MSG_PROFILER_JCC_WARN_ESCAPE_PROCESSING = "MSG_PROFILER_JCC_WARN_ESCAPE_PROCESSING";
    public static final String  MSG_PROFILER_JCC_WARN_NONSTATIC_STATEMENT = "MSG_PROFILER_JCC_WARN_NONSTATIC_STATEMENT";
    public static final String  MSG_PROFILER_NO_BINDABLE_PKG = "MSG_PROFILER_NO_BINDABLE_PKG";
    public static final String	ERR_COLLECTION_NAME_TOO_LARGE = "ERR_COLLECTION_NAME_TOO_LARGE";
    public static final String	ERR_ROOTPKG_NAME_TOO_LARGE = "ERR_ROOTPKG_NAME_TOO_LARGE";
    public static final String  MSG_PROFILER_WARN_STATIC_DDL = "MSG_PROFILER_WARN_STATIC_DDL"; 
    public static final String  ERR_PROFILER_STATEMENT_NULL = "ERR_PROFILER_STATEMENT_NULL";
    public static final String   MSG_PROFILER_ROWSET_NOT_SUPPORTED = "MSG_PROFILER_ROWSET_NOT_SUPPORTED";
    public static final String   MSG_PROFILER_OCC_NOT_SUPPORTED = "MSG_PROFILER_OCC_NOT_SUPPORTED";
    public static final String   ERR_PROFILER_INCOMPAT_TOOLS = "ERR_PROFILER_INCOMPAT_TOOLS"; 
    
    // Bundle lookup with variable number of arguments
    public static String getText(String key, Object... params) {
		// MessageFormat.format parses the bundle text as a pattern and replaces {0}, {1} and so on
		// with params in order, formatting numbers and dates by the default locale. A placeholder
		// with no matching argument is left in the output as written, for example {1} when only
		// one parameter is passed. Single quotes in the bundle text act as quote characters, so a
		// literal apostrophe must appear doubled in the bundle entry.
		try {
			// Only a missing key is caught. A malformed pattern makes MessageFormat throw
			// IllegalArgumentException, and a bundle value that is not a String makes getString
			// throw ClassCastException; both propagate to the caller.
			return MessageFormat.format(bundle.getString(key), params);
		} catch (MissingResourceException e) {
			// Returning the key lets callers always get a non-null string to show; for example
			// getText("ERR_NOENT") with no such entry yields "ERR_NOENT". The parameters are
			// dropped in this case.
			return key;
		}
	}
    
	/**
	 * Breaks str into lines at blanks so that each line holds at most maxLineLengthOrig characters
	 * of text plus one trailing blank, and starts every line, the first included, with the prefix.
	 * A break is written as XmlTags.CRLF followed by the prefix. currPos counts characters placed
	 * on the current line and start marks the first character not yet copied. Example with str "aa
	 * bb cc", width 5 and prefix ">": "aa " gives currPos 3, "bb " fits because 3 + 2 <= 5 and
	 * gives currPos 6, and "cc" then goes to a new line because 2 > 5 - 6, giving ">aa bb " then a
	 * break and ">cc".
	 */
	public static final String getMultiLine ( String str, int maxLineLengthOrig, String prefixOrig ) {
		
    	// Protect against null
    	if ( str == null ) {
    		// A null message yields null rather than an empty or prefix-only string, so callers
    		// must handle null on return.
    		return null;
    	}
    		
    	// Copies of the parameters are used so the defaults below can be applied without
    	// reassigning the arguments.
    	String prefix = prefixOrig;
    	
		// Set defaults for inputs
    	int maxLineLength = maxLineLengthOrig;
    	// A null prefix is treated as no prefix, so lines start directly with text and a break is
    	// just CRLF.
    	if ( prefix == null ) {
    		prefix = "";
    	}
    
    	// Built once here and appended at every line break, so every continuation line gets the
    	// same prefix as the first.
    	String prefixNewline = XmlTags.CRLF + prefix;  		
    	
    	// Initialize
    	StringBuilder sb = new StringBuilder(prefix);
    	// Starts at 0 even though the prefix is already in the buffer: the prefix does not count
    	// toward the line width.
    	int currPos = 0;
    	// Every character before start has already been copied or deliberately skipped; the loop
    	// only moves start forward.
    	int start = 0;
    	
    	// Each pass either copies one word with its blank, or ends a line and leaves start
    	// unchanged. A line is ended only when currPos is above 0, and on the next pass a word
    	// that does not fit from column 0 is taken by the overlong-word branch, so every pass at
    	// column 0 advances start and the loop ends.
    	while ( true ) {
    		
    		// Find blank
    		int blank = str.indexOf( ' ', start );
    		
    		// With no blank left the rest of the string is the last word. The fit test uses its
    		// untrimmed length, leading blanks included, against the room left on the line; room
    		// can be negative because a line may already hold width + 1 characters.
    		if ( blank == -1 ) {
    			// No more blanks: append the rest, on a new line if it does not fit
    			if ( str.length() - start > maxLineLength - currPos ) {
    				// The last word does not fit, so it starts a new prefixed line. With width 5,
    				// currPos 6 and remaining "cc", 2 > -1 sends it here.
    				sb.append( prefixNewline ).append( trimLeft(str.substring( start )) );
    			} else {
    				// The last word fits and is appended to the current line; for an empty str
    				// this appends nothing, so the result is just the prefix.
    				sb.append( trimLeft(str.substring( start )) );
    			}
    			
        		// Done, exit while loop
    			break;
    		} else {
    			// Only at the start of a line can a word be too long for any line; it is placed
    			// alone on its line instead of being split. Example with width 5 and str "abcdefgh
    			// ij": the blank is at 8, 8 > 5, so "abcdefgh " is copied, a break follows, and
    			// "ij" is placed on the next line.
    			if ( currPos == 0 && blank - start > maxLineLength ) {
	    			// Single word too long for a single line, allow it
	    			int end = blank + 1;
	    			// Add word (+ blank)
	    			sb.append( trimLeft( str.substring(start, end) ) );
	    			// Moves past the word and its blank before the break is written, so the next
	    			// pass starts at the following word.
	    			start = end;
	
	    			// Blank not included here because trimLeft is used below
	    			sb.append( prefixNewline );
	    			// The new line is empty, so its count restarts; the blank after the long word
	    			// stays at the end of the previous line and is not counted.
	    			currPos = 0; 
    			} else if ( currPos + (blank - start) <= maxLineLength ) {
	    			// Blank found and we have room for the word (+ blank) after it
	    			int end = blank + 1;
	    			// Add word (+ blank)
	    			currPos += (end - start);
	    			// The length test above omits the blank, so a word of exactly the remaining
	    			// room still fits and the line then holds width + 1 characters with its
	    			// trailing blank. currPos still counts any leading blanks that trimLeft drops,
	    			// so runs of blanks shorten the room left on a line.
	    			sb.append( trimLeft( str.substring(start, end) ) );
	    			// Advancing past the blank is what lets indexOf find the next blank rather
	    			// than this one.
	    			start = end;
	    		} else {
	    			// Blank found and we don't have room for whole word

	    			// End this line
	    			sb.append( prefixNewline );
	    			// The word is not copied here: start stays put, so the next pass retries the
	    			// same word on a fresh line where currPos is 0.
	    			currPos = 0;
	    		} 
    		}
    		
    		// Check if we are done
    		if ( start >= str.length() ) {
    			// Stops when the string ends in a blank, before another pass that would find no
    			// blank. Without this, "aaaaa " with width 5 would end with currPos 6, and that
    			// pass would compare 0 > -1 and add an empty prefixed line at the end.
    			break;
    		}
    	} 
    	
    	// Return result
    	return sb.toString();
	}

	// trimLeft: remove only leading blanks
	private static String trimLeft ( String str ) {

		// Null in gives null out; getMultiLine never passes null, since it only passes substrings.
		if ( str == null ) {
			return null;
		}
		
		// Fast path: a string that does not start with a blank is returned as is, with no new
		// substring.
		if ( !str.startsWith( " ") ) {
			return str;
		}
		
		int idx;
		// Stops at the first non-blank character. Only the space character is removed, not tabs or
		// other whitespace, which is narrower than String.trim. If every character is a blank, idx
		// ends equal to the length.
		for ( idx=0; idx < str.length(); idx++ ) {
			if ( str.charAt(idx) != ' ' ) {
				break;
			}
		}
		
		// For an all-blank string idx equals the length, so the result is an empty string;
		// getMultiLine then appends nothing for that chunk.
		return str.substring(idx);
	}
}
