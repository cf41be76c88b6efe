// Stand-in for the Parse SDK's LogInCallback (a sign-in service, not rebuilt).
package com.parse;

public interface LogInCallback {
    void done(ParseUser user, ParseException e);
}
