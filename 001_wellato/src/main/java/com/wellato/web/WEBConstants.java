/*
 * Shared string constants for the web layer: request parameter and attribute names, markup
 * identifiers and their short aliases, alert and event names, session-manager codes, form types
 * and startup keys. Fields declared in an interface are implicitly public, static and final, so
 * the modifiers here are redundant, and a class that implements the interface can use the names
 * unqualified. All values are plain strings matched with equals, and two pairs of names share one
 * value.
 */
package com.wellato.web;

public interface WEBConstants {

    /**
     * Ends with a slash, so concatenating it with LUA_SCRIPT_NAME gives
     * "/WEB-INF/scripts/webluascript.o".
     */
    public static final String LUA_SCRIPT_FOLDER = "/WEB-INF/scripts/";
    public static final String LUA_SCRIPT_NAME = "webluascript.o";

    public static final String APP_LOGICAL_MODEL = "applogicalmodel";
    public static final String APP_FUNCTIONS = "appfunctions";
    public static final String EVENT = "event";
    public static final String FORM_ID = "formid";
    public static final String ROW_ID = "rowid";
	public static final String APP_ID = "appid";

    public static final String GRID_VIEW = "gridview";
    public static final String GRID_DETAIL_VIEW = "detailview";
    public static final String GRID_SUMMARY_VIEW = "summaryview";
    public static final String GRID_ID = "grid";
    public static final String GRID_BACK_VIEW = "gridback"; 


    public static final String XHTML_MARKUP = "xhtml";
    public static final String XHTML_BASICJS_MARKUP = "bjs";
    public static final String XHTML_BB5_MARKUP = "bb5";
    public static final String WINDOWS_MARKUP = "win";
    public static final String WML_MARKUP = "wml";
    public static final String IPHONE_MARKUP = "iphone";
    public static final String ANDROID_MARKUP = "android";
    /**
     * Same value as BB_NONTOUCH_MARKUP, so a check on the value cannot tell the two apart.
     */
    public static final String BB_MARKUP = "bb";
    public static final String PALM_MARKUP = "palm";
    public static final String NTH_MARKUP = "nth";
    public static final String OPERA_MOBILE_MARKUP = "operamobile";
    public static final String ADVIE_MARKUP = "advie";
    /**
     * Shares "bb" with BB_MARKUP.
     */
    public static final String BB_NONTOUCH_MARKUP = "bb";
    public static final String PREFERRED_ML = "preferredml";
    public static final String GRID_SELECTED_ROW_UPDATE = "updaterow";

    /**
     * Single-letter aliases sit beside the full markup names above. "x" and "xhtml" are different
     * strings, so code matching one does not match the other.
     */
    public static final String ML = "ml";
    public static final String XHTML_MARKUP_ALIAS = "x";
    public static final String WML_MARKUP_ALIAS = "w";
    public static final String IPHONE_MARKUP_ALIAS = "i";

    /**
     * Mixed-case values, unlike most keys here, so they must be matched with the same case.
     */
    public static final String REQUEST_ID = "requestID";
    public static final String USER_IDENTIFICATION_ID = "userIdentificationID";
    
    //midial Tabs	
    public static final String TAB_EVENT = "tabevent";
    public static final String SELECTED_TAB = "tabview";

    public static final String ERROR_ALERT_TYPE = "error";
    public static final String INFO_ALERT_TYPE = "info";
    public static final String CONFIRM_ALERT_TYPE =  "confirmation";
    public static final String WEB_EXECUTION_CONTEXT = "execcontext";
    public static final String APP_START_UP = "startup";
    public static final String TRANS_WEB_ALERT = "webalert";
    
    //stores forms history in a delimited list.
    public static final String USER_PAGE_HISTORY = "history";
    public static final String CATEGORY = "cat";
    public static final String XHTML_MEDIUM = "medium";
    public static final String XHTML_SMALL = "small";
    public static final String XHTML_LARGE = "large";

    public static final String NON_SECURE_PORT = "nonsecureport";
    public static final String SECURE_CALL = "securecall";

    public static final String HTTP_PORT = "httpport";
    public static final String HTTPS_PORT = "httpsport";
    public static final String APP_SERVLET_NAME = "servletname";

