/*
 * Maps account types to readable app labels and recognises a few built-in Samsung contact account
 * markers. The label map is a static cache. The first lookup against an empty cache fills it from
 * the authenticators registered with AccountManager, and each label comes from the PackageManager
 * label of the app that provides that authenticator.
 */
package com.talvaren.client.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Hashtable;

public class AccountTypes
{
	private static final String TAG = AccountTypes.class.getSimpleName();

	/**
	 * Key is the account type and value is the app label. The map is shared by every caller for
	 * the life of the process and is never cleared here.
	 */
	private static Hashtable<String, String> accountTypes;
	
	static {
		accountTypes = new Hashtable<String, String>();
	}
	
	/**
	 * Fills the cache lazily on the first call. A type that is unknown, or whose label resolved to
	 * empty, returns "" and never null.
	 */
	public static String getAccountType(Context context, String type) {
		if (accountTypes.isEmpty()) {
			initAllAccountTypes(context);
		}
		String label = accountTypes.get(type);
		if (label == null || label.length() < 1) {
			label = "";
		}
		return label;
	}

	/**
	 * Treats a raw contact as stored on the device when it has no account at all (type and name
	 * both null), or when both equal the Samsung phone account marker.
	 */
	public static boolean isDeviceAccount(String _type, String _name) {
		boolean isDevice = false;
		if (_type == null && _name == null) {
			isDevice = true;
		}
		if (_type != null && _type.equals(_name) && _type.equals("vnd.sec.contact.phone")) {
			isDevice = true;
		}
		return isDevice;
	}
	
	/**
	 * True only for the exact pair of Samsung aggregate account type and account name.
	 */
	public static boolean isAllSamsungAccount(String _type, String _name) {
		boolean isDevice = false;
		if (_type != null && _name != null && _type.equals("vnd.sec.contact.agg.account_type")
				&& _name.equals("vnd.sec.contact.agg.account_name")) {
			isDevice = true;
		}
		return isDevice;
	}
	
	/**
	 * "com.google" is put in first, so the containsKey check keeps the "Google" label even if an
	 * authenticator also reports that type. For a duplicate type, only the first authenticator's
	 * package label is stored.
	 */
	private static void initAllAccountTypes(Context context) {
		accountTypes.put("com.google", "Google");
		PackageManager pm = context.getPackageManager();
		AccountManager manager = AccountManager.get(context); 
		AuthenticatorDescription[] desc = manager.getAuthenticatorTypes();
		for (AuthenticatorDescription account : desc) {
			if (!accountTypes.containsKey(account.type)) {
				accountTypes.put(account.type,
					getAppPackageLabel(pm, context, account.packageName) );
			}
		}
	}

	/**
	 * Logs at error level every authenticator with its package and label, then every account with
	 * the package and label of each matching authenticator.
	 */
	@Deprecated
	public static void logAccountsEtc(Context context)
	{
		AccountManager manager = AccountManager.get(context);
		Account[] list = manager.getAccountsByType(null);
		AuthenticatorDescription[] desc = manager.getAuthenticatorTypes();
		PackageManager pm = context.getPackageManager();
		Log.e(TAG, "----------------------list AuthenticatorDescription---------------------------");
		for (AuthenticatorDescription account : desc)
		{
			Log.e(TAG, "acc: " + account.type + " (" + account.packageName + ")");
			
			Log.e(TAG, "acc:   " + getAppPackageLabel(pm, context, account.packageName));
		}
		Log.e(TAG, "------------------------------------------------------------------------------");
		for (Account account : list)
		{
			Log.e(TAG, "account: " + account.toString());
			for (int i=0; i < desc.length; i++)
			{
				if (desc[i].type.equals(account.type))
				{
					Log.e(TAG, " packageName: " + desc[i].packageName);
					Log.e(TAG, " PackageLabel: " + getAppPackageLabel(pm, context, desc[i].packageName));
				}
			}
			Log.e(TAG, "//////////////");
		}
	}
	
	/**
	 * An uninstalled or unknown package, or a null label, gives "" instead of throwing. The
	 * context argument is not used.
	 */
	public static String getAppPackageLabel(PackageManager pm, Context context, String packageName)
	{
		String pack = "";
		try
		{
			pack = (String) pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		if (pack == null)
		{
			pack = "";
		}
		return pack;
    }
}
