/*
 * Stand-in for the host: the backend's state and functions behind SoapServer. Accounts, PINs,
 * sessions, devices, web messages, scheduled messages, contacts and avatars, and the price list
 * put there (addPrice), all in memory; each reply is computed from the requests received so far.
 */
package com.talvaren.host;

import com.talvaren.host.SoapServer.Xml;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class Backend {

	/** Error ids as the app's SoapFaultError names them, and the stand-in's own for PIN and password. */
	static final int ERROR_SERVER = 1, ERROR_BAD_USERNAME_PASSWORD = 3, ERROR_NOT_AUTHORIZED = 5,
			ERROR_UNAUTHORIZED = 435, ERROR_INVALID_MSISDN = 480, ERROR_INVALID_PIN = 481,
			ERROR_ALREADY_REGISTERED = 482, ERROR_SHORT_PASSWORD = 483, ERROR_NO_SCHEDULED = 484,
			ERROR_REGISTER_MANY_PINS = 487, ERROR_FORGOT_MANY_PINS = 497, ERROR_INSUFFICIENT_BALANCE = 772,
			ERROR_BANNED_MSISDN = 6698, ERROR_NOT_REGISTERED = 6712, ERROR_NO_SESSION = 6715;

	/** status_id values of account_status (Connector.ACCOUNT_*). */
	static final int STATUS_NOT_FOUND = 0, STATUS_NORMAL = 1, STATUS_BANNED = 11;

	/** Web message types, descs and sending methods as WebMessage reads them. */
	static final int TYPE_INBOX = 1, TYPE_SENT = 2, TYPE_OUTBOX = 4;
	static final int DESC_PENDING = 0, DESC_DELIVERED = 1;
	static final int METHOD_DEVICE = 0, METHOD_PAID = 1, METHOD_FREE = 2, METHOD_REMOTE_SIM = 3;

	static final long PIN_VALIDITY = 10 * 60 * 1000L;
	static final long PIN_WINDOW = 60 * 60 * 1000L;
	static final int PINS_PER_WINDOW = 5;
	static final int MIN_PASSWORD = 6;
	static final String PIN_SENDER = "Verify";

	/** Country calling codes with the ISO code of their main country. */
	private static final String CALLING_CODES = "1US 7RU 20EG 27ZA 30GR 31NL 32BE 33FR 34ES 36HU 39IT 40RO 41CH "
			+ "43AT 44GB 45DK 46SE 47NO 48PL 49DE 51PE 52MX 53CU 54AR 55BR 56CL 57CO 58VE 60MY 61AU 62ID "
			+ "63PH 64NZ 65SG 66TH 81JP 82KR 84VN 86CN 90TR 91IN 92PK 93AF 94LK 95MM 98IR 211SS 212MA "
			+ "213DZ 216TN 218LY 220GM 221SN 222MR 223ML 224GN 225CI 226BF 227NE 228TG 229BJ 230MU 231LR "
			+ "232SL 233GH 234NG 235TD 236CF 237CM 238CV 239ST 240GQ 241GA 242CG 243CD 244AO 245GW 246IO "
			+ "248SC 249SD 250RW 251ET 252SO 253DJ 254KE 255TZ 256UG 257BI 258MZ 260ZM 261MG 262RE 263ZW "
			+ "264NA 265MW 266LS 267BW 268SZ 269KM 290SH 291ER 297AW 298FO 299GL 350GI 351PT 352LU 353IE "
			+ "354IS 355AL 356MT 357CY 358FI 359BG 370LT 371LV 372EE 373MD 374AM 375BY 376AD 377MC 378SM "
			+ "380UA 381RS 382ME 383XK 385HR 386SI 387BA 389MK 420CZ 421SK 423LI 500FK 501BZ 502GT 503SV "
			+ "504HN 505NI 506CR 507PA 508PM 509HT 590GP 591BO 592GY 593EC 594GF 595PY 596MQ 597SR 598UY "
			+ "599CW 670TL 672NF 673BN 674NR 675PG 676TO 677SB 678VU 679FJ 680PW 681WF 682CK 683NU 685WS "
			+ "686KI 687NC 688TV 689PF 690TK 691FM 692MH 850KP 852HK 853MO 855KH 856LA 880BD 886TW 960MV "
			+ "961LB 962JO 963SY 964IQ 965KW 966SA 967YE 968OM 970PS 971AE 972IL 973BH 974QA 975BT 976MN "
			+ "977NP 992TJ 993TM 994AZ 995GE 996KG 998UZ";

	private static final Map<String, String> sCountries = new HashMap<String, String>();
	static {
		for (String entry : CALLING_CODES.split(" ")) {
			int split = entry.length() - 2;
			sCountries.put(entry.substring(0, split), entry.substring(split));
		}
	}

	/** One error of a fault. */
	public static final class Failure {
		public final int id;
		public final String description;

		Failure(int id, String description) {
			this.id = id;
			this.description = description;
		}
	}

	/** A SOAP fault to answer with: one error, or several (sent as error 2). */
	public static final class Fault extends RuntimeException {
		final List<Failure> errors;

		Fault(int id, String description) {
			this(Collections.singletonList(new Failure(id, description)));
		}

		Fault(List<Failure> errors) {
			super(errors.size() == 1 ? errors.get(0).description : errors.size() + " errors");
			this.errors = errors;
		}
	}

	/** An SMS the server hands to the phone network: PINs, paid messages and invitations. */
	public static final class Sms {
		public final String from, to, text;

		Sms(String from, String to, String text) {
			this.from = from;
			this.to = to;
			this.text = text;
		}

		@Override
		public String toString() {
			return from + " -> " + to + ": " + text;
		}
	}

	static final class Account {
		final long id;
		final String msisdn, code;
		String password;
		int status = STATUS_NOT_FOUND;
		int credits;
		String pin;
		boolean pinForReset;
		long pinTime;
		final List<Long> pinRequests = new ArrayList<Long>();
		final Map<String, Device> devices = new HashMap<String, Device>();
		final Map<String, Conversation> threads = new HashMap<String, Conversation>();
		Xml contacts, groups;
		final Map<String, String> avatars = new HashMap<String, String>();

		Account(long id, String msisdn) {
			this.id = id;
			this.msisdn = msisdn;
			this.code = callingCode(msisdn);
		}
	}

	static final class Device {
		final long id;
		final String pushIdentifier;
		/** Device SMS ids of this device and the server ids they were stored under. */
		final Map<Long, Long> assocs = new HashMap<Long, Long>();

		Device(long id, String pushIdentifier) {
			this.id = id;
			this.pushIdentifier = pushIdentifier;
		}
	}

	static final class Session {
		final Account account;
		final Device device;

		Session(Account account, Device device) {
			this.account = account;
			this.device = device;
		}
	}

	static final class Conversation {
		final long id;
		final List<String> addresses;

		Conversation(long id, List<String> addresses) {
			this.id = id;
			this.addresses = addresses;
		}
	}

	/** What a sync reports: a web or scheduled message of one account and when it last changed. */
	abstract static class Record {
		long id, account, stamp;
		/** Deleted, cancelled or already sent. */
		boolean gone;
	}

	static final class Message extends Record {
		Conversation thread;
		int type, desc, read, method;
		String from, to, text;
		long msts, owner;
	}

	static final class Scheduled extends Record {
		long session, device, dateToSend, created;
		String to, msisdn, text, charset;
		boolean free;
		int cost;
	}

	private final Map<String, Account> mAccounts = new HashMap<String, Account>();
	private final Map<String, Session> mSessions = new HashMap<String, Session>();
	private final Map<Long, Record> mRecords = new LinkedHashMap<Long, Record>();
	private final Map<Long, Conversation> mThreads = new HashMap<Long, Conversation>();
	private final List<Sms> mOutgoing = new ArrayList<Sms>();
	private final List<String[]> mPrices = new ArrayList<String[]>();
	private final Random mRandom = new SecureRandom();
	private long mNextId = 1;
	private long mLastStamp;

	/*
	 * Hooks for runs and tests
	 */

	/** The SMS sent since the last call, oldest first (scheduled ones that fell due included). */
	public synchronized List<Sms> takeSms() {
		deliverDue();
		List<Sms> sms = new ArrayList<Sms>(mOutgoing);
		mOutgoing.clear();
		return sms;
	}

	/** An activated account, as register and activate_account leave it. */
	public synchronized void addAccount(String msisdn, String password) {
		Account a = account(msisdn, true);
		a.password = password;
		a.status = STATUS_NORMAL;
	}

	/** Credits bought for an account (the buy page is not part of the app). */
	public synchronized void addCredits(String msisdn, int credits) {
		account(msisdn, true).credits += credits;
	}

	/** A row of the price list countries answers: name, calling and ISO codes, MCC and the price of one SMS. */
	public synchronized void addPrice(String name, String countryCode, String countryPrefix, int mcc, String price) {
		mPrices.add(new String[] { name, countryCode, countryPrefix, String.valueOf(mcc), price });
	}

	/** The image (base64) an account uploaded as the avatar of one of its phone's contacts, or null. */
	public synchronized String getAvatar(String msisdn, long contactId) {
		return account(msisdn, true).avatars.get(String.valueOf(contactId));
	}

	public synchronized void ban(String msisdn) {
		account(msisdn, true).status = STATUS_BANNED;
	}

	/**
	 * An outbox message that the account asks one of its phones to send through its SIM (as the
	 * web side would); its id is what the send_sim_sms command carries.
	 */
	public synchronized long addRemoteSimMessage(String msisdn, String to, String text) {
		Account a = account(msisdn, false);
		String address = address(to, a);
		Message m = message(a, thread(a, Collections.singletonList(address)), TYPE_OUTBOX, "+" + a.msisdn,
				address, text, DESC_PENDING, 1, System.currentTimeMillis(), 0, METHOD_REMOTE_SIM);
		return m.id;
	}

	/*
	 * The endpoint
	 */

	public synchronized Xml execute(Xml request) {
		deliverDue();
		String function = String.valueOf(request.get("function"));
		Xml data = request.child("data");
		if (data == null) {
			data = new Xml("data");
		}
		Xml ret = new Xml("return");
		Xml out = new Xml("data");
		if (function.equals("countries")) {
			countries(out);
		} else if (function.equals("account_status")) {
			Account a = mAccounts.get(msisdn(data.get("msisdn")));
			out.add("status_id", a == null ? STATUS_NOT_FOUND : a.status);
		} else if (function.equals("register")) {
			register(data, out);
		} else if (function.equals("reset_password")) {
			resetPassword(data, out);
		} else if (function.equals("activate_account")) {
			activate(data, out);
		} else if (function.equals("set_password")) {
			setPassword(data, out);
		} else if (function.equals("login")) {
			login(request, data, out);
		} else {
			Session s = session(request);
			Account a = s.account;
			if (function.equals("logout")) {
				mSessions.values().remove(s);
			} else if (function.equals("change_password")) {
				a.password = password(data.get("new_password"), new ArrayList<Failure>());
			} else if (function.equals("delete_account")) {
				if (!a.password.equals(data.get("password"))) {
					throw new Fault(ERROR_UNAUTHORIZED, "Wrong password");
				}
				mAccounts.remove(a.msisdn);
				mSessions.values().remove(s);
			} else if (function.equals("user_info")) {
				out.add(user(a));
			} else if (function.equals("send_sms")) {
				sendSms(s, data, out);
				ret.add(user(a));
			} else if (function.equals("invite_with_sms")) {
				invite(s, data, out);
			} else if (function.equals("preview_sms_invitation")) {
				out.add("sms", invitation(a));
			} else if (function.equals("upload_contacts")) {
				a.contacts = data.child("contacts");
				a.groups = data.child("groups");
				List<String> numbers = new ArrayList<String>();
				for (Xml contact : data.list("contacts")) {
					for (Xml phone : contact.list("phones")) {
						numbers.add(phone.get("number"));
					}
				}
				out.add(registered(a, numbers));
			} else if (function.equals("check_numbers")) {
				out.add(registered(a, texts(data.list("numbers"))));
			} else if (function.equals("sync")) {
				sync(s, data, out);
				ret.add(user(a));
				ret.add(new Xml("device").add("id", s.device.id).add("push_identifier", s.device.pushIdentifier));
			} else if (function.equals("edit_scheduled")) {
				editScheduled(a, data, out);
			} else if (function.equals("delete_scheduled_sms")) {
				int count = 0;
				for (String id : texts(data.list("ids"))) {
					Scheduled sch = scheduled(a, id);
					if (sch != null) {
						sch.gone = true;
						sch.stamp = tick();
						a.credits += sch.cost;
						count++;
					}
				}
				out.add("count", count);
			} else if (function.equals("mark_sim_as_received")) {
				int count = 0;
				for (String id : texts(data.list("ids"))) {
					Record r = mRecords.get(parseLong(id, 0));
					if (r instanceof Message && r.account == a.id && !r.gone && ((Message) r).type == TYPE_OUTBOX) {
						count++;
					}
				}
				out.add("count", count);
			} else if (function.equals("upload_avatars")) {
				for (Xml avatar : data.list("avatars")) {
					String contact = avatar.get("device_contact_id");
					String image = avatar.get("image");
					if (image == null) {
						a.avatars.remove(contact);
					} else {
						a.avatars.put(contact, image);
					}
				}
				out.add("count", a.avatars.size());
			} else {
				throw new Fault(ERROR_SERVER, "Unknown function " + function);
			}
		}
		return ret.add(out);
	}

	/*
	 * Accounts
	 */

	/** The price list in name order, the order the app's alphabet index over it needs. */
	private void countries(Xml out) {
		List<String[]> countries = new ArrayList<String[]>(mPrices);
		Collections.sort(countries, new Comparator<String[]>() {
			@Override
			public int compare(String[] a, String[] b) {
				return a[0].compareTo(b[0]);
			}
		});
		Xml list = new Xml("countries");
		int id = 1;
		for (String[] f : countries) {
			list.add(new Xml("country").add("id", id++).add("name", f[0]).add("country_code", f[1])
					.add("country_prefix", f[2]).add("mcc", f[3]).add("price", f[4]));
		}
		out.add(list);
	}

	private void register(Xml data, Xml out) {
		Account a = account(msisdn(data.get("msisdn")), true);
		if (a.status == STATUS_BANNED) {
			throw new Fault(ERROR_BANNED_MSISDN, "This number is banned");
		}
		if (a.status == STATUS_NORMAL) {
			throw new Fault(ERROR_ALREADY_REGISTERED, "This number already has an account");
		}
		issuePin(a, false);
		out.add("msisdn", a.msisdn);
	}

	private void resetPassword(Xml data, Xml out) {
		Account a = mAccounts.get(msisdn(data.get("msisdn")));
		if (a == null || a.status == STATUS_NOT_FOUND) {
			throw new Fault(ERROR_INVALID_MSISDN, "No account for this number");
		}
		if (a.status == STATUS_BANNED) {
			throw new Fault(ERROR_BANNED_MSISDN, "This number is banned");
		}
		issuePin(a, true);
		out.add("msisdn", a.msisdn);
	}

	private void issuePin(Account a, boolean reset) {
		long now = System.currentTimeMillis();
		for (Iterator<Long> i = a.pinRequests.iterator(); i.hasNext();) {
			if (now - i.next() > PIN_WINDOW) {
				i.remove();
			}
		}
		if (a.pinRequests.size() >= PINS_PER_WINDOW) {
			throw new Fault(reset ? ERROR_FORGOT_MANY_PINS : ERROR_REGISTER_MANY_PINS, "Too many PIN requests");
		}
		a.pinRequests.add(now);
		a.pin = String.valueOf(10000 + mRandom.nextInt(90000));
		a.pinForReset = reset;
		a.pinTime = now;
		mOutgoing.add(new Sms(PIN_SENDER, "+" + a.msisdn, (reset ? "Your code to set a new password is "
				: "Your activation code is ") + a.pin));
	}

	private void activate(Xml data, Xml out) {
		Account a = mAccounts.get(msisdn(data.get("msisdn")));
		if (a != null && a.status == STATUS_NORMAL) {
			throw new Fault(ERROR_ALREADY_REGISTERED, "This number already has an account");
		}
		List<Failure> errors = new ArrayList<Failure>();
		checkPin(a, data.get("pin"), false, errors);
		String password = password(data.get("password"), errors);
		a.password = password;
		a.status = STATUS_NORMAL;
		a.pin = null;
		out.add("user_id", a.id);
	}

	private void setPassword(Xml data, Xml out) {
		Account a = mAccounts.get(msisdn(data.get("msisdn")));
		List<Failure> errors = new ArrayList<Failure>();
		checkPin(a, data.get("pin"), true, errors);
		a.password = password(data.get("new_password"), errors);
		a.pin = null;
		// A new password ends the sessions that the old one opened.
		for (Iterator<Session> i = mSessions.values().iterator(); i.hasNext();) {
			if (i.next().account == a) {
				i.remove();
			}
		}
		out.add("user_id", a.id);
	}

	private void checkPin(Account a, String pin, boolean reset, List<Failure> errors) {
		if (a == null || a.pin == null || a.pinForReset != reset || !a.pin.equals(pin)
				|| System.currentTimeMillis() - a.pinTime > PIN_VALIDITY) {
			errors.add(new Failure(ERROR_INVALID_PIN, "The PIN is wrong or has expired"));
		}
	}

	/** Throws the errors gathered so far together with a password that is too short. */
	private String password(String password, List<Failure> errors) {
		if (password == null || password.length() < MIN_PASSWORD) {
			errors.add(new Failure(ERROR_SHORT_PASSWORD, "The password needs at least " + MIN_PASSWORD + " characters"));
		}
		if (!errors.isEmpty()) {
			throw new Fault(errors);
		}
		return password;
	}

	private void login(Xml request, Xml data, Xml out) {
		Account a = mAccounts.get(digits(data.get("username")));
		if (a != null && a.status == STATUS_BANNED) {
			throw new Fault(ERROR_BANNED_MSISDN, "This number is banned");
		}
		if (a == null || a.status != STATUS_NORMAL || !a.password.equals(data.get("password"))) {
			throw new Fault(ERROR_BAD_USERNAME_PASSWORD, "Wrong username or password");
		}
		Xml info = request.child("device_info");
		String identifier = info == null ? null : info.get("device_identifier");
		Device d = a.devices.get(identifier);
		if (d == null) {
			d = new Device(mNextId++, token(16));
			a.devices.put(identifier, d);
		}
		// One session per device: logging in again replaces the device's earlier one.
		for (Iterator<Session> i = mSessions.values().iterator(); i.hasNext();) {
			if (i.next().device == d) {
				i.remove();
			}
		}
		String sessionId = token(20);
		mSessions.put(sessionId, new Session(a, d));
		out.add("user_id", a.id).add("session_id", sessionId).add("device_id", d.id)
				.add("push_identifier", d.pushIdentifier);
	}

	private Session session(Xml request) {
		Xml auth = request.child("auth");
		String id = auth == null ? null : auth.get("sessionid");
		if (id == null || id.length() == 0) {
			throw new Fault(ERROR_NO_SESSION, "No session");
		}
		Session s = mSessions.get(id);
		if (s == null) {
			throw new Fault(ERROR_NOT_AUTHORIZED, "The session has ended");
		}
		if (mAccounts.get(s.account.msisdn) != s.account) {
			throw new Fault(ERROR_NOT_REGISTERED, "The account no longer exists");
		}
		return s;
	}

	private static Xml user(Account a) {
		return new Xml("user").add("sms_credits", a.credits).add("country_prefix", sCountries.get(a.code));
	}

	/** The account of an msisdn, made (not yet activated) when asked to. */
	private Account account(String msisdn, boolean create) {
		Account a = mAccounts.get(msisdn);
		if (a == null && create) {
			a = new Account(mNextId++, msisdn);
			mAccounts.put(msisdn, a);
		}
		return a;
	}

	/** Which of the numbers hold activated accounts, as msisdns. */
	private Xml registered(Account a, List<String> numbers) {
		Xml msisdns = new Xml("msisdns");
		List<String> seen = new ArrayList<String>();
		for (String number : numbers) {
			String msisdn = canonical(number, a);
			Account holder = msisdn == null ? null : mAccounts.get(msisdn);
			if (holder != null && holder.status == STATUS_NORMAL && !seen.contains(msisdn)) {
				seen.add(msisdn);
				msisdns.add("msisdn", msisdn);
			}
		}
		return msisdns;
	}

	/*
	 * Messages
	 */

	private void sendSms(Session s, Xml data, Xml out) {
		Account a = s.account;
		boolean free = "true".equals(data.get("free"));
		String text = data.get("text") == null ? "" : data.get("text");
		String charset = data.get("charset");
		List<String> msisdns = recipients(a, texts(data.list("receivers")), free);
		int cost = free ? 0 : parts(text, charset);
		if (a.credits < cost * msisdns.size()) {
			throw new Fault(ERROR_INSUFFICIENT_BALANCE, "Not enough credits");
		}
		a.credits -= cost * msisdns.size();
		long at = millis(data.get("time"));
		long session = mNextId++;
		long now = System.currentTimeMillis();
		for (String msisdn : msisdns) {
			if (at > now) {
				Scheduled sch = new Scheduled();
				sch.id = mNextId++;
				sch.account = a.id;
				sch.session = session;
				sch.device = s.device.id;
				sch.msisdn = msisdn;
				sch.to = "+" + msisdn;
				sch.text = text;
				sch.charset = charset;
				sch.free = free;
				sch.cost = cost;
				sch.dateToSend = at;
				sch.created = now;
				sch.stamp = tick();
				mRecords.put(sch.id, sch);
			} else {
				deliver(a, s.device.id, msisdn, text, free);
			}
		}
		out.add("sms_session_id", session).add("count", msisdns.size());
	}

	/** The msisdns of the receivers; invalid ones, and for free messages those without an account, fail. */
	private List<String> recipients(Account a, List<String> receivers, boolean free) {
		List<Failure> errors = new ArrayList<Failure>();
		List<String> msisdns = new ArrayList<String>();
		for (String receiver : receivers) {
			String msisdn = canonical(receiver, a);
			Account holder = msisdn == null ? null : mAccounts.get(msisdn);
			if (msisdn == null) {
				errors.add(new Failure(ERROR_INVALID_MSISDN, "Invalid number " + receiver));
			} else if (free && (holder == null || holder.status != STATUS_NORMAL)) {
				errors.add(new Failure(ERROR_INVALID_MSISDN, receiver + " has no account"));
			} else {
				msisdns.add(msisdn);
			}
		}
		if (receivers.isEmpty()) {
			errors.add(new Failure(ERROR_INVALID_MSISDN, "No receivers"));
		}
		if (!errors.isEmpty()) {
			throw new Fault(errors);
		}
		return msisdns;
	}

	/**
	 * The sender keeps a sent copy; a free message reaches the receiver's account as an incoming
	 * one, a paid one goes out as an SMS.
	 */
	private void deliver(Account a, long device, String msisdn, String text, boolean free) {
		String from = "+" + a.msisdn, to = "+" + msisdn;
		long now = System.currentTimeMillis();
		message(a, thread(a, Collections.singletonList(to)), TYPE_SENT, from, to, text, DESC_DELIVERED, 1, now,
				device, free ? METHOD_FREE : METHOD_PAID);
		Account receiver = mAccounts.get(msisdn);
		if (!free) {
			mOutgoing.add(new Sms(from, to, text));
		} else if (receiver != null) {
			message(receiver, thread(receiver, Collections.singletonList(from)), TYPE_INBOX, from, to, text,
					DESC_PENDING, 0, now, 0, METHOD_FREE);
		}
	}

	/** Sends the scheduled messages whose time has come. */
	private void deliverDue() {
		long now = System.currentTimeMillis();
		for (Record r : new ArrayList<Record>(mRecords.values())) {
			if (r instanceof Scheduled && !r.gone && ((Scheduled) r).dateToSend <= now) {
				Scheduled sch = (Scheduled) r;
				sch.gone = true;
				sch.stamp = tick();
				for (Account a : mAccounts.values()) {
					if (a.id == sch.account) {
						deliver(a, sch.device, sch.msisdn, sch.text, sch.free);
					}
				}
			}
		}
	}

	private void invite(Session s, Xml data, Xml out) {
		Account a = s.account;
		List<String> msisdns = recipients(a, texts(data.list("receivers")), false);
		String text = invitation(a);
		for (String msisdn : msisdns) {
			String to = "+" + msisdn;
			mOutgoing.add(new Sms("+" + a.msisdn, to, text));
			message(a, thread(a, Collections.singletonList(to)), TYPE_SENT, "+" + a.msisdn, to, text,
					DESC_DELIVERED, 1, System.currentTimeMillis(), s.device.id, METHOD_PAID);
		}
		out.add("count", msisdns.size());
	}

	private static String invitation(Account a) {
		return "+" + a.msisdn + " invites you to send messages for free. Install the app to answer for free.";
	}

	private void editScheduled(Account a, Xml data, Xml out) {
		Scheduled edited = scheduled(a, data.get("scheduled_id"));
		if (edited == null) {
			throw new Fault(ERROR_NO_SCHEDULED, "The scheduled message was already sent or cancelled");
		}
		List<String> receivers = new ArrayList<String>();
		for (String receiver : texts(data.list("receivers"))) {
			receivers.add(canonical(receiver, a));
		}
		// The edit covers the message and its session's copies to the receivers given.
		List<Scheduled> copies = new ArrayList<Scheduled>();
		for (Record r : mRecords.values()) {
			if (r == edited || r instanceof Scheduled && !r.gone && ((Scheduled) r).session == edited.session
					&& receivers.contains(((Scheduled) r).msisdn)) {
				copies.add((Scheduled) r);
			}
		}
		String text = data.get("text") == null ? "" : data.get("text");
		String charset = data.get("charset");
		int change = 0;
		for (Scheduled sch : copies) {
			change += (sch.free ? 0 : parts(text, charset)) - sch.cost;
		}
		if (change > a.credits) {
			throw new Fault(ERROR_INSUFFICIENT_BALANCE, "Not enough credits");
		}
		a.credits -= change;
		long at = millis(data.get("time"));
		for (Scheduled sch : copies) {
			sch.text = text;
			sch.charset = charset;
			sch.cost = sch.free ? 0 : parts(text, charset);
			sch.dateToSend = at;
			sch.stamp = tick();
		}
		deliverDue();
		out.add("count", copies.size());
	}

	private Scheduled scheduled(Account a, String id) {
		Record r = mRecords.get(parseLong(id, 0));
		return r instanceof Scheduled && r.account == a.id && !r.gone ? (Scheduled) r : null;
	}

	/** SMS parts of a text: 160 GSM characters in one, 153 a part beyond; 70 and 67 otherwise. */
	static int parts(String text, String charset) {
		boolean gsm = "GSM".equalsIgnoreCase(charset);
		int single = gsm ? 160 : 70, part = gsm ? 153 : 67;
		return text.length() <= single ? 1 : (text.length() + part - 1) / part;
	}

	private Message message(Account a, Conversation thread, int type, String from, String to, String text,
			int desc, int read, long msts, long owner, int method) {
		Message m = new Message();
		m.id = mNextId++;
		m.account = a.id;
		m.thread = thread;
		m.type = type;
		m.from = from;
		m.to = to;
		m.text = text;
		m.desc = desc;
		m.read = read;
		m.msts = msts;
		m.owner = owner;
		m.method = method;
		m.stamp = tick();
		mRecords.put(m.id, m);
		return m;
	}

	/** The account's thread with exactly these addresses, made on first use. */
	private Conversation thread(Account a, List<String> addresses) {
		List<String> key = new ArrayList<String>();
		for (String address : addresses) {
			String msisdn = canonical(address, a);
			key.add(msisdn != null ? msisdn : String.valueOf(address).trim().toLowerCase(Locale.US));
		}
		Collections.sort(key);
		Conversation t = a.threads.get(key.toString());
		if (t == null) {
			t = new Conversation(mNextId++, new ArrayList<String>(addresses));
			a.threads.put(key.toString(), t);
			mThreads.put(t.id, t);
		}
		return t;
	}

	/*
	 * Sync
	 */

	/**
	 * Takes the device's deletions and messages, then answers what changed elsewhere after
	 * from_time, oldest first and at most sms_limit of it, with more_data when some is left.
	 */
	private void sync(Session s, Xml data, Xml out) {
		Account a = s.account;
		long from = millis(data.get("from_time"));
		int limit = (int) parseLong(data.get("sms_limit"), 0);
		long mark = tick();

		for (String id : texts(data.list("deleted_ids"))) {
			Record r = mRecords.get(parseLong(id, 0));
			if (r instanceof Message && r.account == a.id && !r.gone) {
				r.gone = true;
				r.stamp = tick();
			}
		}
		Map<String, Xml> threads = new HashMap<String, Xml>();
		for (Xml thread : data.list("threads")) {
			threads.put(thread.get("id"), thread);
		}
		Xml assocs = new Xml("assocs");
		for (Xml sms : data.list("smss")) {
			upload(a, s.device, sms, threads, assocs);
		}

		// Changes made by this request itself come after mark and are not sent back.
		List<Record> changes = new ArrayList<Record>();
		for (Record r : mRecords.values()) {
			if (r.account == a.id && r.stamp > from && r.stamp <= mark) {
				changes.add(r);
			}
		}
		Collections.sort(changes, new Comparator<Record>() {
			@Override
			public int compare(Record l, Record r) {
				return l.stamp < r.stamp ? -1 : l.stamp == r.stamp ? 0 : 1;
			}
		});
		boolean more = limit > 0 && changes.size() > limit;
		if (more) {
			changes = changes.subList(0, limit);
		}
		long to = more ? changes.get(limit - 1).stamp : tick();

		Xml threadList = new Xml("threads"), smss = new Xml("smss"), deleted = new Xml("deleted_smss");
		Xml future = new Xml("future_smss"), cancelled = new Xml("deleted_scheduled");
		List<Conversation> listed = new ArrayList<Conversation>();
		for (Record r : changes) {
			if (r instanceof Scheduled) {
				Scheduled sch = (Scheduled) r;
				if (sch.gone) {
					cancelled.add("id", sch.id);
				} else {
					future.add(new Xml("sms").add("sms_id", sch.id).add("to", sch.to)
							.add("date_to_send", seconds(sch.dateToSend)).add("text", sch.text)
							.add("msts_created", seconds(sch.created)).add("msts_updated", seconds(sch.stamp))
							.add("sms_session_id", sch.session));
				}
			} else if (r.gone) {
				deleted.add("id", r.id);
			} else {
				Message m = (Message) r;
				if (!listed.contains(m.thread)) {
					listed.add(m.thread);
					Xml addresses = new Xml("addresses");
					for (String address : m.thread.addresses) {
						addresses.add("address", address);
					}
					threadList.add(new Xml("thread").add("id", m.thread.id).add(addresses));
				}
				smss.add(new Xml("sms").add("id", m.id).add("thread_id", m.thread.id).add("sms_type_id", m.type)
						.add("from", m.from).add("to", m.to).add("text", m.text).add("desc", m.desc)
						.add("msts", seconds(m.msts)).add("read", m.read).add("device_id", m.owner)
						.add("sms_method_id", m.method));
			}
		}
		out.add(threadList).add(smss).add(future).add(deleted).add(cancelled).add(assocs);
		out.add(new Xml("sync_report").add("from_time", seconds(from)).add("to_time", seconds(to))
				.add("more_data", more ? 1 : 0));
	}

	/**
	 * A message the device sends: a change of one the server has (by id, or by the device SMS id
	 * stored before), or a new one, filed under the thread of its addresses and associated with
	 * its device SMS id.
	 */
	private void upload(Account a, Device device, Xml sms, Map<String, Xml> threads, Xml assocs) {
		long id = parseLong(sms.get("id"), 0);
		long deviceSmsId = parseLong(sms.get("device_sms_id"), 0);
		Long stored = id > 0 ? Long.valueOf(id) : device.assocs.get(deviceSmsId);
		if (stored != null) {
			Record r = mRecords.get(stored);
			if (r instanceof Message && r.account == a.id && !r.gone) {
				Message m = (Message) r;
				m.type = (int) parseLong(sms.get("sms_type_id"), m.type);
				m.read = (int) parseLong(sms.get("read"), m.read);
				m.desc = (int) parseLong(sms.get("desc"), m.desc);
				m.stamp = tick();
				if (deviceSmsId > 0) {
					assocs.add(new Xml("assoc").add("id", m.id).add("device_sms_id", deviceSmsId));
				}
			}
			return;
		}
		int type = (int) parseLong(sms.get("sms_type_id"), TYPE_INBOX);
		String threadId = sms.get("thread_id");
		List<String> addresses = new ArrayList<String>();
		if (threads.containsKey(threadId)) {
			addresses.addAll(texts(threads.get(threadId).list("addresses")));
		}
		Conversation thread = mThreads.get(parseLong(threadId, 0));
		if (!addresses.isEmpty() || thread == null || !a.threads.containsValue(thread)) {
			if (addresses.isEmpty()) {
				addresses.add(type == TYPE_INBOX ? sms.get("from") : sms.get("to"));
			}
			thread = thread(a, addresses);
		}
		String msts = sms.get("msts");
		Message m = message(a, thread, type, sms.get("from"), sms.get("to"), sms.get("text"),
				(int) parseLong(sms.get("desc"), 0), (int) parseLong(sms.get("read"), 0),
				msts == null ? System.currentTimeMillis() : millis(msts), device.id, METHOD_DEVICE);
		if (deviceSmsId > 0) {
			device.assocs.put(deviceSmsId, m.id);
			assocs.add(new Xml("assoc").add("id", m.id).add("device_sms_id", deviceSmsId));
		}
	}

	/*
	 * Numbers, times and ids
	 */

	/** An international number (calling code first) as digits; 480 when it is not one. */
	private static String msisdn(String number) {
		String digits = digits(number);
		if (callingCode(digits) == null) {
			throw new Fault(ERROR_INVALID_MSISDN, "Invalid number " + number);
		}
		return digits;
	}

	private static String digits(String number) {
		return number == null ? "" : number.replaceAll("[^0-9]", "");
	}

	/** The calling code a valid msisdn (8 to 15 digits) starts with, else null. */
	static String callingCode(String digits) {
		if (digits.length() >= 8 && digits.length() <= 15) {
			for (int i = 1; i <= 3; i++) {
				if (sCountries.containsKey(digits.substring(0, i))) {
					return digits.substring(0, i);
				}
			}
		}
		return null;
	}

	/**
	 * The msisdn a number the account gives stands for: "+" or "00" mark an international one; an
	 * msisdn of an account is taken as it is; any other is national, in the account's country.
	 * Null for what is no phone number.
	 */
	private String canonical(String number, Account a) {
		if (number == null || !number.trim().matches("\\+?[0-9 ()./-]+")) {
			return null;
		}
		String s = number.trim();
		String digits = digits(s);
		if (s.startsWith("00")) {
			digits = digits.substring(2);
		} else if (!s.startsWith("+") && !mAccounts.containsKey(digits) && a.code != null) {
			digits = a.code + digits.replaceFirst("^0+", "");
		}
		return callingCode(digits) == null ? null : digits;
	}

	private String address(String number, Account a) {
		String msisdn = canonical(number, a);
		return msisdn == null ? number : "+" + msisdn;
	}

	/** The server's times are seconds with three decimals. */
	static String seconds(long millis) {
		return String.format(Locale.US, "%.3f", millis / 1000.0);
	}

	static long millis(String seconds) {
		return seconds == null || seconds.length() == 0 ? 0 : Math.round(Double.parseDouble(seconds) * 1000);
	}

	/**
	 * A change time later than every earlier one. The app reads a time back through a double and
	 * cuts it to whole milliseconds, so only times that come back unchanged are used.
	 */
	private long tick() {
		long t = Math.max(System.currentTimeMillis(), mLastStamp + 1);
		while ((long) (Double.parseDouble(seconds(t)) * 1000) != t) {
			t++;
		}
		mLastStamp = t;
		return t;
	}

	private static long parseLong(String s, long defValue) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	private static List<String> texts(List<Xml> list) {
		List<String> texts = new ArrayList<String>();
		for (Xml x : list) {
			texts.add(x.text);
		}
		return texts;
	}

	private String token(int bytes) {
		byte[] b = new byte[bytes];
		mRandom.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x & 0xff));
		}
		return s.toString();
	}
}
