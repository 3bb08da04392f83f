package com.talvaren.client.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.util.Base64;

import com.talvaren.client.FreshApp;
import com.talvaren.client.connect.Connector;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.validator.avatars.AvatarUploadService;
import com.talvaren.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;

/**
 * The avatar check that the login schedules finds a contact's new photo and uploads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApp.class)
public class AvatarUploadTest {

    private Host host;
    private Application app;

    @Before
    public void setUp() {
        host = Host.get();
        app = RuntimeEnvironment.getApplication();
        host.soap.backend.addAccount("306912345678", "secret1");
        ContentValues phone = new ContentValues();
        phone.put(Data.CONTACT_ID, 7);
        phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Data.DISPLAY_NAME, "Ann");
        phone.put(Phone.NUMBER, "+306900000001");
        app.getContentResolver().insert(Data.CONTENT_URI, phone);
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ContentValues photo = new ContentValues();
        photo.put(Data.CONTACT_ID, 7);
        photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        photo.put(Photo.PHOTO, jpeg.toByteArray());
        app.getContentResolver().insert(Data.CONTENT_URI, photo);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void hourlyCheckUploadsANewAvatarAndDropsADeletedContactsOne() throws Throwable {
        assertTrue(Connector.logIn(app, new String[] { "30", "6912345678" }, "secret1"));
        host.run(100);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm check = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (ValidatorService.ACTION_AVATAR_VALIDATION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                check = alarm;
            }
        }
        assertEquals(AlarmManager.INTERVAL_HOUR, check.interval);
        check.operation.send();
        runUntilHandled(ChangeStateColumn.STATE_ADDED);
        byte[] image = Base64.decode(host.soap.backend.getAvatar("306912345678", 7), Base64.DEFAULT);
        int pixel = BitmapFactory.decodeByteArray(image, 0, image.length).getPixel(48, 48);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16);

        // The contact is deleted; an hour later so is the avatar.
        app.getContentResolver().delete(ContentUris.withAppendedId(Contacts.CONTENT_URI, 7), null, null);
        check.operation.send();
        runUntilHandled(ChangeStateColumn.STATE_REMOVED);
        assertEquals(null, host.soap.backend.getAvatar("306912345678", 7));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoThatCannotBeDecodedDoesNotStopTheOthersUpload() throws Throwable {
        assertTrue(Connector.logIn(app, new String[] { "30", "6912345678" }, "secret1"));
        ContentValues photo = new ContentValues();
        photo.put(Data.CONTACT_ID, 8);
        photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        photo.put(Photo.PHOTO, new byte[] { 1, 2, 3, 4 });
        app.getContentResolver().insert(Data.CONTENT_URI, photo);

        AvatarUploadService.addtoService(app, 8, ChangeStateColumn.STATE_ADDED);
        AvatarUploadService.addtoService(app, 7, ChangeStateColumn.STATE_ADDED);
        AvatarUploadService.startWork(app);
        for (int i = 0; i < 50 && host.soap.backend.getAvatar("306912345678", 7) == null; i++) {
            host.run(100);
        }
        assertTrue(host.soap.backend.getAvatar("306912345678", 7) != null);
    }

    /** Lets the phone run until the contact's avatar change of this kind was uploaded. */
    private void runUntilHandled(int change) throws Exception {
        for (int i = 0; i < 100 && !handled(change); i++) {
            host.run(100);
        }
        assertTrue(handled(change));
    }

    private boolean handled(int change) {
        Cursor c = HolaDBHelper.getHelper(app).getDB().rawQuery(
                "SELECT _id FROM avatarPixels WHERE upload_state = 1 AND change_state = ?",
                new String[] { String.valueOf(change) });
        boolean done = c.moveToFirst() && c.getLong(0) == 7;
        c.close();
        return done;
    }
}
