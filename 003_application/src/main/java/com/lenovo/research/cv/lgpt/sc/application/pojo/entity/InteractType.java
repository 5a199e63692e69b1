/*
 * Maps each assistant interaction kind to the text key that names it and to a coarse Category, and
 * turns an incoming key back into a constant. Every constant is built through the one constructor,
 * which stores the key and category in public final fields that callers read directly.
 * getInteractTypeByString walks values() in declaration order and compares keys without regard to
 * case. When nothing matches it returns GENERAL_GENERATION, so callers never receive null from it.
 * The nested Category enum only groups constants, and nothing in this type looks constants up by
 * category.
 */
package com.lenovo.research.cv.lgpt.sc.application.pojo.entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each constant pairs an identityName key with a Category. getInteractTypeByString matches on the
 * key, not the constant name, so renaming a constant leaves those lookups unchanged, while editing
 * a key string changes which inputs resolve to it.
 */
public enum InteractType {
    //work
    EMAIL_SUMMARY_GENERATION("work_assistant_email_summary_generation", Category.WORK),
    MEETING_INVITATION_GENERATION("work_assistant_meeting_invitation_generation", Category.WORK),
    MEETING_SUMMARY_GENERATION("work_assistant_meeting_summary_generation", Category.WORK),
    DOCUMENT_POLISHING("work_assistant_document_polishing", Category.WORK),
    TRANSLATION("work_assistant_translation", Category.WORK),
    KEY_PAGE_SEARCH("work_assistant_key_page_search", Category.WORK),
    PPT_GENERATION("work_assistant_ppt_generation", Category.WORK),
    WEEKLY_WORK_REPORT_GENERATION("work_assistant_weekly_work_report_generation", Category.WORK),
    SELF_EVALUATION_REPORT_GENERATION("work_assistant_self_evaluation_report_generation", Category.WORK),
    PRODUCT_INTRODUCTION_DOCUMENT_GENERATION("work_assistant_product_introduction_document_generation", Category.WORK),
    PRODUCT_PROPOSAL_DOCUMENT_GENERATION("work_assistant_product_proposal_document_generation", Category.WORK),
    PROJECT_STATUS_SUMMARY_GENERATION("work_assistant_project_status_summary_generation", Category.WORK),
    BUSINESS_COPY_GENERATION("work_assistant_business_copy_generation", Category.WORK),
    RESUME_POLISHING("work_assistant_resume_polishing", Category.WORK),
    /**
     * The key spells text2image with a digit, so an input of work_assistant_text_to_image would
     * not match here and would fall back to GENERAL_GENERATION.
     */
    TEXT_TO_IMAGE("work_assistant_text2image", Category.WORK),
    IMAGE_SEARCH("work_assistant_image_search", Category.WORK),
    DOCUMENT_SEARCH("work_assistant_document_search", Category.WORK),
    DOCUMENT_SUMMARY("work_assistant_document_summary", Category.WORK),
    //general
    GENERAL_GENERATION("work_assistant_general_generation", Category.GENERAL),
    /**
     * This is the one key with neither an _assistant_ segment nor an open_app_ prefix; callers
     * must send exactly self_awareness, though letter case is ignored.
     */
    SELF_AWARENESS("self_awareness", Category.GENERAL),
    //meeting
    OPEN_SMART_SCREEN_FUSION("meeting_assistant_open_smart_screen_fusion", Category.MEETING),
    CLOSE_SMART_SCREEN_FUSION("meeting_assistant_close_smart_screen_fusion", Category.MEETING),
    OPEN_TEMPORARY_DEPARTURE("meeting_assistant_open_temporary_departure", Category.MEETING),
    CLOSE_TEMPORARY_DEPARTURE("meeting_assistant_close_temporary_departure", Category.MEETING),
    // device
    POWER_BATTERY_CHARGE_CAPACITY_GET("device_assistant_power_battery_charge_capacity_Get_NULL", Category.DEVICE),
    POWER_BATTERY_TEMPERATURE_GET("device_assistant_power_battery_temperature_Get_NULL", Category.DEVICE),
    /**
     * Matching ignores case, so the capital S in _Set_ is optional for callers:
     * device_assistant_power_battery_gauge_reset_calibration_set_enable resolves to this constant
     * as well.
     */
    POWER_BATTERY_GAUGE_RESET_CALIBRATION_SET_ENABLE("device_assistant_power_battery_gauge_reset_calibration_Set_enable", Category.DEVICE),
    POWER_BATTERY_GAUGE_RESET_CALIBRATION_GET("device_assistant_power_battery_gauge_reset_calibration_Get_NULL", Category.DEVICE),
    /**
     * Power mode keys differ only in their final argument (enable, intelligent, energy_saving,
     * beast, geek). Each value a caller may send needs its own constant, because the argument is
     * never parsed apart from whole-key matching.
     */
    POWER_POWER_MODES_SET_ENABLE("device_assistant_power_power_modes_Set_enable", Category.DEVICE),
    POWER_POWER_MODES_SET_INTELLIGENT("device_assistant_power_power_modes_Set_intelligent", Category.DEVICE),
    POWER_POWER_MODES_SET_ENERGY_SAVING("device_assistant_power_power_modes_Set_energy_saving", Category.DEVICE),
    POWER_POWER_MODES_SET_BEAST("device_assistant_power_power_modes_Set_beast", Category.DEVICE),
    POWER_POWER_MODES_SET_GEEK("device_assistant_power_power_modes_Set_geek", Category.DEVICE),
    POWER_POWER_MODES_GET("device_assistant_power_power_modes_Get_NULL", Category.DEVICE),
    /**
     * TroubleShoting keys are matched letter for letter like any other key, with only letter case
     * ignored. An input that spells that segment any other way falls back to GENERAL_GENERATION.
     */
    POWER_POWER_MODES_TROUBLESHOTING_INTELLIGENT("device_assistant_power_power_modes_TroubleShoting_intelligent", Category.DEVICE),
    POWER_POWER_MODES_TROUBLESHOTING_ENERGY_SAVING("device_assistant_power_power_modes_TroubleShoting_energy_saving", Category.DEVICE),
    POWER_POWER_MODES_TROUBLESHOTING_BEAST("device_assistant_power_power_modes_TroubleShoting_beast", Category.DEVICE),
    POWER_FLIP_TO_START_SET_ENABLE("device_assistant_power_flip_to_start_Set_enable", Category.DEVICE),
    POWER_FLIP_TO_START_SET_DISABLE("device_assistant_power_flip_to_start_Set_disable", Category.DEVICE),
    POWER_FLIP_TO_START_GET("device_assistant_power_flip_to_start_Get_NULL", Category.DEVICE),
    POWER_ALWAYS_ON_USB_SET_ENABLE("device_assistant_power_always_on_usb_Set_enable", Category.DEVICE),
    POWER_ALWAYS_ON_USB_SET_DISABLE("device_assistant_power_always_on_usb_Set_disable", Category.DEVICE),
    POWER_ALWAYS_ON_USB_GET("device_assistant_power_always_on_usb_Get_NULL", Category.DEVICE),
    SOUND_DOLBY_ATMOS_SET_ENABLE("device_assistant_sound_dolby_atmos_Set_enable", Category.DEVICE),
    SOUND_DOLBY_ATMOS_SET_DISABLE("device_assistant_sound_dolby_atmos_Set_disable", Category.DEVICE),
    SOUND_DOLBY_ATMOS_SET_DYNAMIC("device_assistant_sound_dolby_atmos_Set_dynamic", Category.DEVICE),
    SOUND_DOLBY_ATMOS_SET_MOVIE("device_assistant_sound_dolby_atmos_Set_movie", Category.DEVICE),
    SOUND_DOLBY_ATMOS_SET_MUSIC("device_assistant_sound_dolby_atmos_Set_music", Category.DEVICE),
    SOUND_DOLBY_ATMOS_SET_GAME("device_assistant_sound_dolby_atmos_Set_game", Category.DEVICE),
    SOUND_DOLBY_ATMOS_SET_VOICE("device_assistant_sound_dolby_atmos_Set_voice", Category.DEVICE),
    SOUND_DOLBY_ATMOS_GET("device_assistant_sound_dolby_atmos_Get_NULL", Category.DEVICE),
    DISPLAY_EYE_CARE_MODE_SET_ENABLE("device_assistant_display_eye_care_mode_Set_enable", Category.DEVICE),
    DISPLAY_EYE_CARE_MODE_SET_NIGHT("device_assistant_display_eye_care_mode_Set_night", Category.DEVICE),
    DISPLAY_EYE_CARE_MODE_SET_DISABLE("device_assistant_display_eye_care_mode_Set_disable", Category.DEVICE),
    DISPLAY_EYE_CARE_MODE_GET("device_assistant_display_eye_care_mode_Get_NULL", Category.DEVICE),
    KEYBOARD_FUNCTION_LOCK_SET_ENABLE("device_assistant_keyboard_function_lock_Set_enable", Category.DEVICE),
    KEYBOARD_FUNCTION_LOCK_SET_DISABLE("device_assistant_keyboard_function_lock_Set_disable", Category.DEVICE),
    KEYBOARD_FUNCTION_LOCK_GET("device_assistant_keyboard_function_lock_Get_NULL", Category.DEVICE),
    /**
     * Wallpaper modification has only this Set_enable key. A Get or Support request for it has no
     * constant and so resolves to GENERAL_GENERATION.
     */
    WALLPAPER_MODIFICATION_SET_ENABLE("device_assistant_wallpaper_modification_Set_enable", Category.DEVICE),
    /**
     * System information keys put Get before the item name, as in Get_cpu or Get_os, instead of
     * ending in a NULL argument, so they do not follow the feature, action, argument order of the
     * settings keys.
     */
    SYSTEM_GET_DEVICE_ID("device_assistant_system_Get_device_id", Category.DEVICE),
    SYSTEM_GET_CPU("device_assistant_system_Get_cpu", Category.DEVICE),
    SYSTEM_GET_OS("device_assistant_system_Get_os", Category.DEVICE),
    SYSTEM_GET_MEMORY("device_assistant_system_Get_memory", Category.DEVICE),
    SYSTEM_GET_BIOS("device_assistant_system_Get_bios", Category.DEVICE),
    SYSTEM_GET_HARDWARE_INFORMATION("device_assistant_system_Get_hardware_information", Category.DEVICE),
    /**
     * These two keys have no feature path and place Get directly after the device_assistant_
     * prefix.
     */
    GET_LOCAL_DEVICE_INFORMATION("device_assistant_Get_local_device_information", Category.DEVICE),
    GET_NON_LOCAL_DEVICE_INFORMATION("device_assistant_Get_non_local_device_information", Category.DEVICE),
    /**
     * Constants in this part keep NULL in their names; for example,
     * ADAPTIVE_RESOLUTION_RATE_GET_NULL stands for
     * device_assistant_adaptive_resolution_rate_Get_NULL.
     */
    ADAPTIVE_RESOLUTION_RATE_GET_NULL("device_assistant_adaptive_resolution_rate_Get_NULL", Category.DEVICE),
    ADAPTIVE_RESOLUTION_RATE_SET_AUTO("device_assistant_adaptive_resolution_rate_Set_auto", Category.DEVICE),
    ADAPTIVE_RESOLUTION_RATE_SET_DEFAULT("device_assistant_adaptive_resolution_rate_Set_default", Category.DEVICE),
    ADAPTIVE_RESOLUTION_RATE_SET_DISABLE("device_assistant_adaptive_resolution_rate_Set_disable", Category.DEVICE),
    ADAPTIVE_RESOLUTION_RATE_SET_ENABLE("device_assistant_adaptive_resolution_rate_Set_enable", Category.DEVICE),
    ADAPTIVE_RESOLUTION_RATE_SET_HIGH("device_assistant_adaptive_resolution_rate_Set_high", Category.DEVICE),
    ADAPTIVE_RESOLUTION_RATE_SET_LOW("device_assistant_adaptive_resolution_rate_Set_low", Category.DEVICE),
    ADAPTIVE_RESOLUTION_RATE_SUPPORT("device_assistant_adaptive_resolution_rate_Support", Category.DEVICE),
    BATTERY_MODES_GET_NULL("device_assistant_battery_modes_Get_NULL", Category.DEVICE),
    BATTERY_MODES_SET_COMMON("device_assistant_battery_modes_Set_common", Category.DEVICE),
    BATTERY_MODES_SET_DISABLE_COMMON("device_assistant_battery_modes_Set_disable_common", Category.DEVICE),
    BATTERY_MODES_SET_ENABLE("device_assistant_battery_modes_Set_enable", Category.DEVICE),
    BATTERY_MODES_SET_OVERNIGHT("device_assistant_battery_modes_Set_overnight", Category.DEVICE),
    BATTERY_MODES_SET_RAPID_CHARGE("device_assistant_battery_modes_Set_rapid_charge", Category.DEVICE),
    BATTERY_MODES_SET_THRESHOLD("device_assistant_battery_modes_Set_threshold", Category.DEVICE),
    /**
     * Support keys carry no argument when asking about the feature as a whole, and a feature may
     * also have per-option Support keys: battery modes have both BATTERY_MODES_SUPPORT and
     * BATTERY_MODES_SUPPORT_COMMON, each resolving separately.
     */
    BATTERY_MODES_SUPPORT("device_assistant_battery_modes_Support", Category.DEVICE),
    BATTERY_MODES_SUPPORT_COMMON("device_assistant_battery_modes_Support_common", Category.DEVICE),
    BATTERY_MODES_SUPPORT_OVERNIGHT("device_assistant_battery_modes_Support_overnight", Category.DEVICE),
    BATTERY_MODES_SUPPORT_RAPID_CHARGE("device_assistant_battery_modes_Support_rapid_charge", Category.DEVICE),
    BATTERY_MODES_SUPPORT_THRESHOLD("device_assistant_battery_modes_Support_threshold", Category.DEVICE),
    COLOR_MANAGEMENT_GET_NULL("device_assistant_color_management_Get_NULL", Category.DEVICE),
    /**
     * Keys may contain upper-case runs such as AdobeRGB or sRGB. Since matching ignores case,
     * device_assistant_color_management_set_adobergb also resolves to this constant.
     */
    COLOR_MANAGEMENT_SET_ADOBERGB("device_assistant_color_management_Set_AdobeRGB", Category.DEVICE),
    COLOR_MANAGEMENT_SET_AUTO("device_assistant_color_management_Set_auto", Category.DEVICE),
    COLOR_MANAGEMENT_SET_DEFAULT("device_assistant_color_management_Set_default", Category.DEVICE),
    COLOR_MANAGEMENT_SET_DISABLE("device_assistant_color_management_Set_disable", Category.DEVICE),
    COLOR_MANAGEMENT_SET_DISABLE_DEFAULT("device_assistant_color_management_Set_disable_default", Category.DEVICE),
    COLOR_MANAGEMENT_SET_ENABLE("device_assistant_color_management_Set_enable", Category.DEVICE),
    COLOR_MANAGEMENT_SET_P3_MODE("device_assistant_color_management_Set_p3_mode", Category.DEVICE),
    COLOR_MANAGEMENT_SET_SRGB("device_assistant_color_management_Set_sRGB", Category.DEVICE),
    COLOR_MANAGEMENT_SUPPORT("device_assistant_color_management_Support", Category.DEVICE),
    /**
     * Here TroubleShoting follows the argument (Set_enable_TroubleShoting). The key therefore
     * differs from DISPLAY_EYE_CARE_MODE_SET_ENABLE, and the two resolve to different constants.
     */
    DISPLAY_EYE_CARE_MODE_SET_ENABLE_TROUBLESHOTING("device_assistant_display_eye_care_mode_Set_enable_TroubleShoting", Category.DEVICE),
    DISPLAY_EYE_CARE_MODE_SUPPORT("device_assistant_display_eye_care_mode_Support", Category.DEVICE),
    DISPLAY_SUPER_RESOLUTION_GET_NULL("device_assistant_display_super_resolution_Get_NULL", Category.DEVICE),
    DISPLAY_SUPER_RESOLUTION_SET_DISABLE("device_assistant_display_super_resolution_Set_disable", Category.DEVICE),
    DISPLAY_SUPER_RESOLUTION_SET_ENABLE("device_assistant_display_super_resolution_Set_enable", Category.DEVICE),
    DISPLAY_SUPER_RESOLUTION_SET_ENABLE_TROUBLESHOTING("device_assistant_display_super_resolution_Set_enable_TroubleShoting", Category.DEVICE),
    DISPLAY_SUPER_RESOLUTION_SUPPORT("device_assistant_display_super_resolution_Support", Category.DEVICE),
    /**
     * TroubleShoting comes straight after the feature path in this key, with no Get or Set segment
     * before it.
     */
    EXTEND_BATTERY_LIFE_TROUBLESHOTING("device_assistant_extend_battery_life_TroubleShoting", Category.DEVICE),
    GPU_MODE_GET_NULL("device_assistant_gpu_mode_Get_NULL", Category.DEVICE),
    GPU_MODE_SET_DISABLE("device_assistant_gpu_mode_Set_disable", Category.DEVICE),
    GPU_MODE_SET_DISABLE_DUAL_CARD("device_assistant_gpu_mode_Set_disable_dual_card", Category.DEVICE),
    GPU_MODE_SET_DUAL_CARD("device_assistant_gpu_mode_Set_dual_card", Category.DEVICE),
    GPU_MODE_SET_ENABLE("device_assistant_gpu_mode_Set_enable", Category.DEVICE),
    GPU_MODE_SET_INTEGRATED("device_assistant_gpu_mode_Set_integrated", Category.DEVICE),
    GPU_MODE_SET_INTELLIGENT("device_assistant_gpu_mode_Set_intelligent", Category.DEVICE),
    GPU_MODE_SUPPORT("device_assistant_gpu_mode_Support", Category.DEVICE),
    GPU_OVER_CLOCK_GET_NULL("device_assistant_gpu_over_clock_Get_NULL", Category.DEVICE),
    GPU_OVER_CLOCK_SET_DISABLE("device_assistant_gpu_over_clock_Set_disable", Category.DEVICE),
    GPU_OVER_CLOCK_SET_ENABLE("device_assistant_gpu_over_clock_Set_enable", Category.DEVICE),
    GPU_OVER_CLOCK_SUPPORT("device_assistant_gpu_over_clock_Support", Category.DEVICE),
    INTELLIGENT_DENOISE_GET_NULL("device_assistant_intelligent_denoise_Get_NULL", Category.DEVICE),
    INTELLIGENT_DENOISE_SUPPORT("device_assistant_intelligent_denoise_Support", Category.DEVICE),
    INTELLIGENT_DENOISE_SPEAKER_SET_DISABLE("device_assistant_intelligent_denoise_speaker_Set_disable", Category.DEVICE),
    INTELLIGENT_DENOISE_SPEAKER_SET_ENABLE("device_assistant_intelligent_denoise_speaker_Set_enable", Category.DEVICE),
    KEYBOARD_FUNCTION_LOCK_SUPPORT("device_assistant_keyboard_function_lock_Support", Category.DEVICE),
    POWER_AIRPLANE_POWER_MODE_GET_NULL("device_assistant_power_airplane_power_mode_Get_NULL", Category.DEVICE),
    POWER_AIRPLANE_POWER_MODE_SET_DISABLE("device_assistant_power_airplane_power_mode_Set_disable", Category.DEVICE),
    POWER_AIRPLANE_POWER_MODE_SET_ENABLE("device_assistant_power_airplane_power_mode_Set_enable", Category.DEVICE),
    POWER_AIRPLANE_POWER_MODE_SUPPORT("device_assistant_power_airplane_power_mode_Support", Category.DEVICE),
    POWER_ALWAYS_ON_USB_SUPPORT("device_assistant_power_always_on_usb_Support", Category.DEVICE),
    POWER_BATTERY_AT_A_GLANCE_GET_NULL("device_assistant_power_battery_at_a_glance_Get_NULL", Category.DEVICE),
    POWER_BATTERY_GAUGE_RESET_CALIBRATION_SET_ENABLE_TROUBLESHOTING("device_assistant_power_battery_gauge_reset_calibration_Set_enable_TroubleShoting", Category.DEVICE),
    POWER_BATTERY_GAUGE_RESET_CALIBRATION_SUPPORT("device_assistant_power_battery_gauge_reset_calibration_Support", Category.DEVICE),
    /**
     * The TroubleShoting suffix can even follow Get_NULL, which gives a key separate from
     * POWER_BATTERY_TEMPERATURE_GET.
     */
    POWER_BATTERY_TEMPERATURE_GET_NULL_TROUBLESHOTING("device_assistant_power_battery_temperature_Get_NULL_TroubleShoting", Category.DEVICE),
    POWER_FLIP_TO_START_SUPPORT("device_assistant_power_flip_to_start_Support", Category.DEVICE),
    POWER_POWER_MODES_SET_DISABLE_INTELLIGENT("device_assistant_power_power_modes_Set_disable_intelligent", Category.DEVICE),
    POWER_POWER_MODES_SUPPORT("device_assistant_power_power_modes_Support", Category.DEVICE),
    POWER_POWER_MODES_SUPPORT_BEAST("device_assistant_power_power_modes_Support_beast", Category.DEVICE),
    POWER_POWER_MODES_SUPPORT_ENERGY_SAVING("device_assistant_power_power_modes_Support_energy_saving", Category.DEVICE),
    POWER_POWER_MODES_SUPPORT_GEEK("device_assistant_power_power_modes_Support_geek", Category.DEVICE),
    POWER_POWER_MODES_SUPPORT_INTELLIGENT("device_assistant_power_power_modes_Support_intelligent", Category.DEVICE),
    SMART_GESTURE_SUPPORT("device_assistant_smart_gesture_Support", Category.DEVICE),
    SMART_GESTURE_AIR_GET_NULL("device_assistant_smart_gesture_air_Get_NULL", Category.DEVICE),
    SMART_GESTURE_AIR_SET_DISABLE("device_assistant_smart_gesture_air_Set_disable", Category.DEVICE),
    SMART_GESTURE_AIR_SET_ENABLE("device_assistant_smart_gesture_air_Set_enable", Category.DEVICE),
    SMART_GESTURE_TOUCHPAD_GET_NULL("device_assistant_smart_gesture_touchpad_Get_NULL", Category.DEVICE),
    SMART_GESTURE_TOUCHPAD_SET_DISABLE("device_assistant_smart_gesture_touchpad_Set_disable", Category.DEVICE),
    SMART_GESTURE_TOUCHPAD_SET_ENABLE("device_assistant_smart_gesture_touchpad_Set_enable", Category.DEVICE),
    SMART_GESTURE_TOUCHSCREEN_GET_NULL("device_assistant_smart_gesture_touchscreen_Get_NULL", Category.DEVICE),
    SMART_GESTURE_TOUCHSCREEN_SET_DISABLE("device_assistant_smart_gesture_touchscreen_Set_disable", Category.DEVICE),
    SMART_GESTURE_TOUCHSCREEN_SET_ENABLE("device_assistant_smart_gesture_touchscreen_Set_enable", Category.DEVICE),
    SOUND_DOLBY_ATMOS_SUPPORT("device_assistant_sound_dolby_atmos_Support", Category.DEVICE),
    SOUND_DOLBY_ATMOS_SUPPORT_DYNAMIC("device_assistant_sound_dolby_atmos_Support_dynamic", Category.DEVICE),
    SOUND_DOLBY_ATMOS_SUPPORT_GAME("device_assistant_sound_dolby_atmos_Support_game", Category.DEVICE),
    SOUND_DOLBY_ATMOS_SUPPORT_MOVIE("device_assistant_sound_dolby_atmos_Support_movie", Category.DEVICE),
    SOUND_DOLBY_ATMOS_SUPPORT_MUSIC("device_assistant_sound_dolby_atmos_Support_music", Category.DEVICE),
    SOUND_DOLBY_ATMOS_SUPPORT_VOICE("device_assistant_sound_dolby_atmos_Support_voice", Category.DEVICE),
    SOUND_MICROPHONE_SETTINGS_GET_NULL("device_assistant_sound_microphone_settings_Get_NULL", Category.DEVICE),
    SOUND_MICROPHONE_SETTINGS_SET_DISABLE("device_assistant_sound_microphone_settings_Set_disable", Category.DEVICE),
    SOUND_MICROPHONE_SETTINGS_SET_ENABLE("device_assistant_sound_microphone_settings_Set_enable", Category.DEVICE),
    SYSTEM_GET_DEVICE_BRAND("device_assistant_system_Get_device_brand", Category.DEVICE),
    SYSTEM_GET_DEVICE_TYPE("device_assistant_system_Get_device_type", Category.DEVICE),
    WIFI_SECURITY_SUPPORT("device_assistant_wifi_security_Support", Category.DEVICE),
    WIFI_SECURITY_AUTO_GET_NULL("device_assistant_wifi_security_auto_Get_NULL", Category.DEVICE),
    WIFI_SECURITY_AUTO_SET_DISABLE("device_assistant_wifi_security_auto_Set_disable", Category.DEVICE),
    WIFI_SECURITY_AUTO_SET_ENABLE("device_assistant_wifi_security_auto_Set_enable", Category.DEVICE),
    WIFI_SECURITY_RECOVERY_GET_NULL("device_assistant_wifi_security_recovery_Get_NULL", Category.DEVICE),
    WIFI_SECURITY_RECOVERY_SET_DISABLE("device_assistant_wifi_security_recovery_Set_disable", Category.DEVICE),
    WIFI_SECURITY_RECOVERY_SET_ENABLE("device_assistant_wifi_security_recovery_Set_enable", Category.DEVICE),
    /**
     * Keys in this group carry no Get, Set or Support segment, except the two screen keys that end
     * in Set_dark and Set_bright.
     */
    WINDOWS_SETTING_BLUETOOTH("device_assistant_windows_setting_bluetooth", Category.DEVICE),
    WINDOWS_SETTING_DISPLAY("device_assistant_windows_setting_display", Category.DEVICE),
    WINDOWS_SETTING_FOCUS_MODE("device_assistant_windows_setting_focus_mode", Category.DEVICE),
    WINDOWS_SETTING_MOBILE_HOTSPOT("device_assistant_windows_setting_mobile_hotspot", Category.DEVICE),
    WINDOWS_SETTING_UNINSTALL("device_assistant_windows_setting_uninstall", Category.DEVICE),
    WINDOWS_SETTING_SCREEN_SET_DARK("device_assistant_windows_setting_screen_Set_dark", Category.DEVICE),
    WINDOWS_SETTING_SCREEN_SET_BRIGHT("device_assistant_windows_setting_screen_Set_bright", Category.DEVICE),
    ZERO_TOUCH_SUPPORT("device_assistant_zero_touch_Support", Category.DEVICE),
    ZERO_TOUCH_LOCK_GET_NULL("device_assistant_zero_touch_lock_Get_NULL", Category.DEVICE),
    ZERO_TOUCH_LOCK_SET_DISABLE("device_assistant_zero_touch_lock_Set_disable", Category.DEVICE),
    ZERO_TOUCH_LOCK_SET_ENABLE("device_assistant_zero_touch_lock_Set_enable", Category.DEVICE),
    ZERO_TOUCH_LOGIN_GET_NULL("device_assistant_zero_touch_login_Get_NULL", Category.DEVICE),
    ZERO_TOUCH_LOGIN_SET_DISABLE("device_assistant_zero_touch_login_Set_disable", Category.DEVICE),
    ZERO_TOUCH_LOGIN_SET_ENABLE("device_assistant_zero_touch_login_Set_enable", Category.DEVICE),
    ZERO_TOUCH_VIDEO_PLAYBACK_GET_NULL("device_assistant_zero_touch_video_playback_Get_NULL", Category.DEVICE),
    ZERO_TOUCH_VIDEO_PLAYBACK_SET_DISABLE("device_assistant_zero_touch_video_playback_Set_disable", Category.DEVICE),
    ZERO_TOUCH_VIDEO_PLAYBACK_SET_ENABLE("device_assistant_zero_touch_video_playback_Set_enable", Category.DEVICE),
    /**
     * This key has no action segment and sits in Category.DEVICE, while the similarly worded
     * hard-drive keys further down are in Category.SERVICE. Grouping follows the category
     * argument, not the words in the key.
     */
    HARD_DRIVE_REMAINING_SPACE("device_assistant_hard_drive_remaining_space", Category.DEVICE),
    SYSTEM_GET_STORAGE_DEVICE("device_assistant_system_Get_storage_device", Category.DEVICE),
    /**
     * The constants below follow no feature order. Position does not affect lookup, except that if
     * two keys ever compared equal ignoring case, the one declared first would win.
     */
    BATTERY_MODES_SET_THRESHOLD_MANUAL("device_assistant_battery_modes_Set_threshold_manual", Category.DEVICE),
    KEYBOARD_FN_CTRL_KEY_SWAP_GET_NULL("device_assistant_keyboard_fn_ctrl_key_swap_Get_NULL", Category.DEVICE),
    POWER_SMART_STANDBY_SET_ENABLE("device_assistant_power_smart_standby_Set_enable", Category.DEVICE),
    WINDOWS_SETTING_TRACKPOINT("device_assistant_windows_setting_trackpoint", Category.DEVICE),
    ACOUSTIC_ECHO_CANCELLATION_SET_DISABLE("device_assistant_acoustic_echo_cancellation_Set_disable", Category.DEVICE),
    BATTERY_MODES_SET_DISABLE_THRESHOLD_MANUAL("device_assistant_battery_modes_Set_disable_threshold_manual", Category.DEVICE),
    BATTERY_MODES_SET_DISABLE_RAPID_CHARGE("device_assistant_battery_modes_Set_disable_rapid_charge", Category.DEVICE),
    KEYBOARD_DENOISE_GET_NULL("device_assistant_keyboard_denoise_Get_NULL", Category.DEVICE),
    ACOUSTIC_ECHO_CANCELLATION_SET_ENABLE("device_assistant_acoustic_echo_cancellation_Set_enable", Category.DEVICE),
    ACOUSTIC_ECHO_CANCELLATION_SUPPORT("device_assistant_acoustic_echo_cancellation_Support", Category.DEVICE),
    POWER_SMART_STANDBY_SUPPORT("device_assistant_power_smart_standby_Support", Category.DEVICE),
    KEYBOARD_FN_CTRL_KEY_SWAP_SUPPORT("device_assistant_keyboard_fn_ctrl_key_swap_Support", Category.DEVICE),
    BATTERY_MODES_SET_DISABLE_OVERNIGHT("device_assistant_battery_modes_Set_disable_overnight", Category.DEVICE),
    POWER_SMART_STANDBY_SET_DISABLE_MANUAL("device_assistant_power_smart_standby_Set_disable_manual", Category.DEVICE),
    ACOUSTIC_ECHO_CANCELLATION_GET_NULL("device_assistant_acoustic_echo_cancellation_Get_NULL", Category.DEVICE),
    POWER_SMART_STANDBY_SET_AUTO("device_assistant_power_smart_standby_Set_auto", Category.DEVICE),
    POWER_SMART_STANDBY_GET_NULL("device_assistant_power_smart_standby_Get_NULL", Category.DEVICE),
    BATTERY_MODES_SET_DISABLE_THRESHOLD_AUTO("device_assistant_battery_modes_Set_disable_threshold_auto", Category.DEVICE),
    /**
     * Open is the action segment of this key, a word used by no other device key.
     */
    DISPLAY_OLED_OPEN("device_assistant_display_oled_Open", Category.DEVICE),
    KEYBOARD_FN_CTRL_KEY_SWAP_SET_DISABLE("device_assistant_keyboard_fn_ctrl_key_swap_Set_disable", Category.DEVICE),
    KEYBOARD_DENOISE_SET_ENABLE("device_assistant_keyboard_denoise_Set_enable", Category.DEVICE),
    DISPLAY_OLED_SUPPORT("device_assistant_display_oled_Support", Category.DEVICE),
    KEYBOARD_DENOISE_SET_DISABLE("device_assistant_keyboard_denoise_Set_disable", Category.DEVICE),
    POWER_SMART_STANDBY_SET_MANUAL("device_assistant_power_smart_standby_Set_manual", Category.DEVICE),
    BATTERY_CHARGING_SLOW_TROUBLESHOTING("device_assistant_battery_charging_slow_TroubleShoting", Category.DEVICE),
    POWER_POWER_MODES_SET_DISABLE_GEEK("device_assistant_power_power_modes_Set_disable_geek", Category.DEVICE),
    POWER_POWER_MODES_SET_DISABLE_ENERGY_SAVING("device_assistant_power_power_modes_Set_disable_energy_saving", Category.DEVICE),
    POWER_SMART_STANDBY_SET_DISABLE("device_assistant_power_smart_standby_Set_disable", Category.DEVICE),
    BATTERY_MODES_SET_THRESHOLD_AUTO("device_assistant_battery_modes_Set_threshold_auto", Category.DEVICE),
    KEYBOARD_FN_CTRL_KEY_SWAP_SET_ENABLE("device_assistant_keyboard_fn_ctrl_key_swap_Set_enable", Category.DEVICE),
    KEYBOARD_DENOISE_SUPPORT("device_assistant_keyboard_denoise_Support", Category.DEVICE),
    DISPLAY_EYE_CARE_MODE_SET_DISABLE_NIGHT("device_assistant_display_eye_care_mode_Set_disable_night", Category.DEVICE),
    BATTERY_MODES_SET_DISABLE_THRESHOLD("device_assistant_battery_modes_Set_disable_threshold", Category.DEVICE),
    POWER_SMART_STANDBY_SET_DISABLE_AUTO("device_assistant_power_smart_standby_Set_disable_auto", Category.DEVICE),
    POWER_POWER_MODES_SET_DISABLE_BEAST("device_assistant_power_power_modes_Set_disable_beast", Category.DEVICE),
    //service
    ASK_AFTERSALE_HOTLINE("service_assistant_ask_aftersale_hotline", Category.SERVICE),
    ASK_AFTERSALE_POLICY("service_assistant_ask_aftersale_policy", Category.SERVICE),
    ASK_MAINTENANCE_RECORD("service_assistant_ask_maintenance_record", Category.SERVICE),
    ASK_PRODUCT_INSPECTION("service_assistant_ask_product_inspection", Category.SERVICE),
    ASK_SERVICE_STATION("service_assistant_ask_service_station", Category.SERVICE),
    ASK_WARRANTY_STATUS("service_assistant_ask_warranty_status", Category.SERVICE),
    ASK_HT_TROUBLE_KNOWLEDGE("service_assistant_ask_ht_trouble_knowledge", Category.SERVICE),
    /**
     * This key and HARD_DRIVE_ADDED below differ only by the TroubleShoting suffix. The scan
     * compares whole keys, so neither input ever resolves to the other constant.
     */
    HARD_DRIVE_ADDED_TROUBLESHOTING("service_assistant_hard_drive_added_TroubleShoting", Category.SERVICE),
    HARD_DRIVE_ADDED("service_assistant_hard_drive_added", Category.SERVICE),
    EXTENDED_WARRANTY("service_assistant_extended_warranty", Category.SERVICE),
    //open app
    LENOVO_HUIJI("open_app_lenovo_huiji", Category.APP),
    LENOVO_SMART_MEETING("open_app_lenovo_smart_meeting", Category.APP),
    LENOVO_BAIYING_SERVICE("open_app_lenovo_baiying_service", Category.APP),
    WORD("open_app_word", Category.APP),
    PPT("open_app_ppt", Category.APP),
    EXCEL("open_app_excel", Category.APP),
    OUTLOOK("open_app_outlook", Category.APP),
    /**
     * The last constant has no trailing comma, and the list is closed by the semicolon on the next
     * line, so a constant added after this one needs a comma here.
     */
    LENOVO_BAIYING_MOFANG("open_app_lenovo_baiying_mofang", Category.APP)
    ;
    /**
     * Declared after the constants, so it is initialized only once every constant exists. Java
     * forbids an enum constructor from reading a non-constant static field like this one, which is
     * why only the static lookup method logs.
     */
    private static final Logger log = LoggerFactory.getLogger(InteractType.class);
    /**
     * The external key for this constant, assigned once by the constructor. Callers read it
     * directly because it is public and final, and there is no getter.
     */
    public final String identityName;

