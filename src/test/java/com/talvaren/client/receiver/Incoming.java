package com.talvaren.client.receiver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.android.internal.telephony.gsm.SmsMessage;
import com.talvaren.client.App;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.service.MessagingService;
import com.talvaren.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * The phone's side of receiving: the host (its stores, this app as the default SMS app, the
 * radio), and an SMS arriving as the platform delivers it to the default SMS app.
 */
public final class Incoming {

    private Incoming() {
    }

    /**
     * Starts the host for the app (Host: the stores, the default SMS app, the binds to its
     * services, the radio). What earlier tests left in the process (the app's database, a screen
     * in front, the last text sent, the host) is dropped, as in a fresh process.
     */
    public static void setUp(Application app) {
        ReflectionHelpers.setStaticField(HolaDBHelper.class, "sInstance", null);
        App.activityStopped();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        if (Host.get() != null) {
            Host.get().stop();
        }
        try {
            Host.start(app);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A GSM SMS-DELIVER pdu (no service centre) from this sender, sent now. */
    public static byte[] pdu(String from, String body) {
        byte[] tpdu = SmsMessage.getDeliverPdu(null, from, body, System.currentTimeMillis()).encodedMessage;
        byte[] pdu = new byte[tpdu.length + 1];
        System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
        return pdu;
    }

    /** The broadcast of these pdus, as the platform sends it. */
    public static Intent broadcast(String action, byte[]... pdus) {
        return new Intent(action).putExtra("pdus", pdus.clone()).putExtra("format", "3gpp");
    }

    /**
     * Broadcasts an SMS as the platform delivers it to the default SMS app and runs
     * the MessagingService work it starts. Returns the activity started meanwhile, if any.
     */
    public static Intent deliver(Application app, byte[]... pdus) throws Exception {
        app.sendBroadcast(broadcast(Telephony.Sms.Intents.SMS_DELIVER_ACTION, pdus));
        shadowOf(Looper.getMainLooper()).idle();
        Intent work = started(app, MessagingService.class);
        if (work != null) {
            run(MessagingService.class, work);
        }
        return shadowOf(app).getNextStartedActivity();
    }

    /** The last start of a service of this type since the last call; others are passed over. */
    public static Intent started(Application app, Class<?> type) {
        Intent found = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
            if (type.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }

    /** Runs an intent on a service's worker method, as its worker thread would. */
    public static void run(Class<? extends IntentService> type, Intent intent) throws Exception {
        IntentService service = Robolectric.buildService(type, intent).create().get();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }

    /** Runs the main looper for about this long, so work posted from other threads gets done. */
    public static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
