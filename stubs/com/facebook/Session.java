// Stand-in for the Facebook SDK's Session (a sign-in service, not rebuilt): the signed-in account.
package com.facebook;

import android.os.Bundle;

public class Session {
    final Bundle account;

    public Session(Bundle account) {
        this.account = account;
    }
}
