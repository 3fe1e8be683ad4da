/*
 * Holds the app's English user-facing text as public static final String constants: button labels,
 * screen titles, prompts, confirmations and error messages. There is no logic here, and other code
 * reads the fields directly by name. Each field is a constant initialized from a literal, so the
 * Java compiler copies its value into every class that uses it. Changing a text therefore means
 * recompiling those classes, not just this one. Texts that contain %d or %s slots are templates in
 * java.util.Formatter syntax: each %d needs an integral argument such as an int, and each %s
 * accepts any object.
 */
package com.mivanex.funchat.android.utils;

/**
 * Every member is a static constant, so the class is used without creating an instance. Texts are
 * picked by field name only, and nothing here varies by locale, so every caller gets these exact
 * English strings.
 */
public class Strings {
  
  public static final String BLOCKED_STRING = "[blocked]";
  
  public static final String BOOKMARK_ADDED_STRING = "Bookmark saved.";

  public static final String BOOKMARK_ALREADY_EXISTS_STRING = "Bookmark already exists.";
  
  /**
   * The text ends with a space after the last sentence, so anything appended directly to it stays
   * separated by that space.
   */
  public static final String BOOKMARK_LIST_FULL_STRING = "Too many bookmarks. Please delete an existing bookmark to make room for this one. ";

  /**
   * SOUND_BUTTON_LISTEN_STRING below holds the same "Listen" text as a separate field. Editing one
   * leaves the other unchanged, so screens that use different fields can drift apart.
   */
  public static final String BUTTON_LISTEN_STRING = "Listen";

  public static final String BUTTON_EDIT_STRING = "Edit";
  
  public static final String BUTTON_DONE_STRING = "Done";
  
  public static final String BUTTON_SAVE_STRING = "Save";
  
  public static final String BUTTON_CANCEL_STRING = "Cancel";
  
  public static final String BUTTON_OK_STRING = "OK";
  
  public static final String BUTTON_YES_STRING = "Yes";
  
  public static final String BUTTON_NO_STRING = "No";
  
  public static final String BUTTON_YES_EXCLAIMED_STRING = "Yes!";
  
  public static final String BUTTON_ACCEPT_STRING = "Accept";
  
  public static final String BUTTON_DECLINE_STRING = "Decline";
  
  public static final String BUTTON_CHALLENGE_STRING = "Challenge";
  
  public static final String BUTTON_VIEW_PROFILE_STRING = "View Profile";
  
  /**
   * Same text as EMAIL_ADDRESS_TYPE_STRING, but it is a distinct constant. A wording change has to
   * be made in each field that should follow it.
   */
  public static final String BUTTON_EMAIL_ADDRESS_STRING = "Email Address";
  
  /**
   * Same text as PHONE_ADDRESS_TYPE_STRING, kept as its own field. Renaming one label does not
   * rename the other.
   */
  public static final String BUTTON_PHONE_NUMBER_STRING = "Phone Number";
  
  public static final String BUTTON_DELETE_STRING = "Delete";
  
  public static final String BUTTON_REPORT_STRING = "Report";
  
  public static final String ADD_IT_BUTTON_STRING = "Add It";
  
  public static final String FILE_SAVE_ERR_STRING = "Something prevented saving a critical file. You may be out of file space.";
  
  public static final String MESSAGE_REQUIRES_PIC_OR_TEXT_STRING = "To send, please add at least a message, a picture, or both.";
  
  public static final String MESSAGE_RECIPIENT_REQUIRED_STRING = "To send, please choose at least one recipient.";
  
  public static final String REPORT_MESSAGE_ALERT_TITLE_STRING = "Report Abuse";
  
  public static final String REPORT_MESSAGE_ALERT_MSG_STRING = "You may report messages that contain inappropriate content (content which violates the Terms and Conditions for using this service). Note that abuse of this reporting system will not be tolerated.";
  
  public static final String REPORT_MESSAGE_RESPONSE_STRING = "The message has been reported.";
  
  public static final String VOICE_RECORDER_INIT_ERR_STRING = "Voice recording failed to initialize.";

  public static final String VOICE_PLAYBACK_FAILED_ERR_STRING = "Playback failed to initialize.";
  
  public static final String RECORDING_LOAD_ERR_STRING = "An error occurred while loading the recording.";
  
  public static final String UPLOAD_RECORDING_ERR_STRING = "Could not upload the recording. Most likely there is not enough memory.";
  
