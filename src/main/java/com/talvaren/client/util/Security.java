/*
 * Reports which signing certificate the installed package carries. getCertificate fingerprints
 * each package signature with doFingerprint and compares the result, ignoring case, with two
 * stored fingerprints. It returns HOLA, DEBUG or UNKNOWN, and getCertificateName turns that code
 * into a display label.
 */
package com.talvaren.client.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.talvaren.client.test.DebugConf;

import java.security.MessageDigest;

public class Security {
	 /**
	  * Set false in the static block; it only controls whether caught exceptions print a stack
	  * trace.
	  */
	 private static boolean debug;
	    private static final String TAG = "Security";
	    private static final String HOLA_DN = "E4:CC:A2:2C:0A:95:15:5E:78:E6:91:16:2A:70:C9:AA";
	    private static final String DEBUG_DN = "39:5e:e9:0a:1f:4d:58:28:5b:b0:4b:64:e4:59:67:3b";
	    private static final int UNKNOWN = 2;
	    private static final int HOLA = 1;
	    private static final int DEBUG = 0;
	    
	    static{
	    	debug = false;
	    }
	    
	    public static int getCertificate(Context ctx){
	        String md5keyfinger = "";
	        try
	        {
	            PackageManager pm = ctx.getPackageManager();
	            PackageInfo packageinfo = pm.getPackageInfo(ctx.getPackageName(), 64);
	            Signature signatures[];
	            int count = (signatures = packageinfo.signatures).length;
	            // Signatures are checked in array order, and the first match returns at once.
	            for(int i = 0; i < count; i++)
	            {
	                Signature signature = signatures[i];
	                md5keyfinger = doFingerprint(signature.toByteArray(), "MD5");
	                if(md5keyfinger.equalsIgnoreCase(HOLA_DN))
	                	return HOLA;
	                else if(md5keyfinger.equalsIgnoreCase(DEBUG_DN))
	                	return DEBUG;
	            }

	        }
	        catch(Exception e)
	        {
	            // Any exception during the lookup or hashing ends the loop, and the method then
	            // falls through to UNKNOWN.
	            if(debug)
	                e.printStackTrace();
	        }
	        // The log shows the last fingerprint computed, or an empty string if none was
	        // computed.
	        if(DebugConf.isReallyInDebug(ctx))
	        	Log.e(TAG, "Your certification unrecoginized '" + md5keyfinger + "' ");
	        
	        return UNKNOWN;
	    }
	    
	    /**
	     * Any code other than the three constants gives an empty string.
	     */
	    public static final String getCertificateName(int code) {
	    	String name = "";
	    	switch(code) {
	    	case DEBUG:
	    		name = "DEBUG";
	    		break;
	    	case HOLA:
	    		name = "HOLA SMS";
	    		break;
	    	case UNKNOWN:
	    		name= "UNKNOWN";
	    		break;
	    	}
	    	return name;
	    }
	    
	    /**
	     * Each byte is masked with 255 to get a value from 0 to 255 and written as lowercase hex
	     * padded to two digits, with colons between bytes. For example, bytes 0x0A and 0xFF give
	     * "0a:ff". Because the output is lowercase, the callers compare it while ignoring case.
	     */
	    private static String doFingerprint(byte certBytes[], String algorithm) throws Exception{
	        MessageDigest digest = MessageDigest.getInstance(algorithm);
	        digest.update(certBytes);
	        byte data[] = digest.digest();
	        String toRet = "";
	        for(int i = 0; i < data.length; i++)
	        {
	            if(i != 0)
	                toRet = new StringBuilder(toRet).append(":").toString();
	            int value = data[i] & 255;
	            String tmp = Integer.toHexString(value);
	            if(tmp.length() == 1)
	                toRet = (new StringBuilder(toRet)).append("0").toString();
	            toRet = new StringBuilder(toRet).append(tmp).toString();
	        }

	        return toRet;
	    }
}
