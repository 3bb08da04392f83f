package com.talvaren.client.search;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talvaren.client.R;
import com.talvaren.client.images.ImageLoader;
import com.talvaren.client.search.fragment.adapter.ContactSearchAdapter;
import com.talvaren.client.search.fragment.loader.ContactsSearchLoader;
import com.talvaren.client.search.fragment.loader.SearchLoader;
import com.talvaren.host.ContactsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The contacts section: the loader finds a contact by a part of the name or by digits of its
 * formatted number, and the row bolds what matched.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSearchTest {

	@Test
	public void findsByNamePartAndNumberDigitsAndBoldsTheMatch() {
		Context context = RuntimeEnvironment.getApplication();
		ContactsStore.register();
		addPhone(context, 1, "Anna Kowalski", "+1 (555) 010-2345");
		addPhone(context, 2, "Bob Stone", "+1 555 777 8888");

		// The loader trims the query, the name matches whatever the case.
		SearchResults<DetailedPhoneContact> byName = new ContactsSearchLoader(context, " KOWAL ",
				SearchLoader.RETURN_ALL).loadInBackground();
		assertEquals(1, byName.getResultCount());
		View row = bindFirst(context, byName);
		assertEquals("Kowal", bold((TextView) row.findViewById(R.id.result_displayname)));

		// Digits typed together find the number however it is formatted.
		SearchResults<DetailedPhoneContact> byNumber = new ContactsSearchLoader(context, "5550102",
				SearchLoader.RETURN_ALL).loadInBackground();
		assertEquals(1, byNumber.getResultCount());
		assertEquals("Anna Kowalski", byNumber.getResults().get(0).getDisplayName());
		row = bindFirst(context, byNumber);
		assertEquals("555) 010-2", bold((TextView) row.findViewById(R.id.result_address)));
	}

	private static View bindFirst(Context context, SearchResults<DetailedPhoneContact> results) {
		ContactSearchAdapter adapter = new ContactSearchAdapter(context);
		adapter.setImageLoader(new ImageLoader(context, 48) {
			@Override
			protected Bitmap processBitmap(Object data) {
				return null;
			}
		});
		adapter.setResults(results);
		return adapter.getView(0, null, new FrameLayout(context));
	}

	private static String bold(TextView view) {
		Spanned text = (Spanned) view.getText();
		StyleSpan[] spans = text.getSpans(0, text.length(), StyleSpan.class);
		assertEquals(1, spans.length);
		return text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString();
	}

	private static void addPhone(Context context, long contactId, String name, String number) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.CONTACT_ID, contactId);
		values.put(ContactsContract.Data.DISPLAY_NAME, name);
		values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, number);
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}
}
