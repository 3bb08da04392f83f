package com.talvaren.client.connect;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.talvaren.client.Prefs;
import com.talvaren.client.connect.entity.ISerializable;
import com.talvaren.client.push.HolaPush;
import com.talvaren.client.util.ConnectionUtils;
import com.talvaren.client.util.DeviceUtils;
import com.talvaren.client.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.ksoap2.serialization.SoapObject;

public class Request extends SoapObject {
    public final static String DATA = "data";

    public final static String INVALID_XML_CHARACTERS_REGEX = "[^\\u0009\\u000A\\u000D\\u0020-\\uD7FF\\uE000-\\uFFFD]";

    private final static String DEVICE_INFO = "device_info", DEVICE_MANUFACTURER = "device_manufacturer", DEVICE_MODEL = "device_model",
            DEVICE_IDENTIFIER = "device_identifier", OS_VERSION = "os_version", APP_VERSION = "app_version", PUSH_REGISTERED = "push_registered",
            SESSIONID = "sessionid", LOG_FILENAME = "log_filename";

    static final String NAMESPACE = "";
    private static final String FUNCTION = "function";

    private static final String PLATFORM = "platform";
    private static final String EXECUTE = "execute";
    private static final String AUTH = "auth";

    private static final String NETWORK_NAME = "network_name";
    private static final String NETWORK_COUNTRY_ISO = "network_country_iso";

    private boolean forcedUnregister = false;

    private static final boolean TRIM = true;

    private static final String DEVICE_CAPABILITIES = "capabilities";
    public static final String LOCALE = "locale";

    public enum Function {
        api_one_error, api_many_errors, account_status, activate_account, change_password, check_numbers, upload_contacts, countries, delete_account, delete_future_sms, delete_sms, edit_scheduled, delete_scheduled_sms, invite_with_sms, semisync, login, logout, manage_device, mark_as_read, register, reset_password, send_sms, set_password, sync, user_info, preview_sms_invitation, pushes_received, mark_sim_as_received, upload_avatars
    }

    public Request(String namespace, String name) {
        super(namespace, name);
    }

    public void addLogFilename(String value) {
        addProperty(LOG_FILENAME, value);
    }

    private void addAppVersion(Context context) {
        addProperty(APP_VERSION, Utils.getAppVersionName(context));
    }

    private void addDeviceInfo(Context context) {
        SoapObject deviceInfoValue = new SoapObject(NAMESPACE, DEVICE_INFO);

        deviceInfoValue.addProperty(DEVICE_MANUFACTURER, DeviceUtils.getManufacturer());
        deviceInfoValue.addProperty(DEVICE_MODEL, DeviceUtils.getModel());

        String android_id = DeviceUtils.getAndroidID(context);
        if (android_id == null)
            android_id = "N/A";
        deviceInfoValue.addProperty(DEVICE_IDENTIFIER, android_id);
        deviceInfoValue.addProperty(OS_VERSION, DeviceUtils.getAndroidVersionRelease());

        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        deviceInfoValue.addProperty(NETWORK_NAME, tel.getNetworkOperatorName());
        deviceInfoValue.addProperty(NETWORK_COUNTRY_ISO, tel.getNetworkCountryIso());

        if (forcedUnregister) {
        	deviceInfoValue.addProperty(PUSH_REGISTERED, Boolean.valueOf(false));
        } else {
        	// Add push_registered flag-value
        	deviceInfoValue.addProperty(PUSH_REGISTERED, Boolean.valueOf(HolaPush.getRegistered(context)));
        }
        
        deviceInfoValue.addProperty(DEVICE_CAPABILITIES, DeviceCapabilities.getDeviceCapabilities());

        addSoapObject(deviceInfoValue);
    }

    private void addFunction(String value) {
        addProperty(FUNCTION, value);
    }

    private void addPlatform() {
        addProperty(PLATFORM, "android");
    }

    private void addAuth(Context context) {
        SoapObject authValue = new SoapObject(NAMESPACE, AUTH);

        authValue.addProperty(SESSIONID, Prefs.getSessionID(context));
        addSoapObject(authValue);
    }

