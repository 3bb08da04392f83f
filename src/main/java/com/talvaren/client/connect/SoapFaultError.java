/*
 * Wraps one numbered server error and turns it into text for the user: a connection-failure string
 * for id -1, otherwise a string resource named after the code, and failing that the server's own
 * description.
 */
package com.talvaren.client.connect;

import android.content.Context;

import com.talvaren.client.ErrorItem;
import com.talvaren.client.R;

public class SoapFaultError extends ErrorItem {

    private static final long serialVersionUID = -8989317222818431843L;

    public static final int ERROR_REGISTER_MANY_PINS = 487, ERROR_REGISTRATION_INVALID_MSISDN = 480, ERROR_BAD_USERNAME_PASSWORD = 3,
            ERROR_FORGOT_MANY_PINS = 497, ERROR_NOT_AUTHORIZED = 5, ERROR_BANNED_MSISDN = 6698, ERROR_INSUFFICIENT_BALANCE = 772,
            ERROR_APP_VERSION_DEPRECATED = 421, ERROR_DEPRECATED = 420, ERROR_NO_SESSION = 6715, ERROR_UNAUTHORIZED = 435, ERROR_NOT_REGISTERED = 6712;

    public SoapFaultError(int error, String description) {
        super(error, description);
    }

    public String getLocalisedErrorDescription(Context c) {
        String error = null;

        int errId = getErrorID();
        if (errId == -1)
            error = c.getResources().getString(R.string.couldnt_connect);
        else {

            // For example, id 480 looks up the string resource ERROR_CODE480; getIdentifier
            // returns 0 when no such resource exists, which selects the description fallback.
            String errorName = "ERROR_CODE";
            errorName += errId;

            String pkg = c.getPackageName();
            int id = c.getResources().getIdentifier(errorName, "string", pkg);

            if (id != 0)
                error = c.getString(id);
            else
                error = getDescription();
        }
        return error;
    }
}