    /**
     * Coarse grouping for the constant, assigned once by the constructor. It is set independently
     * of the key text and must be read from here, not guessed from the key.
     */
    public final Category category;

    /**
     * Resolves an incoming key to a constant by a linear scan, so the cost grows with the number
     * of constants. For example, DEVICE_ASSISTANT_GPU_MODE_SUPPORT returns GPU_MODE_SUPPORT, while
     * null, an empty string or a mistyped key returns GENERAL_GENERATION; the result is never
     * null.
     */
    public static InteractType getInteractTypeByString(String value) {
        // The raw input is logged before matching, so debug output still shows a value that was
        // swallowed by the default.
        log.debug("Parse interact type with value:{}", value);
        // values() yields the constants in declaration order, and under the enum contract it
        // returns a new array on every call.
        for (InteractType interactType : values()) {
            // The constant's key is the receiver and the input is the argument, so a null input
            // compares false instead of throwing. Leading or trailing spaces are not trimmed, and
            // they stop a key from matching.
            if (interactType.identityName.equalsIgnoreCase(value)) {
                return interactType;
            }
        }
        // Reached only when no key matched. The fallback is an ordinary constant rather than null
        // or an exception.
        return GENERAL_GENERATION;
    }

    /**
     * Enum constructors are implicitly private, so the declared constants are the only instances.
     * Both arguments are stored as given, without any checks.
     */
    InteractType(final String identityName, final Category category) {
        this.identityName = identityName;
        this.category = category;
    }

    /**
     * Groups constants by assistant area, and each of these values is used by at least one
     * constant above. Adding a value needs no change to the lookup, because the lookup ignores
     * category.
     */
    public enum Category {
        /**
         * A trailing comma before the semicolon is legal here, so a new value can be appended
         * without editing the existing entries.
         */
        DEVICE, MEETING, WORK, SERVICE, GENERAL, APP,
        ;
    }
}
