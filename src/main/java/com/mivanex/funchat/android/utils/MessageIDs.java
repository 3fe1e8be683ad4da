/*
 * Collects the integer codes that tag messages as public static final int constants in three
 * numeric groups: application codes in the 1000s, private codes in the 2000s, and server codes at
 * 0 to 2 and 100 to 115. There are no methods and no state, only these values. Each constant has a
 * literal initialiser, so Java treats it as a compile-time constant. It can serve as a switch case
 * label and is copied into any class that reads it, so changing a value means rebuilding the code
 * that uses it. Checked group by group, no two constants share a value.
 */
package com.mivanex.funchat.android.utils;

/**
 * Nothing here needs an instance; the constants are read through the class name, as in
 * MessageIDs.ADDED_USER_MSG.
 */
public class MessageIDs
{
	// ------------
	// application-level messages (1000s - 1xxx)
    public static final int _APPLICATION_MESSAGE_START_            = 1000;
    /**
     * Application codes count up by one from the start value 1000, so the first message code is
     * 1001 and this run ends at 1021.
     */
    public static final int APPLICATION_ACTIVATED_MSG              = 1001;
    public static final int APPLICATION_DEACTIVATED_MSG            = 1002;
    public static final int USER_HAS_LOGGED_IN_MSG                 = 1003;
    public static final int SUBSCRIBER_CHANGED_AVATAR_MSG          = 1004;
    public static final int USER_BLOCKED_MSG                       = 1005;
    public static final int USER_UNBLOCKED_MSG                     = 1006;
    public static final int ADDED_USER_MSG                         = 1007;
    public static final int REMOVED_USER_MSG                       = 1008;
    public static final int REPLACED_USERS_MSG                     = 1009;
    public static final int USER_REMOVED_FROM_CHAT_MSG             = 1010;
    public static final int COMPOSED_MSG_TEXT_PROPERTY_CHANGED_MSG = 1011;
    public static final int COMPOSED_MSG_BUBBLE_PROPERTY_CHANGED_MSG = 1012;
    public static final int COMPOSED_MSG_ATTACHMENT_PROPERTY_CHANGED_MSG = 1013;
    public static final int COMPOSED_MSG_SOUND_PROPERTY_CHANGED_MSG = 1014;
    public static final int MESSAGE_DELIVERED_FROM_OUTBOX_MSG      = 1015;
    
    /**
     * This block carries on directly from 1015 with no gap, so the next unused application number
     * after 1021 is 1022.
     */
    public static final int PRODUCT_ADDED_MSG           = 1016;
    public static final int PRODUCT_REMOVED_MSG         = 1017;
    public static final int PRODUCT_LIST_REMOVED_ALL_MSG = 1018;
    public static final int BALANCE_CHANGED_MSG         = 1019;
    public static final int INBOX_NEEDS_RELOAD_MSG = 1020;
    public static final int PUSHNOTIFICATION_CHAT_MESSAGE_ARRIVED_MSG = 1021;
    /**
     * At 10101 this value has five digits, so it sits above both the 1000s and the 2000s and does
     * not clash with any other constant in the class.
     */
    public static final int ACHIEVEMENT_AWARDED = 10101;
    
    
    // ------------------
    // private messages (2xxx)
    public static final int _PRIVATE_MESSAGE_START_ = 2000;
    /**
     * Private codes also begin one above their start value of 2000 and step by one, with no gap,
     * up to 2086.
     */
    public static final int CONNECTION_STATE_CHANGED_MSG = 2001;
    public static final int SOCKET_CONNECTED_MSG         = 2002;
    public static final int SOCKET_DISCONNECTED_MSG      = 2003;
    public static final int SOCKET_HAS_SPACE_MSG         = 2004;
    public static final int SOCKET_HAS_DATA_MSG          = 2005;
    public static final int KEYBOARD_WILL_SHOW_MSG       = 2006;
    public static final int KEYBOARD_WILL_HIDE_MSG       = 2007;

