/*
 * Shared string keys and integer codes, with no behavior. The string groups cover thermostat
 * elements, many with separate plain or _read and _write forms, plus IZ2 zone variants, schedule
 * and vacation fields, accessory alerts with reset_ counterparts, and broadcast and notification
 * names. The integer groups are enumerations that all start their "unset" member at -1000,
 * followed by poll intervals, timing and setpoint bounds. ADNotificationCenter uses
 * NOTIFICATION_AWL_CLIENT as both action and extra key, and WFIUICommon compares values against
 * kStatUnsetInt and the STAT_MODE codes.
 */
package com.lanvovio.symphony.classes;

public class WFIConstants {

    /**
     * These flags and every other primitive or String constant here are compile-time constants, so
     * other classes inline their values; change one and recompile its users.
     */
    public static final boolean LOG_REQUEST = false;
    public static final boolean LOG_RESPONSE = true;

	////////////////////////////////////////////////
	//	AWL Elements
	////////////////////////////////////////////////

	public static final String PERM_HOLD = "permanenthold";

	/**
	 * Plain keys with no _read or _write suffix sit beside suffixed pairs such as FAN_MODE_READ
	 * and FAN_MODE_WRITE, so pick the form matching the direction of the exchange.
	 */
	public static final String CURRENT_MODE = "modeofoperation";
	public static final String AUX_POWER_READ = "auxpower";
	public static final String COMPRESSOR_POWER_READ = "compressorpower";
	public static final String LOOP_POWER_READ = "looppumppower";
	public static final String FAN_POWER_READ = "fanpower";
	public static final String TANK_TEMP = "tstatroomtemp";

	public static final String LOCKOUT_READ = "lockedout";
	public static final String FAULT_READ = "lockoutstatus";
	public static final String FAULT_CODE_READ = "lockoutstatuscode";
	public static final String HOME_AUTOMATION_ALARM_1 = "homeautomationalarm1";
	public static final String HOME_AUTOMATION_ALARM_2 = "homeautomationalarm2";

	public static final String COMPRESSOR_SPEED = "actualcompressorspeed";
	public static final String CURRENT_FAN = "fancurrent";

	public static final String FAN_MODE_READ = "fanmode_read";
	public static final String COOL_SETPOINT_READ = "coolingsp_read";
	public static final String HEAT_SETPOINT_READ = "heatingsp_read";

	public static final String FAN_MODE_WRITE = "fanmode_write";
	public static final String SCHEDULE_MODE_WRITE = "tstatmode_write";
	public static final String MODE = "activemode";
	public static final String MODE_WRITE = "activemode_write";

	public static final String HUMIDITY = "humidity";
	public static final String OUTDOOR_AIR = "outdoorair";

	public static final String FAN_ECM_SPEED = "currentecmspeed";

	public static final String SCHEDULE_MODE_READ = "tstatmode";
	public static final String INT_FAN_ON_READ = "intertimeon_read";
	public static final String INT_FAN_OFF_READ = "intertimeoff_read";

	public static final String VACATION_HOLD = "vacationhold";
	public static final String VACATION_START_READ = "vacationmode_start";
	public static final String VACATION_END_READ = "vacationmode_end";
	public static final String VACATION_SETTINGS_READ = "vacationmode_settings";

	public static final String VACATION_START_WRITE = "vacationmode_start_write";
	public static final String VACATION_END_WRITE = "vacationmode_end_write";
	public static final String VACATION_SETTINGS_WRITE = "vacationmode_settings_write";

	public static final String COOL_SETPOINT_WRITE = "coolingsp_write";
	public static final String HEAT_SETPOINT_WRITE = "heatingsp_write";
	/**
	 * The constant name is referenced as spelled by VACATION_INT_TIME_ON, so a rename must update
	 * both.
	 */
	public static final String SCHEUDLE_INT_TIME_ON = "intertimeon";
	public static final String FAN_INT_ON_WRITE = "intertimeon_write";
	public static final String FAN_INT_OFF_WRITE = "intertimeoff_write";
	public static final String PERM_OVERRIDE_WRITE = "permanenthold_write";
	public static final String CANCEL_VACATION_HOLD = "cancel_vacation_hold";
	public static final String CANCEL_TEMP_OVERRIDE = "cancel_temp_override";
	public static final String CANCEL_PERM_OVERRIDE = "cancel_perm_override";

