// Stand-in for the Parse SDK's Parse (a sign-in service, not rebuilt): it keeps the keys and the
// application that the other Parse stand-ins store their state in.
package com.parse;

import android.content.Context;
import android.content.SharedPreferences;

public class Parse {
    static Context applicationContext;
    static String applicationId;
    static String clientKey;

    public static void initialize(Context context, String applicationId, String clientKey) {
        Parse.applicationContext = context.getApplicationContext();
        Parse.applicationId = applicationId;
        Parse.clientKey = clientKey;
    }

    static SharedPreferences preferences() {
        return applicationContext.getSharedPreferences("com.parse", Context.MODE_PRIVATE);
    }
}
