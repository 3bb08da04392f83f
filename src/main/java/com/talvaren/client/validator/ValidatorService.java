package com.talvaren.client.validator;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.talvaren.client.App;
import com.talvaren.client.db.HolaDBHelper;
import com.talvaren.client.util.Logger;
import com.talvaren.client.validator.avatars.AvatarContact;
import com.talvaren.client.validator.avatars.AvatarUploadService;
import com.talvaren.client.validator.avatars.AvatarValidator;

import java.util.List;

/**
 * Handles one intent at a time on the IntentService worker thread. It does nothing for a null
 * intent or when the user is logged out.
 */
public class ValidatorService extends IntentService {
    
    private static final String TAG = ValidatorService.class.getSimpleName();
    public static final boolean DEBUG = false;
    
    public static final String ACTION_AVATAR_VALIDATION = "com.talvaren.client.ACTION_AVATAR_VALIDATION";

    public ValidatorService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && App.isLoggedIn()) {
            String action = intent.getAction();
            if (ACTION_AVATAR_VALIDATION.equals(action)) {
                AvatarValidator avatarValidator = new AvatarValidator(this);
                // startValidation throws on null lists or on anything a subclass throws. The run
                // is then logged and dropped, so nothing is stored or queued for upload.
                try {
                    avatarValidator.startValidation();
                }
                catch (RuntimeException e) {
                    Logger.log(e, true);
                    Logger.e(TAG, "Tried to validate avatars but something went wrong!");
                    return;
                }
                
                if (avatarValidator.containsModifications()) {
                    // Save all the modifications made in the database
                    List<ValidationChange> changes = avatarValidator.getModifications();
                    
                    HolaDBHelper.getHelper(this).storeChangesToAvatars(changes);
                    
                    // Inform the uploader to update the modifications on the server
                    int size = changes.size();
                    // Each change becomes its own start request. The upload service keeps only the
                    // latest state per contact ID.
                    for (int i=0; i<size; i++) {
                        ValidationChange change = changes.get(i);
                        // The cast relies on every change object produced by AvatarValidator being
                        // an AvatarContact.
                        AvatarContact contact = (AvatarContact) change.getObject();
                        AvatarUploadService.addtoService(this,
                                contact.getContactID(), change.getState());
                    }
                    
                    // This is sent after all the per-contact requests. The upload service handles
                    // its intents in order on one handler thread, so those changes are queued
                    // before work starts.
                    AvatarUploadService.startWork(this);

                }
                
            }
        }
    }
    
    public static void validateAvatars(Context context) {
        Intent service = new Intent(context, ValidatorService.class);
        service.setAction(ACTION_AVATAR_VALIDATION);
        context.startService(service);
    }

}
