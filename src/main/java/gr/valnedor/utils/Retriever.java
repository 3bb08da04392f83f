/*
 * Collects device, network, carrier, locale and app-package details as plain values. Most getters
 * catch their expected failure and return the empty string NA, or 0 or null where the return type
 * requires it, so callers get a value without handling exceptions. Where an Android permission is
 * needed, it is checked first through PackageManager, and the getter returns NA when it is
 * missing. The network getters share one lookup by type name, and the app getters each read the
 * PackageInfo of the calling package. isAppInDebugMode combines the signing certificate with the
 * manifest's debuggable flag.
 */
package gr.valnedor.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

public class Retriever
{
    /**
     * X500Principal.equals compares canonical names, so spacing or case in a certificate's subject
     * does not stop a match.
     */
    private final static X500Principal DEBUG_DN = new X500Principal("CN=Android" +
            " Debug,O=Android,C=US");
    private static final String NA = "";
    private static final String NOT_CONNECTED = "NOT_CONNECTED";
    private static final String CONNECTED = "CONNECTED";
    private static final String EXTERNAL = "EXTERNAL";
    private static final String NOT_EXTERNAL = "NOT_EXTERNAL";

    /**
     * Has three results: NA when ACCESS_NETWORK_STATE is missing, CONNECTED when the first network
     * whose type name matches (ignoring case) is connected, and NOT_CONNECTED otherwise, including
     * when no network of that type exists.
     */
    private static String networkConnection(Context c, String typeOfCon)
    {

        String connectionStatus = NOT_CONNECTED;
        PackageManager p = c.getPackageManager();

        if (p.checkPermission("android.permission.ACCESS_NETWORK_STATE",
                c.getPackageName()) == 0)
        {
            ConnectivityManager connManager =
                    (ConnectivityManager) c.getSystemService(Context
                            .CONNECTIVITY_SERVICE);
            NetworkInfo[] networkInfo = connManager.getAllNetworkInfo();
            for (NetworkInfo ni : networkInfo)
            {
                if (ni.getTypeName().equalsIgnoreCase(typeOfCon))
                {
                    // If it is connected, change the status and we are done.
                    if (ni.isConnected())
                    {
                        connectionStatus = CONNECTED;
                    }
                    // Only the first matching network is looked at, whether or not it is
                    // connected.
                    break;
                }
            }
        }
        else
        {
            connectionStatus = NA;
        }

        return connectionStatus;
    }

    public static String getWifiStatus(Context c)
    {
        return networkConnection(c, "WIFI");
    }

    public static String getMobileNetworkStatus(Context c)
    {
        return networkConnection(c, "MOBILE");
    }

    public static String getAndroidID(Context c)
    {
        String androidID;
        try
        {
            androidID = Settings.Secure.getString(
                    c.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidID == null)
            {
                // Maps an absent setting to NA, so callers never get null.
                androidID = NA;
            }
        }
        catch (Exception e)
        {
            androidID = NA;
        }

        return androidID;
    }

    public static String getIMEI(Context c)
    {
        String imei = NA;
        PackageManager p = c.getPackageManager();
        if (p.checkPermission("android.permission.READ_PHONE_STATE",
                c.getPackageName()) == 0)
        {

            try
            {
                TelephonyManager tm =
                        (TelephonyManager) c.getSystemService(Context
                                .TELEPHONY_SERVICE);
                // Without READ_PHONE_STATE this is never reached and NA is returned. With it,
                // getDeviceId's value is returned unchanged.
                imei = tm.getDeviceId();
            }
            catch (Exception e)
            {
                imei = NA;
            }
        }

        return imei;
    }

    /**
     * Unlike the other telephony getters, this one catches nothing. The map always has exactly the
     * keys network_name and network_country_iso.
     */
    public static Map<String, String> getCarrier(Context c)
    {
        Map<String, String> map = new HashMap<String, String>();
        TelephonyManager tm = (TelephonyManager) c.getSystemService(
                Context.TELEPHONY_SERVICE);
        String carrierName = tm.getNetworkOperatorName();
        String carrierCountry = tm.getNetworkCountryIso();

        map.put("network_name", carrierName);
        map.put("network_country_iso", carrierCountry);

        return map;
    }

