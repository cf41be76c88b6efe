// Stand-in for the Parse SDK's DeleteCallback (a sign-in service, not rebuilt).
package com.parse;

public interface DeleteCallback {
    void done(ParseException e);
}
