/*
 * Keeps the user's tutorial state in one private SharedPreferences file, named by
 * GUIDE_PREFERENCES. It holds integer counters that decide whether each tutorial popup may still
 * appear, plus boolean flags for one-time messages, the credits prompt and the first login tour.
 * Visibility checks compare a stored counter against its TIMES_ limit, add methods read a counter,
 * add one and commit it, and achievement methods pin a counter at ACHIEVEMENT_POPUP_VALUE so the
 * popup stays hidden. The open methods show a dialog or start an activity, then record that it
 * happened. Every write goes through Editor.commit, which writes synchronously and reports success
 * as a boolean.
 */
package com.talvaren.client.guide;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talvaren.client.Open;
import com.talvaren.client.R;
import com.talvaren.client.ui.activity.BuyCreditsPrompt;

/**
 * Orchestrator class of the Popup tutorial, to keep track of the counters,
 * for every step of the tutorial.
 */
public final class Guide {

	// Flags to display debug data
	public static final boolean DEBUG					= false;

	/**
	 * Stored as a counter to mark a popup as finished. It is far above every TIMES_ limit, so each
	 * matching visibility check returns false. The achievement methods report tracking only while
	 * the stored count is below it.
	 */
	public static final int ACHIEVEMENT_POPUP_VALUE		= 12345;
	public static final long TUTORIAL_DELAY				= 500L;

	// The maximum amount of times to display the tutorial per step
	public static final int TIMES_INVITE_TUTORIAL		= 3;
	/**
	 * Each limit is tested with a strict less-than. A limit of 2 lets counts 0 and 1 show the
	 * popup and hides it once the count reaches 2.
	 */
	public static final int TIMES_ONLINE_STATUS_TUTORIAL= 2;
	public static final int TIMES_SELECT_CONTACTS_TUTORIAL = 3;
	public static final int TIMES_CHANGE_METHOD_TUTORIAL= 2;
	public static final int TIMES_SCHEDULE_TUTORIAL		= 5;
	/**
	 * Shared by every switched-to popup id, though each id keeps its own counter under
	 * KEY_COUNT_SWITCH_TO_ followed by the id.
	 */
	public static final int TIMES_SWITCH_TO_SMT_TUTORIAL= 10;
	public static final int TIMES_GROUPED_REMEMBER_TUTORIAL = 2;

	// Enables achievement tracking in the achievement methods
	private static final boolean mergeCounters			= true;

	// Preferences constants
	public static final String GUIDE_PREFERENCES 		= "com.talvaren.client.GUIDE_PREFERENCES";

	// First time (shown) messages
	private static final String KEY_HAS_SENT_FREE 		= "com.talvaren.client.has_sent_first_free";
	/**
	 * Kept apart from KEY_HAS_SENT_FREE so the offline message has its own one-time flag, set by
	 * setHasSentFreeOffline.
	 */
	private static final String KEY_HAS_SENT_FREE_OFFLINE = "com.talvaren.client.has_sent_first_free_offline";
	private static final String KEY_HAS_SENT_HOLA 		= "com.talvaren.client.has_sent_first_hola";
	// First login tour flag
	private static final String KEY_FIRST_TIME_LOGIN_TOUR = "com.talvaren.client.login_tour";

	// Check flag for displaying to the user the Buy-Credits reminder screen.
	private static final String KEY_CREDIT_PROMPT_DISPLAYED = "com.talvaren.client.has_displayed_credit_prompt";

	// UI-tutorial triggers
	private static final String KEY_COUNT_SELECT_CONTACTS = "com.talvaren.client.SELECT_CONTACTS_TUTORIAL_COUNT";
	private static final String KEY_COUNT_CHANGE_METHOD = "com.talvaren.client.CHANGE_METHOD_TUTORIAL_COUNT";
	// The same tutorial as above, but for the QuickReply option
	private static final String KEY_COUNT_CHANGE_METHOD_SMALL = "com.talvaren.client.CHANGE_METHOD_TUTORIAL_SMALL_COUNT";
	private static final String KEY_COUNT_SCHEDULED = "com.talvaren.client.SCHEDULED_TUTORIAL_COUNT";
	/**
	 * The numeric popup id is appended to this prefix, so id 7 uses
	 * "com.talvaren.client.SWITCH_TO_TUTORIAL_COUNT_7".
	 */
	private static final String KEY_COUNT_SWITCH_TO_ = "com.talvaren.client.SWITCH_TO_TUTORIAL_COUNT_";
	/**
	 * Written by achievementScheduledTutorial together with KEY_COUNT_SCHEDULED, so both end at
	 * the achievement value.
	 */
	private static final String KEY_COUNT_SCHEDULED_SMALL = "com.talvaren.client.SCHEDULED_TUTORIAL_SMALL_COUNT";

