/*
 * Defines the ways a message can be sent as int codes and builds the entries shown to the user for
 * them. A priority order of codes is kept in shared preferences, falling back to free, then hola,
 * then SIM; newSendingMethodList walks that order and turns each code into a titled entry with an
 * icon through newInstance. Helpers validate codes and map them to log, tracking and plain names.
 */
package com.talvaren.client.entity;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SendingMethod {

    private static final String TAG = SendingMethod.class.getSimpleName();

    public static final int METHOD_HOLA = 0;

    public static final int METHOD_SIM = 1;

    public static final int METHOD_FREE = 2;
    
    // XXX Keep this as the last item
    public static final int METHOD_INVITE = R.string.invite_to_hola;

    public String Title;

    public String Description;

    public int drawable;

    /**
     * Entries can be shown disabled without being removed; newSendingMethodList sets this only on
     * the free entry.
     */
    public boolean isEnabled = true;

    public int method;

    private SendingMethod(String title, String description, int method,
            int drawable) {
        this.Title = title;
        this.Description = description;
        this.method = method;
        this.drawable = drawable;
    }

    public static ArrayList<Integer> defaultSendingPriority() {
        ArrayList<Integer> defaultPriority = new ArrayList<Integer>();

        defaultPriority.add(METHOD_FREE);
        defaultPriority.add(METHOD_HOLA);
        defaultPriority.add(METHOD_SIM);

        return defaultPriority;
    }

    public static SendingMethod newInstance(Context mContext, int method) {
        SendingMethod instance;
        switch (method) {
            case METHOD_HOLA:
                // The hola entry's description is the formatted balance from Prefs rather than
                // fixed text.
                instance = new SendingMethod(mContext
                        .getString(R.string.send_hola), Prefs
                        .getFormatedBalance(mContext), METHOD_HOLA,
                        R.drawable.ic_sendvia_hola);
                break;

            case METHOD_SIM:

                instance = new SendingMethod(mContext
                        .getString(R.string.send_carrier), mContext
                        .getString(R.string.send_carrier_desc), METHOD_SIM,
                        R.drawable.ic_sendvia_sim);

                break;

            case METHOD_FREE:
                instance = new SendingMethod(mContext
                        .getString(R.string.send_free), mContext
                        .getString(R.string.send_free_desc), METHOD_FREE,
                        R.drawable.ic_sendvia_free);

                break;
                
            // The invite code is a string resource id rather than a small index like the others,
            // and the same id also supplies this entry's title.
            case METHOD_INVITE:
                instance = new SendingMethod(mContext
                        .getString(R.string.invite_to_hola), mContext
                        .getString(R.string.invite_to_hola_desc), METHOD_INVITE,
                        R.drawable.ic_sendvia_invite_hola);

                break;

            // Unknown codes give null, so callers must handle a null entry.
            default:
                instance = null;
        }

        return instance;
    }

    public static List<SendingMethod> newSendingMethodList(Context context,
            boolean isInviteEnabled, boolean isFreeEnabled, boolean isFreeVisible) {
        List<SendingMethod> methods = new ArrayList<SendingMethod>();

        // The free slot becomes an invite entry only when free sending is off and inviting is on.
        // With the default order, free off and invite on gives invite, hola, SIM; with both off
        // and free visible it gives a disabled free entry, then hola, SIM.
        boolean showFreeMethod = true;
        if(!isFreeEnabled && isInviteEnabled){
            showFreeMethod = false;
        }
        
        ArrayList<Integer> order =  getSendingMethodPriority(context);
        for(int method: order) {
            if(method == METHOD_FREE) {
                // If free is shown but not visible, the slot is skipped and nothing is added in
                // its place.
                if(showFreeMethod && isFreeVisible) {
                    SendingMethod free = newInstance(context, METHOD_FREE);
                    free.setEnabled(isFreeEnabled);
                    methods.add(free);
                }

                if(!showFreeMethod){
                    methods.add(newInstance(context, METHOD_INVITE));
                }
            } else{
                methods.add(newInstance(context, method));
            }
        }

        return methods;
    }

    /**
     * Logs each code with its position, as in 0. METHOD_FREE[2] for the default order.
     */
    public static void debug(List<Integer> methods) {
        int count = methods.size();
        for (int i = 0; i < count; i++) {
            Log.d(TAG, i + ". " + getMethodName(methods.get(i)));
        }
    }

    private static String getMethodName(int method) {
        String name;

        switch (method) {
            case METHOD_HOLA:
                name = "METHOD_HOLA[" + method + "]";
                break;

            case METHOD_SIM:
                name = "METHOD_SIM[" + method + "]";
                break;

            case METHOD_FREE:
                name = "METHOD_FREE[" + method + "]";
                break;
                
            case METHOD_INVITE:
                name = "METHOD_INVITE[" + method + "]";
                break;

            default:
                name = "Not found any name!";

        }

        return name;
    }

    /**
     * Free is first unless the offline preference is set, in which case the second code of the
     * priority order is used; the stored order's first entry is not read here.
     */
    public static int getFirstSendingMethod(Context context) {
    	boolean offline = PreferenceManager.getDefaultSharedPreferences(context)
    					.getBoolean("sending_method_offline", false);

    	return offline ? getSecondSendingMethod(context) : METHOD_FREE;
    }
    
    public static ArrayList<Integer> getSendingMethodPriority(Context context) {
        ArrayList<Integer> values = null;
        
        try {
            // A stored list that cannot be parsed as numbers is treated like a missing one and
            // replaced by the default order.
            values = Utils.readIntArrayPrefs("priority_sending_method", context);
        } catch (NumberFormatException ex) {
        }

        if (Utils.isEmpty(values)) {
            values = defaultSendingPriority();
        }

        return values;
    }

    public static void setSendingMethodPriority(Context context, ArrayList<Integer> values) {
        Utils.saveIntListPrefs("priority_sending_method", context, values);
    }

    public static int getSecondSendingMethod(Context context) {
        ArrayList<Integer> methods = getSendingMethodPriority(context);
        // Falls back to hola when the order has fewer than two codes; the default order also
        // yields hola.
        return methods.size() > 1 ? methods.get(1) : METHOD_HOLA;
    }

    /**
     * An order is valid when every code is one of the three real methods, none repeats, and there
     * are at least two: 2,0,1 passes, 2,2 fails at the repeat, and a lone 0 fails the length
     * check.
     */
    private static boolean isValidMethod(ArrayList<Integer> methods) {
        boolean result = false;

        final int count = methods.size();
        HashSet<Integer> set = new HashSet<Integer>();

        for (int i = 0; i < count; i++) {
            int method = methods.get(i);

            if (set.add(method) && isValidMethod(method)) {
                continue;
            }

            return result;
        }

        result = methods.size() > 1;

        return result;
    }

    /**
     * Accepts only hola, SIM and free; invite and any other value are rejected.
     */
    public static boolean isValidMethod(int method) {
        boolean result;

        switch (method) {
            case METHOD_HOLA:
            case METHOD_SIM:
            case METHOD_FREE:
                result = true;
                break;

            default:
                result = false;
        }

        return result;
    }

    /**
     * Appends a short suffix to a tracking label, so send with free gives send free; an unknown
     * code gives null, and the label must not be null.
     */
    public static String trackAppendSelectedMethod(int selected_method, String label) {
        String result;

        switch (selected_method) {
            case METHOD_FREE:
                result = label.concat(" free");
                break;

            case METHOD_HOLA:
                result = label.concat(" hola");
                break;

            case METHOD_SIM:
                result = label.concat(" SIM");
                break;
                
            case METHOD_INVITE:
                result = label.concat(" invite");
                break;

            default:
                result = null;
        }

        return result;
    }

    public static String getSendingMethodName(int sendingMethod) {
        // Returns plain names, with N/A for any unknown code.
        return SendingMethod.METHOD_FREE == sendingMethod ? "Free" : sendingMethod == SendingMethod.METHOD_HOLA ? "Hola" : sendingMethod == SendingMethod.METHOD_SIM ? "Sim" : sendingMethod == METHOD_INVITE ?  "Invite" : "N/A";
    }
    
    public void setEnabled(boolean isEnabled){
        this.isEnabled = isEnabled;
    }
}