  public static final String HOW_TO_USE_RECORDING_PROMPT_STRING = "How would you like to use this recording?";
  
  /**
   * The first %d is the minimum and the second is the maximum, filled in argument order. For
   * example, String.format(INVALID_USER_NAME_STRING, 3, 20) gives "The user name must have at
   * least 3 characters and no more than 20.". Passing a String instead of an integer for a %d
   * throws IllegalFormatConversionException.
   */
  public static final String INVALID_USER_NAME_STRING = "The user name must have at least %d characters and no more than %d.";
  
  /**
   * Follows the same minimum-then-maximum argument order as INVALID_USER_NAME_STRING. Keeping that
   * order matches the sentence, whose first slot reads "at least" and second reads "no more than".
   */
  public static final String INVALID_REAL_NAME_STRING = "The real name must have at least %d characters and no more than %d.";
  
  public static final String SOUND_BUTTON_LISTEN_STRING = "Listen";

  public static final String SOUND_BUTTON_STOP_STRING = "Stop";
  
  public static final String CONVERTING_TO_JPEG_ERR_STRING = "There was an error converting that image. Please try another.";
  
  public static final String MAX_PHOTOS_REACHED_STRING = "Maximum photos reached. To upload more photos, please delete some old ones first.";
  
  public static final String DELETE_THIS_ITEM_PROMPT_STRING = "Delete this item?";
  
  public static final String WHAT_PHOTO_TO_ADD_PROMPT_STRING = "What photo would you like to add?";
  
  public static final String CHOOSE_FROM_SAVED_PICS_BUTTON_STRING = "Saved Photos";

  public static final String CHOOSE_FROM_PHOTO_LIB_BUTTON_STRING = "Photo Library";
  
  public static final String FACEBOOK_PHOTOS_STRING = "Facebook Photos";
  
  public static final String NO_FACEBOOK_PHOTOS_STRING = "No Facebook photos were found.";
  
  public static final String TAKE_A_PICTURE_BUTTON_STRING = "Take a Picture";
  
  public static final String USE_THIS_PHOTO_BUTTON_STRING = "Use this Photo";
  
  public static final String HOW_TO_USE_PHOTO_PROMPT_STRING = "How would you like to use this photo?";
  
  public static final String AS_IS_BUTTON_STRING = "As Is";
  
  public static final String FUNUSER_ADDRESS_TYPE_STRING = "FunChat User!";
  
  public static final String FACEBOOK_ADDRESS_TYPE_STRING = "Facebook User";
  
  public static final String PHONE_ADDRESS_TYPE_STRING = "Phone Number";
  
  public static final String EMAIL_ADDRESS_TYPE_STRING = "Email Address";
  
  public static final String USER_BUBBLE_STRING = "I'm %s years old. I've posted %s %s and %s %s have added me as a friend. I've collected %s goodies and have %s %s.";
  
  public static final String USER_STATUS_STRING = "I've posted %s %s and %s %s have added me as a friend.";
  
  /**
   * The singular and plural forms here come in pairs: message/messages, person/people and
   * friend/friends. They match the noun slots of USER_BUBBLE_STRING and USER_STATUS_STRING, so a
   * count of 1 can take the singular word and any other count the plural.
   */
  public static final String USER_MESSAGE_STRING = "message";
  
  public static final String USER_MESSAGES_STRING = "messages";
  
  public static final String USER_PERSON_STRING = "person";
  
  public static final String USER_PEOPLE_STRING = "people";
  
  public static final String USER_FRIEND_STRING = "friend";
  
  public static final String USER_FRIENDS_STRING = "friends";
  
  /**
   * Only a plural form exists for goodies. USER_BUBBLE_STRING also spells "goodies" literally
   * after its count slot rather than using a %s there.
   */
  public static final String USER_GOODIES_STRING = "goodies";
  
  public static final String NOT_BLOCKABLE_ERR_STRING = "This user can not be blocked.";
  
  public static final String NOT_MESSAGE_USER_ERR_STRING = "This user can not be messaged.";
  
  public static final String EMAIL_FORMATTING_ERR_STRING = "Unable to send to that email address. Please check the formatting and try again.";
  
  public static final String PHONE_MISSING_AREA_CODE_ERR_STRING = "Unable to send to that phone number. Please make sure the phone number includes an area code.";
  
  public static final String LOADING_STRING = "Loading...";
  
  public static final String MORE_TITLE_STRING = "More";
  
  public static final String ADD_CHAT_USER_STRING = "Add Someone";
  
