/*
 * Reports app usage to Google Analytics through the shared EasyTracker instance: events, timings,
 * screen views and a set of custom dimensions derived from stored preferences.
 * trackCustomDimensions is the entry point for the dimensions. It builds a SparseArray via
 * initCustomDimentions, which fills it through addSendingMethod, addNotificationGroup and its own
 * preference checks. addCustomDimentions then sets each entry on the tracker, and a single
 * "metrics"/"settings" event carries them. The nested classes hold the strings that callers pass
 * as categories, actions, labels, screen names and dimension values. Fields set on the tracker
 * stay there and accompany later hits, including those from the event helpers below.
 */
package com.talvaren.client;

import android.content.Context;
import android.util.SparseArray;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talvaren.client.entity.SendingMethod;
import com.talvaren.client.util.MessagingUtils;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class HolaTrack {
    private static final String TAG = "HolaTrack";

    /**
     * Reports the custom dimension values
     *
     * @param ac the context
     */
    public static void trackCustomDimensions(Context ac) {
        // Dimensions must be set on the tracker before the send below so the event carries them; a
        // null tracker means no context was given and nothing is sent.
        Tracker ourTracker = addCustomDimentions(ac);
        if (ourTracker == null) {
            return;
        }
        // The event has no label and no value; its role is to deliver the dimension fields just
        // set.
        ourTracker.send(MapBuilder.createEvent(Category.metrics, Action.settings, null, null).build());
    }

    /**
     * Adds the custom dimensions to the ga tracker
     *
     * @param ac the context
     * @return the tracker, or null if there is no context
     */
    static Tracker addCustomDimentions(Context ac) {
        // Returns before EasyTracker.getInstance, which needs a context.
        if (ac == null) {
            return null;
        }
        SparseArray<String> ourCustomDimens = initCustomDimentions(ac);
        Tracker ourTracker = EasyTracker.getInstance(ac);

        // Iterates the SparseArray by position: keyAt gives the dimension index (1 to 9 from
        // CustomDimension) and valueAt its string. For example, key 7 with "Toast notifications
        // on" sets custom dimension 7. Dimensions absent from the map, such as the charset for an
        // unrecognised preference, are not touched and keep any value the tracker already held.
        int customDimentionsN = ourCustomDimens.size();
        for (int i = 0; i < customDimentionsN; i++) {
            ourTracker.set(
                    Fields.customDimension(ourCustomDimens.keyAt(i)),
                    ourCustomDimens.valueAt(i)
            );
        }
        return ourTracker;
    }

    /**
     * Writes the custom dimensions to the map
     *
     * @param ac the context
     * @return a mutable map with SparceArray
     */
    private static SparseArray<String> initCustomDimentions(Context ac) {
        // Keys are CustomDimension indices, so a second put for the same index replaces the first
        // value.
        SparseArray<String> ourMap = new SparseArray<String>();

        addSendingMethod(ac, ourMap);
        addNotificationGroup(ac, ourMap);

        // Charset preference 1 maps to "Automatic" and 2 to "GSM"; any other value leaves
        // dimension 5 out of the map.
        int t = Prefs.getSMSCharset(ac);
        switch (t) {
            case 1:
                ourMap.put(CustomDimension.sms_default_charset, CustomDimensionValues.sms_chars_auto);
                break;
            case 2:
                ourMap.put(CustomDimension.sms_default_charset, CustomDimensionValues.sms_chars_gsm);
                break;
            default:
                break;
        }

        if (Prefs.getShowOnlyVisibleContacts(ac)) {
            ourMap.put(CustomDimension.manage_contacts_visibility, CustomDimensionValues.contacts_groups_visible);
        } else {
            ourMap.put(CustomDimension.manage_contacts_visibility, CustomDimensionValues.contacts_groups_all);
        }

        if (Prefs.getToastPreference(ac)) {
            ourMap.put(CustomDimension.sending_toast_notifications, CustomDimensionValues.sending_toast_notifications_on);
        } else {
            ourMap.put(CustomDimension.sending_toast_notifications, CustomDimensionValues.sending_toast_notifications_off);
        }

        // The default SMS app package is only added when MessagingUtils returns one, so dimension
        // 8 may be absent.
        String appName = MessagingUtils.getDefaultSmsAppPackage(ac);
        if (appName != null) ourMap.put(CustomDimension.default_sms_app_name, appName);

        // When the user is not logged in, the prefix is replaced with an empty string and is
        // therefore always put. When logged in, a null prefix leaves dimension 9 out.
        String prefix = Prefs.getUserPrefix(ac);
        if (!App.isLoggedIn())
            prefix = "";
        if (prefix != null) ourMap.put(CustomDimension.user_prefix, prefix);

        return ourMap;
    }

    /**
     * Fills dimensions 2, 3 and 4 as a group. With notifications enabled, each dimension reflects
     * its own sub-setting. With notifications disabled, all three get the "off"/"disabled" values
     * regardless of the sub-settings.
     */
    private static void addNotificationGroup(Context ac, SparseArray<String> ourMap) {
        boolean notificationsAllowed = Prefs.getNotificationsPreference(ac);
        if (notificationsAllowed) {
            boolean isSound = Prefs.getRingtoneEnableSettings(ac);
            boolean isVibrate = Prefs.getVibrateEnableSettings(ac);

            // Sound or vibrate
            if (!isSound && !isVibrate) {
                ourMap.put(CustomDimension.notification_settings, CustomDimensionValues.notifications_plain);
            } else if (isSound && isVibrate) {
                ourMap.put(CustomDimension.notification_settings, CustomDimensionValues.notifications_sound_vibrate);
            } else if (isSound) {
                ourMap.put(CustomDimension.notification_settings, CustomDimensionValues.notifications_sound);
            } else {
                ourMap.put(CustomDimension.notification_settings, CustomDimensionValues.notifications_vibrate);
            }

            // Quick reply
            if (Prefs.getQuickReplyPreference(ac)) {
                ourMap.put(CustomDimension.show_quick_reply, CustomDimensionValues.quick_reply_on);
            } else {
                ourMap.put(CustomDimension.show_quick_reply, CustomDimensionValues.quick_reply_off);
            }

            // Notification display
            final int notifDisplay = Prefs.getNotificationDisplayTypevalue(ac);

            // Display type 0 means all, 1 name only, 2 none; any other stored value leaves
            // dimension 4 unset.
            switch (notifDisplay) {
                case 0: {
                    ourMap.put(CustomDimension.notification_display_options, CustomDimensionValues.notification_display_options_all);
                    break;
                }
                case 1: {
                    ourMap.put(CustomDimension.notification_display_options, CustomDimensionValues.notification_display_options_name);
                    break;
                }
                case 2: {
                    ourMap.put(CustomDimension.notification_display_options, CustomDimensionValues.notification_display_options_none);
                    break;
                }
                default:
                    break;
            }
        } else {
            // The sub-settings are not read here, so the disabled values are reported even if
            // sound, quick reply or display options are stored as on.
            ourMap.put(CustomDimension.notification_settings, CustomDimensionValues.notifications_off);
            ourMap.put(CustomDimension.show_quick_reply, CustomDimensionValues.quick_reply_disabled);
            ourMap.put(CustomDimension.notification_display_options, CustomDimensionValues.notification_display_options_disabled);
        }
    }

    /**
     * Joins the sending method priority list into one "|"-separated string. For example, [1, 0, 2]
     * gives "SIM|Hola|Free". Codes other than 0, 1 and 2 add no text but still get a separator, so
     * [0, 5] gives "Hola|". An empty list leaves the string empty and dimension 1 unset.
     */
    private static void addSendingMethod(Context ac, SparseArray<String> ourMap) {
        // Sending method
        ArrayList<Integer> methodPriority = SendingMethod.getSendingMethodPriority(ac);
        int mN = methodPriority.size();
        String val = "";
        for (int i = 0; i < mN; i++) {
            int method = methodPriority.get(i);
            switch (method) {
                case 0:
                    val += CustomDimensionValues.method_hola;
                    break;
                case 1:
                    val += CustomDimensionValues.method_sim;
                    break;
                case 2:
                    val += CustomDimensionValues.method_free;
                    break;
            }
            // The separator follows every element except the last, so the result never ends with
            // "|" for known codes.
            if (i < mN - 1) {
                val += "|";
            }
        }
        if (val.length() > 0) {
            ourMap.put(CustomDimension.sending_method, val);
        }
    }

    /**
     * Indices used both as SparseArray keys and as the custom dimension slot numbers passed to
     * Fields.customDimension.
     */
    public static final class CustomDimension {
        public static final int sending_method = 1;
        public static final int notification_settings = 2;
        public static final int show_quick_reply = 3;
        public static final int notification_display_options = 4;
        public static final int sms_default_charset = 5;
        public static final int manage_contacts_visibility = 6;
        public static final int sending_toast_notifications = 7;
        public static final int default_sms_app_name = 8;
        public static final int user_prefix = 9;
    }

    /**
     * Strings reported as dimension values; each group belongs to the dimension whose name it
     * shares.
     */
    public static final class CustomDimensionValues {
        public static final String method_hola = "Hola";
        public static final String method_sim = "SIM";
        public static final String method_free = "Free";

        public static final String notifications_plain = "Notifications plain";
        public static final String notifications_off = "Notifications off";
        public static final String notifications_sound = "Notifications sound";
        public static final String notifications_sound_vibrate = "Notifications sound & vibrate";
        public static final String notifications_vibrate = "Notifications vibrate";

        public static final String quick_reply_on = "Quick reply on";
        public static final String quick_reply_off = "Quick reply off";
        public static final String quick_reply_disabled = "Quick reply disabled";

        public static final String notification_display_options_name = "Notification display name";
        public static final String notification_display_options_all = "Notification display all";
        public static final String notification_display_options_none = "Notification display none";
        public static final String notification_display_options_disabled = "Notification display disabled";

        public static final String sms_chars_auto = "Automatic";
        public static final String sms_chars_gsm = "GSM";

        public static final String contacts_groups_visible = "Show visible contacts";
        public static final String contacts_groups_all = "Show all contacts";

        public static final String sending_toast_notifications_on = "Toast notifications on";
        public static final String sending_toast_notifications_off = "Toast notifications off";
    }

    /**
     * Event labels
     */
    public static final class Label {
        public static final String schedule_unset = "schedule unset";
        public static final String schedule_set = "schedule set";

        /**
         * Labels ending in an underscore are bases; joining one with an append_ constant, which
         * starts with a space, gives e.g. "bubble" + " schedule" = "bubble schedule".
         */
        public static final String bubble_ = "bubble";
        public static final String send_ = "send";
        public static final String resend_ = "resend";
        public static final String change_to_ = "change to";

        public static final String append_bubble_sending_method = " sending method";
        public static final String append_bubble_schedule = " schedule";
        public static final String append_bubble_invitation = " invitation";
        public static final String append_bubble_select_contact = " select contact";

        public static final String append_send_scheduled = " scheduled";

        public static final String append_method_hola = " hola";
        public static final String append_method_free = " free";
        public static final String append_method_SIM = " SIM";
        public static final String append_method_invite = " invite";

        public static final String delete_message = "delete message";
        public static final String delete_thread = "delete thread";
        public static final String delete_contact = "delete contact";
        public static final String delete_phone = "delete phone";
    }

    /**
     * Event actions
     */
    public static final class Action {

        // Base actions

        public static final String send = "send";
        public static final String resend = "resend";
        public static final String schedule = "schedule";

        public static final String send_sms = "send sms";
        public static final String send_contact_via_sms = "send contact via message";

        public static final String open_conversation = "open conversation";

        public static final String change_method = "change method";

        public static final String phone_call = "make a call";

        public static final String delete = "delete";

        public static final String buy = "buy";

        public static final String refresh = "refresh";

        public static final String invite_to_hola = "invite to hola";

        public static final String add_contact = "add contact";
        public static final String view_contact_details = "view contact details";

        public static final String rates = "rates";

        public static final String share = "share";
        public static String share_conversation = "share conversation";
        public static String pull_to_refresh = "pull to refresh";
        public static String share_sms = "share sms";
        public static String schedule_now_button = "schedule now button";

        public static final String guide_dismiss = "guide dismiss";
        public static final String guide_achievement = "guide achievement";

        public static final String search = "search";

        public static final String message_fw = "forward message";

        public static final String settings = "settings";

        public static String default_sms_app_set = "default sms app set";
    }

    /**
     * Analytics tracker's categories
     */
    private static final class Category {
        /**
         * Private, so callers choose a category only through the helper methods: trackUiEvent uses
         * "ui", trackError uses "error", trackGuideEvent uses "guide", and the dimension report
         * uses "metrics".
         */
        public static final String ui = "ui";
        public static final String error = "error";
        public static final String guide = "guide";
        public static final String metrics = "metrics";
    }

    public static final class Error {
        public static final String MQTT = "MQTT";
    }

    public static final class ErrorLabel {
        public static final String AUTHENTICATION = "Authentication fail only at MQTT.";
    }

    /**
     * Screen names
     */
    public static final class Screen {
        public static final String Conversation = "Conversation";
        public static final String ConversationsList = "Conversations List";
        public static final String BulkInvite = "Bulk Invite";
        public static final String Contacts = "Contacts";
        public static final String ContactsOfGroups = "Contacts of Groups";
        public static final String Groups = "Groups";
        public static final String Login = "Login";
        public static final String CheckAccount = "Check Account";
        public static final String ForgotPassword = "Forgot Password";
        public static final String Scheduled = "Scheduled";
        public static final String NewSMS = "New SMS";
        public static final String SelectContacts = "Select Contacts";
        /**
         * The constant named AlmostThere reports the string "Waiting Pin".
         */
        public static final String AlmostThere = "Waiting Pin";
        public static final String ActivatePin = "Activate Pin";
    }

    // helpers

    /**
     * UI category trackers
     *
     * @param ac     Activity's context
     * @param action name of the event
     */
    public static void trackUiEvent(Context ac, String action) {
        // Each trackUiEvent overload forwards to trackEvent with the "ui" category, passing null
        // for whichever of label and value it does not take.
        trackEvent(ac, Category.ui, action, null, null);
    }

    public static void trackUiEvent(Context ac, String action, String label) {
        trackEvent(ac, Category.ui, action, label, null);
    }

    public static void trackUiEvent(Context ac, String action, String label, Long value) {
        trackEvent(ac, Category.ui, action, label, value);
    }

    /**
     * ERROR category trackers
     *
     * @param ac     Activity's context
     * @param action name of the event
     */
    public static void trackError(Context ac, String action, String label) {
        // Error events always use the "error" category and carry no value.
        trackEvent(ac, Category.error, action, label, null);
    }

    /**
     * Gets the tracker singleton on every call and sends one event hit. Any custom dimensions set
     * earlier on the tracker are included with it.
     */
    private static void trackEvent(Context ac, String category, String action, String label, Long value) {
        Tracker tracker = EasyTracker.getInstance(ac);
        tracker.send(MapBuilder.createEvent(category, action, label, value).build());
    }

    /**
     * Unlike the event helpers, the category here comes from the caller rather than from Category;
     * the interval is in milliseconds.
     */
    public static void trackTiming(Context ac, String category, long intervalInMilliseconds, String name, String label) {
        Tracker tracker = EasyTracker.getInstance(ac);
        tracker.send(MapBuilder.createTiming(category, intervalInMilliseconds,
                name, label).build());
    }

    /**
     * Shortcut for event guide
     */
    public static void trackGuideEvent(Context ac, String action, String label, Long progress) {
        // The guide progress is sent as the event's numeric value.
        trackEvent(ac, Category.guide, action, label, progress);
    }

    /**
     * Sends an event with the current default SMS app
     */
    public static void trackDefaultSMSSwitch(Context tr_Context) {
        // Dimension 8 is set only when a package name is found, and set before sending so this hit
        // carries it. The same name, possibly null, becomes the event label.
        Tracker ourTracker = EasyTracker.getInstance(tr_Context);

        String defaultName = MessagingUtils.getDefaultSmsAppPackage(tr_Context);
        if (defaultName != null) {
            ourTracker.set(Fields.customDimension(CustomDimension.default_sms_app_name), defaultName);
        }
        ourTracker.send(MapBuilder.createEvent(Category.ui, Action.default_sms_app_set, defaultName, null).build());
    }

    /**
     * Sets the user prefix custom dimension on the tracker
     */
    public static void addUserPrefix(Context tr_Context) {
        // Sets dimension 9 without sending a hit, so it goes out with the next one. Unlike
        // initCustomDimentions, it does not blank the prefix for logged-out users.
        Tracker ourTracker = EasyTracker.getInstance(tr_Context);
        String prefix = Prefs.getUserPrefix(tr_Context);
        if (prefix != null) {
            ourTracker.set(Fields.customDimension(CustomDimension.user_prefix), prefix);
        }
    }

    /**
     * View tracking util
     */
    public static void trackView(Context ac, String name) {
        Tracker ourTracker = EasyTracker.getInstance(ac);
        // "&cd" is the Analytics screen name parameter; setting it on the tracker makes the app
        // view hit below, and later hits, report this screen.
        ourTracker.set("&cd", name);
        ourTracker.send(MapBuilder.createAppView().build());
    }
}
