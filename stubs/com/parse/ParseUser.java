// Stand-in for the Parse SDK's ParseUser (a sign-in service, not rebuilt): the account signed in
// through the Facebook stand-in; the ids that have signed in on this install are kept in the app's
// preferences.
package com.parse;

import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class ParseUser {
    private static ParseUser currentUser;

    final Bundle account;
    private final boolean isNew;

    private ParseUser(Bundle account, boolean isNew) {
        this.account = account;
        this.isNew = isNew;
    }

    static ParseUser logIn(Bundle account) {
        Set<String> ids = userIds();
        boolean isNew = ids.add(account.getString("id"));
        Parse.preferences().edit().putStringSet("userIds", ids).apply();
        currentUser = new ParseUser(account, isNew);
        return currentUser;
    }

    /** A copy of the ids that have signed in on this install, to change and put back. */
    private static Set<String> userIds() {
        return new HashSet<>(Parse.preferences().getStringSet("userIds", new HashSet<String>()));
    }

    public static ParseUser getCurrentUser() {
        return currentUser;
    }

    public boolean isNew() {
        return isNew;
    }

    /** Deletes this user, so that its id signs up anew, and signs it out. */
    public void deleteInBackground(DeleteCallback callback) {
        Set<String> ids = userIds();
        ids.remove(account.getString("id"));
        Parse.preferences().edit().putStringSet("userIds", ids).apply();
        if (currentUser == this) {
            currentUser = null;
            ParseFacebookUtils.session = null;
        }
        if (callback != null)
            callback.done(null);
    }
}