    /**
     * The codes from 2008 onward continue the same single sequence, so inserting a constant in the
     * middle would mean renumbering every constant after it.
     */
    public static final int MC_PLAY_BUTTON_PRESSED_MSG = 2008;
    public static final int MC_PAUSE_BUTTON_PRESSED_MSG = 2009;
    public static final int MC_REWIND_BUTTON_PRESSED_MSG = 2010;
    public static final int MC_END_BUTTON_PRESSED_MSG = 2011;
    public static final int SOUND_PLAYER_FINISHED_MSG = 2012;
    public static final int SOUND_PLAYER_FAILED_MSG = 2013;
    public static final int SOUND_RECORDER_FINISHED_MSG = 2014;
    public static final int SOUND_RECORDER_FAILED_MSG = 2015;
    public static final int AUDIO_STREAMER_CHANGED_STATE_MSG = 2016;
    public static final int CANCEL_BUTTON_MSG = 2017;
    public static final int GPS_LOCATION_UPDATED_MSG = 2018;
    public static final int PHOTO_CHOSEN_MSG = 2019;
    public static final int CHOSE_AVATAR_MSG =2020;
    public static final int PRODUCT_SELECTED_MSG = 2021;
    public static final int PRODUCT_CHOSEN_FROM_CHOOSER_MSG = 2022;
    public static final int CONFIRMED_DELETE_ITEM_MSG = 2023;
    public static final int CONFIRMED_ACCEPT_INVITE_MSG = 2024;
    public static final int CONFIRMED_DECLINE_INVITE_MSG = 2025;
    public static final int BIN_TAB_SELECTED_MSG = 2026;
    public static final int SAVE_TO_PHOTO_ALBUM_MSG = 2027;
    public static final int HIT_DELETE_IMAGE_AREA_OF_MESSAGE_MSG = 2028;
    public static final int HIT_AVATAR_AREA_OF_MESSAGE_MSG = 2029;
    public static final int HIT_IMAGE_AREA_OF_MESSAGE_MSG = 2030;
    public static final int HIT_TEXT_AREA_OF_MESSAGE_MSG = 2031;
    public static final int HIT_VOICE_BUTTON_OF_MESSAGE_MSG = 2032;
    public static final int HIT_DELETE_VOICE_BUTTON_OF_MESSAGE_MSG = 2033;
    
    /**
     * Settings codes 2034 to 2041 keep the unbroken sequence of the codes above them, with the two
     * list-editing codes at 2040 and 2041.
     */
    public static final int STRING_SETTING_CHANGED_MSG = 2034;
    public static final int EMAIL_SETTING_CHANGED_MSG = 2035;
    public static final int DATE_SETTING_CHANGED_MSG = 2036;
    public static final int GENDER_CHANGED_MSG = 2037;
    public static final int LOCATION_SETTING_CHANGED_MSG = 2038;
    public static final int PSWD_SETTING_CHANGED_MSG = 2039;
    
    public static final int ADD_SETTING_AFTER_SOURCE_MSG = 2040;
    public static final int DELETE_SETTING_MSG = 2041;
    
    /**
     * Transaction outcomes take 2042 to 2045, followed by PRODUCT_PURCHASED_MSG at 2046.
     */
    public static final int TRANSACTION_STATE_PURCHASED_MSG = 2042;
    public static final int TRANSACTION_STATE_RESTORED_MSG = 2043;
    public static final int TRANSACTION_STATE_CANCELLED_MSG = 2044;
    public static final int TRANSACTION_STATE_FAILED_MSG = 2045;
    public static final int PRODUCT_PURCHASED_MSG = 2046;
    
    public static final int ADD_LINKED_ACCOUNT_MSG = 2047;
    public static final int DELETE_LINKED_ACCOUNT_MSG = 2048;
    public static final int SET_LINKED_ACCOUNT_INFO_MSG = 2049;
    public static final int SUBMIT_LINKED_ACCOUNT_PIN_MSG = 2050;
    public static final int RESEND_LINKED_ACCOUNT_VERIFICATION_MSG = 2051;
    public static final int CREATE_PHONE_ACCOUNT_MSG = 2052;
    public static final int CREATE_EMAIL_ACCOUNT_MSG = 2053;
    public static final int ADD_RECIPIENT_MSG = 2054;
    public static final int ADD_PHONE_NUMBER_MSG = 2055;
    public static final int ADD_EMAIL_ADDRESS_MSG = 2056;
    public static final int NEW_RECIPIENT_LIST_MSG = 2057;
    public static final int RECENT_RECIPIENTS_SELECTED_MSG = 2058;
    public static final int CONTACTS_LOADED_MSG = 2059;
    public static final int IMAGE_LOADED_MSG = 2060;
    public static final int IMAGE_LOAD_FAILED_MSG = 2061;
    public static final int GAME_SOUND_LOADED_MSG = 2062;
    public static final int GAME_SOUNDS_PRELOADED_MSG = 2063;
    public static final int ADD_MUSIC_ATTACHMENT_MSG = 2064;
    public static final int LISTEN_TO_ATTACHMENT_MSG = 2065;
    public static final int DELETE_PHOTO_MSG = 2066;
    public static final int APPLY_EFFECT_MSG = 2067;
    public static final int USE_AS_IS_MSG = 2068;
    public static final int DELETE_PRODUCT_MSG = 2069;
    public static final int CONFIRMED_TOGGLE_WATCHING_BUTTON_MSG = 2070;
    public static final int DECLINED_TOGGLE_WATCHING_BUTTON_MSG = 2071;
    public static final int CONFIRMED_REMOVE_USER_BUTTON_MSG = 2072;
    public static final int DECLINED_REMOVE_USER_BUTTON_MSG = 2073;
    public static final int CONFIRMED_TOGGLE_BLOCK_USER_BUTTON_MSG = 2074;
    public static final int DECLINED_TOGGLE_BLOCK_USER_BUTTON_MSG = 2075;
    public static final int CONFIRMED_SEND_AS_GIFT_INSTEAD_MSG = 2076;
    public static final int CONFIRMED_PURCHASE_PACK_ANYWAY_MSG = 2077;
    public static final int INBOX_ITEM_BOOKMARK_ADDED_MSG = 2078;
    public static final int INBOX_ITEM_BOOKMARK_DELETED_MSG = 2079;
    public static final int CONFIRMED_REPORT_MESSAGE_MSG = 2080;
    public static final int DECLINED_REPORT_MESSAGE_MSG = 2081;
    public static final int CONFIRMED_CHALLENGE_USER_MSG = 2082;
    public static final int SHOW_USER_PROFILE_MSG = 2083;
    public static final int ACCEPT_CHALLENGE_REPLY_MSG = 2084;
    public static final int DECLINE_CHALLENGE_REPLY_MSG = 2085;
    public static final int ENTER_GAME_ROOM_MSG = 2086;
    