  public static final String HOME_VIEW_TITLE_STRING = "Home";
 
  public static final String STORE_TITLE_STRING = "Store";
  
  public static final String SETTING_TITLE_STRING = "Settings";
  
  public static final String HELP_VIEW_TITLE_STRING = "Help";
  
  public static final String PROMO_VIEW_TITLE_STRING = "Fun Stuff";
  
  public static final String MY_AVATARS_TITLE_STRING = "My Avatars";
  
  public static final String CHAT_CATEGORY_TITLE_STRING = "Public Chats";
  
  public static final String PRIVATE_CHAT_TITLE_STRING = "Private";
  
  /**
   * Together with STOP_WATCHING_WARNING_STRING, this forms a matching pair of questions, one for
   * each watching state. The labels START_WATCHING_CHAT_STRING and STOP_WATCHING_CHAT_STRING below
   * fit the same two states.
   */
  public static final String START_WATCHING_WARNING_STRING = "You are not watching this chat. Do you want to begin receiving notifications when messages are posted?";
  
  public static final String STOP_WATCHING_WARNING_STRING = "You are currently watching this chat. Do you want to stop receiving notifications when messages are posted?";
  
  public static final String STOP_WATCHING_CHAT_STRING = "Stop Watching";

  public static final String START_WATCHING_CHAT_STRING = "Start Watching";

    public static final String PRICE_IS_FREE = "It's Free!";
    
  public static final String APPLY_EFFECT_BUTTON_STRING = "Apply an Effect";
  
  public static final String PURCHASE_METHOD_PROMPT_STRING = "How would you like to pay for this item?";
   
  public static final String PAY_WITH_COINS_BUTTON_STRING = "FunGold (%@)";
  
  public static final String PAY_WITH_CASH_BUTTON_STRING = "Cash...";
  
  /**
   * Takes one integral count of seconds. For example, 5 gives "Like It! in 5 seconds". A count of
   * 1 still reads "seconds", because the plural is fixed in the text.
   */
  public static final String LIKEIT_WITH_COUNTDOWN_BUTTON_STRING = "Like It! in %d seconds";
  
  public static final String LIKE_IT_BUTTON_STRING = "Like It!";
  
  public static final String INSUFICIENT_COINS_ERR_STRING = "You do not have enough FunGold to buy this item.";
  
  public static final String ALREADY_OWNED_ERR_STRING = "You already own this item.";
    
  public static final String CONFIRM_PURCHASE_SUCCEEDED_STRING = "It's yours!";
  
  public static final String CONFIRM_OWN_FREE_ITEM_PROMPT_STRING = "It's free! Do you want it?";
  
  /**
   * The single %d is the shortfall, not the balance. For example, a price of 50 against a balance
   * of 30 would be shown by passing 20, giving "(20 more needed)".
   */
  public static final String INSUFICIENT_FUNDS_TO_PLAY_STRING = "You do not have enough FunGold to play (%d more needed).";
  
  public static final String CHALLENGE_DELIVERED_STRING = "Your challenge has been delivered.";
  
  public static final String YOU_RECEIVED_CHALLENGE_STRING = "\"%@\" (ranked %@) would like to play %@ with you.";
  
  public static final String OPPONENT_BUSY_WITH_CHALLENGE_STRING = "That user is currently responding to another challenge. You may try again later or choose another user.";
  
  public static final String ALREADY_OPEN_CHALLENGE_STRING = "You currently have an open challenge. You may challenge another user if your current challenge is either declined or expires (in a few more seconds).";
  
  public static final String ROOM_IS_FULL_STRING = "Sorry, this room is currently full.";
  
  public static final String INVALID_PHONE_STRING = "That doesn't look like a valid phone number. Please try again.";
  
  public static final String MOBILE_OR_EMAIL_REQUIRED_ERR_STRING = "Please choose either a mobile phone number or an email address.";
    
  public static final String INVALID_EMAIL_STRING = "That doesn't look like a valid email address. Please try again.";
  
  public static final String CONFIRM_GIFT_PURCHASE_SUCCEEDED_STRING = "The gift has been sent. Thanks!";
  
  public static final String EMAILS_DONT_MATCH_STRING = "The entered email addresses are not the same.";
  
  public static final String TWO_EMAILS_REQUIRED_STRING = "Enter the email address into both fields.";
  
  public static final String OFFLINE_ERR_STRING = "Connection failed. We're now working offline so some data may be old.";
  
  public static final String SEND_AS_GIFT_STRING = "Send as Gift";
  
