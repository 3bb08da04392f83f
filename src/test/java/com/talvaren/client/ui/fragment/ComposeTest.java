package com.talvaren.client.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;

import com.talvaren.client.Prefs;
import com.talvaren.client.R;
import com.talvaren.client.data.DraftCache;
import com.talvaren.client.data.RegisteredNumbersCache;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.entity.ShortMessage;
import com.talvaren.client.entity.SmileyEntry;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.Phones;
import com.talvaren.client.ui.activity.BuyCreditsPrompt;
import com.talvaren.client.ui.activity.ConversationActivity;
import com.talvaren.client.ui.dialog.ExtrasKeyboardDialog;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.SmileyParser;
import com.talvaren.host.Host;
import com.talvaren.client.FreshApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

/**
 * Composing and sending: recipients as bubbles, the text, and the send through the method
 * chosen for them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApp.class)
public class ComposeTest {

    private static final String FRIEND = "+" + Phones.FRIEND;

    private Application app;
    private Host host;

    @Before
    public void setUp() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        host = Host.get();
        Phones.addContact(app, 1, "Nikos Petrou", FRIEND);
        Phones.logIn(app, host);
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return RegisteredNumbersCache.getInstance().isRegistered(FRIEND);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        Phones.stop(host);
    }

    /** As the main screen's "new message" opens it. */
    private ConversationActivity newMessage() {
        return Robolectric.buildActivity(ConversationActivity.class, new Intent(app, ConversationActivity.class))
                .setup().get();
    }

    private static void typeRecipient(ConversationActivity screen, String number) {
        EditText to = (EditText) screen.findViewById(R.id.conversation_et_to);
        to.setText(number);
        to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static void typeAndSend(ConversationActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.replybar_et_body)).setText(text);
        screen.findViewById(R.id.replybar_ib_send).performClick();
    }

    private int webMessages(String text) {
        Cursor c = HolaDBHelper.getHelper(app).getDB().rawQuery("SELECT sms_id FROM web_smss WHERE text = ?",
                new String[] { text });
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void newMessageToAnAppUserGoesFreeAndClosesTheScreen() throws Exception {
        final ConversationActivity screen = newMessage();
        // The contact's name suggests its number.
        final AutoCompleteTextView to = (AutoCompleteTextView) screen.findViewById(R.id.conversation_et_to);
        to.setText("Nik");
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return to.getAdapter().getCount() == 1;
            }
        });
        to.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ViewGroup bubbles = (ViewGroup) screen.findViewById(R.id.conversation_recipientsLayout);
        assertEquals(1, bubbles.getChildCount());
        assertEquals("", ((EditText) screen.findViewById(R.id.conversation_et_to)).getText().toString());

        typeAndSend(screen, "see you at eight");
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing() && webMessages("see you at eight") == 1;
            }
        });
        assertTrue(host.soap.backend.takeSms().isEmpty());
    }

    @Test
    public void paidMessageNeedsCreditsAndPaysForItsPartsInItsCharset() throws Exception {
        final ConversationActivity screen = newMessage();
        typeRecipient(screen, "+306955555555");
        typeAndSend(screen, "hello");
        Phones.waitFor(host, Phones.starts(app, BuyCreditsPrompt.class));

        // 80 Cyrillic letters go as UTF-8, in two parts of 70.
        host.soap.backend.addCredits(Phones.ME, 3);
        final String text = new String(new char[80]).replace('\0', '\u0416');
        typeAndSend(screen, text);
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals(app.getString(R.string.replybar_balance, "1") + " " + app.getString(R.string.sms),
                Prefs.getFormatedBalance(app));
        assertEquals(text, host.soap.backend.takeSms().get(0).text);

        // Short of credits again, the carrier is offered instead.
        ConversationActivity again = newMessage();
        typeRecipient(again, "+306955555555");
        typeAndSend(again, text);
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing()
                        && app.getString(R.string.insufficient_balance).equals(shadowOf(dialog).getTitle().toString());
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null;
            }
        });
    }

    @Test
    public void draftIsKeptOnLeavingAndShownOnReturnUntilSent() throws Exception {
        TelephonyWrapper.Sms.Inbox.addMessage(app, FRIEND, "are you coming?", null, 1000L, true, true);
        final long thread = TelephonyWrapper.Threads.getOrCreateThreadId(app, new HashSet<String>(Arrays.asList(FRIEND)));
        Intent open = ConversationActivity.getOpenIntent(app, thread);

        ActivityController<ConversationActivity> first = Robolectric.buildActivity(ConversationActivity.class, open).setup();
        ((EditText) first.get().findViewById(R.id.replybar_et_body)).setText("half written");
        first.pause().stop().destroy();
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return DraftCache.getInstance().hasDraft(thread);
            }
        });

        // Changed and left again, the draft is updated in place.
        ActivityController<ConversationActivity> second = Robolectric.buildActivity(ConversationActivity.class, open).setup();
        EditText composer = (EditText) second.get().findViewById(R.id.replybar_et_body);
        assertEquals("half written", composer.getText().toString());
        composer.setText("nearly written");
        second.pause().stop().destroy();
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                ShortMessage draft = MessagingUtils.getDraftFrom(app, thread);
                return draft != null && "nearly written".equals(draft.body);
            }
        });

        ConversationActivity again = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        composer = (EditText) again.findViewById(R.id.replybar_et_body);
        assertEquals("nearly written", composer.getText().toString());
        again.findViewById(R.id.replybar_ib_send).performClick();
        Phones.waitFor(host, new Callable<Boolean>() {
            public Boolean call() {
                return webMessages("nearly written") == 1 && MessagingUtils.getDraftFrom(app, thread) == null;
            }
        });
        assertEquals("", composer.getText().toString());
    }

    @Test
    public void smileyKeyboardTypesAndErasesSmileys() throws Exception {
        ConversationActivity screen = newMessage();
        final EditText composer = (EditText) screen.findViewById(R.id.replybar_et_body);
        composer.setText("hi ");
        composer.setSelection(3);
        screen.findViewById(R.id.replybar_add).performClick();
        host.run(100);
        NewMessageFragment compose = (NewMessageFragment) screen.getSupportFragmentManager().getFragments().get(0);
        ExtrasKeyboardDialog keyboard = (ExtrasKeyboardDialog) compose.getChildFragmentManager().getFragments().get(0);
        GridView smileys = (GridView) keyboard.getDialog().findViewById(R.id.grid);
        SmileyEntry first = (SmileyEntry) smileys.getAdapter().getItem(0);
        smileys.getChildAt(0).findViewById(R.id.smiley).performClick();
        assertEquals("hi " + first.character, composer.getText().toString());
        Spanned shown = (Spanned) SmileyParser.getInstance().addSmileySpans(composer.getText().toString());
        assertEquals(1, shown.getSpans(0, shown.length(), DynamicDrawableSpan.class).length);

        keyboard.getDialog().findViewById(R.id.btn_backspace).performClick();
        keyboard.getDialog().findViewById(R.id.btn_backspace).performClick();
        assertEquals("hi " + first.character.substring(0, first.character.length() - 2), composer.getText().toString());

        // Closed and opened again, the panel still sits at the reply bar.
        screen.findViewById(R.id.replybar_add).performClick();
        host.run(100);
        screen.findViewById(R.id.replybar_add).performClick();
        host.run(100);
        assertEquals(Gravity.LEFT | Gravity.TOP, keyboard.getDialog().getWindow().getAttributes().gravity);
    }
}