    /**
     * The sequence jumps here from 2086 to 2090, so no constant holds 2087 to 2089; this block
     * then fills 2090 to 2096.
     */
    public static final int FB_LOGIN_REQUEST_MSG = 2090;
    public static final int FB_ACCOUNT_REQUEST_MSG = 2091;
    public static final int FB_ACCOUNT_REQUEST_FAILED_MSG = 2092;
    public static final int FB_FRIENDS_REQUEST_MSG = 2093;
    public static final int FB_FRIENDS_REQUEST_FAILED_MSG = 2094;
    public static final int FB_PHOTOS_REQUEST_MSG = 2095;
    public static final int FB_PHOTOS_REQUEST_FAILED_MSG = 2096;
    
    /**
     * Another jump skips 2097 to 2099, and the photo-related codes run from 2100 to 2105.
     */
    public static final int PHOTO_CHOSEN_FROM_CHOOSER_MSG = 2100;
    public static final int PHOTO_SELECTED_MSG = 2101;
    public static final int CHOOSE_FROM_PHOTO_LIB_MSG = 2102;
    public static final int CHOOSE_FROM_SAVED_PICS_MSG = 2103;
    public static final int CHOOSE_FROM_FACEBOOK_PHOTOS_MSG = 2104;
    
    public static final int TAKE_A_PICTURE_MSG = 2105;
    
    /**
     * These codes start at 2120, leaving 2106 to 2119 unused, and 2124 is the highest private
     * value in the class.
     */
    public static final int PURCHASE_WITH_COINS_MSG = 2120;
    public static final int PURCHASE_WITH_CASH_MSG = 2121;
    public static final int PURCHASE_AS_GIFT_MSG = 2122;
    public static final int PURCHASE_IS_FREE_MSG = 2123;
    public static final int PURCHASE_LISTEN_MSG = 2124;
    // ------------------
    // server messages
    public static final int SERVER_ACTION_NONE_MSG     = 0;
    /**
     * The server group uses small numbers: the action values 0, 1 and 2 come before the SERVERMSG
     * values, and since all of them are below 1000 they cannot collide with the application or
     * private codes.
     */
    public static final int SERVER_ACTION_OPEN_URL_MSG = 1;
    public static final int SERVER_ACTION_EXIT_APP_MSG = 2;
    /**
     * SERVERMSG codes run from 100 to 115 with no gaps, so a new one added at the end of the run
     * would take 116.
     */
    public static final int SERVERMSG_HEARTBEAT_MSG          = 100;
    public static final int SERVERMSG_CHALLENGE_SENT_MSG     = 101;
    public static final int SERVERMSG_RECEIVED_CHALLENGE_MSG = 102;
    public static final int SERVERMSG_CHALLENGE_ACCEPTED_MSG = 103;
    public static final int SERVERMSG_CHALLENGE_DECLINED_MSG = 104;
    public static final int SERVERMSG_GAMEROOM_READY_MSG     = 105;
    public static final int SERVERMSG_MESSAGE_FROM_USER_MSG  = 106;
    public static final int SERVERMSG_ROOM_FULL_MSG          = 107;
    public static final int SERVERMSG_USER_ENTERED_ROOM_MSG  = 108;
    public static final int SERVERMSG_USER_EXITED_ROOM_MSG   = 109;
    public static final int SERVERMSG_GAME_MSG               = 110;
    public static final int SERVERMSG_CLEAR_HISTORY_MSG      = 111;
    public static final int SERVERMSG_GAME_OCCUPANCY_MSG     = 112;
    public static final int SERVERMSG_GAME_COUNTDOWN_MSG     = 113;
    public static final int SERVERMSG_GAME_START_MSG         = 114;
    public static final int SERVERMSG_GAME_ABORT_MSG         = 115;
    
    
}