  /**
   * One %d holds the number of already-owned items in the pack, for example 2 gives "You already
   * own 2 of the items in this pack.". The wording is plural throughout, even for a count of 1.
   */
  public static final String ALREADY_OWN_ITEMS_IN_PACK_STRING = "You already own %d of the items in this pack. You can either purchase it anyway or send it as a gift. Would you like to continue?";

  public static final String CRITICAL_RSRC_DOWNLOAD_ERR_STRING = "A critical resource could not be downloaded. Please exit and try again when you have network connectivity.";
  
  public static final String CRITICAL_RSRC_OPEN_ERR_STRING = "A critical resource could not be opened. Please exit, free some file space and try again.";
  
  public static final String IN_APP_AUTHORIZATION_ERR_STRING = "Authorization for in-app purchase failed.";
  
  public static final String RECORDING_DONE_CLICK_PLAY_STRING = "Done. Click the play button on your message to hear the result.";

  public static final String MAX_RECIPIENTS_ONE_STRING = "The maximum number of recipients is one.";

  public static final String MAX_RECIPIENTS_STRING = "That's the maximum number of recipients.";

  /**
   * Used as a button label with the current count in parentheses. For example, 3 gives "Recipients
   * (3)", and 0 gives "Recipients (0)".
   */
  public static final String RECIPIENT_BUTTON_FORMATTED_STRING = "Recipients (%d)";

  public static final String CHOOSE_GIFT_RECIPIENT_STRING = "Please choose a recipient to send the gift to.";
  
  public static final String OUTBOX_STORAGE_FULL_STRING = "The outbox was unable to store the message. You may be out of storage space.";
  
  public static final String RECENT_LIST_TITLE_STRING = "Recent";
  
  public static final String FRIEND_LIST_TITLE_STRING = "Friends!";
  
  public static final String FRIEND_ADDED_STRING = "Friend added.";
  
  public static final String FRIEND_REMOVED_STRING = "Friend removed.";
  
  public static final String FACEBOOK_FRIENDS_TITLE_STRING = "Facebook Friends";
  
  /**
   * This message and NO_RECIPIENT_CHOSEN_ERR_STRING cover empty states. The first fills an empty
   * friend list; the second shows "(none chosen)" in place of a recipient name.
   */
  public static final String NO_FRIENDS_ERR_STRING = "Your friend list is empty. Once you send to someone who also has this application, they will become a friend.";
  
  public static final String NO_RECIPIENT_CHOSEN_ERR_STRING = "(none chosen)";
  
  public static final String DELETE_ADDRESS_STRING = "Delete Address";
  
  public static final String DELETE_ADDRESS_WARNING_STRING = "Deleting this address will remove this application's ability to show you messages sent to that address.";
  
  public static final String DELETE_PHONE_STRING = "Delete Phone Number";
  
  public static final String DELETE_PHONE_WARNING_STRING = "Deleting this phone number will remove this application's ability to show you messages sent to it.";
  
  public static final String CHOOSE_ACCOUNT_PROMPT_STRING = "What type of address do you want to link to?";
  
  public static final String SAVE_TO_PHOTO_ALBUM_PROMPT_STRING = "Save to Photo Album";
  
  /**
   * The %d takes an integral error code and prints it in decimal inside the parentheses. For
   * example, -1 gives "The image could not be saved. (err=-1)".
   */
  public static final String SAVED_TO_PHOTOS_FAILED_ERR_STRING = "The image could not be saved. (err=%d)";
  
  public static final String SAVED_TO_PHOTOS_SUCEEDED_STRING = "Saved.";
  
  public static final String INVITATION_PROMPT_STRING = "%@ has invited you to an existing chat. Would you like to join it?";
  
  public static final String INVITATION_TITLE_STRING = "An Invitation!";
  
  public static final String GAMEROOM_RESERVED_STRING = "A game room has been reserved for you. Please enter now and wait for your opponenet.";
  
  /**
   * Together with CONFIRM_UNBLOCK_USER_PROMPT_STRING, this forms one prompt for each blocking
   * state. BLOCK_USER_TITLE_STRING/BLOCK_BUTTON_STRING and
   * UNBLOCK_USER_TITLE_STRING/UNBLOCK_BUTTON_STRING are the matching titles and buttons.
   */
  public static final String CONFIRM_BLOCK_USER_PROMPT_STRING = "If you block this user then you will not see any messages they post. Are you sure you want to block them?";
  