	/**
	 * IZ2 keys differ from their non-IZ2 counterparts; HUMIDITY and HUMIDITY_IZ2 are separate
	 * strings, not interchangeable.
	 */
	public static final String HUMIDITY_IZ2 = "iz2_humidity";
	public static final String OUTDOOR_AIR_IZ2 = "iz2_outdoor_airtemp";
	public static final String T_STAT_TYPE = "awltstattype";
	public static final String HEAT_SETPOINT_HYDRO_READ = "tstatheatingsetpoint";
	public static final String COOL_SETPOINT_HYDRO_READ = "tstatcoolingsetpoint";
	public static final String TEMP_OVERRIDE = "temporaryoverride";
	public static final String TOTAL_POWER_READ = "totalunitpower";
	public static final String OUTDOOR_AIR_HYDRO = "tstatoutdoorairtemp";
	public static final String ROOM_TEMP = "roomtemp";
	public static final String BLOWER_TYPE = "blowertype";

	public static final String GROUP_ACTIVE_SETTINGS = "activesettings";

	////////////////////////////////////////////////
	//	IZ2 Elements 
	////////////////////////////////////////////////

	public static final String IZ2ZONE_MODE_DAMPER_STATUS = "iz2_zone_mode_damper_status";
	/**
	 * The start, end and settings keys hardcode zone 1 with the "iz2_z1_" prefix. kIZ2PrefixFormat
	 * yields the same shape when given zone 1.
	 */
	public static final String VACATION_HOLD_IZ2 = "vacation_hold_status";
	public static final String VACATION_START_READ_IZ2 = "iz2_z1_vacationmode_start";
	public static final String VACATION_END_READ_IZ2 = "iz2_z1_vacationmode_end";
	public static final String VACATION_SETTINGS_READ_IZ2 = "iz2_z1_vacationmode_settings";

	public static final String VACATION_START_WRITE_IZ2 = "iz2_z1_vacationmode_start_write";
	public static final String VACATION_END_WRITE_IZ2 = "iz2_z1_vacationmode_end_write";
	public static final String VACATION_SETTINGS_WRITE_IZ2 = "iz2_z1_vacationmode_settings_write";

	/**
	 * Distinct from TEMP_OVERRIDE: the IZ2 form is "temp_override", the other "temporaryoverride".
	 */
	public static final String TEMP_OVERRIDE_IZ2 = "temp_override";

	public static final String OUTDOOR_AIR_IZ2_SETTINGS = "iz2_temp_offsets_sensor_settings";
	public static final String OUTDOOR_AIR_SETTINGS = "temp_offsets_sensor_settings";
	
	/**
	 * Holds the same string as ACCESSORY_ALERTS_IZ2_Write, so either name addresses the same key.
	 */
	public static final String IZ2_RESET_FLAGS = "iz2_reset_flags";
	public static final String ZONE_COUNT = "iz2_max_zones";
	
	////////////////////////////////////////////////
	//	Stat Type Constants 
	////////////////////////////////////////////////

	public static final int kStatUnsetInt = -1000;
	/**
	 * Same -1000 as kStatUnsetInt, so a double read from an unset int still equals this sentinel.
	 */
	public static final double kStatUnsetDev = -1000;
	
	public static final String kIZ2Prefix = "iz2_z";
	/**
	 * Worked example: String.format(kIZ2PrefixFormat, 1, "vacationmode_start") gives
	 * "iz2_z1_vacationmode_start", equal to VACATION_START_READ_IZ2. kIZ2Prefix is the leading
	 * part of every such result.
	 */
	public static final String kIZ2PrefixFormat = "iz2_z%d_%s";
	

