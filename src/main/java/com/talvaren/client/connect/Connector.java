/*
 * Every server action the client uses is a static method here. Each one builds a SOAP request with
 * Request.Builder and a Function, posts it through connect, and reads the "data" element of the
 * reply. connect chooses an HTTPS or plain HTTP transport from the environment flag in DebugConf.
 * It turns a SOAP fault body into SoapFaultException, and most actions wrap any failure the same
 * way. The getSoap* and getString helpers read typed values from reply objects and fall back to
 * defaults when a field is absent or unparsable. Several actions also write results into Prefs,
 * such as device ID, session, credits, prefix and PIN-request time, while sync assembles a
 * SyncResponse from a multi-section reply.
 */
package com.talvaren.client.connect;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;
import android.util.Log;

import com.talvaren.client.BugsenseTracking;
import com.talvaren.client.Prefs;
import com.talvaren.client.connect.Request.Function;
import com.talvaren.client.contacts.ContactItem;
import com.talvaren.client.contacts.GroupItem;
import com.talvaren.client.entity.Country;
import com.talvaren.client.entity.InvitePreview;
import com.talvaren.client.entity.ScheduledMessage;
import com.talvaren.client.push.HolaPush;
import com.talvaren.client.push.PushMessage;
import com.talvaren.client.service.MonitorService;
import com.talvaren.client.sync.SyncRequest;
import com.talvaren.client.sync.SyncResponse;
import com.talvaren.client.sync.WebMessage;
import com.talvaren.client.sync.WebThread;
import com.talvaren.client.test.DebugConf;
import com.talvaren.client.ui.fragment.boot.RegistrationFlow;
import com.talvaren.client.util.ConnectionUtils;
import com.talvaren.client.util.Logger;
import com.talvaren.client.util.Utils;
import com.talvaren.client.validator.avatars.AvatarTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Every member declared in this class is static, so callers invoke the actions directly on the
 * class rather than on an instance.
 */
public class Connector extends SSLMaster {

	/**
	 * Sent as the SOAP action on every call. Which server operation runs is chosen by the Function
	 * handed to Request.Builder, not by this name.
	 */
	private static final String METHOD_NAME = "execute";
	public static final String NAMESPACE = "";
	public static final String TAG = "Connector";
	private static final String TAG_REQUEST = "Connector/Request";
	private static final String TAG_RESPONSE = "Connector/Response";
	protected static final String UTF8_Encoding = "UTF-8";
	/**
	 * Copied into httpTransport.debug in connect. ksoap2 only records requestDump and responseDump
	 * while debug is on, so the print helpers are reached only when this is true.
	 */
	private static final boolean DEBUG = false;
	/**
	 * Appended to the service path in both environments, so staging and production always target
	 * the same API version.
	 */
	private static final String API_V2 = "v2";

	/**
	 * Serializes outsoap into a SOAP 1.1 envelope, posts it, and classifies envelope.bodyIn. A
	 * SoapObject body returns envelope.getResponse(), a SoapFault becomes SoapFaultException, and
	 * anything else becomes IOException. Transport and XML parse errors from call propagate
	 * unchanged, and callers cast the returned object to SoapObject.
	 */
	private static Object connect(Context context, SoapObject outsoap) throws SoapFaultException,
			IOException, XmlPullParserException {
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		// These flags control how ksoap2 writes the body: no id/type adornments, no explicit
		// xsi:type attributes, and .NET-style encoding. They must match what the server parser
		// accepts.
		envelope.setAddAdornments(false);
		envelope.implicitTypes = true;
		envelope.dotNet = true;
		// Envelope, schema, schema-instance and encoding namespaces are pinned to the standard
		// SOAP 1.1 values rather than left to the library defaults.
		envelope.env = "http://schemas.xmlsoap.org/soap/envelope/";
		envelope.xsd = "http://www.w3.org/2001/XMLSchema";
		envelope.enc = "http://schemas.xmlsoap.org/soap/encoding/";
		envelope.xsi = "http://www.w3.org/2001/XMLSchema-instance";
		envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
		// Set before the call, because HttpTransportSE.call serializes whatever output object the
		// envelope holds at that moment.
		envelope.setOutputSoapObject(outsoap);
		final HttpTransportSE httpTransport = getProperTransport(context);
		// Forces the XML declaration written at the top of every request body.
		httpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		httpTransport.debug = DEBUG;

		// Blocks until the server answers or HTTPS_TIMEOUT expires. Because Android forbids
		// network access on the main thread, every public action here must be called from a
		// background thread.
		httpTransport.call(METHOD_NAME, envelope);

		// Dumps are printed only after call returns, since the transport fills requestDump and
		// responseDump during the call.
		if (httpTransport.debug) {
			printRequest(httpTransport);
		}
		if (httpTransport.debug) {
			printResponse(httpTransport);
		}

		// getResponse unwraps the first child of the body, which is the element the action methods
		// then search for "data".
		if (envelope.bodyIn instanceof SoapObject) {
			return envelope.getResponse();
		} else if (envelope.bodyIn instanceof SoapFault) {
			final SoapFault soapFault = (SoapFault) envelope.bodyIn;
			throw new SoapFaultException(soapFault);
		} else {
			throw new IOException("Got uknown response from server");
		}
	}

	/**
	 * Used as both connect and read timeout for either transport. 45000 ms is 45 seconds.
	 */
	static final int HTTPS_TIMEOUT = 45000; // milliseconds

	private static HttpTransportSE getProperTransport(Context context) {
		final String web_developer = "devuser";
		String HOST = DebugConf.getStagingHost(context) + "/";
		String FILE = "~" + web_developer + "/app/web/public/soap/" + API_V2;
		String URL = HOST + FILE;

		HttpTransportSE httpTransport;
		// True selects production; the same flag drives getEnvironment's label.
		final boolean PRODUCTION = DebugConf.getConnectionEnvironment(context);
		if (PRODUCTION) {
			HOST = "sms-service.example";
			FILE = "/soap/" + API_V2;
			String URLs = HOST + FILE;
			httpTransport = new HttpsTransportSE(HOST, 443, FILE, HTTPS_TIMEOUT);
		} else {
			// HOST is reused here to hold only the scheme, which is then prefixed to the staging
			// URL built above.
			HOST = "http://";
			URL = HOST + URL;
			httpTransport = new HttpTransportSE(URL, HTTPS_TIMEOUT);
		}

		return httpTransport;
	}

	/**
	 * Logs the request dump with its length in bytes of the platform default charset, followed by
	 * the raw XML.
	 */
	private static void printRequest(HttpTransportSE transport) {
		if (transport == null) {
			Log.w(TAG_REQUEST, "Empty request");
		} else {
			final int byteSize = transport.requestDump.getBytes().length;
			Log.d(TAG_REQUEST, "Size(" + byteSize + "):");
			Log.d(TAG_REQUEST, transport.requestDump);
		}
	}