	private static final String KEY_INVITE_TUTORIAL_COUNT = "com.talvaren.client.INVITE_TUTORIAL_COUNT";

	// Tutorial for online status
	private static final String KEY_ONLINE_STATUS_COUNT = "com.talvaren.client.ONLINE_STATUS_COUNT";

	// Grouped messages reminder
	private static final String KEY_GROUPED_REMEMBER_COUNT = "com.talvaren.client.GROUPED_REMEMBER_COUNT";

	/**
	 * Intent action that starts the green contacts tutorial.
	 */
	public static final String ACTION_START_GREEN_CONTACTS_TUTORIAL = 
			"com.talvaren.client.start_green_contacts_tutorial";


	/* ------------------------------------------------------------------ */

	public static int getInviteTutorialDismissCount(Context ctx){
		// The preferences are fetched by name on every call rather than cached, so all methods
		// share one store.
		SharedPreferences prefs = ctx.getSharedPreferences(GUIDE_PREFERENCES, 
				Context.MODE_PRIVATE);
		// A count that was never written reads as 0, so on a fresh install every tutorial starts
		// at zero.
		return prefs.getInt(KEY_INVITE_TUTORIAL_COUNT, 0);
	}

	public static boolean addInviteTutorialCount(Context ctx){
		// Reads through the getter so the key and the 0 default match, then increments and commits
		// in separate steps.
		int value = getInviteTutorialDismissCount(ctx);
		SharedPreferences pref = ctx.getSharedPreferences(GUIDE_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		value++;
		editor.putInt(KEY_INVITE_TUTORIAL_COUNT, value);

		// commit writes synchronously and returns false if the write fails; the caller gets that
		// result.
		return editor.commit();
	}

	/* -------------------------- ONLINE-STATUS ------------------------- */

	public static boolean isOnlineStatusTutorialVisible(Context ctx){
		SharedPreferences prefs = ctx.getSharedPreferences(GUIDE_PREFERENCES, 
				Context.MODE_PRIVATE);
		int result = prefs.getInt(KEY_ONLINE_STATUS_COUNT, 0);

		// Counts 0 and 1 return true. After addOnlineStatusTutorialCount has run twice the count
		// is 2 and this returns false.
		return (result < TIMES_ONLINE_STATUS_TUTORIAL);
	}
	
	/* ------------------------ GROUPED REMEMBER ------------------------- */

	public static boolean isGroupedRememberTutorialVisible(Context ctx){
		int result = getGroupedRememberCount(ctx);

		// With a limit of 2, openGroupedReminder can raise the count to 2 before this returns
		// false.
		return (result < TIMES_GROUPED_REMEMBER_TUTORIAL);
	}

	/* --------------------- SELECT CONTACT TUTORIAL ---------------------- */

	public static boolean isSelectContactsTutorialVisible(Context ctx){
		int result = getSelectContactsCount(ctx);

		// After achievementSelectContacts the count is 12345, which fails this test even though
		// the ordinary limit is 3.
		return (result < TIMES_SELECT_CONTACTS_TUTORIAL);

	}

	/* -------------------- CHANGE METHOD TUTORIAL ------------------------ */

	public static boolean isChangeMethodTutorialVisible(Context ctx){
		int result = getChangeMethodTutorialCount(ctx);

		return (result < TIMES_CHANGE_METHOD_TUTORIAL);
	}

	public static boolean isChangeMethodSmallVisible(Context ctx){
		int result = getChangeMethodTutorialCount(ctx);

		return (result < TIMES_CHANGE_METHOD_TUTORIAL);
	}

	/* -------------------- SCHEDULE TUTORIAL ------------------------ */

	public static boolean isScheduledTutorialSmallVisible(Context ctx){
		int result = getScheduledTutorialCount(ctx);

		// With a limit of 5 the popup shows for counts 0 through 4. It stops at 5, or at once when
		// the achievement value is stored.
		return (result < TIMES_SCHEDULE_TUTORIAL);
	}

	public static boolean isScheduledTutorialVisible(Context ctx){
		int result = getScheduledTutorialCount(ctx);

		return (result < TIMES_SCHEDULE_TUTORIAL);
	}

	/* -------------------- SELECT CONTACTS (logics) ---------------------- */

	/**
	 * Obtains the current value of the Select Contacts counter.
	 */
	private static int getSelectContactsCount(Context ctx){
		SharedPreferences prefs = ctx.getSharedPreferences(GUIDE_PREFERENCES, 
				Context.MODE_PRIVATE);
		return prefs.getInt(KEY_COUNT_SELECT_CONTACTS, 0);
	}
	
	/**
	 * Obtains the current value of the grouped reminder counter.
	 */
	private static int getGroupedRememberCount(Context ctx){
		SharedPreferences prefs = ctx.getSharedPreferences(GUIDE_PREFERENCES, 
				Context.MODE_PRIVATE);
		return prefs.getInt(KEY_GROUPED_REMEMBER_COUNT, 0);
	}
	
	public static boolean addGroupedRememberTutorialCount(Context ctx){
		// Reads through getGroupedRememberCount, so the key and 0 default match
		// isGroupedRememberTutorialVisible.
		int value = getGroupedRememberCount(ctx);

		value++;

		SharedPreferences pref = ctx.getSharedPreferences(GUIDE_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putInt(KEY_GROUPED_REMEMBER_COUNT, value);

		return editor.commit();
	}

	/**
	 * Adds one tick to the current value of the Select-contact count.
	 */
	public static boolean addNewSMSContactTutorialCount(Context ctx){
		// On a fresh store the first call reads 0 and stores 1.
		int value = getSelectContactsCount(ctx);

		value++;

		return setSelectContactsCount(ctx, value);
	}

	/**
	 * Sets the count of the SELECT CONTACTS
	 */
	private static boolean setSelectContactsCount(Context ctx, int value){
		SharedPreferences pref = ctx.getSharedPreferences(GUIDE_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putInt(KEY_COUNT_SELECT_CONTACTS, value);

		return editor.commit();
	}

	/**
	 * Sets the Achievement in disabling the popup (select contacts)
	 * by storing the achievement value as the count.
	 */
	public static boolean achievementSelectContacts(Context ctx){
		// Example: a count of 2 is reported to TutorialPopup as 2, then replaced by 12345. A
		// second call reads 12345, skips the tracking and rewrites the same value. The achievement
		// is therefore reported at most once until the counter is reset.
		int value = getSelectContactsCount(ctx);
		// mergeCounters is a constant true, so tracking depends only on the stored count being
		// below ACHIEVEMENT_POPUP_VALUE.
		if( mergeCounters && 
				(value != ACHIEVEMENT_POPUP_VALUE) &&
				(value < ACHIEVEMENT_POPUP_VALUE)){
			TutorialPopup.trackUiTutorialAchievement(ctx, TutorialPopup.PopupTypeIdentifier.SELECT_CONTACTS, 
					value);
		}

		// Overwritten only after tracking, so the tracker receives the count from before the
		// achievement.
		value = ACHIEVEMENT_POPUP_VALUE;
		// Returns only the commit result; the tracking call above has already run whether or not
		// this write succeeds.
		return setSelectContactsCount(ctx, value);
	}

	/* -------------------- CHANGE METHOD (logics) ---------------------- */

	/**
	 * Obtains the current value of the Change Method counter.
	 */
	private static int getChangeMethodTutorialCount(Context ctx){
		SharedPreferences prefs = ctx.getSharedPreferences(GUIDE_PREFERENCES, 
				Context.MODE_PRIVATE);
		return prefs.getInt(KEY_COUNT_CHANGE_METHOD, 0);
	}

	/**
	 * Adds one tick to the current value of the Change-method count.
	 */
	public static boolean addSendTutorialCount(Context ctx){
		int value = getChangeMethodTutorialCount(ctx);

		value++;

		return setChangeMethodTutorialCount(ctx, value);
	}

	/**
	 * Sets the count of the CHANGE METHOD
	 */
	private static boolean setChangeMethodTutorialCount(Context ctx, int value){
		SharedPreferences pref = ctx.getSharedPreferences(GUIDE_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putInt(KEY_COUNT_CHANGE_METHOD, value);

		return editor.commit();
	}

	/**
	 * Sets the Achievement in disabling the popup (change method, both variants)
	 * by storing the achievement value as the count.
	 */
	public static boolean achievementChangeMethodTutorial(Context ctx){

		// Same tracking rule as achievementSelectContacts: a count below 12345 is reported once,
		// before being overwritten.
		int value = getChangeMethodTutorialCount(ctx);
		if( mergeCounters && 
				(value != ACHIEVEMENT_POPUP_VALUE) &&
				(value < ACHIEVEMENT_POPUP_VALUE)){
			TutorialPopup.trackUiTutorialAchievement(ctx, TutorialPopup.PopupTypeIdentifier.CHANGE_METHOD, 
					value);
		}
		// We achieved our goal - use special-achievement-value
		value = ACHIEVEMENT_POPUP_VALUE;

		// Both the regular and the QuickReply counters are pinned to the achievement value. The &=
		// still evaluates the second commit after the first fails. result is true only if both
		// writes succeeded.
		boolean result = setChangeMethodTutorialCount(ctx, value);
		result &= setChangeMethodTutorialSmallCount(ctx, value);

		return result;
	}

	/* -------------------- CHANGE METHOD Small (logics) ---------------------- */

	/**
	 * Obtains the current value of the Change Method QuickReply counter.
	 */
	private static int getChangeMethodTutorialSmallCount(Context ctx){
		SharedPreferences prefs = ctx.getSharedPreferences(GUIDE_PREFERENCES, 
				Context.MODE_PRIVATE);
		return prefs.getInt(KEY_COUNT_CHANGE_METHOD_SMALL, 0);
	}

	/**
	 * Adds one tick to the current value of the Change-method QuickReply count.
	 */
	public static boolean addSendTutorialSmallCount(Context ctx){
		// Moves only the QuickReply counter; the regular change-method counter keeps its value.
		int value = getChangeMethodTutorialSmallCount(ctx);

		value++;

		return setChangeMethodTutorialSmallCount(ctx, value);
	}

	/**
	 * Sets the count of the CHANGE METHOD QuickReply
	 */
	private static boolean setChangeMethodTutorialSmallCount(Context ctx, int value){
		SharedPreferences pref = ctx.getSharedPreferences(GUIDE_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putInt(KEY_COUNT_CHANGE_METHOD_SMALL, value);

		return editor.commit();
	}

	/* ------------------------ SCHEDULE MESSAGE (logics) ------------------------- */

	/**
	 * Obtains the current value of the Scheduled Message counter.
	 */
	private static int getScheduledTutorialCount(Context ctx){
		SharedPreferences prefs = ctx.getSharedPreferences(GUIDE_PREFERENCES, 
				Context.MODE_PRIVATE);
		return prefs.getInt(KEY_COUNT_SCHEDULED, 0);
	}

	/**
	 * Adds one tick to the current value of the Scheduled Message count.
	 */
	public static boolean addScheduledTutorialCount(Context ctx){
		int value = getScheduledTutorialCount(ctx);

		value++;

		return setScheduledTutorialCount(ctx, value);
	}

	/**
	 * Sets the count of the SCHEDULED MESSAGE
	 */
	private static boolean setScheduledTutorialCount(Context ctx, int value){
		SharedPreferences pref = ctx.getSharedPreferences(GUIDE_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putInt(KEY_COUNT_SCHEDULED, value);

		return editor.commit();
	}

	/**
	 * Sets the Achievement in disabling the popup (scheduled message, both variants)
	 * by storing the achievement value as the count.
	 */
	public static boolean achievementScheduledTutorial(Context ctx){

		// Tracking is checked against the regular scheduled counter only. The QuickReply counter
		// is overwritten below without being reported.
		int value = getScheduledTutorialCount(ctx);
		if( mergeCounters && 
				(value != ACHIEVEMENT_POPUP_VALUE) &&
				(value < ACHIEVEMENT_POPUP_VALUE)){
			TutorialPopup.trackUiTutorialAchievement(ctx, TutorialPopup.PopupTypeIdentifier.SCHEDULED, 
					value);
		}
		value = ACHIEVEMENT_POPUP_VALUE;

		// As with change method, both commits always run, and both must succeed for true.
		boolean result = setScheduledTutorialCount(ctx, value);
		result &= setScheduledTutorialSmallCount(ctx, value);

		return result;
	}

	/* ----------------- SCHEDULE OPTION - QuickReply --------------------- */

	/**
	 * Obtains the current value of the Scheduled Message QuickReply counter.
	 */
	private static int getScheduledTutorialSmallCount(Context ctx){
		SharedPreferences prefs = ctx.getSharedPreferences(GUIDE_PREFERENCES, 
				Context.MODE_PRIVATE);
		return prefs.getInt(KEY_COUNT_SCHEDULED_SMALL, 0);
	}

	/**
	 * Adds one tick to the current value of the Scheduled Message QuickReply count.
	 */
	public static boolean addScheduledTutorialSmallCount(Context ctx){
		// Moves only the scheduled QuickReply counter, leaving KEY_COUNT_SCHEDULED untouched.
		int value = getScheduledTutorialSmallCount(ctx);

		value++;

		return setScheduledTutorialSmallCount(ctx, value);
	}

	/**
	 * Sets the count of the SCHEDULED MESSAGE QuickReply
	 */
	private static boolean setScheduledTutorialSmallCount(Context ctx, int value){
		SharedPreferences pref = ctx.getSharedPreferences(GUIDE_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putInt(KEY_COUNT_SCHEDULED_SMALL, value);

		return editor.commit();
	}

	/**
	 * Resets the counter for all the steps of the Popup tutorial.
	 */
	public static boolean resetAllCounters(Context ctx){
		SharedPreferences prefs = ctx.getSharedPreferences(GUIDE_PREFERENCES, 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// clear removes every key in the file, not just the counters. That includes the
		// first-message flags, the credit prompt flag and the login tour flag, so
		// isFirstTimeLoginTour returns true again afterwards.
		editor.clear();

		return editor.commit();
	}
	
	/**
	 * Returns a usable String containing an HUMAN-READABLE counter set.
	 */
	public static String debugCounterData(Context ctx){
		// Builds a multi-line report purely by reading; nothing is written to the preferences.
		StringBuilder builder = new StringBuilder();
		
		builder.append("-- Counter values --");
		builder.append("\n");
		builder.append("-- Debug is " + (DEBUG? "ON": "OFF") + " --");
		builder.append("\n");
		builder.append("-- Achievement value is " + ACHIEVEMENT_POPUP_VALUE + " --");
		builder.append("\n\n");
		
		builder.append("Invitation: ")
			.append(getInviteTutorialDismissCount(ctx));
		builder.append("\n\t(max: " + Guide.TIMES_INVITE_TUTORIAL + ")");
		builder.append("\n");
		
		builder.append("Select Contacts: ")
			.append(getSelectContactsCount(ctx));
		builder.append("\n\t(max: " + Guide.TIMES_SELECT_CONTACTS_TUTORIAL + ")");
		builder.append("\n");
		
		builder.append("Change method: ")
			.append(getChangeMethodTutorialCount(ctx));
		builder.append("\n\t(max: " + Guide.TIMES_CHANGE_METHOD_TUTORIAL + ")");
		builder.append("\n");
		
		builder.append("Schedule: ")
			.append(getScheduledTutorialCount(ctx));
		builder.append("\n\t(max: " + Guide.TIMES_SCHEDULE_TUTORIAL + ")");
		builder.append("\n");
		
		builder.append("Change method Quick Reply: ")
			.append(getChangeMethodTutorialSmallCount(ctx));
		// The QuickReply lines print the regular limits, because those counters have no limit
		// constants of their own.
		builder.append("\n\t(max: " + Guide.TIMES_CHANGE_METHOD_TUTORIAL + ")");
		builder.append("\n");
		
		builder.append("Schedule Quick Reply: ")
			.append(getScheduledTutorialSmallCount(ctx));
		builder.append("\n\t(max: " + Guide.TIMES_SCHEDULE_TUTORIAL + ")");
		builder.append("\n ---");
		
		builder.append("\n");
		
		builder.append("User offline sent when on: ")
			.append(getSwitchToIdTutorialCount(ctx, TutorialPopup.PopupTypeIdentifier.SWITCHED_TO_FREE));
		builder.append("\n\t(max: " + Guide.TIMES_SWITCH_TO_SMT_TUTORIAL + ")");
		builder.append("\n");
		
		builder.append("Auto switch to HOLA: ")
			.append(getSwitchToIdTutorialCount(ctx, TutorialPopup.PopupTypeIdentifier.SWITCHED_TO_HOLA));
		builder.append("\n\t(max: " + Guide.TIMES_SWITCH_TO_SMT_TUTORIAL + ")");
		builder.append("\n");
		
		builder.append("Auto switch to SIM: ")
			.append(getSwitchToIdTutorialCount(ctx, TutorialPopup.PopupTypeIdentifier.SWITCHED_TO_SIM));
		builder.append("\n\t(max: " + Guide.TIMES_SWITCH_TO_SMT_TUTORIAL + ")");
		builder.append("\n");
		
		////// REGULAR FLAGS
		
		builder.append("\n");
		builder.append("\n");
		
		builder.append("First Free: ")
			.append(hasCongratulatedTheUserForSendingTheirFirstFreeMessage(ctx));
		builder.append("\n");
		
		builder.append("First Hola: ")
			.append(hasCongratulatedTheUserForSendingTheirFirstHolaMessage(ctx));
		builder.append("\n");
		
		builder.append("Buy Credits: ")
			.append(hasPromptedForCreditsShown(ctx));
		builder.append("\n");
		
		builder.append("\n");
		// Uses the read-only variant so that printing the report does not consume the first-login
		// tour flag.
		builder.append("First Time Login: ")
			.append(isFirstTimeLoginTourValueOnly(ctx));
		builder.append("\n");
		
		return builder.toString();
	}

	//////////////////////////////////////////////////////////////////////
	/*
	 * 		HELPERS FOR RULE-BASED TUTORIALS
	 */
	//////////////////////////////////////////////////////////////////////

	public static boolean hasCongratulatedTheUserForSendingTheirFirstFreeMessage(Context ctx) {
		// A missing key reads false, so the message counts as not yet shown until setHasSentFree
		// stores true.
		SharedPreferences prefs = ctx.getSharedPreferences(GUIDE_PREFERENCES, 
				Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_HAS_SENT_FREE, false);
	}

	public static boolean hasCongratulatedTheUserForSendingTheirFirstFreeOfflineMessage(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(GUIDE_PREFERENCES, 
				Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_HAS_SENT_FREE_OFFLINE, false);
	}

	public static boolean hasCongratulatedTheUserForSendingTheirFirstHolaMessage(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(GUIDE_PREFERENCES, 
				Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_HAS_SENT_HOLA, false);
	}

	/**
	 * Takes the value explicitly, so passing false makes
	 * hasCongratulatedTheUserForSendingTheirFirstFreeMessage return false again.
	 */
	public static boolean setHasSentFree(Context ctx, boolean value){		
		SharedPreferences pref = ctx.getSharedPreferences(GUIDE_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean(KEY_HAS_SENT_FREE, value);

		return editor.commit();
	}

	public static boolean setHasSentFreeOffline(Context ctx, boolean value) {		
		SharedPreferences pref = ctx.getSharedPreferences(GUIDE_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean(KEY_HAS_SENT_FREE_OFFLINE, value);

		return editor.commit();
	}

	public static boolean setHasSentHola(Context ctx, boolean value) {		
		SharedPreferences pref = ctx.getSharedPreferences(GUIDE_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean(KEY_HAS_SENT_HOLA, value);

		return editor.commit();
	}

	/* ----- PREFERENCES ----- */

	public static boolean hasPromptedForCreditsShown(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(GUIDE_PREFERENCES, 
				Context.MODE_PRIVATE);
		// A missing key reads false until openBuyCreditsHappy or setPromptedForCreditsShown stores
		// true.
		return prefs.getBoolean(KEY_CREDIT_PROMPT_DISPLAYED, false);
	}

	public static boolean setPromptedForCreditsShown(Context ctx, boolean value) {		
		SharedPreferences pref = ctx.getSharedPreferences(GUIDE_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean(KEY_CREDIT_PROMPT_DISPLAYED, value);

		return editor.commit();
	}

	/**
	 * Adds one tick to the counter matching the given popup id.
	 */
	public static void increasePopupCounterCount(Context ctx, int popupType){
		// Maps a popup id from TutorialPopup.PopupTypeIdentifier to the add method for its
		// counter. The commit results of those methods are dropped, so the void return tells the
		// caller nothing about whether the write succeeded.
		switch(popupType){
		case TutorialPopup.PopupTypeIdentifier.SELECT_CONTACTS:
			addNewSMSContactTutorialCount(ctx);
			break;
		case TutorialPopup.PopupTypeIdentifier.CHANGE_METHOD:
			addSendTutorialCount(ctx);
			break;
		case TutorialPopup.PopupTypeIdentifier.SCHEDULED:
			addScheduledTutorialCount(ctx);
			break;
		case TutorialPopup.PopupTypeIdentifier.INVITATION_TUTORIAL:
			addInviteTutorialCount(ctx);
			break;
			
		case TutorialPopup.PopupTypeIdentifier.CHANGE_METHOD_QUICK_REPLY:
			addSendTutorialCount(ctx);
			break;
		case TutorialPopup.PopupTypeIdentifier.SCHEDULED_QUICK_REPLY:
			addScheduledTutorialCount(ctx);
			break;
		
		// The three switched-to ids fall through to one call that builds the key from the id
		// itself, so each keeps a separate count.
		case TutorialPopup.PopupTypeIdentifier.SWITCHED_TO_HOLA:
		case TutorialPopup.PopupTypeIdentifier.SWITCHED_TO_SIM:
		case TutorialPopup.PopupTypeIdentifier.SWITCHED_TO_FREE:
			addSwitchToIdTutorialCount(ctx, popupType);
			break;
			
		case TutorialPopup.PopupTypeIdentifier.ONLINE_STATUS:
			addOnlineStatusTutorialCount(ctx);
			break;
			
		// Any id not listed above changes nothing.
		default:
			break;

		}
	}

	/* ---------------------- UI tutorials per SEND-AS --------------------------------- */

	public static boolean isSwitchToIdTutorialVisible(Context ctx, int sendToSId){
		int result = getSwitchToIdTutorialCount(ctx, sendToSId);

		// With a limit of 10 the popup shows for counts 0 through 9.
		return (result < TIMES_SWITCH_TO_SMT_TUTORIAL);
	}

	private static int getSwitchToIdTutorialCount(Context ctx, int sendToSId){
		SharedPreferences prefs = ctx.getSharedPreferences(GUIDE_PREFERENCES, 
				Context.MODE_PRIVATE);
		// String concatenation appends the decimal form of the id, so every int, including a
		// negative one, maps to its own key.
		String keyVal = KEY_COUNT_SWITCH_TO_ + sendToSId;
		return prefs.getInt(keyVal, 0);
	}

	private static boolean addSwitchToIdTutorialCount(Context ctx, int sendToSId){
		int value = getSwitchToIdTutorialCount(ctx, sendToSId);

		value++;

		// Goes through getSwitchToIdTutorialCount and setSwitchToIdTutorialCount, so the key is
		// built the same way for the read and the write.
		return setSwitchToIdTutorialCount(ctx, sendToSId, value);
	}

	private static boolean setSwitchToIdTutorialCount(Context ctx, int sendToSId, int value){
		SharedPreferences pref = ctx.getSharedPreferences(GUIDE_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		// Must build the key exactly as getSwitchToIdTutorialCount does, or reads and writes would
		// reach different entries.
		String keyVal = KEY_COUNT_SWITCH_TO_ + sendToSId;
		editor.putInt(keyVal, value);

		return editor.commit();
	}

	//////////////////////////////////////////

	public static boolean addOnlineStatusTutorialCount(Context ctx){
		SharedPreferences prefs = ctx.getSharedPreferences(GUIDE_PREFERENCES, 
				Context.MODE_PRIVATE);
		
		// Reads without a getter, but uses the same key and 0 default as
		// isOnlineStatusTutorialVisible.
		int value = prefs.getInt(KEY_ONLINE_STATUS_COUNT, 0);
		SharedPreferences.Editor editor = prefs.edit();
		
		value++;
		editor.putInt(KEY_ONLINE_STATUS_COUNT, value);

		return editor.commit();
	}
	
	/////// DIRECT MESSAGING FOR ALL THE DIFFERENT SEND MODES ////////////

	public static void openFreeSmsSend(Context ctx) {

		// The dialog is requested first and the flag is written after the call returns. From then
		// on, hasCongratulatedTheUserForSendingTheirFirstFreeMessage reads true.
		Open.showTutorialDialog(
				ctx,
				ctx.getString(R.string.guide_title_free),
				ctx.getString(R.string.guide_txt_first_free),
				1,
				R.drawable.ic_sendvia_free,
				0
				);

		setHasSentFree(ctx, true);
	}

	public static void openFreeOfflineSmsSend(Context ctx) {

		// Same title and icon as openFreeSmsSend but different text, and it sets its own separate
		// flag.
		Open.showTutorialDialog(
				ctx,
				ctx.getString(R.string.guide_title_free),
				ctx.getString(R.string.guide_txt_first_offline_free),
				1,
				R.drawable.ic_sendvia_free,
				0
				);

		setHasSentFreeOffline(ctx, true);
	}
	
	public static void openGroupedReminder(Context ctx) {

		// Unlike the one-time messages, this raises a counter. isGroupedRememberTutorialVisible
		// therefore allows it twice before hiding it.
		Open.showTutorialDialog(
				ctx,
				ctx.getString(R.string.guide_title_remember),
				ctx.getString(R.string.guide_txt_grouped_reminder),
				2,
				R.drawable.bell,
				0
				);

		// Add tick to tutorial dismissal
		addGroupedRememberTutorialCount(ctx);
	}

	public static void openPaidSmsSend(Context ctx) {

		Open.showTutorialDialog(
				ctx,
				ctx.getString(R.string.guide_title_paid),
				ctx.getString(R.string.guide_txt_first_paid),
				0,
				R.drawable.ic_sendvia_hola,
				0
				);

		// Sets the flag that hasCongratulatedTheUserForSendingTheirFirstHolaMessage reads.
		setHasSentHola(ctx, true);
	}

	public static void openBuyCreditsHappy(Context ctx) {

		// Starts BuyCreditsPrompt with an explicit intent. The flag is then set right after
		// startActivity returns, without waiting for the activity.
		Intent intent = new Intent(ctx, BuyCreditsPrompt.class);
		ctx.startActivity(intent);

		setPromptedForCreditsShown(ctx, true);

	}

	/**
	 * Returns TRUE only the first time this is called, then clears the flag.
	 */
	public static boolean isFirstTimeLoginTour(Context ctx){
		boolean result = true;

		SharedPreferences sharedPreferences = 
				ctx.getSharedPreferences(GUIDE_PREFERENCES, Context.MODE_PRIVATE);

		// The initial true is replaced by the stored value. The read also defaults to true, so a
		// missing key counts as the first time.
		result = sharedPreferences.getBoolean(KEY_FIRST_TIME_LOGIN_TOUR, true);

		// Set editor
		if(result){
			// Written only when the stored value was true, so later calls return false without
			// another write. resetFirstTimeLoginTour or resetAllCounters restores the true
			// default.
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(KEY_FIRST_TIME_LOGIN_TOUR, false);
			editor.commit();
		}

		// Return current value
		return result;
	}

	/**
	 * This will return the current value of the Flag's key/value
	 * without any side-effects, so this is a READ-ONLY operation.
	 */
	public static boolean isFirstTimeLoginTourValueOnly(Context ctx){
		boolean result = true;

		SharedPreferences sharedPreferences = 
				ctx.getSharedPreferences(GUIDE_PREFERENCES, Context.MODE_PRIVATE);
		// Same key and true default as isFirstTimeLoginTour, but nothing is written, so repeated
		// calls keep returning the same value.
		result = sharedPreferences.getBoolean(KEY_FIRST_TIME_LOGIN_TOUR, true);

		return result;
	}

	/**
	 * Resets the First-time-login Key/toggle
	 */
	public static void resetFirstTimeLoginTour(Context ctx){
		SharedPreferences sharedPreferences = 
				ctx.getSharedPreferences(GUIDE_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		// Removing the key, rather than writing true, lets the readers' default of true apply.
		edit.remove(KEY_FIRST_TIME_LOGIN_TOUR);
		edit.commit();
	}

}
