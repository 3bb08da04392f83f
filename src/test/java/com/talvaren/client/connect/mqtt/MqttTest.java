package com.talvaren.client.connect.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.telephony.SmsManager;

import com.talvaren.client.FreshApp;
import com.talvaren.client.R;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.sync.SyncoService;
import com.talvaren.host.Host;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Once a user logs in, the MQTT service connects to the broker, follows the presence of the
 * contacts who use the app, and carries out the backend's commands.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApp.class)
public class MqttTest {
    private static final String ME = "306912345678", FRIEND = "306900000002";

    private Host host;
    private Application app;
    private MqttClient friend;

    @Before
    public void setUp() throws Exception {
        host = Host.get();
        app = RuntimeEnvironment.getApplication();
        host.soap.backend.addAccount(ME, "secret1");
        host.soap.backend.addAccount(FRIEND, "secret2");
        ContentValues phone = new ContentValues();
        phone.put(Data.CONTACT_ID, 1);
        phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Data.DISPLAY_NAME, "Friend");
        phone.put(Phone.NUMBER, "+" + FRIEND);
        app.getContentResolver().insert(Data.CONTENT_URI, phone);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        friend = new MqttClient("tcp://127.0.0.1:" + Host.MQTT_PORT, "friend", new MemoryPersistence());
        friend.connect();
    }

    @After
    public void tearDown() throws Exception {
        friend.disconnect();
        host.stop();
    }

    @Test
    public void presenceOfContactsAndSimSendingCommand() throws Throwable {
        assertTrue(Connector.logIn(app, new String[] { "30", "6912345678" }, "secret1"));
        // The contact upload finds the friend, and the service subscribes to the friend's presence.
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MqttManager.getTopics(app).contains(Topics.createFriendPresenceTopic(FRIEND));
            }
        });

        // Gone an hour ago, before this phone saw the friend online: the last seen time is saved.
        friend.publish(Topics.createFriendPresenceTopic(FRIEND), MqttValues.Messages.toRetainMessage(
                ("0," + (System.currentTimeMillis() - 3600000)).getBytes("UTF-8")));
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MqttOnline saved = new MqttOnline();
                MqttManager.loadLastOnlineData(app, saved);
                return !saved.getLastSeenOfflines().isEmpty();
            }
        });

        friend.publish(Topics.createFriendPresenceTopic(FRIEND), MqttValues.Messages.getOnlineMessage());
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MqttService.getOnlineFriends(app).isOnline("+" + FRIEND);
            }
        });
        assertEquals(app.getString(R.string.contact_is_online),
                MqttService.getOnlineFriends(app).getStatusText(app, "+" + FRIEND));
        // Gone two hours ago, by the phone's clock.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        friend.publish(Topics.createFriendPresenceTopic(FRIEND), MqttValues.Messages.toRetainMessage(
                ("0," + (System.currentTimeMillis() - 2 * 3600000 - 60000)).getBytes("UTF-8")));
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !MqttService.getOnlineFriends(app).isOnline("+" + FRIEND);
            }
        });
        assertEquals(app.getString(R.string.contact_last_seen_in_hours, 2),
                MqttService.getOnlineFriends(app).getStatusText(app, "+" + FRIEND));

        // The web asks this phone to send a message through its SIM.
        long id = host.soap.backend.addRemoteSimMessage(ME, FRIEND, "Sent for the web");
        friend.publish(Topics.createMyCommandTopic(app),
                new MqttMessage(("{\"type\":\"send_sim_sms\",\"ids\":[" + id + "]}").getBytes("UTF-8")));
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null;
            }
        });
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+" + FRIEND, sent.getDestinationAddress());
        assertEquals("Sent for the web", sent.getText());
    }

    @Test
    public void presenceRequestAndSyncTask() throws Throwable {
        assertTrue(Connector.logIn(app, new String[] { "30", "6912345678" }, "secret1"));
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MqttManager.getTopics(app).contains(Topics.createMyCommandTopic(app));
            }
        });
        final List<String> heard = new ArrayList<String>();
        friend.setCallback(new MqttCallback() {
            @Override
            public void messageArrived(String topic, MqttMessage message) {
                heard.add(topic + " " + new String(message.getPayload()));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }

            @Override
            public void connectionLost(Throwable cause) {
            }
        });
        friend.subscribe(Topics.createMyTopic(app));
        friend.subscribe(Topics.createTaskTopic(MqttManager.getMyUserId(app), MqttManager.getDeviceIdentifier(app), "sync"));
        heard.clear();

        // The backend asks where this phone stands, and then asks it to sync.
        friend.publish(Topics.createMyCommandTopic(app), new MqttMessage("{\"type\":\"update_presence\"}".getBytes("UTF-8")));
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard.size() == 1;
            }
        });
        assertTrue(heard.get(0), heard.get(0).startsWith(Topics.createMyTopic(app) + " 1,"));
        friend.publish(Topics.createTaskTopic(MqttManager.getMyUserId(app), MqttManager.getDeviceIdentifier(app))
                .replace("+", "sync"), new MqttMessage(("1," + System.currentTimeMillis()).getBytes("UTF-8")));
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SyncoService.getSyncPhase(app) == SyncoService.SYNC_PHASE_NORMAL;
            }
        });
        // The task is marked done.
        assertTrue(heard.toString(), heard.get(heard.size() - 1).contains("/tasks/sync 0,"));
    }

    /** Lets the phone run until the condition holds, at most ten seconds. */
    private void runUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            host.run(100);
        }
        assertTrue(condition.call());
    }
}
