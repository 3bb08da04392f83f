package com.talvaren.client.search;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.search.fragment.adapter.MessageSearchAdapter;
import com.talvaren.client.search.fragment.loader.MessageSearchLoader;
import com.talvaren.client.search.fragment.loader.SearchLoader;
import com.talvaren.client.sync.WebMessage;
import com.talvaren.host.ContactsStore;
import com.talvaren.host.TelephonyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The messages section: an SMS on the phone and its copy on the web are two results, and a
 * capped section counts what it left out.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageSearchTest {

	@Test
	public void deviceSmsAndItsWebCopyStayApart() {
		Context context = RuntimeEnvironment.getApplication();
		ContactsStore.register();
		TelephonyStore.register();
		ContentValues sms = new ContentValues();
		sms.put(Telephony.Sms.ADDRESS, "+15550100001");
		sms.put(Telephony.Sms.BODY, "Lunch at noon?");
		sms.put(Telephony.Sms.DATE, 1000L);
		Uri device = context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, sms);
		// The copy that sync keeps of it.
		ContentValues web = new ContentValues();
		web.put("sms_id", 900);
		web.put("web_thread_id", 7);
		web.put("sms_type_id", 1);
		web.put("address_from", "+15550100001");
		web.put("address_to", "+15550109999");
		web.put("text", "Lunch at noon?");
		web.put("msts", 1000L);
		web.put("device_id", 1);
		web.put("sms_method_id", 2);
		web.put("desc", 0);
		web.put("read", 1);
		HolaDBHelper.getHelper(context).getDB().insert("web_smss", null, web);

		SearchResults<WebMessage> all = new MessageSearchLoader(context, "lunch", SearchLoader.RETURN_ALL)
				.loadInBackground();
		assertEquals(2, all.getResultCount());
		assertEquals(2, all.getTotalCount());
		assertEquals(ContentUris.parseId(device), all.getResults().get(0).getDeviceSMSID());
		assertEquals(900, all.getResults().get(1).getWebSMSID());

		SearchResults<WebMessage> capped = new MessageSearchLoader(context, "lunch", 1).loadInBackground();
		assertEquals(1, capped.getResultCount());
		assertEquals(2, capped.getTotalCount());

		MessageSearchAdapter adapter = new MessageSearchAdapter(context, true);
		adapter.setResults(all);
		assertEquals(2, adapter.getCount());
		TextView body = (TextView) adapter.getView(1, null, new FrameLayout(context)).findViewById(R.id.result_snippet);
		Spanned text = (Spanned) body.getText();
		StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
		assertEquals("Lunch", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString());
	}
}