    public SoapObject executize() {
        SoapObject execute = new SoapObject(NAMESPACE, EXECUTE);
        execute.addSoapObject(this);
        return execute;
    }

    public final static class Builder {
        Request mRequest;
        Context context;
        SoapObject data = new SoapObject(NAMESPACE, DATA);
        Function f;
        boolean forceUnregister = false;

        public Builder(Function f, Context context) {
            this.context = context;
            this.f = f;
        }

        public Request build() {
            Request mRequest = new Request("", "request");
            mRequest.addFunction(f.toString());
            mRequest.addPlatform();
            mRequest.addAppVersion(context);
            mRequest.forcedUnregister = forceUnregister;
            mRequest.addDeviceInfo(context);
            mRequest.addProperty(LOCALE, Locale.getDefault().toString());
            if (needsAuth(f))
                mRequest.addAuth(context);
            if (data.getPropertyCount() > 0)
                mRequest.addProperty(NAMESPACE, data);
            return mRequest;
        }

        boolean needsAuth(Function f) {
            boolean needsAuth = false;
            switch (f) {
            case change_password:
            case check_numbers:
            case upload_contacts:
            case delete_account:
            case delete_future_sms:
            case delete_sms:
            case delete_scheduled_sms:
            case edit_scheduled:
            case invite_with_sms:
            case semisync:
            case logout:
            case manage_device:
            case mark_as_read:
            case send_sms:
            case sync:
            case user_info:
            case preview_sms_invitation:
            case pushes_received:
            case mark_sim_as_received:
            case upload_avatars:
                needsAuth = true;
                break;
            default:
                break;
            }
            return needsAuth;
        }

        public <E> Builder addValue(String name, E value) {
            if (value != null) {
                List<E> list = new ArrayList<E>();
                list.add(value);
                return addValue(name, list);
            }
            return this;
        }

        public <E> Builder addValue(String name, Collection<E> list) {
            if (list != null && !list.isEmpty()) {
                for (E e : list) {
                    String s = ConnectionUtils.sanitizeXml(e);
                    if (!TextUtils.isEmpty(s)) {
                        data.addProperty(name, s);
                    }
                }
            }
            return this;
        }

        public <E> Builder addList(String tag, String name, Collection<E> list) {
            if (list != null && !list.isEmpty()) {
                SoapObject value = new SoapObject(NAMESPACE, tag);
                for (E e : list) {
                    String s = ConnectionUtils.sanitizeXml(e);
                    if (!TextUtils.isEmpty(s)) {
                        value.addProperty(name, s);
                    }
                }
                data.addProperty(NAMESPACE, value);
            }
            return this;
        }

        public Builder addSerializable(String tag, String name, Collection<? extends ISerializable> list) {
            if (list != null && !list.isEmpty()) {
                SoapObject value = new SoapObject(NAMESPACE, tag);
                for (ISerializable i : list) {
                    if (i != null) {
                        value.addProperty(name, i.toSoapObject());
                    }
                }
                data.addProperty(NAMESPACE, value);
            }
            return this;
        }

        public Builder addSparseArray(String tag, String name, LongSparseArray<? extends ISerializable> array) {
            if (array != null && array.size() != 0) {
                SoapObject value = new SoapObject(NAMESPACE, tag);
                for (int i = 0, count = array.size(); i < count; i++) {
                    long key = array.keyAt(i);
                    ISerializable s = array.get(key);
                    if (s != null) {
                        value.addProperty(name, s.toSoapObject());
                    }
                }
                data.addProperty(NAMESPACE, value);
            }
            return this;
        }
        
        public Builder forceUnregisterPush(boolean forceUnregister) {
        	this.forceUnregister = forceUnregister;
        	return this;
        }

    }

    static Pattern mValidXMLCharsPattern = Pattern.compile(INVALID_XML_CHARACTERS_REGEX, Pattern.CASE_INSENSITIVE);

}