    public static String getSimCountryIso(Context c)
    {
        String simCountryIso = NA;
        try
        {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(
                    Context.TELEPHONY_SERVICE);
            // Any exception from the lookup is turned into NA by the catch below.
            simCountryIso = tm.getSimCountryIso();
        }
        catch (Exception e)
        {
            simCountryIso = NA;
        }

        return simCountryIso;
    }

    public static String getManufacturer()
    {
        return android.os.Build.MANUFACTURER;
    }

    public static String getModel()
    {
        return android.os.Build.MODEL;
    }

    public static String getAndroidVersionRelease()
    {
        return Build.VERSION.RELEASE;
    }

    public static int getAndroidSDKVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns EXTERNAL when FLAG_EXTERNAL_STORAGE is set, NOT_EXTERNAL when it is not, and NA only
     * when the package lookup fails.
     */
    public static String getAppStoreLocation(Context context) {
        String APP_STORE_LOCATION = NA;

        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(
                            context.getPackageName(),
                            PackageManager.GET_SIGNATURES);
            // Check if the application is on the external storage
            if (((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)) {
                APP_STORE_LOCATION = EXTERNAL;
            } else {
                APP_STORE_LOCATION = NOT_EXTERNAL;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // nothing
        }
        return APP_STORE_LOCATION;
    }

    public static String getAppPackage(Context context) {
        String APP_PACKAGE = NA;

        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0);
            APP_PACKAGE = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            // nothing
        }
        return APP_PACKAGE;
    }

    public static String getAppVersion(Context context) {
        String APP_VERSION = NA;

        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0);
            // The human-readable version name; getAppVersionINT returns the numeric versionCode as
            // text, for example 12 becomes "12".
            APP_VERSION = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            // nothing
        }
        return APP_VERSION;
    }

    public static String getAppVersionINT(Context context) {
        String APP_VERSIONINT = NA;

        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0);
            APP_VERSIONINT = String.valueOf(packageInfo.versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            // nothing
        }
        return APP_VERSIONINT;
    }

    public static int getAppIcon(Context context) {
        int icon = 0;
        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0);
            // A resource id; 0 means the lookup failed or the app has no icon.
            icon = packageInfo.applicationInfo.icon;

        } catch (PackageManager.NameNotFoundException e) {
            // nothing
        }
        return icon;
    }

    /**
     * True only when a signing certificate has the Android debug subject and the manifest also
     * sets FLAG_DEBUGGABLE. No signatures, or a failed package lookup, gives false.
     */
    public static boolean isAppInDebugMode(Context context) {
        try {
            final PackageInfo pi =
                    context.getPackageManager().getPackageInfo(
                            context.getPackageName(),
                            PackageManager.GET_SIGNATURES);
            final Signature[] signatures = pi.signatures;
            if (signatures == null) {
                return false;
            }
            for (int i = 0; i < signatures.length; i++) {
                try {
                    final CertificateFactory cf =
                            CertificateFactory.getInstance("X.509");
                    final X509Certificate cert =
                            (X509Certificate) cf.generateCertificate(
                                    new ByteArrayInputStream(signatures[i]
                                            .toByteArray()));

                    final boolean flag =
                            cert.getSubjectX500Principal().equals(DEBUG_DN);
                    if (flag)
                        return ((pi.applicationInfo.flags
                                & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
                } catch (CertificateException e) {
                    // A signature that will not parse as X.509 is skipped, and the next one is
                    // tried.
                    continue;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    public static String getTimeZone()
    {
        // The zone ID, for example "Europe/Athens", not an offset.
        String timezone = java.util.TimeZone.getDefault().getID();
        return timezone;
    }

    public static String getLocale()
    {
        // Language plus country, for example "en_US"; getLanguage gives only "en".
        String locale = Locale.getDefault().toString();
        return locale;
    }

    public static String getLanguage()
    {
        String language = Locale.getDefault().getLanguage();
        return language;
    }

    /**
     * Returns the manifest's application meta-data, or null when there is none or the lookup
     * fails.
     */
    public static Bundle getMetaData(Context context) {
        Bundle bundle = null;
        try {
            ApplicationInfo ai =
                    context.getPackageManager()
                            .getApplicationInfo(
                                    context.getPackageName(),
                                    PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                bundle = ai.metaData;
                return bundle;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo ai =
                    context.getPackageManager()
                            .getApplicationInfo(
                                    context.getPackageName(),
                                    PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                // Null when the key is absent from the meta-data.
                return ai.metaData.getString(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
