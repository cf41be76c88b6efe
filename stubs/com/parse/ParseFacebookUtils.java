// Stand-in for the Parse SDK's ParseFacebookUtils (a sign-in service, not rebuilt): logIn opens the
// sign-in screen for a result; the answer's extras (email, id, birthday, gender, last_name,
// first_name, location) are the account that signs in.
package com.parse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.Collection;

public class ParseFacebookUtils {
    public static final String ACTION_SIGN_IN = "com.facebook.SIGN_IN";
    static final int REQUEST_CODE = 0xFB01;

    static String applicationId;
    static Session session;
    private static LogInCallback pendingCallback;

    public static void initialize(String applicationId) {
        ParseFacebookUtils.applicationId = applicationId;
    }

    public static void logIn(Collection<String> permissions, Activity activity, LogInCallback callback) {
        pendingCallback = callback;
        Intent signIn = new Intent(ACTION_SIGN_IN)
                .putExtra("applicationId", applicationId)
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(signIn, REQUEST_CODE);
    }

    /**
     * Unlike the Parse SDK, which passes a ParseException when sign-in fails, this stub always
     * passes a null error, so a cancelled, failed or id-less answer all give done(null, null).
     */
    public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pendingCallback == null)
            return;
        LogInCallback callback = pendingCallback;
        pendingCallback = null;
        Bundle account = data == null ? null : data.getExtras();
        if (resultCode == Activity.RESULT_OK && account != null && account.getString("id") != null) {
            ParseUser user = ParseUser.logIn(account);
            session = new Session(account);
            callback.done(user, null);
        } else {
            callback.done(null, null);
        }
    }

    public static Session getSession() {
        return session;
    }
}
