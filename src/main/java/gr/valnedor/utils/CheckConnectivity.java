/*
 * Reports whether the device has a data connection, in two ways. checkNow and goConnect look at
 * the Wi-Fi and mobile radios, and only when ACCESS_NETWORK_STATE is granted. isOnline looks at
 * the active network alone. The static fields keep the manager and radio info from the latest
 * checkNow call.
 */
package gr.valnedor.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckConnectivity
{

    private static final String TAG = CheckConnectivity.class.getSimpleName();
    static android.net.ConnectivityManager connectivityManager;
    static NetworkInfo         wifiInfo;
    static NetworkInfo         mobileInfo;


    /**
     * Returns null instead of false when the permission is not granted (0 is PERMISSION_GRANTED),
     * so a caller can tell "unknown" apart from "offline".
     */
    protected static Boolean checkNow(Context con)
    {

        PackageManager p = con.getPackageManager();
        Boolean b = null;
        if (p.checkPermission("android.permission.ACCESS_NETWORK_STATE",
                con.getPackageName()) == 0)
        {

            try
            {
                connectivityManager = (android.net.ConnectivityManager)
                        con.getSystemService(Context.CONNECTIVITY_SERVICE);
                wifiInfo = connectivityManager
                        .getNetworkInfo(android.net.
                                ConnectivityManager.TYPE_WIFI);
                mobileInfo = connectivityManager
                        .getNetworkInfo(android.net.
                                ConnectivityManager.TYPE_MOBILE);

                // Check if wifi or mobile network is connected. If
                // any of them is connected then it will return true,
                // otherwise false;
                if (wifiInfo.isConnected() || mobileInfo.isConnected())
                {
                    b = true;
                }
                else
                {
                    b = false;
                }

            }
            catch (Exception e)
            {
                System.out.println("CheckConnectivity Exception: "
                        + e.getMessage());
                e.printStackTrace();
                // Any exception counts as offline, including a null NetworkInfo for a radio the
                // device does not have.
                b = false;
            }

        }
        return b;
    }


    public static boolean goConnect(Context context)
    {
        Boolean b = checkNow(context);
        // An unknown result (null) counts as connected, so a missing permission never blocks a
        // connection attempt.
        return b == null ? true : b.booleanValue();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean online = false;
        if (cm != null)
        {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // Also true while the active network is still connecting. There is no permission check
            // here, and no manager or no active network gives false.
            if (netInfo != null) online = netInfo.isConnectedOrConnecting();
        }

        return online;
    }
}
