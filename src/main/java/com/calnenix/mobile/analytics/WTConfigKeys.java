package com.calnenix.mobile.analytics;

/**
 * @hide
 */
public class WTConfigKeys
{
    /** Switch to turn on or off all data collection **/
    public static final String ENABLED = "wt_dc_enabled";
    /** Switch for Optimize staging mode **/
    public static final String OPTIMIZE_STAGING_MODE = "wt_opt_staging_mode";
    /** Switch to tell Web Analytics whether or not we are in debug mode **/
    public static final String DEBUG = "wt_dc_debug";
    /** The ID for your Data Collector **/
    public static final String DCSID = "wt_dc_dcsid";
    /** Account GUID for Optimize Community **/
    public static final String ACCOUNT_GUID = "wt_opt_account_guid";
    /** Key token for handling remote asset requests on your mobile app **/
    public static final String OPTIMIZE_KEY_TOKEN = "wt_opt_key_token";
    /** List the application version **/
    public static final String APP_VERSION = "wt_dc_app_version";
    /** Default name for the activity **/
    public static final String APP_NAME = "wt_dc_app_name";
    /** The pause interval after a session in millis **/
    public static final String SESSION_TIMEOUT_MILLIS = "wt_dc_session_timeout_millis";
    /** The maximum length of a session in millis **/
    public static final String MAX_SESSION_MILLIS = "wt_dc_max_session_millis";
    /** Beginning domain for your account configuration data and remote assets **/
    public static final String OPTIMIZE_DOMAIN_ID = "wt_opt_domain_id";
    /** Default project locations path for Optimize Community **/
    public static final String OPTIMIZE_PROJECT_LOCATIONS = "wt_opt_project_locations";
    /** The baseline url Optimize uses for account and configuration data **/
    public static final String OPTIMIZE_URL_BASE = "wt_opt_url_base";
    /**
     * These key names are the resource string names looked up by WTConfig and the keys of the
     * persisted store, so renaming one orphans the values already stored under it.
     */
    public static final String RCS_POLL_INTERVAL_MILLIS = "wt_dc_rcs_poll_interval_millis";
    public static final String SEND_UNIQUE_ID_ENABLED = "wt_dc_send_unique_id_enabled";
    public static final String EVENTS_PER_SEND = "wt_dc_event_send_maximum";
    public static final String MAX_EVENTS_PER_REQUEST = "wt_dc_max_events_per_request";
    public static final String MAX_PERSISTED_EVENTS = "wt_dc_event_table_size_maximum";
    public static final String AUTO_SEND_THRESHOLD_PERCENT = "wt_dc_auto_send_threshold_percent";
    /** Amount of time to wait between sending events to collection service, in millis **/
    public static final String SEND_INTERVAL_MILLIS = "wt_dc_send_interval_millis";
    public static final String BATTERY_CHECK_MILLIS = "wt_dc_battery_check_millis";
    /** Minimum battery charge percentage required to send events **/
    public static final String BATTERY_MIN_CHG_PERCENT = "wt_dc_battery_min_charge_percent";
    /** Whether or not only Wi-Fi connections are used to send events **/
    public static final String ONLY_SEND_OVER_WIFI = "wt_dc_only_send_over_wifi";
    
    public static final String EXTRA_PARAMS = "wt_dc_extra_params";
    public static final String REPORT_LOCATION_ENABLED = "wt_dc_report_location_enabled";
    public static final String ACTIVITY_AUTOMATICS_ENABLED = "wt_dc_activity_automatics_enabled";
    public static final String HTTP_READ_TIMEOUT_MILLIS = "wt_dc_http_read_timeout_millis";
    public static final String HTTP_CONNECT_TIMEOUT_MILLIS = "wt_dc_http_connect_timeout_millis";
    public static final String TIMEZONE = "wt_dc_timezone";
    public static final String COLLECTION_URL_EXTRA_QUERY_PARAMS = "wt_dc_collection_url_extra_query_params";
    public static final String REFERRER_CHECK_TIMEOUT_MILLIS = "wt_dc_referrer_check_timeout_millis";
    public static final String MASK_IP_ENABLED = "wt_dc_mask_ip_enabled";
    public static final String RCS_ENABLED = "wt_dc_rcs_enabled";
    public static final String SEND_SCREEN_VIEW_WITH_ACTIVITY_VIEW_ENABLED = "wt_dc_send_screen_view_with_activity_view_enabled";
    /** The baseline for Web Analytics Report Cache Service **/
    public static final String RCS_URL_BASE = "wt_dc_rcs_url_base";
    /** The baseline URL for Web Analytics Data Collector **/
    public static final String COLLECTION_URL_BASE = "wt_dc_collection_url_base";
    /** The timeout for optimize network resource download in millis **/
    public static final String DOWNLOAD_TIMEOUT_MILLISECONDS = "wt_opt_download_timeout_millis";
    /** The timeout for network requests to downloaded url in millis **/
    public static final String REQUEST_TIMEOUT_MILLISECONDS = "wt_opt_request_timeout_millis";
    /** The interval to check Optimize content with the server in millis **/
    public static final String OPTIMIZE_POLL_INTERVAL_MILLISECONDS = "wt_opt_poll_interval_millis";
}