	/**
	 * Same as printRequest but for the server's reply dump.
	 */
	private static void printResponse(HttpTransportSE transport) {
		if (transport == null) {
			Log.w(TAG_RESPONSE, "Empty response");
		} else {
			final int byteSize = transport.responseDump.getBytes().length;
			Log.d(TAG_RESPONSE, "Size(" + byteSize + "):");
			Log.d(TAG_RESPONSE, transport.responseDump);
		}

	}

	/**
	 * Logs the connection's error stream and then each response header, numbered from 1. Each of
	 * the two reads catches its own IOException, so a failure in one does not stop the other.
	 */
	private static void printTransport(HttpTransportSE httpTransport) {
		final String TAG_TRANS = "Connector/Transport";
		try {
			Log.e(TAG_TRANS, "ERRORSTREAM:\n"
					+ httpTransport.getServiceConnection().getErrorStream());
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		try {
			final java.util.List<?> retHeaders = httpTransport.getServiceConnection()
					.getResponseProperties();
			for (int i = 0; i < retHeaders.size(); i++) {
				final HeaderProperty hp = (HeaderProperty) retHeaders.get(i);
				Log.d(TAG_TRANS, (i + 1) + "]" + hp.getKey() + ": " + hp.getValue());
			}
		} catch (final IOException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Returns defValue when data is null, the key is absent, the value is null, or the text is not
	 * a decimal int. For example "42" gives 42, while "4.2" or "" keeps defValue.
	 */
	private static Integer getSoapInteger(SoapObject data, String key, Integer defValue) {
		if (data != null && data.hasProperty(key)) {
			String s = data.getPrimitivePropertyAsString(key);
			if (s != null) {
				try {
					defValue = Integer.parseInt(s);
				} catch (Exception ignored) {
				}
			}
		}
		return defValue;
	}

	/**
	 * Long counterpart of getSoapInteger with the same fallbacks. For example "1700000000" parses,
	 * while a value too large for long keeps defValue.
	 */
	private static Long getSoapLong(SoapObject data, String key, Long defValue) {
		if (data != null && data.hasProperty(key)) {
			String s = data.getPrimitivePropertyAsString(key);
			if (s != null) {
				try {
					defValue = Long.parseLong(s);
				} catch (Exception ignored) {
				}
			}
		}
		return defValue;
	}

	/**
	 * Shorthand that yields null when the key is absent.
	 */
	private static Long getSoapDate(SoapObject data, String key) {
		return getSoapDate(data, key, null);
	}

	/**
	 * Server dates arrive as a decimal number, which ConnectionUtils.toDeviceDate converts to a
	 * device-time long. Parse errors are not caught here, unlike the integer readers: a present
	 * but non-numeric value throws out of the method. The default is returned only when data is
	 * null or the key is absent.
	 */
	private static Long getSoapDate(SoapObject data, String key, Long defValue) {
		if (data != null && data.hasProperty(key)) {
			String dateAsLong = data.getPrimitivePropertyAsString(key);
			Double webDate = Double.parseDouble(dateAsLong);
			long deviceDate = ConnectionUtils.toDeviceDate(webDate);
			defValue = deviceDate;
		}
		return defValue;
	}

	public static Boolean getSoapBoolean(SoapObject data, String key) {
		return getSoapBoolean(data, key, null);
	}

	/**
	 * A null data yields null whatever the default. A present key yields true only for the exact
	 * text "1" (so "true" gives false) and null when the value itself is null. Only an absent key
	 * returns defValue.
	 */
	public static Boolean getSoapBoolean(SoapObject data, String key, Boolean defValue) {
		if (data == null) {
			defValue = null;
		} else if (data.hasProperty(key)) {
			String s = data.getPrimitivePropertyAsString(key);
			defValue = null;
			if (s != null) {
				defValue = s.equals("1");
			}
		}
		return defValue;
	}

	/**
	 * Returns the i-th child only when it is a nested SoapObject; a primitive child gives null, so
	 * list loops can skip non-object entries.
	 */
	private static SoapObject getSoapObject(SoapObject data, int i) {
		if (data == null) {
			return null;
		} else {
			Object obj = data.getProperty(i);
			return (obj instanceof SoapObject) ? (SoapObject) obj : null;
		}

	}

	/**
	 * Index-based Long reader used for id lists, with the same catch-and-default behaviour as the
	 * keyed version.
	 */
	private static Long getSoapLong(SoapObject data, int i, Long defValue) {
		if (data != null) {
			String s = data.getPropertyAsString(i);
			if (s != null) {
				try {
					defValue = Long.parseLong(s);
				} catch (Exception ignored) {
				}
			}
		}
		return defValue;

	}

	/**
	 * Always returns a non-null string. Null data or an absent key give "". ksoap2 renders an
	 * empty element as "anyType{}", which is also mapped to "".
	 */
	public static String getString(SoapObject data, String key) {
		String value = "";
		if (data == null) {
			value = "";
		} else if (data.hasProperty(key)) {
			value = data.getPrimitivePropertySafelyAsString(key);
			if (value.equals("anyType{}")) {
				value = "";
			}
		}
		return value;
	}

	/*
	 * ..........................
	 * Action metods
	 * ..........................
	 */

	public static Cursor getCountries(Context context) throws SoapFaultException {
		// One MatrixCursor row is added per country object under data/countries. A missing
		// response, data or countries element simply yields an empty cursor.
		final MatrixCursor cursor = new MatrixCursor(Country.getColumnNames());
		final Request.Builder countriesBuilder = new Request.Builder(Function.countries, context);
		final Request countriesRequest = countriesBuilder.build();
		final SoapObject outsoap = countriesRequest.executize();

		SoapObject responsesoap;
		try {
			// Every failure, whether fault, I/O, XML or a failed cast, is rethrown as a bare
			// SoapFaultException without the original cause. The same pattern repeats in most
			// actions below.
			responsesoap = (SoapObject) connect(context, outsoap);
		} catch (Exception e) {
			throw new SoapFaultException();
		}

		if (responsesoap != null) {
			final SoapObject data = (SoapObject) responsesoap.getPropertySafely("data");
			if (data != null) {
				SoapObject countriesobj = (SoapObject) data.getPropertySafely("countries", null);
				if (countriesobj != null) {
					final int count = countriesobj.getPropertyCount();
					for (int i = 0; i < count; i++) {
						SoapObject countryobj = getSoapObject(countriesobj, i);
						if (countryobj != null) {
							final String idString = countryobj.getPropertySafelyAsString("id");
							// Long.valueOf is not guarded, so a country without a numeric id
							// throws NumberFormatException out of this method.
							final Long id = Long.valueOf(idString);
							final String name = countryobj.getPropertyAsString("name");
							final String country_code = countryobj
									.getPropertyAsString("country_code");
							final String country_prefix = countryobj
									.getPropertyAsString("country_prefix");
							// mcc is optional and stays null when absent or non-numeric.
							final Integer mcc = getSoapInteger(countryobj, "mcc", null);
							final String price = countryobj.getPropertyAsString("price");
							final Country country = new Country(id, name, country_code,
									country_prefix, mcc, price);
							cursor.addRow(country.getCountryRow());
						}
					}
				}
			}
		}

		return cursor;
	}

	@SuppressWarnings("javadoc")
	private static final String KEY_MSISDN = "msisdn";

	private static final String KEY_COUNTRY_PREFIX = "country_prefix";

	private static final String KEY_PASSWORD = "password";

	private static final String KEY_PIN = "pin";

	private static final String KEY_NEW_PASSWORD = "new_password";

	private static final String KEY_DEVICE = "device";

	private static final String KEY_USER = "user";

	private static final String KEY_DATA = "data";

	private static final String KEY_USERNAME = "username";

	public static final String KEY_ID = "id";

	public static final String KEY_ADDRESSES = "addresses";

	public static final String KEY_ADDRESS = "address";

	private static final String KEY_DATE_TO_SEND = "date_to_send";

	private static final String KEY_SMS = "sms";

	private static final String KEY_PUSH_IDENTIFIER = "push_identifier";

	private static final String KEY_RECEIVERS = "receivers";

	private static final String KEY_RECEIVER = "receiver";

	private static final String KEY_TIME = "time";

	private static final String KEY_TEXT = "text";

	private static final String KEY_FREE = "free";

	private static final String KEY_CHARSET = "charset";

	private static final String KEY_SMS_CREDITS = "sms_credits";

	private static final String KEY_GROUPS = "groups";

	private static final String KEY_GROUP = "group";

	private static final String KEY_CONTACTS = "contacts";

	private static final String KEY_CONTACT = "contact";

	private static final String KEY_MSISDNS = "msisdns";

	private static final String KEY_NUMBERS = "numbers";

	private static final String KEY_NUMBER = "number";

	private static final String KEY_IDS = "ids";

	/** The status_id that corresponds to an deleted account */
	public final static int ACCOUNT_DELETED = 10;

	/** The status_id that corresponds to a banned account */
	public final static int ACCOUNT_BANNED = 11;

	/** The status_id that corresponds to a normal account */
	public final static int ACCOUNT_NORMAL = 1;

	/** The status_id that corresponds to an anonymous account */
	public final static int ACCOUNT_ANONYMOUS = 2;

	/** The status_id that corresponds to a special account */
	public final static int ACCOUNT_SPECIAL = 3;

	/** The status_id that corresponds to an account that was not found */
	public final static int ACCOUNT_NOT_FOUND = 0;

	/**
	 * address holds the prefix and the number, which are concatenated into the msisdn. For example
	 * {"44", "7700"} is sent as "447700". Returns the server's status_id, and a missing or
	 * non-numeric status is reported by throwing rather than by returning -1.
	 */
	public static Integer getAccountStatus(Context context, String[] address)
			throws SoapFaultException {
		final String msisdn = address[0] + address[1];

		final Request.Builder statusBuilder = new Request.Builder(Function.account_status, context);
		statusBuilder.addValue(Connector.KEY_MSISDN, msisdn);
		final Request request = statusBuilder.build();
		final SoapObject outsoap = request.executize();

		SoapObject responsesoap;
		try {
			responsesoap = (SoapObject) connect(context, outsoap);
		} catch (Exception e) {
			throw new SoapFaultException();
		}
		Integer status_id = -1;
		if (responsesoap != null) {
			final Object data = responsesoap.getPropertySafely("data");
			// Only an object-valued data element is read; a primitive data leaves status_id at -1
			// and so leads to the throw below.
			if (data != null && data instanceof SoapObject) {
				final SoapObject status_obj = (SoapObject) data;
				status_id = getSoapInteger(status_obj, "status_id", -1);
			}
		}

		if (status_id == -1) {
			throw new SoapFaultException();
		}

		return status_id;

	}

	private static final String KEY_COUNTRIES = "countries";

	/**
	 * On success, stores the request details with the register action
	 * (RegistrationFlow.ACTION_REGISTER) and the time of this PIN request.
	 */
	public static boolean register(Context context, String[] address) throws SoapFaultException {
		// Same two-part address convention as getAccountStatus: prefix at index 0 and number at
		// index 1, joined without a separator.
		final String msisdn = address[0] + address[1];

		final Request.Builder registerBuilder = new Request.Builder(Function.register, context);
		registerBuilder.addValue(Connector.KEY_MSISDN, msisdn);
		final Request request = registerBuilder.build();
		final SoapObject outsoap = request.executize();
		boolean success = false;

		SoapObject responsesoap;
		try {
			responsesoap = (SoapObject) connect(context, outsoap);
		} catch (Exception e) {
			throw new SoapFaultException();
		}
		// Success is judged solely by the presence of a data element; its contents are not
		// inspected.
		final Object data = getData(responsesoap);

		if (data != null) {
			success = true;
			Prefs.setRequestDetails(context, address, RegistrationFlow.ACTION_REGISTER);
			// The timestamp is stored per prefix and number pair, using the device clock at the
			// moment the reply arrives.
			Prefs.setLastPinRequestTimestamp(context, address[0], address[1],
					System.currentTimeMillis());
		}
		return success;
	}

	/**
	 * Same flow as register, but it records RegistrationFlow.ACTION_FORGOTPASSWORD as the pending
	 * action and refreshes the same PIN-request timestamp.
	 */
	public static boolean resetPassword(Context context, String[] address)
			throws SoapFaultException {
		final String msisdn = address[0] + address[1];

		final Request.Builder resetBuilder = new Request.Builder(Function.reset_password, context);
		resetBuilder.addValue(Connector.KEY_MSISDN, msisdn);
		final Request request = resetBuilder.build();
		final SoapObject outsoap = request.executize();
		boolean success = false;

		SoapObject responsesoap;
		try {
			responsesoap = (SoapObject) connect(context, outsoap);
		} catch (Exception e) {
			throw new SoapFaultException();
		}
		final Object data = getData(responsesoap);

		if (data != null) {
			success = true;
			Prefs.setRequestDetails(context, address, RegistrationFlow.ACTION_FORGOTPASSWORD);
			Prefs.setLastPinRequestTimestamp(context, address[0], address[1],
					System.currentTimeMillis());
		}
		return success;
	}

	private static final String KEY_USER_ID = "user_id";

	private static final String KEY_SESSION_ID = "session_id";

	private static final String KEY_DEVICE_ID = "device_id";

	/**
	 * Rejects a null or non-two-element address with false before any network call. On a reply
	 * with data, it stores the device ID only if present, hands the push identifier to HolaPush,
	 * saves user ID, session ID and msisdn in Prefs, adds the user ID as crash-report extra data,
	 * and toggles MonitorService. The result is true exactly when data was present.
	 */
	public static Boolean logIn(Context context, String loginAddress[], String loginPassword)
			throws SoapFaultException {
		Boolean success;

		if (loginAddress == null || loginAddress.length != 2) {
			Log.e(TAG, "Invalid login address");
			return false;
		}

		final String loginMSISDN = loginAddress[0] + loginAddress[1];

		final Request.Builder logInBuilder = new Request.Builder(Function.login, context);
		logInBuilder.addValue(KEY_USERNAME, loginMSISDN);
		logInBuilder.addValue(KEY_PASSWORD, loginPassword);
		final Request request = logInBuilder.build();
		final SoapObject outsoap = request.executize();

		SoapObject responsesoap;
		try {
			responsesoap = (SoapObject) connect(context, outsoap);
		} catch (Exception e) {
			throw new SoapFaultException();
		}
		if (responsesoap != null) {
			final SoapObject data = (SoapObject) getData(responsesoap);
			if (data != null) {
				// getString never returns null, so Prefs.saveUserInfo receives "" for a missing
				// user_id or session_id.
				final String user_ID = getString(data, KEY_USER_ID);
				final String session_ID = getString(data, KEY_SESSION_ID);
				final Long deviceID = getSoapLong(data, KEY_DEVICE_ID, null);
				// A missing device_id leaves the previously stored device ID untouched.
				if (deviceID != null) {
					Prefs.setDeviceID(context, deviceID);
				}
				final String plat_id = data.getPropertySafelyAsString(KEY_PUSH_IDENTIFIER);
				HolaPush.receivedPlatformIdentifier(context, plat_id);
				Prefs.saveUserInfo(context, user_ID, session_ID, loginMSISDN);
				BugsenseTracking.addCrashExtraData("userID", user_ID);
				MonitorService.toggleObserver(context, 11, true);
			}
			success = data == null ? false : true;
		} else {
			success = false;
		}

		return success;
	}

	/**
	 * Sends the joined msisdn, the PIN and the new password. The result is true when the reply
	 * carries a data element; nothing is stored locally.
	 */
	public static boolean setPassword(Context context, String[] address, String activationPin,
			String password) throws SoapFaultException {
		final String msisdn = address[0] + address[1];
		final Request.Builder setPassBuilder = new Request.Builder(Function.set_password, context);
		setPassBuilder.addValue(Connector.KEY_MSISDN, msisdn);
		setPassBuilder.addValue(KEY_PIN, activationPin);
		setPassBuilder.addValue(KEY_NEW_PASSWORD, password);

		final Request request = setPassBuilder.build();
		final SoapObject outsoap = request.executize();
		boolean success = false;
		SoapObject responsesoap;
		try {
			responsesoap = (SoapObject) connect(context, outsoap);
		} catch (Exception e) {
			throw new SoapFaultException();
		}

		final Object data = getData(responsesoap);
		success = data == null ? false : true;

		return success;

	}

	/**
	 * Unlike the other actions, success here only requires that connect returned some response.
	 * The data element is never checked, so any non-fault body counts as activation.
	 */
	public static Boolean activateAccount(Context context, String[] address, String pin,
			String password) throws SoapFaultException {
		final String msisdn = address[0] + address[1];
		final Request.Builder activateBuilder = new Request.Builder(Function.activate_account,
				context);
		activateBuilder.addValue(Connector.KEY_MSISDN, msisdn).addValue(KEY_PIN, pin)
				.addValue(KEY_PASSWORD, password);

		final Request request = activateBuilder.build();
		final SoapObject outsoap = request.executize();
		Boolean success = false;
		try {
			final Object responsesoap = connect(context, outsoap);
			success = responsesoap == null ? false : true;
		} catch (Exception e) {
			throw new SoapFaultException();
		}

		return success;

	}

	/**
	 * Convenience overload that wraps one address in a single-element list.
	 */
	public static boolean invite(Context context, String receiverToInviteAddress)
			throws SoapFaultException {
		final List<String> addrList = new ArrayList<String>();
		addrList.add(receiverToInviteAddress);
		return invite(context, addrList);
	}

	/**
	 * Each address becomes a receiver element inside a receivers list. Parsing of the reply sits
	 * inside the try, so any failure there is also reported as SoapFaultException.
	 */
	public static boolean invite(Context context, List<String> receiverToInviteAddress)
			throws SoapFaultException {
		Object data;
		final Request.Builder inviteBuilder = new Request.Builder(Function.invite_with_sms, context);
		inviteBuilder.addList(KEY_RECEIVERS, KEY_RECEIVER, receiverToInviteAddress);

		final Request request = inviteBuilder.build();
		final SoapObject outsoap = request.executize();

		try {
			final SoapObject responsesoap = (SoapObject) connect(context, outsoap);
			data = getData(responsesoap);
		} catch (Exception e) {
			throw new SoapFaultException();
		}
		return data != null;
	}

	/**
	 * A null timestampToSend sends an empty time, and any other value is formatted by
	 * ConnectionUtils.doubletoString. free is sent as "true" only when sendWithCredits is set, and
	 * as an empty value otherwise. Credits and prefix are read from a user element directly under
	 * the response, and success means data was present.
	 */
	public static boolean sendSMS(Context context, String charset, List<String> receiverNumbers,
			String text, Double timestampToSend, boolean sendWithCredits)
			throws SoapFaultException {
		final Request.Builder sendSMSBuilder = new Request.Builder(Function.send_sms, context);
		final String time = timestampToSend == null ? "" : ConnectionUtils
				.doubletoString(timestampToSend);
		sendSMSBuilder.addValue(KEY_TIME, time).addValue(KEY_CHARSET, charset)
				.addValue(KEY_FREE, sendWithCredits ? "true" : "").addValue(KEY_TEXT, text)
				.addList(KEY_RECEIVERS, KEY_RECEIVER, receiverNumbers);

		final Request request = sendSMSBuilder.build();
		final SoapObject outsoap = request.executize();

		SoapObject responsesoap;
		try {
			responsesoap = (SoapObject) connect(context, outsoap);
		} catch (Exception e) {
			throw new SoapFaultException();
		}

		if (responsesoap != null) {
			findAndStoreCreditsAndPrefix(context, responsesoap);// TODO handle errorcodes
		}

		return getData(responsesoap) != null;
	}

	/**
	 * This function is deprecated
	 */
	@Deprecated
	public static boolean updateUserInfo(Context context) throws SoapFaultException {
		// Credits and prefix are looked up inside data here, whereas sendSMS and sync search the
		// top-level response.
		final Request.Builder updateUserInfoBuilder = new Request.Builder(Function.user_info,
				context);

		final Request request = updateUserInfoBuilder.build();
		final SoapObject outsoap = request.executize();
		SoapObject responsesoap;

		try {
			responsesoap = (SoapObject) connect(context, outsoap);
		} catch (Exception e) {
			throw new SoapFaultException();
		}
		final SoapObject data = (SoapObject) getData(responsesoap);

		boolean success;
		if (data == null) {
			success = false;
		} else {
			success = true;
			findAndStoreCreditsAndPrefix(context, data);
		}
		return success;
	}

	@SuppressWarnings("javadoc")
	private static final String KEY_SMS_ID = "sms_id";

	private static final String KEY_FROM = "from";

	private static final String KEY_TO = "to";

	private static final String KEY_THREAD_ID = "thread_id";

	private static final String KEY_MSTS = "msts";

	private static final String KEY_DESC = "desc";

	private static final String KEY_READ = "read";

	private static final String KEY_SMS_TYPE_ID = "sms_type_id";

	private static final String KEY_SMSS = "smss";

	private static final String KEY_FUTURE_SMSS = "future_smss";

	private static final String KEY_THREADS = "threads";

	private static final String KEY_DELETED_SMSS = "deleted_smss";

	private static final String KEY_DELETED_SCHEDULED = "deleted_scheduled";

	private static final String KEY_MORE_DATA = "more_data";

	private static final String KEY_SYNC_REPORT = "sync_report";

	private static final String KEY_FROM_TIME = "from_time";

	private static final String KEY_TO_TIME = "to_time";

	private static final String KEY_SENDING_METHOD = "sms_method_id";

	private static final String KEY_MSTS_CREATED = "msts_created";

	private static final String KEY_MSTS_UPDATED = "msts_updated";

	private static final String KEY_SMS_SESSION_ID = "sms_session_id";

	private static final String KEY_ASSOCS = "assocs";

	/**
	 * Unregisters this device's push identifier from the server by sending a user_info request
	 * with forceUnregisterPush set.
	 */
	public static boolean unregisterPushFromHola(Context context) throws SoapFaultException {
		final Request.Builder updateUserInfoBuilder = new Request.Builder(Function.user_info,
				context);
		// forceUnregisterPush makes the built request differ from a plain user_info call; success
		// again means data was present.
		updateUserInfoBuilder.forceUnregisterPush(true);

		final Request request = updateUserInfoBuilder.build();
		final SoapObject outsoap = request.executize();
		SoapObject responsesoap;

		try {
			responsesoap = (SoapObject) connect(context, outsoap);
		} catch (Exception e) {
			throw new SoapFaultException();
		}
		final SoapObject data = (SoapObject) getData(responsesoap);

		return data != null;
	}

	/**
	 * Reads the user child of the given object. sms_credits and country_prefix are saved only when
	 * non-empty, so a reply lacking either field leaves the stored value unchanged. A missing user
	 * child returns silently, while a null argument is logged.
	 */
	private static void findAndStoreCreditsAndPrefix(Context context, SoapObject data) {
		if (data == null) {
			Log.e(TAG, "Failed to parse userInfo. Data was null");
			return;
		}

		final SoapObject userInfo = (SoapObject) data.getPropertySafely(KEY_USER, null);

		if (userInfo == null) {
			return;
		}
		final String smsBalance = userInfo.getPropertySafelyAsString(KEY_SMS_CREDITS);
		if (!TextUtils.isEmpty(smsBalance)) {
			Prefs.saveUserCreditsInSMS(context, smsBalance);
		}

		final String country_pref = userInfo.getPropertySafelyAsString(KEY_COUNTRY_PREFIX);
		if (!TextUtils.isEmpty(country_pref)) {
			Prefs.saveUserPrefix(context, country_pref);
		}

	}

	/**
	 * Reads the device child and stores its id and push identifier. Unlike logIn, setDeviceID is
	 * called even when the id is absent, passing null.
	 */
	private static void findAndStoreDevice(Context context, SoapObject obj) {
		if (obj == null) {
			Log.e(TAG, "Failed to parse device. obj was null");
			return;
		}

		final SoapObject device = (SoapObject) obj.getPropertySafely(KEY_DEVICE, null);

		if (device == null) {
			return;
		}
		final Long deviceID = getSoapLong(device, KEY_ID, null);
		Prefs.setDeviceID(context, deviceID);
		final String plat_id = device.getPropertySafelyAsString(KEY_PUSH_IDENTIFIER);
		HolaPush.receivedPlatformIdentifier(context, plat_id);
	}

	/**
	 * Single-ID overload that delegates to the list version.
	 */
	public static boolean deleteSMS(Context context, String idToDelete) throws SoapFaultException {
		final List<String> ids = new ArrayList<String>();
		ids.add(idToDelete);
		return deleteSMS(context, ids);
	}

	/**
	 * IDs are sent as an ids list of id elements; success means the reply had data.
	 */
	public static boolean deleteSMS(Context context, List<String> idsToDelete)
			throws SoapFaultException {
		final Request.Builder deleteSMSBuilder = new Request.Builder(Function.delete_sms, context);
		deleteSMSBuilder.addList(KEY_IDS, KEY_ID, idsToDelete);

		final Request request = deleteSMSBuilder.build();
		final SoapObject outsoap = request.executize();

		SoapObject responsesoap;
		try {
			responsesoap = (SoapObject) connect(context, outsoap);
		} catch (Exception e) {
			throw new SoapFaultException();
		}
		final Object data = getData(responsesoap);

		return data != null;
	}

	private static final String KEY_SCHEDULED_ID = "scheduled_id";

	/**
	 * Wraps one ID in a list of capacity 1 so both overloads share one request path.
	 */
	public static boolean cancelScheduled(Context context, long idtodelete)
			throws SoapFaultException {
		final Collection<Long> list = new ArrayList<Long>(1);
		list.add(idtodelete);
		return cancelScheduled(context, list);
	}

	public static boolean cancelScheduled(Context context, Collection<Long> idsToDelete)
			throws SoapFaultException {
		final Request.Builder deleteScheduledBuilder = new Request.Builder(
				Function.delete_scheduled_sms, context);
		deleteScheduledBuilder.addList(KEY_IDS, KEY_ID, idsToDelete);

		final Request request = deleteScheduledBuilder.build();
		final SoapObject outsoap = request.executize();

		SoapObject responsesoap;
		try {
			responsesoap = (SoapObject) connect(context, outsoap);
		} catch (Exception e) {
			throw new SoapFaultException();
		}
		final Object data = getData(responsesoap);

		return data != null;
	}

	/**
	 * Replaces time, charset, text and recipients of the scheduled message identified by
	 * scheduledID. String.valueOf turns the ID into its decimal text, and timeToSend goes through
	 * ConnectionUtils.doubletoString like sendSMS's time. The result is true only when a response
	 * with data came back.
	 */
	public static boolean editScheduled(Context context, Long scheduledID, Double timeToSend,
			String charset, String text, List<String> recipients) throws SoapFaultException {
		final Request.Builder editScheduledBuilder = new Request.Builder(Function.edit_scheduled,
				context);
		editScheduledBuilder.addValue(KEY_SCHEDULED_ID, String.valueOf(scheduledID))
				.addValue(KEY_TIME, ConnectionUtils.doubletoString(timeToSend))
				.addValue(KEY_CHARSET, charset).addValue(KEY_TEXT, text)
				.addList(KEY_RECEIVERS, KEY_RECEIVER, recipients);

		final Request request = editScheduledBuilder.build();
		final SoapObject outsoap = request.executize();

		SoapObject responsesoap;
		try {
			responsesoap = (SoapObject) connect(context, outsoap);
		} catch (Exception e) {
			throw new SoapFaultException();
		}

		boolean success = false;
		if (responsesoap != null) {
			final Object data = getData(responsesoap);
			success = data != null ? true : false;
		}
		return success;

	}

	/**
	 * Contacts and groups are sent as serialized lists in one request. Returns null when the reply
	 * has no data element. Otherwise it returns a set, empty if msisdns is absent, of the numbers
	 * the server reports back, with duplicates collapsed by the HashSet.
	 */
	@SuppressWarnings("static-method")
	public static Set<String> uploadContacts(Context context, List<ContactItem> contactsList,
			List<GroupItem> groupsList) throws SoapFaultException {

		final Request.Builder uploadContactsBuilder = new Request.Builder(Function.upload_contacts,
				context);
		uploadContactsBuilder.addSerializable(KEY_CONTACTS, KEY_CONTACT, contactsList).addSerializable(KEY_GROUPS, KEY_GROUP, groupsList);
				

		final Request request = uploadContactsBuilder.build();
		final SoapObject outsoap = request.executize();

		SoapObject responsesoap;
		try {
			responsesoap = (SoapObject) connect(context, outsoap);
		} catch (Exception e) {
			throw new SoapFaultException();
		}

		Set<String> registeredNumbers = null;
		if (responsesoap != null) {
			final SoapObject data = (SoapObject) responsesoap.getPropertySafely(KEY_DATA);

			if (data != null) {
				registeredNumbers = new HashSet<String>();
				final SoapObject msisdns = (SoapObject) data.getPropertySafely(
						KEY_MSISDNS, null);
				if (msisdns != null) {
					final int count = msisdns.getPropertyCount();
					for (int i = 0; i < count; i++) {
						final String address = msisdns.getPropertyAsString(i);
						registeredNumbers.add(address);
					}
				}
			}
		}
		return registeredNumbers;
	}

	/**
	 * Sends only the new password. The result is true only when a response containing data is
	 * returned.
	 */
	public static boolean changePassword(Context context, String newPassword)
			throws SoapFaultException {
		final Request.Builder changePassBuilder = new Request.Builder(Function.change_password,
				context);
		changePassBuilder.addValue(KEY_NEW_PASSWORD, newPassword);

		final Request request = changePassBuilder.build();
		final SoapObject outsoap = request.executize();

		SoapObject responsesoap;
		try {
			responsesoap = (SoapObject) connect(context, outsoap);
		} catch (Exception e) {
			throw new SoapFaultException();
		}

		boolean success = false;
		if (responsesoap != null) {
			final Object data = getData(responsesoap);
			success = data != null ? true : false;
		}
		return success;
	}

	/**
	 * Null-safe access to the data child that every action uses to judge success.
	 */
	private static Object getData(SoapObject responsesoap) {
		return responsesoap == null ? null : responsesoap.getPropertySafely(KEY_DATA);
	}

	/**
	 * Human-readable label for the same flag that getProperTransport uses.
	 */
	public static String getEnvironment(Context context) {
		return DebugConf.getConnectionEnvironment(context) ? "PRODUCTION" : "staging";
	}

	/**
	 * The password is sent as confirmation; success means the reply had data.
	 */
	public static boolean deleteAccount(Context context, String pass) throws SoapFaultException {
		final Request.Builder deleteAccountBuilder = new Request.Builder(Function.delete_account,
				context);
		deleteAccountBuilder.addValue(KEY_PASSWORD, pass);

		final Request request = deleteAccountBuilder.build();
		final SoapObject outsoap = request.executize();

		SoapObject responsesoap;
		try {
			responsesoap = (SoapObject) connect(context, outsoap);
		} catch (Exception e) {
			throw new SoapFaultException();
		}

		final Object data = getData(responsesoap);
		return data != null;
	}

	/**
	 * Unlike most actions, connection failures are swallowed and reported as null, the same value
	 * returned when the reply has no data element. A reply whose data lacks msisdns yields an
	 * empty set, which lets callers tell "none registered" apart from "no answer".
	 */
	public static Set<String> checkNumbers(Context context, List<String> numbersToCheck)
			throws SoapFaultException {
		final Request.Builder uploadContactsBuilder = new Request.Builder(Function.check_numbers,
				context);
		uploadContactsBuilder.addList(KEY_NUMBERS, KEY_NUMBER, numbersToCheck);

		final Request request = uploadContactsBuilder.build();
		final SoapObject outsoap = request.executize();

		SoapObject responsesoap = null;
		try {
			responsesoap = (SoapObject) connect(context, outsoap);
		} catch (Exception e) {
		}
		Set<String> registeredNumbers = null;
		if (responsesoap == null) {
			return null;
		}

		final SoapObject data = (SoapObject) responsesoap.getPropertySafely(KEY_DATA);
		if (data == null) {
			return registeredNumbers;
		}

		final SoapObject msisdns = (SoapObject) data.getPropertySafely(KEY_MSISDNS, null);

		final int count = msisdns == null ? 0 : msisdns.getPropertyCount();
		registeredNumbers = new HashSet<String>();

		if (count == 0) {
			return registeredNumbers;
		}

		for (int i = 0; i < count; i++) {
			final String address = msisdns.getPropertyAsString(i);
			registeredNumbers.add(address);
		}
		return registeredNumbers;
	}

	/**
	 * Failures are printed and turned into false instead of being thrown, so callers never see
	 * SoapFaultException from this method despite the declaration.
	 */
	public static boolean markAsRead(Context context, List<String> serverIDsToMark)
			throws SoapFaultException {
		final Request.Builder markAsReadBuilder = new Request.Builder(Function.mark_as_read,
				context);
		markAsReadBuilder.addList(KEY_IDS, KEY_ID, serverIDsToMark);

		final Request request = markAsReadBuilder.build();
		final SoapObject outsoap = request.executize();

		SoapObject responsesoap = null;
		try {
			responsesoap = (SoapObject) connect(context, outsoap);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return responsesoap == null ? false : getData(responsesoap) != null;
	}

	private static final String KEY_PUSH = "push";

	private static final String KEY_PUSHES = "pushes";

	/**
	 * Acknowledges received push messages by sending them back as a serialized pushes list;
	 * success means data was present.
	 */
	public static boolean pushesReceived(Context context, List<PushMessage> pushList)
			throws SoapFaultException {
		final Request.Builder pushesReceivedBuilder = new Request.Builder(
				Function.pushes_received, context);
		pushesReceivedBuilder.addSerializable(KEY_PUSHES, KEY_PUSH, pushList);

		final Request request = pushesReceivedBuilder.build();
		final SoapObject outsoap = request.executize();

		SoapObject responsesoap;
		try {
			responsesoap = (SoapObject) connect(context, outsoap);
		} catch (Exception e) {
			throw new SoapFaultException();
		}

		return getData(responsesoap) != null;
	}

	private static final String KEY_SMS_LIMIT = "sms_limit";

	private static final String KEY_DELETED_IDS = "deleted_ids";

	public static final String KEY_THREAD = "thread";

	private static final String KEY_DEVICE_SMS_ID = "device_sms_id";

	/**
	 * Builds an InvitePreview from data/sms, using the current device time as its id and the
	 * default locale's string form, for example "en_US". Returns null when there is no response,
	 * no data or no sms text. Any failure, including a failed cast, becomes SoapFaultException.
	 */
	public static InvitePreview getInvitationPreview(Context context) throws SoapFaultException {
		final Request.Builder previewSMSBuilder = new Request.Builder(
				Function.preview_sms_invitation, context);

		final Request request = previewSMSBuilder.build();
		final SoapObject outsoap = request.executize();

		InvitePreview ip = null;
		try {
			final SoapObject responsesoap = (SoapObject) connect(context, outsoap);
			if (responsesoap != null) {
				final SoapObject data = (SoapObject) responsesoap.getPropertySafely(KEY_DATA, null);

				if (data != null) {
					final String sms = data.getPropertySafelyAsString(KEY_SMS);

					if (sms != 
					null) {
						final long id = System.currentTimeMillis();
						final String locale = Locale.getDefault().toString();
						final String body = sms;
						ip =  new InvitePreview(id, locale, body);
					}
				}
			}
		} catch (Exception e) {
			throw new SoapFaultException();
		}
		return ip;
	}

	/**
	 * Sends a bare logout request and reports whether data came back; no local preferences are
	 * changed here.
	 */
	public static boolean logOut(Context context) throws SoapFaultException {
		final Request.Builder logoutBuilder = 
		new Request.Builder(Function.logout, context);
		final Request request = logoutBuilder.build();
		final SoapObject outsoap = request.executize();

		SoapObject responsesoap;
		try {
			responsesoap = (SoapObject) connect(context, outsoap);
		} catch (Exception e) {
			throw new SoapFaultException();
		}

		return getData(responsesoap) != null;
	}

	/**
	 * Sends the SMS limit, the sync-from time and the server IDs deleted locally, plus threads and
	 * messages only when the request holds at least one message. Returns null when the reply has
	 * no data element. Otherwise it fills a SyncResponse, tagged with the request phase, from
	 * threads, smss, future_smss, deleted_smss, deleted_scheduled, assocs and sync_report, then
	 * stores credits, prefix and device data.
	 */
	public static SyncResponse sync(Context context, SyncRequest syncRequest)
			throws SoapFaultException, ProviderUnavailableException {
		final Request.Builder syncBuilder = new Request.Builder(Function.sync, 
				context)
				.addValue(KEY_SMS_LIMIT, syncRequest.getSMSLimit())
				.addValue(KEY_FROM_TIME, syncRequest.getServerPrecisionSyncFrom())
				.addList(KEY_DELETED_IDS, KEY_ID, syncRequest.getDeletedServerIDs());
				

		final boolean uploadSMSs = syncRequest.getTotalMessageCount() > 0;
		if (uploadSMSs) {
			final Set<WebThread> webThreads = syncRequest.getWebThreads();
			final List<WebMessage> messages = syncRequest.getAllMessages();
			syncBuilder.addSerializable(KEY_THREADS, KEY_THREAD, webThreads).addSerializable(KEY_SMSS, KEY_SMS, messages);
					
		}

		SoapObject responsesoap, data;
		// Building and executizing sit inside the try, so serialization errors are also reported
		// as SoapFaultException.
		try {
			final Request request = syncBuilder.build();
			final SoapObject outsoap = request.executize();
			responsesoap = (SoapObject) connect(context, outsoap);
			data = (SoapObject) getData(responsesoap);
		} catch (Exception e) {
			throw new SoapFaultException();
		}

		SyncResponse serverResponse = null;
		if (data != null) {
			serverResponse = new SyncResponse(syncRequest.getPhase());

			final SoapObject threads = (SoapObject) data.getPropertySafely(KEY_THREADS, null);
			if (threads != null) {
				final int threadCo = threads.getPropertyCount();
				for (int i = 0; i < threadCo; i++) {
					final SoapObject thread = getSoapObject(threads, i);
					if (thread != null) {
						// A missing or non-numeric thread id leaves threadID at -1, and such
						// threads are logged and dropped along with their addresses.
						final String idsStr = thread.getPrimitivePropertySafelyAsString(KEY_ID);
						long threadID = -1;
						try {
							threadID = Long.valueOf(idsStr);
						} catch (NumberFormatException e) {
						}

						if (threadID < 0) {
							Logger.e(TAG, "Got thread ID " + threadID);
						} else {
							final WebThread conversation = new WebThread(threadID);
							SoapObject addresses = Utils.as(SoapObject.class, 
									thread.getPropertySafely(KEY_ADDRESSES,
											null));
							// Null address entries are skipped, so a conversation may end up with
							// fewer addresses than the reply listed.
							if (addresses != null) {
								final int addressCo = addresses.getPropertyCount();
								for (int j = 0; j < addressCo; j++) {
									final String address = addresses
											.getPrimitivePropertyAsString(j);
									if (address != null) {
										conversation.addAddress(address);
									}
								}
							}
							serverResponse.addConversation(conversation);
						}
					}
				}
			}

			final SoapObject smss = Utils.as(SoapObject.class, data.getPropertySafely(KEY_SMSS, null));
			if (smss != null) {
				final int smsCo = smss.getPropertyCount();
				for (int i = 0; i < smsCo; i++) {
					final SoapObject sms = getSoapObject(smss, i);
					if (sms != null) {
						final Long serverID = getSoapLong(sms, KEY_ID, null);

						// An ID of 0 is treated the same as an absent one.
						if (serverID == null || serverID.longValue() == 0) {
							// means cannot find ID
							continue;
						}

						final Integer sms_type_id = getSoapInteger(sms, KEY_SMS_TYPE_ID, null);

						// Messages whose type is missing or negative are skipped.
						if (sms_type_id == null || sms_type_id < 0) {
							// skip messages with an invalid type
							continue;
						}

						// A message whose thread ID is missing or negative is logged and dropped,
						// so it never reaches the response even if its thread was parsed above.
						final Long webThreadID = getSoapLong(sms, KEY_THREAD_ID, null);
						if (webThreadID == null || webThreadID < 0) {
							// means cannot find webThreadID
							Log.e(TAG, "Skipping " + serverID + " because of invalid threadID");
							continue;
						}
						final String from = sms.getPrimitivePropertySafelyAsString(KEY_FROM);
						final String to = sms.getPrimitivePropertyAsString(KEY_TO);
						final String text = sms.getPrimitivePropertyAsString(KEY_TEXT);
						// Absent fields fall back to desc 0, date 0, read 1, device_id 0 and
						// sms_method_id 0. A message without msts therefore gets date 0 rather
						// than being skipped.
						final int desc = getSoapInteger(sms, KEY_DESC, 0);
						final long date = getSoapDate(sms, KEY_MSTS, Long.valueOf(0));
						final int read = getSoapInteger(sms, KEY_READ, 1);
						final long ownerID = getSoapLong(sms, KEY_DEVICE_ID, Long.valueOf(0));
						final int sendingMethodID = getSoapInteger(sms, KEY_SENDING_METHOD, 0);

						final WebMessage message = WebMessage.buildWebMessage(serverID,
								webThreadID, ownerID, date, from, to, text, sms_type_id, desc,
								read, sendingMethodID);
						serverResponse.addMessage(message);
					}
				}
			}

			final SoapObject futureSMSs = Utils.as(SoapObject.class, data.getPropertySafely(
					KEY_FUTURE_SMSS, null));
			if (futureSMSs != null) {
				final int futureCo = futureSMSs.getPropertyCount();
				for (int i = 0; i < futureCo; i++) {
					final SoapObject sms = getSoapObject(futureSMSs, i);
					if (sms != null) {
						// Scheduled entries are not filtered. sms_id stays null if absent, and
						// date_to_send stays null unless the field is present; created, updated
						// and session default to 0.
						final Long sms_id = getSoapLong(sms, KEY_SMS_ID, null);
						final String to = sms.getPrimitivePropertySafelyAsString(KEY_TO);
						final Long date_to_send = getSoapDate(sms, KEY_DATE_TO_SEND, null);
						final String text = sms.getPrimitivePropertySafelyAsString(KEY_TEXT);
						final Long date_created = getSoapDate(sms, KEY_MSTS_CREATED, Long.valueOf(0));
						final Long date_updated = getSoapDate(sms, KEY_MSTS_UPDATED, Long.valueOf(0));
						final Long session_id = getSoapLong(sms, KEY_SMS_SESSION_ID, Long.valueOf(0));

						final ScheduledMessage message = new ScheduledMessage(sms_id, to,
								date_to_send, text, date_created, date_updated, session_id);
						serverResponse.addScheduled(message);
					}
				}
			}

			SoapObject scheduledIDs;

			// Ids under deleted_smss go to addDeletedServerID, while ids under deleted_scheduled
			// go to addCanceledScheduled. Non-numeric entries are dropped in both lists.
			SoapObject removedScheduled = (SoapObject) data.getPropertySafely(KEY_DELETED_SMSS,
					null);
			if (removedScheduled != null) {
				final Integer co = removedScheduled.getPropertyCount();
				for (int i = 0; i < co; i++) {
					final Long sms_id = getSoapLong(removedScheduled, i, null);
					if (sms_id != null) {
						serverResponse.addDeletedServerID(sms_id);
					}
				}
			}

			scheduledIDs = (SoapObject) data.getPropertySafely(KEY_DELETED_SCHEDULED, null);
			if (scheduledIDs != null) {
				final int removedScheduledCount = scheduledIDs.getPropertyCount();
				for (int i = 0; i < removedScheduledCount; i++) {
					final Long sms_id = getSoapLong(scheduledIDs, i, null);
					if (sms_id != null) {
						serverResponse.addCanceledScheduled(sms_id);
					}
				}
			}

			// Uses the keyed getSoapObject overload, which returns null when assocs is absent or
			// primitive.
			final SoapObject assocs = getSoapObject(data,
					KEY_ASSOCS);
			if (assocs != null) {
				final int assocCount = assocs.getPropertyCount();
				for (int i = 0; i < assocCount; i++) {
					final SoapObject assoc = getSoapObject(assocs, i);
					if (assoc != null) {
						// Each association pairs a server message id with device_sms_id; either
						// side is passed on as null when missing.
						final Long deviceID = getSoapLong(assoc, KEY_DEVICE_SMS_ID, null);
						serverResponse.addAssoc(getSoapLong(assoc, KEY_ID, null), deviceID);
					}

				}
			}

			final SoapObject sync_report = (SoapObject) data.getPropertySafely(KEY_SYNC_REPORT);
			if (sync_report != null) {
				// Both report dates come from the no-default getSoapDate, so an absent bound is
				// passed to setDates as null. more_data defaults to false when absent.
				final Long from_time = getSoapDate(sync_report, KEY_FROM_TIME);
				final Long to_time = getSoapDate(sync_report, KEY_TO_TIME);
				final boolean more_data = getSoapBoolean(sync_report, KEY_MORE_DATA, Boolean.valueOf(false));

				serverResponse.setDates(from_time, to_time);
				serverResponse.setMoreDataPending(more_data);
			}

			// Both helpers receive the whole response, not data, so they look for user and device
			// elements directly under the response object.
			findAndStoreCreditsAndPrefix(context, responsesoap);
			findAndStoreDevice(context, responsesoap);

		}
		return serverResponse;
	}

	/**
	 * Success means connect returned any object; exceptions are printed and yield false instead of
	 * SoapFaultException.
	 */
	public static boolean markSIMasReceived(Context context, Collection<Long> simIDs)
			throws SoapFaultException {
		final Request.Builder markSIMasRead = new Request.Builder(Function.mark_sim_as_received,
				context);

		markSIMasRead.addList(KEY_IDS, KEY_ID, simIDs);

		final Request request = markSIMasRead.build();
		final SoapObject outsoap = request.executize();

		Object data = null;
		try {
			data = connect(context, outsoap);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return data != null;
	}

	/**
	 * Keyed counterpart of the index-based getSoapObject. data must be non-null, and a missing or
	 * primitive property gives null.
	 */
	private static SoapObject getSoapObject(SoapObject data, String keyAssocs) {
		Object object = data.getPropertySafely(keyAssocs);
		object = (object instanceof SoapObject) ? (SoapObject) object : null;
		return (SoapObject) object;
	}

	private static final String KEY_AVATARS = "avatars";

	private static final String KEY_AVATAR = "avatar";

	/**
	 * An empty list returns false without contacting the server. Otherwise the avatars are sent as
	 * one serialized list, and success means the reply was a SoapObject, regardless of whether it
	 * held data.
	 */
	@SuppressWarnings("static-method")
	public static boolean avatarUpload(Context context, List<AvatarTransaction> images)
			throws SoapFaultException {

		boolean success = false;

		final int size = images.size();
		if (size == 0) {
			return success;
		}

		Request request;
		final Request.Builder avatarBuilder = new Request.Builder(Function.upload_avatars, context);
		avatarBuilder.addSerializable(KEY_AVATARS, KEY_AVATAR, images);

		request = avatarBuilder.build();
		final SoapObject outsoap = request.executize();

		SoapObject responsesoap;
		try {
			responsesoap = Utils.as(SoapObject.class, connect(context, outsoap));
		} catch (Exception e) {
			throw new SoapFaultException();
		}

		success = responsesoap == null ? false : true;

		return success;

	}

}