    //Node related variables
    public static final String EXTERNAL_URL = "externalurl";
    public static final String NODE = "node";
    public static final String NEW_WINDOW_URL = "newwindowurl";
    public static final String PREVIOUS_FORM = "previousform"; 
    /**
     * A different string from PREVIOUS_FORM: "pfi" against "previousform".
     */
    public static final String PREVIOUS_FORM_ID = "pfi";

    public static final String THINCLIENT_PROPERTIES = "THINCLIENT.PROERTIES";
    public static final String KONY_APP_CONFIG = "konyappconfig";

    /**
     * Session-manager codes as one-character strings, so "01" or " 1" match neither under equals.
     */
    public static final String HTTP_SESSION_MANAGER = "1";
    public static final String KONY_SESSION_MANAGER = "0";
    public static final String APP_LUA_INSTANCE = "applua";
    public static final String NEW_PAGE = "np";	
    public static final String THEME = "theme";	
    public static final String THEME_URL = "themeurl";
    public static final String CURRENT_FORM_ID = "cfi";
    public static final String TOKEN_KEY = "tokenkey";

    /**
     * The two RESPONSE_TYPE values below are two-character strings, so the leading zero is part of
     * the value and "1" does not equal "01".
     */
    public static final String RESPONSE_TYPE = "rtype";
    public static final String TARGET_WIDGET_TYPE = "wttype";
    public static final String WIDGET_ID = "wid";
    public static final String RESPONSE_TYPE_ML = "00";
    public static final String RESPONSE_TYPE_JSON = "01";
    /**
     * Ends with a dot, so appending a name to it gives a dotted key of the form app.<name>.
     */
    public static final String APP_START = "app.";
    public static final String GO_EVENT_SOURCE = "goeventsrc";
    public static final String MIDDLEWARE_COOKIE = "mwcookie";	
    public static final String DEFAULT_DEVICE_ID = "2";	
    
    public static final String KONY_SECURE_KEY = "stpp";			
    public static final String APP_MENU_MORE = "appmenumore";	
    public static final String APP_MENU_MORE_JSP = "appmenusegui";	
    public static final String WIDGET_SERVICE = "widgetservice";
    public static final String KONY_DEEP_LINK = "kdeeplink";      
    /**
     * A different string from WIDGET_SERVICE: "kws" against "widgetservice".
     */
    public static final String KONY_WIDGET_SERVICE = "kws";
    public static final String KONY_INVALIDATE_PREVIOUS_SESSION = "kinvalidate";
    public static final String APP_LOCALES="applocales";
    //Short cut for KCG/Message Resource
    public static final String MESSAGE_RESOURCE_CONFIG="com.wellato.web.resource";
    /**
     * Begins with a dot, so appending it to another string yields a dotted name ending in
     * .MESSAGE.RESOURCE.
     */
    public static final String MESSAGE_RESOURCE= ".MESSAGE.RESOURCE";
    
    public static final String POPUP = "konypopup";
    public static final String IMAGE_CAT = "imagecat";
    
    //added for IdleTimeOutEvent 
    public static final String IDLE_TIME_OUT_EVENT = "konyidleevent";
    //added for toggle switch Event
    public static final String TOGGLE_SWITCH_EVENT = "konyswitchevent";
    public static final String PREVIOUS_REQ_TIME = "previousreqtime";//used as part of IdleTimeOut event processing, this attribute is used to see the timestamp when the event had been last fired on the client
    public static final String CACHE_ID = "cacheid";
    /**
     * Mixed-case values, pageID and deviceID, which must be matched case-exactly.
     */
    public static final String PAGE_ID = "pageID";
    public static final String DEVICE_ID = "deviceID";
    
    public static final String SESSION_TYPE_STR = "session_type";
    
    /**
     * Alert confirmation names. ALERT_HAS_EVENT has no underscores, unlike the three others.
     */
    public static final String ALERT_YES_EVENT = "alert_confirm_yes";
    public static final String ALERT_NO_EVENT = "alert_confirm_no";
    public static final String RESPONSE_ACTION_TYPE = "response_action_type";
    public static final String ALERT_HAS_EVENT = "alerthasevent";
    
    public static final String BROWSER_BACK_FORM = "browser_back_formid";
    /**
     * The value extends BROWSER_BACK_FORM's value with "_from_history", so a startsWith check on
     * the shorter one also matches this one.
     */
    public static final String BROWSER_BACK_FORM_FROM_HISTORY = "browser_back_formid_from_history";
    
    public static final String JSP_BASE_DIR = "jsp_base";
    public static final String MODE = "mode";
    