  public static final String CONFIRM_UNBLOCK_USER_PROMPT_STRING = "You are currently blocking this user. Are you sure you want to unblock them?";
  
  public static final String BLOCK_USER_TITLE_STRING = "Block User";
  
  public static final String UNBLOCK_USER_TITLE_STRING = "Unblock User";
  
  public static final String UNBLOCK_BUTTON_STRING = "Unblock";
  
  public static final String BLOCK_BUTTON_STRING = "Block";
  
  public static final String DELETE_USER_WARNING_TITLE_STRING = "Delete User";
  
  public static final String DELETE_USER_WARNING_PROMPT_STRING = "If you delete this user then they will no longer be allowed to view or post to this chat. Are you sure you want to delete them?";
  
  public static final String CONNECTION_FAILED_STRING = "Connection unavailable. Please check your connection settings and try again.";
  
  public static final String CONNECTION_LOST_STRING = "Network connection was lost.";
  
  public static final String PARTICIPANTS_CATEGORY_STRING = "Participants";
  
  public static final String OPPONENT_NOT_AVAILABLE_FOR_CHALLENGE_STRING = "The user is not available to play a game.";
  
  public static final String GENDER_FEMALE_STRING = "Female";
  
  public static final String GENDER_MALE_STRING = "Male";
  
  public static final String GENDER_UNSPECIFIED_STRING = "Unspecified";
  
  public static final String USER_ENTERED_ROOM_STRING = "\"%@\" entered the room.";
  
  public static final String USER_EXITED_ROOM_STRING = "\"%@\" left the room.";
  
  public static final String CHALLENGER_NO_LONGER_AVAILABLE_STRING = "The person who challenged you is no longer available.";
  
  public static final String WHAT_TO_DO_WITH_ITEM_PROMPT_STRING = "What would you like to do?";
  
  public static final String SEND_GIFT_INSTEAD_PROMPT_STRING = "You already own this item. Do you want to purchase another and send it as a gift?";
  
  /**
   * This text and TWO_PASSWORDS_REQUIRED_STRING mirror EMAILS_DONT_MATCH_STRING and
   * TWO_EMAILS_REQUIRED_STRING. They give the two separate outcomes of a two-field entry: fields
   * that differ, and a field left empty.
   */
  public static final String PASSWORDS_DONT_MATCH_STRING = "The entered passwords are not the same.";
  
  public static final String TWO_PASSWORDS_REQUIRED_STRING = "Enter your password into both fields.";
  
  /**
   * Takes the minimum and then the maximum length as two integral arguments. For example, 6 and 32
   * give "Password must be at least 6 and no more than 32 characters long.". Swapping the
   * arguments would print the bounds reversed, since Formatter does no range check.
   */
  public static final String PASSWORD_LENGTH_ERR_STRING = "Password must be at least %d and no more than %d characters long.";
  
  public static final String OPPONENT_DECLINED_STRING = "Your challenge was declined.";
  
  public static final String OPPONENT_ACCEPTED_STRING = "\"%@\" accepted your challenge!";
  
  public static final String PHOTO_IS_PENDING_APPROVAL_STRING = "This photo is pending approval. Once approved, it will be available for posting. We will notify you when its status changes.";
  
  public static final String PHOTO_WAS_REJECTED_STRING = "This photo was rejected and may not be posted. You may choose another photo that adheres to our content guidelines.";
  
  public static final String SCALE_ROTATE_PHOTO_ERR_STRING = "There was an error reading that image. Please try another one.";
  
  public static final String UNEXPECTED_LOCATION_ERR_STRING = "There was an unexpected error while trying to find that location.";
  
  public static final String MY_LOCATION_STRING = "Me";
  
  public static final String PENDING_VERIFICATION_STATE_STRING = "Pending verification";
  
  /**
   * These three texts, WAITING_FOR_PLAYERS_STRING, COUNTING_DOWN_STRING and
   * GAME_IN_PROGRESS_STRING, each describe one phase of a game room: waiting for players,
   * starting, and in progress.
   */
  public static final String WAITING_FOR_PLAYERS_STRING = "Waiting for players...";
  
  public static final String COUNTING_DOWN_STRING = "Game is starting!";
  
  public static final String GAME_IN_PROGRESS_STRING = "Game in progress...";
  
  /**
   * The date part is fixed text, "Soon", rather than a format slot. It is used as-is and takes no
   * argument.
   */
  public static final String POSTED_SOON_MESSAGE_DATE_STRING = "Posted: Soon";
  
}
