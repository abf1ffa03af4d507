/*
 * Collects the JSON key names used in SDK server messages as string constants, so writers and
 * readers spell each key the same way. Within these files ConfigResponse reads STATE, CODE, MSG,
 * UPDATE_FREQ, ID and DATA from a reply, and RequestParams writes ID and DATA into a request.
 */
package cn.uc.gamesdk.http;

public class ParamKeys {

	public static final String LOGIN_URL = "loginUrl";
	public static final String PASSWORD = "password";

	public static final String
		UA = "ua",
		RESULT = "result",
		PAY_KEY = "payKey",
		DOWN_URL = "downUrl",
		NBR = "nbr",
		ENTRY = "entry",
		ACTION = "action",
		DOWN_KEY = "downKey",
		OPEN_TEST_GAME = "openTestGame",
		REFER_URL = "referUrl";

	public static final String DELAY_DOWN = "delayDown";
	public static final String DELAY_LOGIN = "delayLogin";
	public static final String SID = "sid";
	public static final String IS_ALPHA = "isAlpha";
	public static final String UCID = "ucid";

	/**
	 * STATE names the nested reply object that holds code, msg and updateFreq, while ID and DATA
	 * are read from the top level.
	 */
	public static final String
		STATE = "state",
		NICK_NAME = "nickName",
		MOBI = "mobi",
		EMAIL = "email",
		GAME_NAME = "gameName";

	public static final String FILES = "files";
	public static final String FILE = "file";
	public static final String HOST_DEBUG = "host_debug";

	public static final String CERT_DATA = "certData";

	public static final String VERSION = "ver";
	public static final String SIZE = "size";
	public static final String LOG = "log";
	public static final String URL = "url";

	public static final String UPLOAD = "upload";

	public static final String SCOPE = "scope";

	public static final String PAY_KEY_EXPIRE = "payKeyExpire";

	/**
	 * DATA is written as "" in a request when no payload is set, and read from a reply with get,
	 * so its value may be any JSON type.
	 */
	public static final String DATA = "data";

	public static final String PROJECT_NBR = "projectNbr";
	public static final String P_ID = "pId";

	public static final String GRADE = "grade";

	public static final String SERVICE_ORDER_ID = "orderId";

	public static final String CMB_INFO = "cmbInfo";
	public static final String MESSAGE = "message";
	public static final String STATUS = "status";

	public static final String VALID_FROM = "validFrom";
	public static final String VALID_TO = "validTo";

	public static final String TOTAL_COUNT = "totalCount";
	public static final String FRIENDS = "friends";
	public static final String UIDS = "uids";

	/**
	 * RequestParams fills ID with the request timestamp in milliseconds, and ConfigResponse reads
	 * the reply's id with getLong.
	 */
	public static final String CODE = "code";
	public static final String ID = "id";
	public static final String MSG = "msg";
	/**
	 * Same string as STATUS, so both constants address one key.
	 */
	public static final String STATUS_ALT = "status";
	public static final String SI = "si";


	public static final String NODES = "nodes";
	public static final String PRIVS = "privs";
	public static final String ENJOY = "enjoy";


    public static final String CONTENT = "content";
    public static final String TIMEOUT = "timeout";
    
    /**
     * ConfigResponse reads this with optInt, so a reply without it gives 0.
     */
    public static final String UPDATE_FREQ = "updateFreq";
    
    public static final String PAY_URL = "payUrl";
    
    /**
     * Same string as MSG; either constant reads the same field.
     */
    public static final String MSG_ALT = "msg";
    
    public static final String CLIENT_CONFIG = "clientConfig";
    
    public static final String API_LIMIT_PERIOD = "apiLimitPeriod";
    public static final String API_LIMIT_COUNT = "apiLimitCount";
    
    public static final String TRUST_DOMAIN = "trustDomain";
    public static final String APP_CACHE = "appCache";
    public static final String HOST = "host";
    public static final String LEVEL = "level";
    

    public static final String GET_TIPS_INFO_TIME = "getTipsInfoTime";
	public static final String FIRST_TIPS_DISPLAY_TIME = "firstTipsDispalyTime";
	public static final String TIPS_SHOW_BLANK_PERIOD = "tipsShowBlankPeriod";
	public static final String LOG_TYPE = "logType";
	public static final String DEBUG_MODE = "debugMode";
}
