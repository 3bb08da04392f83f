package com.talvaren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.talvaren.client.ui.activity.BootScreen;
import com.talvaren.client.ui.activity.MainActivity;
import com.talvaren.host.Host;
import com.talvaren.host.HostApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

/**
 * The start as Start runs it: logged out the launcher shows BootFragment with the SIM's
 * country and the number field; with the prepared account logged in it routes to the main screen
 * with the account's conversations, and MQTT is connected to the broker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@After
	public void stopHost() {
		Host.get().stop();
	}

	@Test
	public void loggedOutShowsCountryOfSimAndNumberField() throws Throwable {
		Activity screen = Start.start(false);
		assertTrue(screen instanceof BootScreen);
		List<String> texts = Start.texts(screen.getWindow().getDecorView());
		EditText number = (EditText) screen.findViewById(R.id.edit_inputNumber);
		assertTrue(texts.toString(), texts.contains("GR +30"));
		assertTrue(texts.contains(number.getHint().toString()));
	}

	@Test
	public void loggedInShowsMainScreenWithConversations() throws Throwable {
		Activity screen = Start.start(true);
		assertTrue(screen instanceof MainActivity);
		List<String> texts = Start.texts(screen.getWindow().getDecorView());
		// The newest conversation first, its unread count shown.
		int anna = texts.indexOf("Anna Kowalski (1)");
		assertTrue(texts.toString(), anna >= 0);
		assertEquals(Arrays.asList("1", "See you at the station at 8?"), texts.subList(anna + 1, anna + 3));
		int nikos = texts.indexOf("Nikos Petrou (1)");
		assertTrue(nikos > anna);
		assertEquals("Happy birthday, Nikos!", texts.get(nikos + 1));

		// Logged in, the app's MqttService is connected to the broker.
		Host host = Host.get();
		for (int i = 0; i < 100 && host.broker.listConnectedClients().isEmpty(); i++) {
			host.run(100);
		}
		assertEquals(1, host.broker.listConnectedClients().size());
	}
}