	/**
	 * Each enumeration below sets UNSET to the -1000 sentinel and numbers its real values from 0
	 * upward.
	 */
	public static final int STAT_MODE_UNSET = kStatUnsetInt;
	public static final int STAT_MODE_OFF = 0;
	public static final int STAT_MODE_AUTO = 1;
	public static final int STAT_MODE_COOL = 2;
	public static final int STAT_MODE_HEAT= 3;
	/**
	 * Modes run 0 to 4. WFIUICommon shows the cool house image for 2 and 3 and the heat image for
	 * 4 through 8.
	 */
	public static final int STAT_MODE_EMHT= 4;
	
	public static final int SCHEDULE_MODE_UNSET = kStatUnsetInt;
	public static final int SCHEDULE_MODE_MANUAL = 0;
	public static final int SCHEDULE_MODE_SCHEDULE_2 = 1;
	public static final int SCHEDULE_MODE_SCHEDULE_4 = 2;
	
	
	public static final int FAN_MODE_UNSET = kStatUnsetInt;
	public static final int FAN_MODE_AUTO = 0;
	/**
	 * Fan modes are 0 to 2, with intermittent using the INT_ on/off bounds below.
	 */
	public static final int FAN_MODE_CONITNUOUS = 1;
	public static final int FAN_MODE_INTERMITTENT = 2;
	
	public static final int STAT_TYPE_UNSET = kStatUnsetInt;
	public static final int STAT_TYPE_UNKNOWN = 0;
	public static final int STAT_TYPE_TPCM32U03 = 1;
	public static final int STAT_TYPE_TPCM32U04 = 2;
	public static final int STAT_TYPE_TPCC32U01 = 3;
	/**
	 * These codes are not contiguous: 4 is absent, IZ2 is 5 and hydro is 21. Compare against the
	 * named constants rather than testing ranges.
	 */
	public static final int STAT_TYPE_IZ2 = 5;
	public static final int STAT_TYPE_HYDRO = 21;
	
	public static final int SENSOR_TYPE_UNSET = kStatUnsetInt;
	/**
	 * Sensor types run 0 to 3, where 0 means no sensor rather than unset.
	 */
	public static final int SENSOR_TYPE_NONE = 0;
	public static final int SENSOR_TYPE_OUTDOOR = 1;
	public static final int SENSOR_TYPE_AVERAGE = 2;
	public static final int SENSOR_TYPE_REMOTE = 3;

	public static final int BLOWER_TYPE_UNSET = kStatUnsetInt;
	public static final int BLOWER_TYPE_PSC = 0;
	public static final int BLOWER_TYPE_ECM = 1;

	public static final int ABC_TYPE_UNSET = kStatUnsetInt;
	/**
	 * ABC types run 0 to 5, with 0 as the unknown value and -1000 as unset.
	 */
	public static final int ABC_TYPE_UKNWON = 0;
	public static final int ABC_TYPE_SINGLE_SPEED = 1;
	public static final int ABC_TYPE_DUAL_SPEED = 2;
	public static final int ABC_TYPE_VARIABLE_SPEED = 3;
	public static final int ABC_TYPE_WATER_TO_WATER = 4;
	public static final int ABC_TYPE_OPTI_HEAT = 5;

	////////////////////////////////////////////////
	//	Schedule Elements 
	////////////////////////////////////////////////

	public static final String SCHEDULE_CHANGE = "schedule_change";
	/**
	 * Unsuffixed field keys shared by schedule entries; the vacation constants below point at the
	 * same strings.
	 */
	public static final String SCHEDULE_START_TIME_MIN = "starttime";
	public static final String SCHEDULE_HEATING_SP = "heatingsp";
	public static final String SCHEDULE_COOLING_SP = "coolingsp";
	public static final String SCHEDULE_FAN_MODE = "fanmode";
	public static final String SCHEDULE_INT_TIME_OFF = "intertimeoff";

