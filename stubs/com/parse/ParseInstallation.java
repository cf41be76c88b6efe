// Stand-in for the Parse SDK's ParseInstallation (a sign-in service, not rebuilt): this install's
// id, made once and kept in the app's preferences, where saving also records it.
package com.parse;

import java.util.UUID;

public class ParseInstallation {
    private final String installationId;

    private ParseInstallation(String installationId) {
        this.installationId = installationId;
    }

    public static ParseInstallation getCurrentInstallation() {
        String id = Parse.preferences().getString("installationId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            Parse.preferences().edit().putString("installationId", id).apply();
        }
        return new ParseInstallation(id);
    }

    public void saveInBackground() {
        Parse.preferences().edit().putString("savedInstallationId", installationId).apply();
    }
}