    /**
     * Cookie name. Like KONY_HISTORY_INFO, it starts with an underscore.
     */
    public static final String KONY_HISTORY_COOKIE = "_KHC";
    //Used for History
    public static final String KONY_HISTORY_INFO = "_kony_history_info";
    
    public static final String AJAX = "ajax";
    
    public static final String KONY_SCHEMA_CHANGE = "KCOLSC";
    
    public static final String KONY_EXPIRED_SESSION = "KCOLIS";
    
    public static final String USER_AGENT = "useragent";
    
    /**
     * The dot is part of the key.
     */
    public static final String EXPIRE_SESSION = "expire.session";    
    //Thin client fallback identifier
    public static final String TC_FALLBACK_IDENTIFIER="konyua";
    
    public static final String KRF_ID = "krfid";
    /**
     * Upper-case values equal to their own names, unlike most constants here.
     */
    public static final String SECURE_TRANSACTION = "SECURE_TRANSACTION";
    public static final String LEVEL = "LEVEL";
    
    // Hybrid Mobile Framework start
    public static final String KONY_HYBRID = "khybrid";
    public static final String HYBRID_PARAMS = "hybridparams";
    public static final String HYBRID_FUNCTION = "hybridfunction";
    public static final String HYBRID_TO_NATIVE = "hyd2nat";
    /**
     * Form type values are strings, so "2.0" does not equal "2" and "1.0" does not equal "1".
     */
    public static final String FORM_TYPE_NATIVE = "0";
    public static final String FORM_TYPE_STATIC = "1.0";
    public static final String FORM_TYPE_DYNAMIC = "2.0"; 
    // Hybrid Mobile Framework End

	// Stateless Web App Starts
    // Query string parameters
    public static final String APPMODE = "appmode";
    public static final String SPA = "spa";
    public static final String DEVICE_DETAILS = "deviceDetails";
    
    /**
     * Dotted keys. The short names that follow are separate values.
     */
    public static final String KONY_APP_INITI_ENENTS = "kony.app.initializationevents";
    public static final String KONY_APP_PREAPPINIT = "preappinit";
    public static final String KONY_APP_INIT_THIN_CLIENT = "initThinClient";
    public static final String KONY_APP_INIT = "init";
    public static final String KONY_APP_POST_APP_INIT = "postappinit";
    public static final String KONY_APP_SERVICE = "appservice";
    /**
     * A different string from KONY_DEEP_LINK: "deeplink" against "kdeeplink".
     */
    public static final String KONY_APP_DEEPLINK = "deeplink";
    public static final String KONY_APP_INITI_SETDEEPLINK = "kony.app.initialization.setdeeplink";
    public static final String KONY_APP_SHOW_STARTUP_FORM = "showstartupform";
    //Startup related conditional blocks
    public static final String KONY_APP_UI_STATE = "uiState";    
	
    //json style tree attributes 
    public static final String CHILDREN = "children";
	
    /**
     * Includes the leading dot, so "home" followed by JSP_EXTENSION gives "home.jsp".
     */
    public static final String JSP_EXTENSION = ".jsp";
	
    public static final String HIDDEN_FIELDS = "hiddenfields";
    public static final String FORM_HEADERS = "headers";
    public static final String FORM_FOOTERS = "footers";	
    /**
     * Upper-case values equal to their own names, unlike FORM_HEADERS and FORM_FOOTERS above.
     */
    public static final String FORM_HEADER_ID = "FORM_HEADER_ID";
    public static final String FORM_FOOTER_ID = "FORM_FOOTER_ID";	


    //Image path variables used by xhtml templates 
    public static final String IMAGE_PATH = "IMAGE_PATH";
    /**
     * Like IMAGE_PATH, these values equal their own names.
     */
    public static final String APP_PATH = "APP_PATH";
    public static final String NO_SCRIPT_MSG = "NO_SCRIPT_MSG";

    public static final String ENABLED = "enabled";	

    // CLOUD_ATYPE
    public final static String CLOUD_ATYPE_SPA = "spa";
    public final static String CLOUD_ATYPE_MOBILEWEB = "mobileweb";
    public final static String CLOUD_ATYPE_DESKTOP = "desktop";
	/**
	 * "desktopweb" differs from CLOUD_ATYPE_DESKTOP's "desktop", so an equals check on one does
	 * not match the other.
	 */
	public final static String DESKTOPWEB = "desktopweb";
    
}