	////////////////////////////////////////////////
	//	Vacation Constants 
	////////////////////////////////////////////////

	public static final String VACATION_HEATING_SP = SCHEDULE_HEATING_SP;
	/**
	 * Aliases, not copies of text: changing a schedule key also changes the matching vacation key,
	 * so both payloads always use the same field names.
	 */
	public static final String VACATION_COOLING_SP = SCHEDULE_COOLING_SP;
	public static final String VACATION_FANMODE = SCHEDULE_FAN_MODE;
	public static final String VACATION_INT_TIME_ON = SCHEUDLE_INT_TIME_ON;
	public static final String VACATION_INT_TIME_OFF = SCHEDULE_INT_TIME_OFF;

	/**
	 * Date and time part keys used to express vacation start and end values.
	 */
	public static final String VACATION_DAY = "day";
	public static final String VACATION_HOUR = "hour";
	public static final String VACATION_MINUTE = "minute";
	public static final String VACATION_MONTH = "month";
	public static final String VACATION_YEAR = "year";

	/**
	 * Vacation hold runs 0 off, 1 pending, 2 on.
	 */
	public static final int VACATION_HOLD_STATUS_UNSET = kStatUnsetInt;
	public static final int VACATION_HOLD_STATUS_OFF = 0;
	public static final int VACATION_HOLD_STATUS_PENDING = 1;
	public static final int VACATION_HOLD_STATUS_ON = 2;

	////////////////////////////////////////////////
	//	Accessories 
	////////////////////////////////////////////////

	public static final String ACCESSORY_ALERTS = "accessory_alerts";
	/**
	 * The reset key for non-IZ2 accessory alerts is "reset_flags"; the IZ2 form below adds the
	 * "iz2_" prefix.
	 */
	public static final String ACCESSORY_ALERTS_WRITE = "reset_flags";
	
	
	public static final String ACCESSORY_ALERTS_IZ2 = "iz2_accessory_alerts";
	public static final String ACCESSORY_ALERTS_IZ2_Write = "iz2_reset_flags";

	/**
	 * Each accessory key is paired with a reset_ key of the same base name.
	 */
	public static final String ACCESSORY_FAULT_CODES = "tstat_fault_codes";
	public static final String ACCESSORY_FAULT_CODES_RESET = "reset_tstat_fault_codes";

	public static final String ACCESSORY_AIR_FILTER = "air_filter";
	public static final String ACCESSORY_AIR_FILTER_RESET = "reset_air_filter";

	public static final String ACCESSORY_CLEANER = "air_cleaner";
	public static final String ACCESSORY_CLEANER_RESET = "reset_air_cleaner";

	public static final String ACCESSORY_HUMIDIFIER = "humidifier";
	public static final String ACCESSORY_HUMIDIFIER_RESET = "reset_humidifier";

	public static final String ACCESSORY_UV_LAMP = "uv_lamp";
	public static final String ACCESSORY_UV_LAMP_RESET = "reset_uv_lamp";

	public static final String OUTDOOR_AIR_SENSOR = "outdoor_air_sensor";

	////////////////////////////////////////////////
	//	Broadcast 
	////////////////////////////////////////////////

	public static final String REMOTE_NOTIFICATION = "remote-notification-received";
	public static final String LOCAL_BROADCAST_MANAGER_MESSAGE = "message";
	
	/**
	 * Holds the same string as NOTIFICATION_AWL_CLIENT, so a receiver filtering on either gets the
	 * same broadcasts.
	 */
	public static final String NOTIFICATIONS_DOWNLOADED = "AWLClient";

	/**
	 * ADNotificationCenter uses this as the intent action and as the extra key. The names below
	 * are values carried in that extra.
	 */
	public static final String NOTIFICATION_AWL_CLIENT = "AWLClient";

