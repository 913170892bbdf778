/*
 * Hard-coded integer ids for string resources, grouped by name prefix but not numbered in name
 * order. The 78 values are distinct, all share the upper 16 bits 0x7f05, and together fill the
 * contiguous range 0x7f050000 through 0x7f05004d. Because they are compile-time constants, Java
 * copies them into every class that reads them. They do not follow any change to the resource
 * table, so renumbered string resources must be mirrored here by hand.
 */
package unnamed;

// String resource ids
public final class ResourceIds {
	/**
	 * This block runs without gaps in alphabetical name order, from app_services_action_cancel at
	 * 0x16 to menu_stop at 0x2d.
	 */
	public static final int app_services_action_cancel = 0x7f050016;
	public static final int app_services_action_start = 0x7f050017;
	public static final int app_services_action_stop = 0x7f050018;
	public static final int app_services_action_subscribe = 0x7f050019;
	public static final int app_services_name = 0x7f05001a;
	public static final int app_services_status_started = 0x7f05001b;
	public static final int app_services_status_stopped = 0x7f05001c;
	public static final int app_services_status_subscribed = 0x7f05001d;
	public static final int app_services_status_unsubscribed = 0x7f05001e;
	public static final int app_settings_name = 0x7f05001f;
	public static final int applist_viewer_empty = 0x7f050020;
	public static final int applist_viewer_name = 0x7f050021;
	public static final int dialog_message_runtimepermission_devserver = 0x7f050022;
	public static final int error_no_errmsg = 0x7f050023;
	public static final int hello = 0x7f050024;
	public static final int menu_acms_check = 0x7f050025;
	public static final int menu_activate_ncm = 0x7f050026;
	public static final int menu_applist_viewer = 0x7f050027;
	public static final int menu_disconnect = 0x7f050028;
	public static final int menu_drabefen = 0x7f050029;
	public static final int menu_services = 0x7f05002a;
	public static final int menu_settings = 0x7f05002b;
	public static final int menu_showlog = 0x7f05002c;
	public static final int menu_stop = 0x7f05002d;
	/**
	 * The mil_strings entries hold the lowest numbers, from 0x00 up to 0x0f, except the one title
	 * on the next-but-one line.
	 */
	public static final int mil_strings_app_name_drabefen_txt = 0x7f050000;
	public static final int mil_strings_server_dialog_could_not_display_content_text_txt = 0x7f050001;
	/**
	 * Out of sequence: placed at 0x2e, right after menu_stop, rather than inside the mil_strings
	 * run.
	 */
	public static final int mil_strings_server_dialog_could_not_display_content_title_txt = 0x7f05002e;
	public static final int mil_strings_server_dialog_lcd_sleep_text_txt = 0x7f050002;
	public static final int mil_strings_server_dialog_lcd_sleep_title_txt = 0x7f050003;
	public static final int mil_strings_server_dialog_microphone_permission_explanation_txt = 0x7f050004;
	public static final int mil_strings_server_dialog_runtimepermission_somc_dialog1_body_txt = 0x7f050005;
	public static final int mil_strings_server_dialog_runtimepermission_somc_dialog1_title_txt = 0x7f050006;
	public static final int mil_strings_server_dialog_runtimepermission_somc_dialog2_body1_txt = 0x7f050007;
	public static final int mil_strings_server_dialog_runtimepermission_somc_dialog2_body2_txt = 0x7f050008;
	public static final int mil_strings_server_dialog_runtimepermission_somc_dialog2_continue_btn_txt = 0x7f050009;
	public static final int mil_strings_server_dialog_runtimepermission_somc_dialog2_title_txt = 0x7f05000a;
	public static final int mil_strings_server_err_txt = 0x7f05000b;
	public static final int mil_strings_server_error_on_drabefen_txt = 0x7f05000c;
	public static final int mil_strings_toast_bluetooth_on_txt = 0x7f05000d;
	public static final int mil_strings_toast_drm_could_not_mirroring_txt = 0x7f05000e;
	public static final int mil_strings_toast_turn_bluetooth_on_txt = 0x7f05000f;
	/**
	 * These two continue after 0x2e at 0x2f and 0x30. The notifier entries below go back to 0x10
	 * through 0x15, filling the gap between the mil_strings run and app_services.
	 */
	public static final int missing_rcs = 0x7f05002f;
	public static final int ml_version = 0x7f050030;
	public static final int notifier_connected_text = 0x7f050010;
	public static final int notifier_connected_ticker = 0x7f050011;
	public static final int notifier_connected_title = 0x7f050012;
	public static final int notifier_connecting_ticker = 0x7f050013;
	public static final int notifier_connecting_title = 0x7f050014;
	public static final int notifier_status_description_txt = 0x7f050015;
	/**
	 * From here to the end every id rises by one, 0x31 through 0x4d, closing the range.
	 */
	public static final int prefs_cat_drabefen = 0x7f050031;
	public static final int prefs_cat_drabefen_summary = 0x7f050032;
	/**
	 * Preference entries come in pairs: each name is directly followed by its summary. For
	 * example, prefs_drabefen_devserver is 0x37 and its summary is 0x38.
	 */
	public static final int prefs_drabefen_autosbpconnect = 0x7f050033;
	public static final int prefs_drabefen_autosbpconnect_summary = 0x7f050034;
	public static final int prefs_drabefen_connectoacms = 0x7f050035;
	public static final int prefs_drabefen_connectoacms_summary = 0x7f050036;
	public static final int prefs_drabefen_devserver = 0x7f050037;
	public static final int prefs_drabefen_devserver_summary = 0x7f050038;
	public static final int prefs_somc_drabefen_dap_blob = 0x7f050039;
	public static final int prefs_somc_drabefen_dap_blob_summary = 0x7f05003a;
	public static final int prefs_somc_drabefen_dap_external_file = 0x7f05003b;
	public static final int prefs_somc_drabefen_dap_external_file_summary = 0x7f05003c;
	public static final int prefs_somc_drabefen_ga_test_flag = 0x7f05003d;
	public static final int prefs_somc_drabefen_ga_test_flag_summary = 0x7f05003e;
	public static final int status2_dialog = 0x7f05003f;
	public static final int status_accept_conn = 0x7f050040;
	public static final int status_accepting = 0x7f050041;
	public static final int status_connect = 0x7f050042;
	public static final int status_connecting = 0x7f050043;
	public static final int status_deny_conn = 0x7f050044;
	public static final int status_disconnected = 0x7f050045;
	public static final int status_exception = 0x7f050046;
	public static final int status_listen = 0x7f050047;
	public static final int status_listening = 0x7f050048;
	public static final int status_reset = 0x7f050049;
	public static final int status_running = 0x7f05004a;
	public static final int status_starting = 0x7f05004b;
	public static final int toast_fail_activate_ncm = 0x7f05004c;
	public static final int vncicon_description = 0x7f05004d;
}
