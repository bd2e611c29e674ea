package com.elrilor.mercure.smart;

/**
 * Parameters and constants
 * 
 */
public class Config {

	// informations list pagination
	public static final int INFORMATIONS_PAGE_SIZE = 20;
	// alarm list pagination
	public static final int ALARMS_PAGE_SIZE = 1000;
	// pagination threshold. When the user is reading this number from the end, we get more items
	public static final int PAGINATION_THRESHOLD = 2;

	public static final int TIMEOUT_CONNECTION = 10000;
	public static final int TIMEOUT_SOCKET = 30000;

	// delay before automatic logout
	public static final int LOGOUT_DELAY = 120000;
	
	public static final String[] ALARM_STATE_FILTER = new String[] { "0", "1", "2", "4" };
	/**
	 * The acknowledgement refresh delay is thirty times shorter than the polling delay: 1000
	 * against 30000.
	 */
	public static final int ALARM_ACK_REFRESH_DELAY = 1000;
	public static final int ALARM_POLLING_DELAY = 30000;

	// station filter value meaning all stations
	public static final int ALARM_STATION_ID_FILTER_ALL = -1;

	// rights
	public static final int USER_RIGHT_ACK = 0;
	/**
	 * Model keeps only userCanAck and userCanSetValue flags; the maintenance right has no matching
	 * flag there.
	 */
	public static final int USER_RIGHT_MAINTENANCE = 1;
	public static final int USER_RIGHT_SETDATAVALUE = 2;

	// ERROR CODES
	/***********************************
	 ***** GLOBAL ERRORS
	 ***********************************/
	// could not parse the JSON data (unexpected format)
	public static final int ERROR_JSON = 10002;
	// connection timeout
	public static final int ERROR_TIMEOUT = 10001;
	/**
	 * Codes from 10000 upward are set by the app itself, not by the server; keep server codes
	 * below this range so the two never collide.
	 */
	public static final int ERROR_UNSPECIFIED = 10000;

	// An invalid application id was used to execute a webservice.
	public static final int ERR_APPLICATION_NOT_AVAILABLE = 1;
	/***********************************
	 ***** SESSION ERRORS
	 ***********************************/
	// an non identified user tried to query a webservice
	public static final int ERR_USER_NOT_CONNECTED = 2;

	/***********************************
	 ***** CONNECTION ERRORS
	 ***********************************/
	// wrong login and/or password.
	public static final int ERR_CONNECT_BAD_CREDENTIALS = 513;
	// maximum number of connected users reached
	public static final int ERR_CONNECT_MAX_USERS_REACHED = 514;
	// connection failed
	public static final int ERR_CONNECT_FAILED = 515;
	// The user is already connected
	public static final int ERR_CONNECT_USER_ALREADY_CONNECTED = 516;
	// disconnection failed. The user is !not! disconnected
	public static final int ERR_DISCONNECT_FAILED = 518;
	// synoptic not found
	public static final int ERR_CONNECT_SYNOPTIC_NOT_FOUND = 520;
	// Failed in getting user 's starting station. May be due to synoptics.xml
	// that could not be parsed
	public static final int ERR_GET_START_STATION_FAILED = 522;

	/***********************************
	 ***** GET STATIONS LIST
	 ***********************************/
	// post parameters not correctly set
	public static final int ERR_GET_STATIONS_LIST_FAILED = 0x0103;

	/***********************************
	 ***** GET INFORMATIONS LIST
	 ***********************************/
	// requested station not found
	public static final int ERR_GET_INFOS_LIST_STATION_NOT_FOUND = 0x0301;
	// post parameters not correctly set
	public static final int ERR_GET_INFOS_LIST_FAILED = 0x0303;
	// unauthorized to get informations list for this station
	public static final int ERR_GET_INFOS_LIST_STATION_UNAUTHORIZED = 0x0304;

	/***********************************
	 ***** REFRESH STATION
	 ***********************************/
	public static final int ERR_REFRESH_STATION_UNKNOWNSTATION = 0x0110; // 272 
	/**
	 * Server codes share a high byte per call: 0x01xx stations, 0x02xx connection (513 is 0x0201),
	 * 0x03xx informations, 0x05xx alarms, 0x0bxx application parameters.
	 */
	public static final int ERR_REFRESH_STATION_STATIONISNOTQUERYABLE = 0x0111; // 273 
	public static final int ERR_REFRESH_STATION_STATIONQUERYING = 0x0112; // 274 
	public static final int ERR_REFRESH_STATION_UNAUTHORIZEDSTATION = 0x0113; // 275
	public static final int ERR_REFRESH_STATION_UNAUTHORIZEDQUERYING = 0x0117; // 279

	/***********************************
	 ***** GET ALARMS LIST
	 ***********************************/
	public static final int ERR_GET_ALARMS_LIST_FAILED = 0x0503;

	/***********************************
	 ***** GET ALARM ACKNOWLDGMENT
	 ***********************************/
	// get alarm could not acknowledgment the alarm.
	public static final int ERR_ACQUIT_ALARM_ACQUIT_UNAUTHORIZED = 0x0501;
	// alarm not found.
	public static final int ERR_ACQUIT_ALARM_ALARM_NOT_FOUND = 0x0505;
	// put alarm could not acknowledgment the acknowledgable alarm.
	public static final int ERR_ACQUIT_ALARM_ALARM_UNAUTHORIZED = 0x0507;
	// alarms acknowledgement request failed.
	public static final int ERR_ACQUIT_ALARM_FAILED = 0x0508;

	/***********************************
	 ***** GET APPLICATION PARAMETERS
	 ***********************************/
	public static final int ERR_GET_APPLICATION_PARAMETERS_FAILED = 0x0b01;
	/**
	 * By its 0x05 high byte this code, 1392 in decimal, belongs with the alarm codes even though
	 * it follows the application parameters heading.
	 */
	public static final int ERR_GET_ALARMS_COUNT_FAILED = 0x0570;
	/**
	 * 0x0515 is 1301 in decimal and also falls in the alarm group.
	 */
	public static final int ERR_ACQUIT_ALL_ALARMS_FAILED = 0x0515;
}