	// These will accompany a notification posted after an "AWLClient" message is sent.
	//
	public static final String NOTIFICATION_AWL_FIELD_CHANGE = "AWLFieldChange";
	public static final String NOTIFICATION_AWL_MESSAGE_RECEIVED = "AWLMessageReceived";
	public static final String NOTIFICATION_AWL_ERROR_RECEIVED = "AWLErrorMessageReceived";

	/**
	 * Login and server-state names, each a separate value a receiver can match on.
	 */
	public static final String NOTIFICATION_AWL_LOGIN_SUCCESS = "AWLLoginSuccess";
	public static final String NOTIFICATION_AWL_LOGIN_FAILED = "AWLLoginFailed";
	public static final String NOTIFICATION_AWL_DEALER_LOGIN_SUCCESS = "AWLDealerLoginSuccess";
	public static final String NOTIFICATION_AWL_SESSION_EXPIRED = "AWLSessionExpired";
	public static final String NOTIFICATION_AWL_SERVER_DISCONNECTED = "AWLServerDisconnected";
	public static final String NOTIFICATION_AWL_SERVER_TIMEOUT = "AWLServerTimeout";
	public static final String NOTIFICATION_AWL_SERVER_NOT_SECURE = "AWLServerNotSecure";
	public static final String NOTIFICATION_AWL_SERVER_NOT_AVAILABLE = "AWLServerNotAvailable";

	public static final String NOTIFICATION_AWL_STATS_POPULATED = "AWLStatsPopulated";
	public static final String NOTIFICATION_AWL_STATS_CHANGED = "AWLStatsChanged";

	public static final String NOTIFICATION_CHECK_NETWORK_SETTINGS = "NotificationCheckNetworkSettings";

	public static final String NOTIFICATION_AWL_STAT_TYPE_RECEIVED = "AWLStatTypeReceived";
	public static final String NOTIFICATION_AWL_ZONE_COUNT_RECEIVED = "AWLZoneCountReceived";

	/**
	 * Severity labels are plain text values, not levels with an order.
	 */
	public static final String LOG_SEVERITY_INFO = "Informational";
	public static final String LOG_SEVERITY_WARN = "Warning";
	public static final String LOG_SEVERITY_ERROR = "Error";

	public static final String WEATHER_RECEIVED = "weather-received";

	// Poll Times in Milliseconds
	public static final int POLL_TEMP_MILLIS = 15000;
	/**
	 * Intervals in milliseconds: energy every 8 s, temperature every 15 s, schedule every 30 s.
	 */
	public static final int ENERGY_POLL_MILLIS = 8000;
	public static final int POLL_SCHED_MILLIS = 30000;

	// Miscellaneous
	public static final int AWL_MESSAGE_TIMEOUT = 2000;

	public static final int ERROR_COUNT_LIMIT = 3;
	/**
	 * A float of 1750 ms, that is 1.75 s, unlike the int timings above.
	 */
	public static final float BUTTON_DELAY_MILLIS = 1750;

	// Bounds
	public static final int COOL_MIN = 54;
	/**
	 * Cooling setpoints range 54 to 99, heating 40 to 90, and the two must stay at least
	 * HEAT_COOL_MIN_DIFF apart; a heat setpoint of 70 needs cool at 72 or higher.
	 */
	public static final int COOL_MAX = 99;

	public static final int HEAT_MIN = 40;
	public static final int HEAT_MAX = 90;

	public static final int HEAT_COOL_MIN_DIFF = 2;

	/**
	 * Intermittent fan on-time ranges 0 to 20 and off-time 5 to 40, in the units the thermostat
	 * values use.
	 */
	public static final int INT_MAX_OFF_TIME = 40;
	public static final int INT_MIN_ON_TIME = 0;
	public static final int INT_MAX_ON_TIME = 20;
	public static final int INT_MIN_OFF_TIME = 5;

	// Api Keys
	public static final String FORECAST_API_KEY = "YOUR_FORECAST_API_KEY";

}
