package com.talvaren.client.validator.avatars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;

import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.util.ImageUtils;
import com.talvaren.client.validator.ChangeStateColumn;
import com.talvaren.client.validator.ValidationChange;
import com.talvaren.host.ContactsStore;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The avatar validator compares each contact's thumbnail fingerprint with the one kept at the
 * last upload.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarValidatorTest {

	private static final long CONTACT_ID = 7;

	@Test
	public void aChangedThumbnailIsSeenAsChangedTheSameOneIsNot() {
		Context context = RuntimeEnvironment.getApplication();
		ContentResolver resolver = context.getContentResolver();
		ContactsStore.register();
		ContentValues phone = new ContentValues();
		phone.put(Data.CONTACT_ID, CONTACT_ID);
		phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		phone.put(Data.DISPLAY_NAME, "Ann");
		phone.put(Phone.NUMBER, "+306900000001");
		resolver.insert(Data.CONTENT_URI, phone);
		ContentValues photo = new ContentValues();
		photo.put(Data.CONTACT_ID, CONTACT_ID);
		photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		photo.put(Photo.PHOTO, thumbnail(Color.RED));
		resolver.insert(Data.CONTENT_URI, photo);

		// A first run finds a new avatar; once uploaded, its fingerprint is kept, as
		// ValidatorService and AvatarUploadService keep it.
		HolaDBHelper helper = HolaDBHelper.getHelper(context);
		AvatarValidator validator = new AvatarValidator(context);
		validator.startValidation();
		helper.storeChangesToAvatars(validator.getModifications());
		AvatarTransaction upload = new AvatarTransaction(CONTACT_ID, ChangeStateColumn.STATE_ADDED);
		upload.setAvatarReference(BitmapFactory.decodeStream(ImageUtils.openPhoto(CONTACT_ID, resolver)));
		helper.markAvatarsAsHandled(Collections.singletonList(upload));

		validator.startValidation();
		assertFalse(validator.containsModifications());

		// A newer photo row becomes the contact's photo.
		photo.put(Photo.PHOTO, thumbnail(Color.GREEN));
		resolver.insert(Data.CONTENT_URI, photo);
		validator.startValidation();
		List<ValidationChange> changes = validator.getModifications();
		assertEquals(1, changes.size());
		assertEquals(ChangeStateColumn.STATE_UPDATED, changes.get(0).getState());
		assertEquals(CONTACT_ID, ((AvatarContact) changes.get(0).getObject()).getContactID());
	}

	/** A 96x96 JPEG of one colour with a white corner, as a contact thumbnail is stored. */
	private static byte[] thumbnail(int color) {
		Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		bitmap.setPixel(0, 0, Color.WHITE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
